/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Tests register it with Robolectric.setupContentProvider(ContactsProviderStandIn.class,
 * ContactsContract.AUTHORITY); no app code does. It keeps what is inserted in an in-memory SQLite
 * database and answers from that. A contact is one raw contact here.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.Arrays;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int CONTACTS = 3;
    private static final int PHONES = 4;
    private static final int EMAILS = 5;
    private static final int POSTALS = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/postals", POSTALS);
    }

    /** A contact: its name row's display name, and whether it has a phone row. */
    private static final String CONTACTS_TABLE = "SELECT r._id AS _id,"
            + " (SELECT d.data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = ?"
            + " ORDER BY d._id LIMIT 1) AS display_name,"
            + " CAST(r._id AS TEXT) AS lookup,"
            + " (SELECT COUNT(*) > 0 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = ?)"
            + " AS has_phone_number"
            + " FROM raw_contacts r";
    /**
     * contact_id here equals raw_contact_id, while the real provider aggregates raw contacts into
     * contacts with ids of their own.
     */
    private static final String DATA_TABLE =
            "SELECT d.*, d.raw_contact_id AS contact_id FROM data d WHERE d.mimetype = ?";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any Uri other than raw_contacts is stored as a data row, while the real provider rejects
        // Uris it does not know.
        String table = MATCHER.match(uri) == RAW_CONTACTS ? "raw_contacts" : "data";
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, "account_name", values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // projection and sortOrder are ignored, so every column comes back ordered by _id, while
        // the real provider honours both.
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return select(CONTACTS_TABLE, selection, selectionArgs,
                        StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE);
            case PHONES:
                return select(DATA_TABLE, selection, selectionArgs, Phone.CONTENT_ITEM_TYPE);
            case EMAILS:
                return select(DATA_TABLE, selection, selectionArgs, Email.CONTENT_ITEM_TYPE);
            case POSTALS:
                return select(DATA_TABLE, selection, selectionArgs, StructuredPostal.CONTENT_ITEM_TYPE);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /** The caller's selection applies to the table's rows, its arguments bound after the table's. */
    private Cursor select(String table, String selection, String[] selectionArgs, String... tableArgs) {
        String[] args = tableArgs;
        if (selectionArgs != null) {
            args = Arrays.copyOf(tableArgs, tableArgs.length + selectionArgs.length);
            System.arraycopy(selectionArgs, 0, args, tableArgs.length, selectionArgs.length);
        }
        return db.rawQuery("SELECT * FROM (" + table + ")"
                + (selection == null ? "" : " WHERE " + selection) + " ORDER BY _id", args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real provider returns a MIME type for each of its Uris.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real provider supports update and delete; this one throws for both.
        throw new UnsupportedOperationException("The app does not update contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The app does not delete contacts");
    }
}
