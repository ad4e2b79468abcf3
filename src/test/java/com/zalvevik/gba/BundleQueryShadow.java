package com.zalvevik.gba;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Test host fix: Robolectric hands a selection-style query straight to the provider's old query
 * method, which a DocumentsProvider refuses; Android itself turns it into the Bundle form first.
 * This shadow does the same, so documents are read through a ContentResolver as on a device.
 */
@Implements(ContentResolver.class)
public class BundleQueryShadow extends ShadowContentResolver {

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal signal) {
        return query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal);
    }
}
