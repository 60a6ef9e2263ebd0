/*
 * Test helper that builds the contacts provider state the app reads. empty registers a new
 * ContactsProviderStandIn under the contacts authority, and add and data insert raw contacts and
 * data rows through a ContentResolver. The inserts need a registered provider, so empty comes
 * first in a test. On a fresh provider, fill's contacts get ids 1 to 4 in call order, which tests
 * check against saved ids.
 */
package com.garbedex.easycontactsbackup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import contacts.ContactsProviderStandIn;

import org.robolectric.Robolectric;

/** Plays the phone: its contacts provider, filled the way a contacts app does. */
final class PhoneContacts {

    private PhoneContacts() {
    }

    /** A new, empty phone. */
    static void empty() {
        // Each call registers a new instance with its own in-memory database, so contacts inserted
        // before it are no longer seen through the authority.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /**
     * Four contacts: Ali Veli with two phones, an email and a postal address, Can Öztürk whose phone
     * row holds no number, Ayşe Yılmaz with no phone, Mehmet Kaya with Ali's home phone, a mobile
     * and an email.
     */
    static void fill(ContentResolver resolver) {
        long ali = add(resolver, "Ali Veli");
        // Phone.TYPE 2 and 1 are TYPE_MOBILE and TYPE_HOME; the numbers keep the spaces and dashes
        // a user might type.
        data(resolver, ali, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0532 111 22 33", Phone.TYPE, "2");
        data(resolver, ali, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0212-444-55-66", Phone.TYPE, "1");
        data(resolver, ali, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ali@example.com", Email.TYPE, "1");
        data(resolver, ali, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.STREET, "Atatürk Cad. 5",
                StructuredPostal.CITY, "İstanbul", StructuredPostal.REGION, "Marmara",
                StructuredPostal.POSTCODE, "34000", StructuredPostal.COUNTRY, "Türkiye");
        long can = add(resolver, "Can Öztürk");
        // Only the type is set, so this phone row's NUMBER column stays null.
        data(resolver, can, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, "2");
        // Ayşe gets only her name row; her id, 3, is not kept.
        add(resolver, "Ayşe Yılmaz");
        long mehmet = add(resolver, "Mehmet Kaya");
        // The same number as Ali's home phone, written with spaces instead of dashes.
        data(resolver, mehmet, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "0212 444 55 66", Phone.TYPE, "1");
        data(resolver, mehmet, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "05551234567", Phone.TYPE, "3");
        data(resolver, mehmet, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "mehmet@example.com", Email.TYPE, "2");
    }

    /** A raw contact with its name row; returns its id. */
    static long add(ContentResolver resolver, String name) {
        // Empty values give a raw contact with no account columns set; parseId reads the id the
        // provider appended to the returned Uri.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(resolver, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        return id;
    }

    /** A data row of the given mimetype, from column and value pairs. */
    static void data(ContentResolver resolver, long rawContactId, String mimetype, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Values are put as strings, so types such as Phone.TYPE are stored as text like "2".
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        // Arguments are read in column and value pairs, so callers must pass an even number of
        // strings.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
