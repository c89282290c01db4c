/*
 * Runs one contacts sync against a stub contacts provider and the app's own contact table, then
 * reads back the raw contacts and data rows the sync wrote. The setup has a device contact, Alice,
 * whose number is in the app table but has no raw contact of the app's type. It also has one app
 * raw contact that already carries the other number in sync1.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.stubs.ContactsProviderStub;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterTest {
    private static final String TYPE = "com.elvalio.itelmobiledialer";
    /**
     * Inserts and queries through this resolver reach the stub registered for the contacts
     * authority.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void syncAddsARawContactForANewNumberAndNoneForAKnownOne() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        long alice = insert(RawContacts.CONTENT_URI, "account_name", "phone");
        insert(Data.CONTENT_URI, "raw_contact_id", alice, "mimetype", "vnd.android.cursor.item/name", "data1", "Alice");
        insert(Data.CONTENT_URI, "raw_contact_id", alice, "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "15550001");
        long known = insert(RawContacts.CONTENT_URI, "account_name", "me", "account_type", TYPE, "sync1", "15550002");
        // Both numbers go into the appcontacts table, but only 15550001 lacks a raw contact of the
        // app's account type.
        for (String number : new String[]{"15550001", "15550002"}) {
            ContentValues values = new ContentValues();
            values.put("number", number);
            DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("appcontacts", null, values);
        }

        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        service.syncAdapter.onPerformSync(new Account("me", TYPE), new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());

        // The existing raw contact stays, and exactly one more is expected, with the id right
        // after it and sync1 set to 15550001.
        assertEquals(known + "|15550002\n" + (known + 1) + "|15550001\n",
                rows(RawContacts.CONTENT_URI, new String[]{"_id", "sync1"}, "account_type = ?", TYPE));
        // Past Alice's id there are exactly four data rows: her name, the number with a leading
        // plus, and the app's call and IM rows holding the bare number.
        assertEquals("vnd.android.cursor.item/name|Alice\n"
                        + "vnd.android.cursor.item/phone_v2|+15550001\n"
                        + "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call|15550001\n"
                        + "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im|15550001\n",
                rows(Data.CONTENT_URI, new String[]{"mimetype", "data1"}, "raw_contact_id > ?", String.valueOf(alice)));
    }

    /**
     * Arguments alternate column name and value. Each value is stored as text, and the new row's
     * id is parsed from the returned URI.
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    /**
     * Renders each matching row, sorted by _id, as its first two columns joined by a bar, one line
     * per row. No match gives an empty string.
     */
    private String rows(Uri uri, String[] columns, String selection, String arg) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = resolver.query(uri, columns, selection, new String[]{arg}, "_id");
        while (cursor.moveToNext())
            text.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append('\n');
        cursor.close();
        return text.toString();
    }
}
