package com.garbedex.easycontactsbackup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import contacts.ContactsProviderStandIn;

import org.robolectric.Robolectric;

/** Plays the phone: its contacts provider, filled the way a contacts app does. */
final class PhoneContacts {

    private PhoneContacts() {
    }

    /** A new, empty phone. */
    static void empty() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** A raw contact with its name row; returns its id. */
    static long add(ContentResolver resolver, String name) {
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(resolver, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        return id;
    }

    /** A data row of the given mimetype, from column and value pairs. */
    static void data(ContentResolver resolver, long rawContactId, String mimetype, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
