/*
 * Runs as an Android contacts sync adapter. Each sync walks the phone numbers that the app's
 * database reports. For every number not yet tied to a raw contact in the syncing account, it
 * inserts one raw contact with a name row, a phone row and two custom rows, all in one batch.
 * onPerformSync only forwards to the static performSync with the stored service and context. The
 * account's name and type scope both the lookup and the insert. The bare number stored in sync1 is
 * what later syncs match on, so repeat runs skip numbers already added.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.util.ContactUtil;

public final class ContactsSyncAdapter
        extends AbstractThreadedSyncAdapter
{
    private Context context;

    final ContactsSyncAdapterService service;

    public ContactsSyncAdapter(ContactsSyncAdapterService s, Context context)
    {
        // Passing true lets the framework answer initialize-only sync requests itself by marking
        // the account syncable, so onPerformSync is not called for those.
        super(context, true);
        this.service = s;
        Log.i("ContactsSyncAdapterService", "Sync adapter created");
        this.context = context;
    }

    @Override
    public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        Log.i("ContactsSyncAdapterService", "Sync adapter called");
        try
        {
            // The framework's provider and syncResult are not used: writes go through the
            // context's content resolver, and no counts are reported back in syncResult.
            performSync(this.service, this.context, account);
        }
        catch (OperationCanceledException e)
        {
            e.printStackTrace();
        }
    }

    // Adds a raw contact for every app number that has none yet in this account
    private static void performSync(ContactsSyncAdapterService service, Context context, Account account)
            throws OperationCanceledException
    {
        Log.i("ContactsSyncAdapterService", "ContatsSyncAdapterSerice performSync");
        for (String number : DatabaseHelper.getInstance(service).getAppContactNumbers())
        {
            String accountName = account.name;
            String accountType = account.type;
            String displayName = ContactUtil.getContactName(context, number);
            Log.i("ContactEngine", "Searching Contact: Name: " + displayName + " Number: " + number);
            // The match needs account name, account type and sync1 together, so the same number
            // held under another account still counts as missing here.
            Cursor cursor = context.getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{"_id", "account_name", "account_type", "contact_id", "sync1"},
                    "account_name= ? and account_type= ? and sync1= ?", new String[]{accountName, accountType, number}, null);
            int contactId;
            // When several raw contacts match, the loop leaves contactId at the last row's value.
            // Any match skips the number. A null cursor or no rows gives -1, which means insert.
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                } while (cursor.moveToNext());
            }
            else
            {
                contactId = -1;
            }
            if (contactId != -1)
            {
                Log.i("ContactEngine", "Contact Already exists!! RawContactID: " + contactId);
            }
            else
            {
                Log.i("ContactEngine", "Contact not found!! inserting new contact");
                Log.i("ContactEngine", "Adding contact: " + displayName);
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // The raw contact insert must be added first, at index 0, because every data row
                // below fills raw_contact_id by back reference to that index.
                ContentProviderOperation.Builder rawContact = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                rawContact.withValue("account_name", accountName);
                rawContact.withValue("account_type", accountType);
                rawContact.withValue("sync1", number);
                operations.add(rawContact.build());
                ContentProviderOperation.Builder nameRow = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                // withValueBackReference with 0 takes the new raw contact's id from the result of
                // operation 0 when the batch is applied.
                nameRow.withValueBackReference("raw_contact_id", 0);
                nameRow.withValue("mimetype", "vnd.android.cursor.item/name");
                nameRow.withValue("data1", displayName);
                operations.add(nameRow.build());
                ContentProviderOperation.Builder phoneRow = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                phoneRow.withValueBackReference("raw_contact_id", 0);
                phoneRow.withValue("mimetype", "vnd.android.cursor.item/phone_v2");
                // Only this row gets a leading plus: number "971501234567" is stored as
                // "+971501234567", while sync1 and the two custom rows keep the bare form. data2
                // value 2 is the mobile phone type.
                phoneRow.withValue("data1", "+" + number);
                phoneRow.withValue("data2", 2);
                operations.add(phoneRow.build());
                ContentProviderOperation.Builder callRow = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                callRow.withValueBackReference("raw_contact_id", 0);
                callRow.withValue("mimetype",
                        "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call");
                callRow.withValue("data1", number);
                callRow.withValue("data2", "Free Call");
                callRow.withValue("data3", "Free Call (" + number + ")");
                operations.add(callRow.build());
                ContentProviderOperation.Builder imRow = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                imRow.withValueBackReference("raw_contact_id", 0);
                imRow.withValue("mimetype", "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im");
                imRow.withValue("data1", number);
                imRow.withValue("data2", "iTel IM");
                imRow.withValue("data3", "IM (" + number + ")");
                operations.add(imRow.build());
                try
                {
                    // The five inserts go to the contacts authority in one applyBatch call. A
                    // failure is only printed, and the loop moves on to the next number.
                    context.getContentResolver().applyBatch("com.android.contacts", operations);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Closed after the insert decision, once per number; a null cursor from query is
            // skipped.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
