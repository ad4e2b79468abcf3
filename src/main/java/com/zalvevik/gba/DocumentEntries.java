/*
 * Turns a document Uri into a DocumentEntry by querying four DocumentsContract columns through a
 * ContentResolver, and opens the document's bytes as a stream. openStream needs only the entry's
 * uri, so an entry built from just a Uri works there too.
 */
package com.zalvevik.gba;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the metadata and content of single documents picked through the Storage Access Framework.
 */
public abstract class DocumentEntries {

    /**
     * A plain holder: only uri is fixed, and the other fields keep null or 0 until fromUri sets
     * them.
     */
    public static class DocumentEntry {
        public final Uri uri;
        public String mimeType;
        public String displayName;
        public long size;
        public long lastModified;

        public DocumentEntry(Uri uri) {
            this.uri = uri;
        }
    }

    /** Reads the document's columns; a document that can't be queried throws FileNotFoundException. */
    public static DocumentEntry fromUri(ContentResolver resolver, Uri uri) throws IOException {
        final String[] columns = {
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        };
        try (final Cursor c = resolver.query(uri, columns, null, null, null)) {
            // A null cursor and a cursor with no rows both count as a missing document; only the
            // first row is read.
            if (c == null || !c.moveToFirst()) {
                throw new FileNotFoundException("No document at " + uri);
            }
            final DocumentEntry doc = new DocumentEntry(uri);
            // The indexes 0 to 3 follow the order of the columns array above, so the two must
            // change together.
            doc.mimeType = c.getString(0);
            doc.displayName = c.getString(1);
            doc.size = c.getLong(2);
            doc.lastModified = c.getLong(3);
            return doc;
        }
    }

    public static InputStream openStream(ContentResolver resolver, DocumentEntry doc) throws IOException {
        // The caller owns the stream and must close it; a null from the resolver becomes
        // FileNotFoundException, so callers handle one exception type.
        final InputStream in = resolver.openInputStream(doc.uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + doc.uri);
        }
        return in;
    }
}
