/*
 * Robolectric tests that drive a whole backup through the UI. setUp fills a fresh contacts
 * provider with PhoneContacts' four contacts. Each test then clicks the backup button, runs
 * AsyncTask work on the calling thread and advances the main looper. It checks the .xls file, read
 * back with Apache POI, along with the progress dialog, the result text, the toast and the share
 * intent. clickBackup and cells are static so that RestoreTest can reuse them to make backups and
 * compare them.
 */
package com.garbedex.easycontactsbackup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The backup from MainActivity's first tab: the workbook, the permission answer and sharing. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private MainActivity activity;
    private File backup;

    @Before
    public void setUp() {
        // With AsyncTasks run synchronously on the thread that executes them, the backup is done
        // once the click returns, and only work posted to the main looper is left.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneContacts.empty();
        activity = Robolectric.setupActivity(MainActivity.class);
        // The provider is registered before the activity starts, but it is filled afterwards
        // because fill needs the activity's ContentResolver.
        PhoneContacts.fill(activity.getContentResolver());
        backup = new File(activity.getExternalFilesDir(null), "easycontactsbackup.xls");
    }

    /** Clicks the backup button and lets the backup and its dialog's closing run. */
    static void clickBackup(MainActivity activity) {
        activity.findViewById(R.id.button).performClick();
        // idleFor, unlike idle, moves the looper clock forward one second, so runnables posted
        // with a delay of up to that long also run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A row's cells as text, numbers as POI prints them, empty cells at its end left out. */
    static List<String> cells(Sheet sheet, int row) {
        List<String> cells = new ArrayList<>();
        Row r = sheet.getRow(row);
        // A row that was never written (r == null) gives an empty list. getLastCellNum is one past
        // the last cell index, and missing cells inside the row become "" so positions hold: cells
        // 0 and 2 set give ["x", "", "y"].
        for (int i = 0; r != null && i < r.getLastCellNum(); i++) {
            Cell cell = r.getCell(i);
            cells.add(cell == null ? "" : cell.toString());
        }
        while (!cells.isEmpty() && cells.get(cells.size() - 1).isEmpty()) {
            cells.remove(cells.size() - 1);
        }
        return cells;
    }

    @Test
    public void backupWritesWorkbookAndListsContacts() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(permission.READ_CONTACTS);
        clickBackup(activity);

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The last progress step counts all four contacts, including the two that the result text
        // lists after aktarimbittihata.
        assertEquals(activity.getString(R.string.aktarimvar) + "4/4", shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.isShowing());
        try (Workbook wb = new HSSFWorkbook(new FileInputStream(backup))) {
            Sheet kayit = wb.getSheet("kayit");
            assertEquals("Data Count", kayit.getRow(0).getCell(10).toString());
            assertEquals(3.0, kayit.getRow(0).getCell(11).getNumericCellValue(), 0);
            // Cell 0 is numeric, so POI prints 1.0, and cell 1 is the contact id as text; Ali was
            // the first raw contact inserted, so his id is 1.
            assertEquals(Arrays.asList("1.0", "1", "Ali Veli", "Atatürk Cad. 5", "İstanbul", "Marmara", "34000", "Türkiye"),
                    cells(kayit, 1));
            // Mehmet was the fourth raw contact inserted (Ali 1, Can 2, Ayşe 3), hence id 4; he
            // has no postal address, so his row ends after the name.
            assertEquals(Arrays.asList("2.0", "4", "Mehmet Kaya"), cells(kayit, 2));
            Sheet telefon = wb.getSheet("telefon");
            // Numbers come with spaces and dashes removed, each followed by its Phone.TYPE as a
            // number, in insert order.
            assertEquals(Arrays.asList("Ali Veli", "05321112233", "2.0", "02124445566", "1.0"), cells(telefon, 1));
            // The home phone that Ali Veli shares is Mehmet Kaya's too.
            assertEquals(Arrays.asList("Mehmet Kaya", "02124445566", "1.0", "05551234567", "3.0"), cells(telefon, 2));
            Sheet mail = wb.getSheet("mail");
            assertEquals(Arrays.asList("Ali Veli", "ali@example.com", "1.0"), cells(mail, 1));
            assertEquals(Arrays.asList("Mehmet Kaya", "mehmet@example.com", "2.0"), cells(mail, 2));
        }
        TextView tv = activity.findViewById(R.id.tv);
        assertEquals(View.VISIBLE, tv.getVisibility());
        // Both lists number their entries from 1. Ali and Mehmet, who have phone numbers, come
        // before the aktarimbittihata text; Can, whose phone row has no number, and Ayşe, who has
        // no phone, come after it.
        String[] parts = tv.getText().toString().split(activity.getString(R.string.aktarimbittihata));
        assertTrue(parts[0].contains("1 / Ali Veli") && parts[0].contains("2 / Mehmet Kaya"));
        assertFalse(parts[0].contains("Ayşe") || parts[0].contains("Can"));
        assertTrue(parts[1].contains("1 / Can Öztürk") && parts[1].contains("2 / Ayşe Yılmaz"));
        assertEquals(activity.getString(R.string.aktarimbittitel), ShadowToast.getTextOfLatestToast());
        // External storage is not mounted, so the file is not shared.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionAnswerDeniedClosesDialogGrantedRunsBackup() {
        String[] contacts = {permission.READ_CONTACTS};
        // Without the permission, the click asks for READ_CONTACTS instead of backing up, and the
        // test answers by calling onRequestPermissionsResult itself.
        clickBackup(activity);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(contacts, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, contacts, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(backup.exists());

        clickBackup(activity);
        // The grant is made on the application before the answer arrives, so the backup that
        // startBackup begins runs while the permission is held.
        shadowOf(activity.getApplication()).grantPermissions(permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(1, contacts, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(backup.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void finishedBackupIsShared() {
        // setUp leaves external storage unmounted; mounting it here is what makes the finished
        // backup start a share.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(permission.READ_CONTACTS);
        clickBackup(activity);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(backup), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.konu), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.icerik), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
