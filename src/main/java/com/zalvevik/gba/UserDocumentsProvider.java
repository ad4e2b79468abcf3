/*
 * Exposes the app's external files directory through the Storage Access Framework, so a system
 * file browser can list, open, create, rename, copy, move and delete its files. A document id is
 * "document/" plus a path relative to that directory. Ids become files through resolveFile, and it
 * and requireInsideBase reject any path whose canonical form lies outside the directory. Queries
 * build MatrixCursor rows in addRow, and change methods call notifyChildrenChanged on the affected
 * parent so cursors registered in queryChildDocuments refresh. onCreate must set baseDirectory
 * before any other call works.
 */
package com.zalvevik.gba;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import app.io.FileBackup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UserDocumentsProvider extends DocumentsProvider {

    /**
     * Default root columns, used when the caller passes a null projection.
     */
    private static final String[] rootProjection =
            new String[] {
                Root.COLUMN_ROOT_ID,
                Root.COLUMN_MIME_TYPES,
                Root.COLUMN_FLAGS,
                Root.COLUMN_ICON,
                Root.COLUMN_TITLE,
                Root.COLUMN_SUMMARY,
                Root.COLUMN_DOCUMENT_ID,
                Root.COLUMN_AVAILABLE_BYTES
            };

    /**
     * Default document columns for a null projection; the icon column is absent, so addRow's icon
     * value only appears when a caller asks for it.
     */
    private static final String[] documentProjection =
            new String[] {
                Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_LAST_MODIFIED,
                Document.COLUMN_FLAGS,
                Document.COLUMN_SIZE
            };

    /**
     * The only DocumentsLauncher built here, since its constructor is private.
     */
    public static final DocumentsLauncher launcher = new DocumentsLauncher();

    private File baseDirectory;

    public static void openDocumentsUi(final Context context) {

        launcher.launch(context);
    }

    @Override
    public boolean onCreate() {

        final Context context = getContext();
        // getContext can be null before the provider is attached, and getExternalFilesDir returns
        // null when shared storage is unavailable; both leave the provider unusable.
        final File dir = context == null ? null : context.getExternalFilesDir(null);
        if (dir == null) {
            // Returning false reports a failed start, since every later call needs baseDirectory.
            return false;
        }
        this.baseDirectory = dir;
        return true;
    }

    @Override
    public ParcelFileDescriptor openDocument(
            final String documentId, final String mode, final CancellationSignal signal)
            throws FileNotFoundException {

        final File file = documentId == null ? null : resolveFile(documentId);
        // Converts a mode string such as "r" or "rw" into ParcelFileDescriptor flags.
        final int accessMode = ParcelFileDescriptor.parseMode(mode);
        return ParcelFileDescriptor.open(file, accessMode);
    }

    @Override
    public Cursor queryRoots(final String[] projection) {

        // MatrixCursor.RowBuilder.add ignores columns not in the projection, so with a caller's
        // projection only the requested root fields are kept.
        final MatrixCursor cursor = new MatrixCursor(projection == null ? rootProjection : projection);
        MatrixCursor.RowBuilder builder = cursor.newRow();
        builder.add(Root.COLUMN_ROOT_ID, "document");
        builder.add(Root.COLUMN_SUMMARY, null);
        // FLAG_SUPPORTS_IS_CHILD makes the framework call isChildDocument, which is what lets the
        // granted tree cover nested ids.
        builder.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        builder.add(Root.COLUMN_TITLE, getContext().getString(R.string.files_title));
        // The base directory relative to itself is the empty string, so the root document id is
        // "document/".
        builder.add(Root.COLUMN_DOCUMENT_ID, toDocumentId(baseDirectory));
        builder.add(Root.COLUMN_MIME_TYPES, "*/*");
        builder.add(Root.COLUMN_AVAILABLE_BYTES, baseDirectory.getFreeSpace());
        builder.add(Root.COLUMN_ICON, R.drawable.app_icon);
        return cursor;
    }

    @Override
    public Cursor queryDocument(final String documentId, final String[] projection)
            throws FileNotFoundException {

        final String[] cols = projection == null ? documentProjection : projection;
        final MatrixCursor cursor = new MatrixCursor(cols);
        // With a null file, addRow resolves the id itself, so an unknown or escaping id ends in
        // FileNotFoundException.
        return addRow(cursor, documentId, null);
    }

    @Override
    public Cursor queryChildDocuments(
            final String parentDocumentId, final String[] projection, final String sortOrder)
            throws FileNotFoundException {

        final String[] cols = projection == null ? documentProjection : projection;
        MatrixCursor cursor = new MatrixCursor(cols);
        final File dir = resolveFile(parentDocumentId);
        for (final File file : dir.listFiles()) {
            // Child ids are derived from each file, so they carry the full relative path, e.g.
            // "document/saves/a.sav".
            cursor = addRow(cursor, null, file);
        }
        // Registers the same URI that notifyChildrenChanged signals, so a browser showing this
        // folder reloads after a create, rename, copy or delete.
        cursor.setNotificationUri(
                getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(
                        "com.zalvevik.gba.documents", parentDocumentId));
        return cursor;
    }

    @Override
    public String createDocument(
            final String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {

        final File directory = resolveFile(parentDocumentId);
        // Checks the requested name before anything is created on disk, so a name like "../x"
        // fails before FileBackup runs.
        requireInsideBase(FilesKt.resolve(directory, displayName));
        // The file FileBackup returns is checked again, because its location is decided there, not
        // here.
        final File file = requireInsideBase(FileBackup.backupAndCreate(directory, displayName));
        try {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                if (!file.mkdir()) {
                    throw new FileNotFoundException("Failed to create directory");
                }
            } else if (!file.createNewFile()) {
                throw new FileNotFoundException("Failed to create file");
            }
        } catch (IOException e) {
            // The overridden method may only throw FileNotFoundException, so other IO errors are
            // rewrapped keeping their message.
            throw new FileNotFoundException(e.getMessage());
        }
        notifyChildrenChanged(parentDocumentId);
        return toDocumentId(file);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {

        final File file = resolveFile(documentId);
        // File.delete returns false for a non-empty directory or a missing permission, and both
        // are reported as not found.
        if (!file.delete()) {
            throw new FileNotFoundException();
        }
        final File parentFile = file.getParentFile();
        if (parentFile != null) {
            notifyChildrenChanged(toDocumentId(parentFile));
        }
    }

    @Override
    public String renameDocument(final String documentId, final String displayName)
            throws FileNotFoundException {

        if (displayName == null) {
            throw new FileNotFoundException("New name is null");
        }

        final File file = resolveFile(documentId);
        final File parentFile = file.getParentFile();
        if (parentFile == null) {
            throw new FileNotFoundException("File has no parent");
        }
        // Building the new path from the parent and checking it keeps names such as "../other"
        // from moving the file out of the base directory.
        final File newFile = requireInsideBase(FilesKt.resolve(parentFile, displayName));
        try {
            // renameTo reports most failures by returning false rather than throwing, hence the
            // explicit check; the catch turns runtime exceptions into the declared type.
            if (!file.renameTo(newFile)) {
                throw new FileNotFoundException("Rename failed");
            }
        } catch (Exception e) {
            throw new FileNotFoundException(e.getMessage());
        }
        notifyChildrenChanged(toDocumentId(parentFile));
        return toDocumentId(newFile);
    }

    @Override
    public boolean isChildDocument(final String parentDocumentId, final String documentId) {

        // A string test on ids up to a path separator, so "document/saves2" is not under
        // "document/saves"; it returns false for a null child id and does not touch the file system.
        return documentId != null && (documentId + "/").startsWith(
                parentDocumentId.endsWith("/") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override
    public String copyDocument(final String sourceDocumentId, final String targetParentDocumentId)
            throws FileNotFoundException {

        final File targetDirectory = resolveFile(targetParentDocumentId);
        final File oldFile = resolveFile(sourceDocumentId);
        // Only the file name of the source is reused; FileBackup picks the actual target in the
        // destination directory.
        final File newFile = FileBackup.backupAndCreate(targetDirectory, oldFile.getName());
        try {
            // createNewFile returns false if the target already exists, so an existing file is
            // never overwritten here.
            if (!newFile.createNewFile()
                    || !newFile.setWritable(true)
                    || !newFile.setReadable(true)) {
                throw new FileNotFoundException("Could not create new file");
            }
            try (FileInputStream input = new FileInputStream(oldFile)) {
                try (FileOutputStream output = new FileOutputStream(newFile)) {
                    // Streams the bytes in 8192-byte chunks; both streams close even when the copy
                    // throws.
                    ByteStreamsKt.copyTo(input, output, 8192);
                }
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        notifyChildrenChanged(targetParentDocumentId);

        return toDocumentId(newFile);
    }

    @Override
    public String moveDocument(
            final String sourceDocumentId,
            final String sourceParentDocumentId,
            final String targetParentDocumentId)
            throws FileNotFoundException {

        // The source is removed only after the copy returns, so a failed copy leaves the source in
        // place.
        final String newDocId =
                copyChildDocument(sourceDocumentId, sourceParentDocumentId, targetParentDocumentId);
        removeDocument(sourceDocumentId, sourceParentDocumentId);
        return newDocId;
    }

    @Override
    public void removeDocument(final String documentId, final String parentDocumentId)
            throws FileNotFoundException {

        final File parentFile = resolveFile(parentDocumentId);
        final File file = resolveFile(documentId);
        // Accepts the document only when its direct parent is the given parent, so a deeper
        // descendant named with an ancestor id is refused.
        if (!parentFile.equals(file)
                && file.getParentFile() != null
                && !file.getParentFile().equals(parentFile)) {
            throw new FileNotFoundException("Couldn't delete document");
        }
        if (!file.delete()) {
            throw new FileNotFoundException("Couldn't delete document");
        }
        notifyChildrenChanged(parentDocumentId);
    }

    private String copyChildDocument(
            final String documentId,
            final String parentDocumentId,
            final String targetParentDocumentId)
            throws FileNotFoundException {

        // The prefix test also passes for deeper descendants, e.g. "document/saves/a/b.sav" under
        // "document/saves".
        if (!isChildDocument(parentDocumentId, documentId)) {
            throw new FileNotFoundException("Parent is not " + parentDocumentId);
        }
        return copyDocument(documentId, targetParentDocumentId);
    }

    private File resolveFile(final String documentId) throws FileNotFoundException {

        if (!documentId.startsWith("document")) {
            throw new FileNotFoundException("Missing root");
        }
        // Skip the "document/" prefix to get the path relative to the base directory
        final File file =
                requireInsideBase(FilesKt.resolve(baseDirectory, StringsKt.drop(documentId, 9)));
        // Resolving never creates anything, so existence is checked here; callers such as
        // createDocument rely on the parent already existing.
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        return file;
    }

    private File requireInsideBase(final File file) throws FileNotFoundException {

        final String base;
        final String path;
        try {
            // Canonical paths resolve ".." and symbolic links, so the check applies to where the
            // file really is.
            base = baseDirectory.getCanonicalPath();
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // Appending the separator stops a sibling such as "/base2" from passing as inside "/base".
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new FileNotFoundException("Outside of base directory");
        }
        // The original File is returned, not its canonical form, so ids are still derived from the
        // path callers built.
        return file;
    }

    private MatrixCursor addRow(
            final MatrixCursor cursor, final String givenId, final File givenFile)
            throws FileNotFoundException {

        // A given id wins; otherwise the id is derived from the file, as in queryChildDocuments.
        final String documentId =
                givenId == null ? givenFile == null ? null : toDocumentId(givenFile) : givenId;
        final File file = givenFile == null ? resolveFile(givenId) : givenFile;

        int flags = 0;
        // Directories only get the create flag, so browsers offer no delete, rename, copy or move
        // for folders.
        if (file.isDirectory()) {
            if (file.canWrite()) {
                flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
            }
        } else {
            if (file.canWrite()) {
                flags |= Document.FLAG_SUPPORTS_WRITE;
                flags |= Document.FLAG_SUPPORTS_DELETE;
                flags |= Document.FLAG_SUPPORTS_RENAME;
                // The move, copy and remove flags are limited to Android N and later, as those
                // operations need API level 24.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    flags |= Document.FLAG_SUPPORTS_MOVE;
                    flags |= Document.FLAG_SUPPORTS_COPY;
                    flags |= Document.FLAG_SUPPORTS_REMOVE;
                }
            }
        }

        final MatrixCursor.RowBuilder builder = cursor.newRow();
        builder.add(Document.COLUMN_DOCUMENT_ID, documentId);
        builder.add(
                Document.COLUMN_DISPLAY_NAME,
                file.equals(baseDirectory) ? getContext().getString(R.string.files_title) : file.getName());
        // For a directory File.length is unspecified, so sizes are only meaningful for files.
        builder.add(Document.COLUMN_SIZE, file.length());
        builder.add(Document.COLUMN_MIME_TYPE, getMimeType(file));
        builder.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        builder.add(Document.COLUMN_FLAGS, flags);
        if (file.equals(baseDirectory)) {
            builder.add(Document.COLUMN_ICON, R.drawable.app_icon);
        }

        return cursor;
    }

    private String getMimeType(final File file) {

        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        return getMimeTypeFromName(file.getName());
    }

    private String getMimeTypeFromName(final String name) {

        final int index = name.lastIndexOf('.');
        if (index >= 0) {
            // Takes the text after the last dot, so "game.tar.gz" yields "gz" and a name without a
            // dot skips the lookup.
            final String extension = name.substring(index + 1);
            final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime != null) {
                return mime;
            }
        }
        // Names with no known extension are offered as generic binary data.
        return "application/octet-stream";
    }

    // Document ids are "document/" followed by the path relative to the base directory
    private String toDocumentId(final File file) {

        // The inverse of resolveFile, which drops the nine characters of "document/"; e.g.
        // base/saves/a.sav gives "document/saves/a.sav".
        return "document/" + FilesKt.toRelativeString(file, baseDirectory);
    }

    private void notifyChildrenChanged(final String parentDocumentId) {

        // The three-argument notifyChange exists only from Android N, so older versions get no
        // refresh signal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getContext()
                    .getContentResolver()
                    .notifyChange(
                            DocumentsContract.buildChildDocumentsUri(
                                    "com.zalvevik.gba.documents", parentDocumentId),
                            null,
                            0);
        }
    }

    /**
     * Opens a system documents browser at this provider's "document" root.
     */
    public static final class DocumentsLauncher {

        private DocumentsLauncher() {}

        private Intent buildViewIntent(final String action) {

            final Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(
                    DocumentsContract.buildRootUri(
                            "com.zalvevik.gba.documents", "document"));
            // The grants let the opened browser read, write and keep access to this root and
            // everything under its URI prefix.
            intent.addFlags(
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            return intent;
        }

        public void launch(final Context context) {

            try {
                // ACTION_VIEW on the root URI is tried first; some devices have no handler for it.
                context.startActivity(buildViewIntent(Intent.ACTION_VIEW));
            } catch (ActivityNotFoundException e) {
                try {
                    // Falls back to the BROWSE action; if that also has no handler, launch does
                    // nothing and reports no error.
                    context.startActivity(buildViewIntent("android.provider.action.BROWSE"));
                } catch (ActivityNotFoundException eAlt) {
                    // could not launch Files picker
                }
            }
        }
    }
}
