/*
 * Copies selected folders from a tree picked through the Storage Access Framework into the app's
 * root directory. run lists the tree's top-level folders, and for each one named save, cheat or
 * config, copyTree walks it recursively and copies each file through copyFile, posting the file's
 * name to the progress listener. cancel sets a flag that both loops check before each cursor row.
 * Whether the loop ends normally or a query throws, the finish listener receives the number of
 * files copied. Listeners must be set before run starts, and hasSaveTree lets a caller check the
 * picked folder first.
 */
package app.io;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.lifecycle.MutableLiveData;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class DocumentTreeCopier implements Runnable{
    private final ContentResolver cr;
    private final Uri treeUri;
    /**
     * Receives the total count through postValue, so it can be observed on the main thread while
     * run works on another.
     */
    private MutableLiveData finishListener;
    /**
     * Set by cancel and checked before each cursor row, so a file copy already under way still
     * finishes.
     */
    private boolean cancelled;
    /**
     * Receives each copied file's display name; when it is null, no progress is reported.
     */
    private MutableLiveData progressListener;

    public DocumentTreeCopier(Context context, Uri treeUri) {
        this.cr =context.getContentResolver();
        this.treeUri = treeUri;
    }

    private void copyFile(Uri itemUri, File targetFile) throws IOException {
        // The copy goes to a temporary file that replaces the target only once complete, so a
        // failed read leaves the old file as it was.
        File tempFile = new File(targetFile.getPath() + ".part");
        try (InputStream is = cr.openInputStream(itemUri);
             OutputStream os = new FileOutputStream(tempFile)
        ) {
            ByteStreams.copy(is, os);
        } catch (IOException e) {
            // Removes the partial copy before rethrowing, so no stray .part file is left behind.
            tempFile.delete();
            throw e;
        }
        // If the rename fails, the temporary file is removed and the old target stays in place.
        if (!tempFile.renameTo(targetFile)) {
            tempFile.delete();
            throw new IOException("Could not replace " + targetFile);
        }
    }

    /**
     * Copies every child of the document listed at uri into targetDir, recursing into directories,
     * and returns the number of files copied, including those in subfolders. If a file fails to
     * copy, it is logged and skipped, so the rest are still copied.
     */
    private int copyTree(Uri uri, File targetDir) {
        int count = 0;
        // mkdir creates only this one level, which is enough because the enclosing call has
        // already made the parent; an existing directory is left as is.
        targetDir.mkdir();
        // The order of these columns fixes indices 0 to 3, which are read below.
        String[] columns = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED };
        Uri itemUri;
        try (Cursor itemCursor = cr.query(uri, columns, null, null, null)) {
            while (!cancelled && itemCursor.moveToNext()) {
                String itemId = itemCursor.getString(0);
                String itemName = itemCursor.getString(1);
                String mimeType = itemCursor.getString(2);
                long mtime = itemCursor.getLong(3);
                File targetFile = new File(targetDir, itemName);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                    // A directory is queried through its children URI, so the recursive call lists
                    // its contents.
                    itemUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, itemId);
                    count += copyTree(itemUri, targetFile);
                }
                else {
                    itemUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, itemId);
                    try {
                        copyFile(itemUri, targetFile);
                        // Copies the source's last-modified time, in milliseconds since the epoch,
                        // onto the new file.
                        targetFile.setLastModified(mtime);
                        ++count;
                        if (progressListener != null) {
                            progressListener.postValue(itemName);
                        }
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            }
        }
        return count;
    }

    /**
     * Reports whether the picked tree's root document has the expected display name. It queries
     * the root document itself rather than its children, and returns false when the query yields
     * no row.
     */
    public boolean hasSaveTree() {
        String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri rootDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocId);
        try (Cursor c = cr.query(rootDocUri, new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return "MyBoy".equals(c.getString(0));
            }
        }
        return false;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setProgressListener(MutableLiveData listener) {
        progressListener = listener;
    }

    public void setFinishListener(MutableLiveData listener) {
        finishListener = listener;
    }

    @Override
    public void run() {
        int filesCopied = 0;
        String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri rootUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, rootDocId);
        String[] columns = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME };
        // The selection limits the listing to directories, so plain files at the root are never
        // considered.
        String selection = DocumentsContract.Document.COLUMN_MIME_TYPE + "=?";
        String[] args = { DocumentsContract.Document.MIME_TYPE_DIR };
        try (Cursor rootCursor = cr.query(rootUri, columns, selection, args, null)) {
            // Only these three top-level folders are copied; any other folder is skipped.
            List<String> subdirs = Arrays.asList("save", "cheat", "config");
            while (!cancelled && rootCursor.moveToNext()) {
                String itemId = rootCursor.getString(0);
                String itemName = rootCursor.getString(1);
                if (subdirs.contains(itemName)) {
                    Uri itemUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, itemId);
                    // Each folder lands under the same name in the app root, so a picked save
                    // folder fills the directory that AppDirs.getSaveDir returns.
                    File targetDir = new File(AppDirs.getRootDir(), itemName);
                    filesCopied += copyTree(itemUri, targetDir);
                }
            }
        } finally {
            // This runs in finally, so observers learn the copy ended even when a query throws.
            if (finishListener != null) {
                finishListener.postValue(filesCopied);
            }
        }
    }
}
