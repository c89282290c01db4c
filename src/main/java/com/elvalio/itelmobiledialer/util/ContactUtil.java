/*
 * Looks up one number's contact name through the contacts provider's phone-lookup filter URI, with
 * the number URI-encoded into the path. Only the first matching row's display name is used, and
 * the cursor is closed before returning.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class ContactUtil {

    /**
     * The display name the phone's contacts give the number; null when none does.
     */
    public static String getContactName(Context context, String number) {
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);
        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        return name;
    }
}
