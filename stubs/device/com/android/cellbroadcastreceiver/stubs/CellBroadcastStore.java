/*
 * Stand-in for the platform's cell broadcast store, the provider behind
 * Telephony.CellBroadcasts.CONTENT_URI. It keeps inserted rows in an in-memory SQLite table.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

public class CellBroadcastStore extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        // The table has only id, body and received-time columns, whereas the platform store keeps
        // the full set of Telephony.CellBroadcasts columns.
        mDb.execSQL("CREATE TABLE broadcasts (" + Telephony.CellBroadcasts._ID + " INTEGER PRIMARY KEY, "
                + Telephony.CellBroadcasts.MESSAGE_BODY + " TEXT, "
                + Telephony.CellBroadcasts.RECEIVED_TIME + " INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query("broadcasts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("broadcasts", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("broadcasts", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("broadcasts", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
