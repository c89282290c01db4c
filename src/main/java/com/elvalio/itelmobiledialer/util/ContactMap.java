/*
 * Builds a map from phone numbers to contact names out of the contacts provider's data table.
 * load() first sorts the name rows and phone rows into maps keyed by raw contact. A second pass
 * then files each of a contact's numbers under that contact's name. Numbers keep only their
 * digits, so "+1 (555) 0001" becomes "15550001" and matches a number written without punctuation.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's contacts that have a number: each number (digits only) with the names of the
 * contacts that have it.
 */
public class ContactMap {

    private final Map<String, List<String>> names = new LinkedHashMap<>();

    /**
     * Reads the name and phone rows of the contacts provider; empty when there is none.
     */
    public static ContactMap load(Context context) {
        ContactMap map = new ContactMap();
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1},
                Data.MIMETYPE + " IN (?, ?)", new String[]{StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE}, null);
        if (cursor == null)
            return map;
        Map<Long, String> contactNames = new HashMap<>();
        Map<Long, List<String>> contactNumbers = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            // A name row and the phone rows of one raw contact meet only through this id, whatever
            // order the cursor returns them in.
            if (cursor.getString(1).equals(StructuredName.CONTENT_ITEM_TYPE))
                contactNames.put(cursor.getLong(0), cursor.getString(2));
            else
                contactNumbers.computeIfAbsent(cursor.getLong(0), id -> new ArrayList<>()).add(cursor.getString(2).replaceAll("[^0-9]", ""));
        }
        cursor.close();
        for (Map.Entry<Long, List<String>> contact : contactNumbers.entrySet()) {
            String name = contactNames.get(contact.getKey());
            for (String number : contact.getValue()) {
                // A number is added even when its contact has no name row, which leaves an empty
                // list. A name already listed under the number is not added again.
                List<String> list = map.names.computeIfAbsent(number, n -> new ArrayList<>());
                if (name != null && !list.contains(name))
                    list.add(name);
            }
        }
        return map;
    }

    public List<String> getNames(String number) {
        List<String> list = names.get(number);
        // A known number gets back the stored list itself, so changing that list changes the map.
        // An unknown number gets a fresh empty list.
        return list == null ? new ArrayList<>() : list;
    }

    public Set<String> getNumbers() {
        return names.keySet();
    }
}
