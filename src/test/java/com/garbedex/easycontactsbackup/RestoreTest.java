/*
 * Round-trip tests of the restore. setUp fills the provider, grants READ_CONTACTS and makes a real
 * backup with BackupTest.clickBackup. Each test then empties or changes the phone, runs the
 * restore from the second tab, and checks textView's message and what the provider now holds.
 * backupRows turns the workbook into comparable rows, so a backup taken after a restore can be
 * compared with the first one.
 */
package com.garbedex.easycontactsbackup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The restore from MainActivity's second tab, of a backup that the app itself made. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    private MainActivity activity;
    private FragmentTabHost tabs;
    private File backup;

    @Before
    public void setUp() {
        // As in BackupTest, AsyncTasks run on the calling thread, so setUp's backup file is
        // complete before any test reads it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneContacts.empty();
        activity = Robolectric.setupActivity(MainActivity.class);
        tabs = activity.findViewById(android.R.id.tabhost);
        PhoneContacts.fill(activity.getContentResolver());
        shadowOf(activity.getApplication()).grantPermissions(permission.READ_CONTACTS);
        BackupTest.clickBackup(activity);
        backup = new File(activity.getExternalFilesDir(null), "easycontactsbackup.xls");
    }

    /**
     * Opens the restore tab, where the backup is found, clicks button5, waits for the worker and
     * returns what textView says then.
     */
    private String restore() throws InterruptedException {
        tabs.setCurrentTab(1);
        shadowOf(getMainLooper()).idle();
        Button button5 = activity.findViewById(R.id.button5);
        // button5 shows only when a backup file is found, so this confirms that setUp's file was
        // seen.
        assertEquals(View.VISIBLE, button5.getVisibility());
        button5.performClick();
        TextView textView = activity.findViewById(R.id.textView);
        // Waits at most 100 passes of 100 ms, about ten seconds. Each pass sleeps, then idles the
        // main looper so that results posted to it reach textView, and the loop stops as soon as
        // textView has text.
        for (int i = 0; i < 100 && textView.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return textView.getText().toString();
    }

    /** The backup's rows of kayit, telefon and mail, headers and Data Count too, contact ids left out. */
    private List<List<String>> backupRows() throws IOException {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook wb = new HSSFWorkbook(new FileInputStream(backup))) {
            for (String name : new String[]{"kayit", "telefon", "mail"}) {
                Sheet sheet = wb.getSheet(name);
                // getLastRowNum is the index of the last row, so the <= includes it; rows missing
                // in between come back from cells as empty lists.
                for (int row = 0; row <= sheet.getLastRowNum(); row++) {
                    List<String> cells = BackupTest.cells(sheet, row);
                    if (name.equals("kayit")) {
                        // Restored contacts get new ids, so cell 1 of every kayit row, the Data
                        // Count row included, is set to "id"; each kayit row therefore needs at
                        // least two cells.
                        cells.set(1, "id");
                    }
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    private int phoneRows(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private List<String> phoneNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            }
        }
        return names;
    }

    @Test
    public void backupRestoredOntoEmptyPhoneBacksUpTheSame() throws Exception {
        List<List<String>> before = backupRows();
        PhoneContacts.empty();
        // When done, the restore puts aktarimbittitelmesaj in textView and the aktarimbittitel
        // text on button5.
        assertEquals(activity.getString(R.string.aktarimbittitelmesaj), restore());
        assertEquals(activity.getString(R.string.aktarimbittitel),
                ((Button) activity.findViewById(R.id.button5)).getText().toString());
        // Only the two contacts with a phone number were in the backup, so only they come back, in
        // backup order.
        assertEquals(Arrays.asList("Ali Veli", "Mehmet Kaya"), phoneNames());
        // Mehmet Kaya has no address: no empty email or postal address is added.
        assertEquals(2, phoneRows(Email.CONTENT_URI));
        assertEquals(1, phoneRows(StructuredPostal.CONTENT_URI));

        tabs.setCurrentTab(0);
        shadowOf(getMainLooper()).idle();
        BackupTest.clickBackup(activity);
        // A backup of the restored phone matches the first in every cell but the ids, so names,
        // numbers, phone types, emails and the address survive the round trip.
        assertEquals(before, backupRows());
    }

    @Test
    public void contactAlreadyOnPhoneIsSkipped() throws Exception {
        PhoneContacts.empty();
        // The new phone's first contact takes id 1, Ali Veli's saved id.
        long zeynep = PhoneContacts.add(activity.getContentResolver(), "Zeynep Demir");
        PhoneContacts.data(activity.getContentResolver(), zeynep, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "05001112233", Phone.TYPE, "2");
        assertEquals(activity.getString(R.string.aktarimbittitelmesaj), restore());
        // Ali is not restored because the phone already has a contact with his saved id 1, even
        // under another name; Mehmet, saved id 4, is added after Zeynep.
        assertEquals(Arrays.asList("Zeynep Demir", "Mehmet Kaya"), phoneNames());
    }

    @Test
    public void backupWithoutContactsRestoresNothingAndEnds() throws Exception {
        PhoneContacts.empty();
        // A new backup is taken of the now empty phone; restoring it adds nothing, yet still ends
        // with the finished message.
        BackupTest.clickBackup(activity);
        assertEquals(activity.getString(R.string.aktarimbittitelmesaj), restore());
        assertEquals(0, phoneRows(ContactsContract.Contacts.CONTENT_URI));
    }

    @Test
    public void unreadableBackupIsReported() throws Exception {
        // The file still exists, so button5 is shown, but HSSFWorkbook cannot read plain text as a
        // workbook.
        Files.write(backup.toPath(), "Ad;Telefon".getBytes(StandardCharsets.UTF_8));
        PhoneContacts.empty();
        assertEquals(activity.getString(R.string.dosyaokunamadi), restore());
        assertEquals(0, phoneRows(ContactsContract.Contacts.CONTENT_URI));
    }
}
