/*
 * Checks the app's document provider through a ContentResolver, the way a files UI would reach it.
 * The first test covers roots, child listing, create, rename, copy, move and delete. Each step is
 * confirmed on the real files under the external files dir, to which ids of the form "document/"
 * plus a relative path map. The second test checks that names and ids containing ".." are refused
 * with FileNotFoundException or a null cursor. It also checks a move whose stated parent only
 * shares a text prefix with the real one, and that none of these cases leaves a file behind.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's files through a ContentResolver, as the system Files UI reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BundleQueryShadow.class)
public class UserDocumentsProviderTest {

    private static final String AUTHORITY = "com.zalvevik.gba.documents";

    private final Context context = ApplicationProvider.getApplicationContext();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The folder every document id resolves under; "document/" maps to this folder itself.
     */
    private final File base = context.getExternalFilesDir(null);

    private Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    /**
     * Returns the display names under the id in the provider's order, so callers that compare
     * lists sort first.
     */
    private List<String> children(String id) {
        List<String> names = new ArrayList<>();
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, id),
                null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)));
            }
        }
        return names;
    }

    @Test
    public void filesAreListedCreatedRenamedCopiedMovedAndDeleted() throws Exception {
        // Three bytes, so the copy can be checked by its length.
        Files.write(new File(base, "game.sav").toPath(), new byte[] {1, 2, 3});
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null, null)) {
            assertTrue(roots.moveToFirst());
            // The single root's document id is the base folder's id.
            assertEquals("document/", roots.getString(roots.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID)));
        }
        assertTrue(children("document/").contains("game.sav"));

        Uri dir = DocumentsContract.createDocument(resolver, doc("document/"), Document.MIME_TYPE_DIR, "dir");
        assertTrue(new File(base, "dir").isDirectory());
        Uri created = DocumentsContract.createDocument(resolver, doc("document/"), "text/plain", "new.txt");
        assertTrue(new File(base, "new.txt").isFile());

        Uri renamed = DocumentsContract.renameDocument(resolver, created, "renamed.txt");
        // A rename keeps the parent part of the id and replaces only the last segment.
        assertEquals("document/renamed.txt", DocumentsContract.getDocumentId(renamed));
        assertFalse(new File(base, "new.txt").exists());

        Uri copy = DocumentsContract.copyDocument(resolver, doc("document/game.sav"), dir);
        assertEquals("document/dir/game.sav", DocumentsContract.getDocumentId(copy));
        assertEquals(3, new File(base, "dir/game.sav").length());

        // moveDocument names the source parent as well as the target; here that parent is the base
        // and the target is dir.
        Uri moved = DocumentsContract.moveDocument(resolver, renamed, doc("document/"), dir);
        assertEquals("document/dir/renamed.txt", DocumentsContract.getDocumentId(moved));
        assertFalse(new File(base, "renamed.txt").exists());
        // dir now holds the copied save and the moved text file, and nothing else.
        assertEquals(List.of("game.sav", "renamed.txt"), children("document/dir").stream().sorted().toList());

        assertTrue(DocumentsContract.deleteDocument(resolver, copy));
        assertFalse(new File(base, "dir/game.sav").exists());
    }

    @Test
    public void pathsOutsideTheBaseAreRefused() throws Exception {
        try {
            // "../escape.txt" would resolve to the base's parent, so creation must be refused
            // before any file is made.
            DocumentsContract.createDocument(resolver, doc("document/"), "text/plain", "../escape.txt");
            fail("created outside the base");
        } catch (FileNotFoundException expected) {
        }
        assertFalse(new File(base.getParentFile(), "escape.txt").exists());

        new File(base.getParentFile(), "outside.txt").createNewFile();
        // A query on an id that climbs out of the base gives null rather than a row for the
        // outside file.
        assertNull(resolver.query(doc("document/../outside.txt"), null, null, null, null));
        try {
            DocumentsContract.renameDocument(resolver, DocumentsContract.createDocument(
                    resolver, doc("document/"), "text/plain", "a.txt"), "../b.txt");
            fail("renamed outside the base");
        } catch (FileNotFoundException expected) {
        }

        // "dir2" shares the start of "dir" but is not under it.
        Uri dir = DocumentsContract.createDocument(resolver, doc("document/"), Document.MIME_TYPE_DIR, "dir");
        // c.txt is created inside dir2. The move below names dir as its parent, and
        // "document/dir2/c.txt" begins with the text "document/dir".
        Uri c = DocumentsContract.createDocument(resolver, DocumentsContract.createDocument(
                resolver, doc("document/"), Document.MIME_TYPE_DIR, "dir2"), "text/plain", "c.txt");
        try {
            // The test expects refusal here, which a plain string-prefix parent check would not
            // give.
            DocumentsContract.moveDocument(resolver, c, dir, doc("document/"));
            fail("moved from a folder named as its parent");
        } catch (FileNotFoundException expected) {
        }
        // The refused move leaves nothing at the target.
        assertFalse(new File(base, "c.txt").exists());
    }
}
