/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. Runs and tests register it with Robolectric.setupContentProvider. It keeps raw
 * contacts and their data rows in an in-memory SQLite database and serves raw_contacts, data,
 * data/<id> and phone_lookup/<number>. Each raw contact is its own contact (contact_id = _id).
 */
package com.elvalio.itelmobiledialer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, contact_id INTEGER, sync1 TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("phone_lookup"))
            return lookup(uri.getLastPathSegment(), projection);
        if (uri.getPathSegments().size() > 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // The contacts whose phone number matches, as the real provider compares them.
    private Cursor lookup(String number, String[] projection) {
        Cursor rows = db.rawQuery("SELECT p.raw_contact_id AS _id, n.data1 AS display_name, ph._id AS photo_id,"
                + " p.data1 AS number FROM data p"
                + " LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = 'vnd.android.cursor.item/name'"
                + " LEFT JOIN data ph ON ph.raw_contact_id = p.raw_contact_id AND ph.mimetype = 'vnd.android.cursor.item/photo'"
                + " WHERE p.mimetype = 'vnd.android.cursor.item/phone_v2'", null);
        String[] columns = projection == null ? rows.getColumnNames() : projection;
        MatrixCursor result = new MatrixCursor(columns);
        while (rows.moveToNext()) {
            if (!PhoneNumberUtils.compare(rows.getString(3), number))
                continue;
            MatrixCursor.RowBuilder row = result.newRow();
            for (String column : columns)
                row.add(rows.getString(rows.getColumnIndexOrThrow(column)));
        }
        rows.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = db.insert(table, null, values);
        if (table.equals("raw_contacts"))
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates throw in this stub, unlike the real contacts provider, which applies them.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes throw here, while the real provider removes the rows.
        throw new UnsupportedOperationException("delete");
    }

    @Override
    public String getType(Uri uri) {
        // This returns null for every URI here, whereas the real provider gives each URI's MIME
        // type.
        return null;
    }
}
