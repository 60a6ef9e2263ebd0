/*
 * Exports every contact on the device to an Excel workbook in the app's external files directory,
 * then offers the file for sharing. A button click resets the shared counters and buffers, shows a
 * non-cancelable progress dialog, creates a UI-thread Handler and checks READ_CONTACTS. When that
 * permission is granted, startBackup runs processContacts on an AsyncTask background thread.
 * processContacts fills three sheets from the contacts provider, posts progress text through the
 * Handler and schedules the dialog to close. onPostExecute then shows the exported and skipped
 * name lists built in builder and gs, shows a toast and launches a send intent for the file.
 */
package com.garbedex.easycontactsbackup;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class OneFragment extends Fragment {
    /**
     * AID, CID and EID all name the same contact_id column, used as the selection column for the
     * address, email and phone queries.
     */
    private static final String AID = "contact_id";
    private static final Uri AURI;
    private static final String CID = "contact_id";
    /**
     * The dataN constants are read from rows of PURI, EURI or AURI; PHONETYPE and EMAILTYPE share
     * one column name, as do PNUM and EMAIL, because each query uses its own content URI.
     */
    private static final String CITY = "data7";
    private static final String COUNTRY = "data10";
    private static final String DNAME = "display_name";
    private static final String EID = "contact_id";
    private static final String EMAIL = "data1";
    private static final String EMAILTYPE = "data2";
    private static final Uri EURI;
    private static final String HPN = "has_phone_number";
    private static final String ID = "_id";
    private static final String LOOKY = "lookup";
    /**
     * Size of the em, emType, ph and phType arrays allocated on each click; a slot index is the
     * count of entries already written for the current contact.
     */
    private static final int MAX_NUMBER_ENTRIES = 5;
    private static final String PHONETYPE = "data2";
    private static final String PNUM = "data1";
    private static final String POSTCODE = "data9";
    private static final Uri PURI;
    private static final String STATE = "data8";
    private static final String STREET = "data4";
    private static final Uri URI;
    /**
     * Number of address rows read for the current contact; it is only tested for being above zero.
     */
    private int addcounter;
    Button chk;
    private String city;
    Context context;
    private String country;
    /**
     * Collects the numbered names of contacts left out of the export; reset on each click and
     * shown by onPostExecute.
     */
    StringBuilder gs;
    private String id;
    private String lookupKey;
    private String name;
    /**
     * Created per click and closed by a delayed Runnable at the end of processContacts.
     */
    ProgressDialog pDialog;
    private String postcode;
    private File root;
    private String state;
    private String street;
    private String telno1;
    private String telno2;
    private TextView tv;
    /**
     * Created inside the click handler, so it is bound to the UI thread's Looper and its posts
     * from the background thread run on the UI thread.
     */
    private Handler updateBarHandler;
    /**
     * Column offset within the current row of the phone or email sheet; grows by 2 for each number
     * or address written.
     */
    int s = 0;
    private int emcounter = 0;
    private int phcounter = 0;
    private String[] em;
    private String[] emType;
    private String[] ph;
    private String[] phType;
    Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    String Phone_CONTACT_ID = "contact_id";
    String NUMBER = "data1";
    private final int REQUEST_CONTACTS = 1;
    Button excelaktar;
    /**
     * cc numbers entries in gs, ff numbers entries in the exported list, and counter is the
     * progress count shown in the dialog.
     */
    int cc = 1;
    int ff = 1;
    int counter = 1;

    public OneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one, container, false);
        this.context = getActivity().getApplicationContext();
        this.tv = (TextView) view.findViewById(R.id.tv);
        this.excelaktar = (Button) view.findViewById(R.id.button);
        this.excelaktar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh buffers per click, so a second export neither extends the previous skipped
                // list nor reuses old slots.
                OneFragment.this.gs = new StringBuilder();
                OneFragment.this.em = new String[MAX_NUMBER_ENTRIES];
                OneFragment.this.emType = new String[MAX_NUMBER_ENTRIES];
                OneFragment.this.ph = new String[MAX_NUMBER_ENTRIES];
                OneFragment.this.phType = new String[MAX_NUMBER_ENTRIES];
                // Each export numbers its lists and counts its progress from 1 again.
                OneFragment.this.cc = 1;
                OneFragment.this.ff = 1;
                OneFragment.this.counter = 1;
                // The dialog and Handler must exist before checkRuntimePermissions, because
                // processContacts posts to both.
                OneFragment.this.pDialog = new ProgressDialog(OneFragment.this.getActivity());
                OneFragment.this.pDialog.setCancelable(false);
                OneFragment.this.pDialog.show();
                OneFragment.this.updateBarHandler = new Handler();
                OneFragment.this.checkRuntimePermissions();
            }
        });
        return view;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, meaning readable and writable storage.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        // "mounted_ro" is the value of Environment.MEDIA_MOUNTED_READ_ONLY.
        if ("mounted_ro".equals(state)) {
            return true;
        }
        return false;
    }

    private void paylasExcelFile(Context context, String fileName) {
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            File file = new File(context.getExternalFilesDir(null), fileName);
            Intent i = new Intent("android.intent.action.SEND");
            i.putExtra("android.intent.extra.EMAIL", new String[]{""});
            i.putExtra("android.intent.extra.SUBJECT", getString(R.string.konu));
            i.putExtra("android.intent.extra.TEXT", getString(R.string.icerik));
            i.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
            i.setType("text/plain");
            startActivity(i);
        }
    }

    /**
     * Must be invoked from the UI thread, as AsyncTask requires for execute and for delivering
     * onPostExecute there.
     */
    public void startBackup() {
        checkExternalMedia();
        new BackgroundProcessor().execute();
    }

    public void checkRuntimePermissions() {
        if (ActivityCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
            // Only requests READ_CONTACTS here. The export starts from this method only when the
            // permission is already granted.
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_CONTACTS"}, REQUEST_CONTACTS);
        } else {
            startBackup();
        }
    }

    /**
     * Reads every row of URI and writes one row per exported contact to sheet1 (index, id, name,
     * last address), sheet2 (name, then number/type pairs) and sheet3 (name, then email/type
     * pairs). It saves the workbook as fileName and returns the exported names, one per line,
     * prefixed with ff. Contacts whose HPN is 0, or whose phone query leaves ph[0] empty, go to gs
     * instead. It runs on the background thread while reading and writing instance fields.
     */
    private String processContacts(Context context, String fileName) {
        StringBuilder builder = new StringBuilder();
        try {
            // HSSFWorkbook produces the binary .xls format, matching the file name passed by
            // BackgroundProcessor.
            Workbook wb = new HSSFWorkbook();
            CellStyle cs = wb.createCellStyle();
            cs.setFillForegroundColor(IndexedColors.RED.getIndex());
            Sheet sheet1 = wb.createSheet("kayit");
            Sheet sheet2 = wb.createSheet("telefon");
            Sheet sheet3 = wb.createSheet("mail");
            sheet1.createRow(0);
            Row row2 = sheet2.createRow(0);
            Row row3 = sheet3.createRow(0);
            // Next data row index, shared by all three sheets so that a contact's rows line up
            // across them.
            int kk = 1;
            ContentResolver cr = context.getContentResolver();
            // A null projection returns all columns, including the ID, DNAME, LOOKY and HPN
            // columns read below.
            Cursor cu = cr.query(URI, null, null, null, null);
            Row row1 = sheet1.createRow(0);
            Cell c1 = row1.createCell(0);
            c1.setCellValue(getString(R.string.numara));
            c1.setCellStyle(cs);
            c1 = row1.createCell(1);
            c1.setCellValue(getString(R.string.knumara));
            c1.setCellStyle(cs);
            c1 = row1.createCell(2);
            c1.setCellValue(getString(R.string.isim));
            c1.setCellStyle(cs);
            Cell c2 = row2.createCell(0);
            c2.setCellValue("İsim");
            c2.setCellStyle(cs);
            c2 = row2.createCell(1);
            c2.setCellValue(getString(R.string.ceptel));
            c2.setCellStyle(cs);
            Cell c3 = row3.createCell(0);
            c3.setCellValue(getString(R.string.isim));
            c3.setCellStyle(cs);
            c3 = row3.createCell(1);
            c3.setCellValue(getString(R.string.mail));
            c3.setCellStyle(cs);
            c1 = row1.createCell(3);
            c1.setCellValue(getString(R.string.cadde));
            c1.setCellStyle(cs);
            c1 = row1.createCell(4);
            c1.setCellValue(getString(R.string.sehir));
            c1.setCellStyle(cs);
            c1 = row1.createCell(5);
            c1.setCellValue(getString(R.string.bolge));
            c1.setCellStyle(cs);
            c1 = row1.createCell(6);
            c1.setCellValue(getString(R.string.postakodu));
            c1.setCellStyle(cs);
            c1 = row1.createCell(7);
            c1.setCellValue(getString(R.string.ulke));
            c1.setCellStyle(cs);
            // The style object is shared by every header cell already assigned, so setting the
            // solid fill here still applies to all of them.
            cs.setFillForegroundColor(IndexedColors.RED.getIndex());
            cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
            // Captured as final for the progress Runnable; the total also includes contacts that
            // are later skipped.
            final int cus = cu.getCount();
            Cell c11;
            if (cu.getCount() > 0) {
                while (cu.moveToNext()) {
                    // Posted once per contact. counter starts at 1 and is only touched on the UI
                    // thread, giving messages from 1/40 up to 40/40 on an export of 40 contacts.
                    this.updateBarHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OneFragment.this.pDialog.setMessage(OneFragment.this.getString(R.string.aktarimvar) + OneFragment.this.counter++ + "/" + cus);
                        }
                    });
                    this.street = "";
                    this.city = "";
                    this.state = "";
                    this.postcode = "";
                    this.country = "";
                    this.id = cu.getString(cu.getColumnIndex(ID));
                    this.name = cu.getString(cu.getColumnIndex(DNAME));
                    this.lookupKey = cu.getString(cu.getColumnIndex(LOOKY));
                    // Rows are created at kk before it is known whether the contact is exported.
                    // kk only advances for exported contacts, so the next contact creates its rows
                    // at the same index again.
                    row1 = sheet1.createRow(kk);
                    row2 = sheet2.createRow(kk);
                    row3 = sheet3.createRow(kk);
                    c1 = row1.createCell(0);
                    c1.setCellValue(kk);
                    c1 = row1.createCell(1);
                    c1.setCellValue(this.id);
                    c1 = row1.createCell(2);
                    c1.setCellValue(this.name);
                    // Per-contact phone state: ph[0] is cleared so the empty test below reflects
                    // this contact only, and telno2 is cleared so the first number never counts as
                    // a repeat.
                    this.phcounter = 0;
                    this.ph[0] = "";
                    this.telno2 = null;
                    this.s = 0;
                    c2 = row2.createCell(0);
                    c2.setCellValue(this.name);
                    Cursor pCur = null;
                    // A value of 0 lists the contact in gs; because the export steps sit in the
                    // else branch, the loop then moves on to the next contact.
                    if (Integer.parseInt(cu.getString(cu.getColumnIndex(HPN))) == 0) {
                        this.gs.append("\n" + this.cc + " / " + this.name);
                        this.cc++;
                    } else {
                        if (Integer.parseInt(cu.getString(cu.getColumnIndex(HPN))) > 0) {
                            try {
                                // Selects phone rows whose contact_id equals this contact's ID,
                                // passed as a bind argument.
                                pCur = cr.query(PURI, null, EID + " = ?", new String[]{this.id}, null);
                                while (pCur.moveToNext()) {
                                    // Each cursor row is stored at slot phcounter before
                                    // validation. A rejected number leaves phcounter unchanged, so
                                    // the next row overwrites that slot.
                                    this.ph[this.phcounter] = pCur.getString(pCur.getColumnIndex(PNUM));
                                    this.phType[this.phcounter] = pCur.getString(pCur.getColumnIndex(PHONETYPE));
                                    // The number goes at column s+1 and its type at s+2; for
                                    // example, two distinct valid numbers fill columns 1-2, then
                                    // 3-4.
                                    Cell c21 = row2.createCell(this.s + 1);
                                    this.telno1 = this.ph[this.phcounter];
                                    if (isValidPhoneNo(this.telno1)) {
                                        // Hyphens and spaces are stripped before the repeat check,
                                        // so "555-12 34" followed by "5551234" writes only the
                                        // first.
                                        this.telno1 = this.telno1.replaceAll("-", "");
                                        this.telno1 = this.telno1.replaceAll(" ", "");
                                        // telno2 keeps this contact's last written number. A
                                        // number equal to the one just written, after stripping,
                                        // is skipped.
                                        if (!this.telno1.equalsIgnoreCase(this.telno2)) {
                                            this.telno2 = this.telno1;
                                            System.out.println(this.telno1 + " / " + this.telno2);
                                            c21.setCellValue(this.telno1);
                                            c21 = row2.createCell(this.s + 2);
                                            // The type cell holds the PHONETYPE value parsed as a
                                            // byte.
                                            c21.setCellValue(Byte.parseByte(this.phType[this.phcounter]));
                                            this.phcounter++;
                                            this.s += 2;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            } finally {
                                if (pCur != null) {
                                    pCur.close();
                                }
                                // Contacts without a stored phone number are listed as not exported and skipped
                                if (TextUtils.isEmpty(this.ph[0])) {
                                    this.gs.append("\n" + this.cc + " / " + this.name);
                                    this.cc++;
                                    // This continue skips every export step below, so kk stays put
                                    // and the contact gets no entry in builder.
                                    continue;
                                }
                            }
                        }
                        // From here on the contact counts as exported and is numbered with ff,
                        // even if it has no valid email or address.
                        builder.append("\n" + this.ff + " / " + this.name);
                        this.ff++;
                        Cell c31 = row3.createCell(0);
                        c31.setCellValue(this.name);
                        // s restarts at 0 so that emails fill sheet3 from column 1, in the same
                        // value/type pair layout as phones.
                        this.emcounter = 0;
                        this.s = 0;
                        Cursor emailCur = null;
                        try {
                            emailCur = cr.query(EURI, null, CID + " = ?", new String[]{this.id}, null);
                            while (emailCur.moveToNext()) {
                                this.em[this.emcounter] = emailCur.getString(emailCur.getColumnIndex(EMAIL));
                                this.emType[this.emcounter] = emailCur.getString(emailCur.getColumnIndex(EMAILTYPE));
                                // Empty or invalid addresses are skipped; as in the phone loop, an
                                // unwritten slot is overwritten by the next row.
                                if (isValidEmail(this.em[this.emcounter])) {
                                    c31 = row3.createCell(this.s + 1);
                                    c31.setCellValue(this.em[this.emcounter]);
                                    c31 = row3.createCell(this.s + 2);
                                    c31.setCellValue(Byte.parseByte(this.emType[this.emcounter]));
                                    this.emcounter++;
                                    this.s += 2;
                                }
                            }
                        } catch (Exception e) {
                        } finally {
                            if (emailCur != null) {
                                emailCur.close();
                            }
                        }
                        this.addcounter = 0;
                        Cursor addCur = null;
                        try {
                            addCur = cr.query(AURI, null, AID + " = ?", new String[]{this.id}, null);
                            while (addCur.moveToNext()) {
                                // Every address row overwrites these fields, so when a contact has
                                // several addresses, only the last row read reaches sheet1.
                                this.street = addCur.getString(addCur.getColumnIndex(STREET));
                                this.city = addCur.getString(addCur.getColumnIndex(CITY));
                                this.state = addCur.getString(addCur.getColumnIndex(STATE));
                                this.postcode = addCur.getString(addCur.getColumnIndex(POSTCODE));
                                this.country = addCur.getString(addCur.getColumnIndex(COUNTRY));
                                this.addcounter++;
                            }
                        } catch (Exception e) {
                        } finally {
                            if (addCur != null) {
                                addCur.close();
                            }
                        }
                        // Columns 3-7 stay empty when the contact has no address rows.
                        if (this.addcounter > 0) {
                            c11 = row1.createCell(3);
                            c11.setCellValue(this.street);
                            c11 = row1.createCell(4);
                            c11.setCellValue(this.city);
                            c11 = row1.createCell(5);
                            c11.setCellValue(this.state);
                            c11 = row1.createCell(6);
                            c11.setCellValue(this.postcode);
                            c11 = row1.createCell(7);
                            c11.setCellValue(this.country);
                        }
                        kk++;
                    }
                }
            }
            cu.close();
            // Widths are in units of 1/256 of a character, so 4050 is about 16 characters.
            sheet1.setColumnWidth(0, 1200);
            sheet1.setColumnWidth(1, 1200);
            sheet1.setColumnWidth(2, 4500);
            sheet1.setColumnWidth(3, 4050);
            sheet1.setColumnWidth(4, 4050);
            sheet1.setColumnWidth(5, 4050);
            sheet1.setColumnWidth(6, 4050);
            sheet1.setColumnWidth(7, 4050);
            sheet2.setColumnWidth(0, 4050);
            sheet2.setColumnWidth(1, 4050);
            sheet2.setColumnWidth(2, 1050);
            sheet2.setColumnWidth(3, 4050);
            sheet2.setColumnWidth(4, 1050);
            sheet2.setColumnWidth(5, 4050);
            sheet3.setColumnWidth(0, 5250);
            sheet3.setColumnWidth(1, 5250);
            sheet3.setColumnWidth(2, 1050);
            sheet3.setColumnWidth(3, 5250);
            sheet3.setColumnWidth(4, 1050);
            sheet3.setColumnWidth(5, 5250);
            Row row = sheet1.getRow(0);
            // The count sits in header row 0 of sheet1 at columns 10 and 11. ff starts at 1 and
            // grows after each exported contact, so 40 exported contacts store 41.
            row.createCell(10).setCellValue("Data Count");
            c11 = row.createCell(11);
            c11.setCellValue(this.ff);
            // Written to the app's external files directory, the same path that paylasExcelFile
            // later attaches.
            File wbfile = new File(context.getExternalFilesDir(null), fileName);
            FileOutputStream os = new FileOutputStream(wbfile);
            try {
                wb.write(os);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The 500 ms delay places this after the progress messages already queued on the same
        // Handler.
        this.updateBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OneFragment.this.pDialog.cancel();
            }
        }, 500L);
        return builder.toString();
    }

    /**
     * Only root is kept, set to the same directory the workbook is written to.
     */
    private void checkExternalMedia() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = "mounted".equals(state) ? true : "mounted_ro".equals(state);
        this.root = this.context.getExternalFilesDir(null);
    }

    /**
     * Null or empty input returns false before matching, so the Patterns.PHONE matcher never
     * receives null.
     */
    private boolean isValidPhoneNo(String phoneNo) {
        return !TextUtils.isEmpty(phoneNo) ? Patterns.PHONE.matcher(phoneNo).matches() : false;
    }

    /**
     * Same guard as isValidPhoneNo, using Patterns.EMAIL_ADDRESS.
     */
    private boolean isValidEmail(String mail) {
        return !TextUtils.isEmpty(mail) ? Patterns.EMAIL_ADDRESS.matcher(mail).matches() : false;
    }

    /**
     * Runs processContacts on a worker thread and hands its exported-names list to onPostExecute
     * on the UI thread, by which point gs from the same run is complete.
     */
    private class BackgroundProcessor extends AsyncTask<Void, Void, String> {
        private BackgroundProcessor() {
        }

        @Override
        protected String doInBackground(Void... params) {
            // getActivity() supplies the Context for the content resolver and files directory;
            // this file name must match the one given to paylasExcelFile.
            return OneFragment.this.processContacts(OneFragment.this.getActivity(), "easycontactsbackup.xls");
        }

        @Override
        protected void onPostExecute(String s) {
            // Appends instead of replacing, so the results of repeated exports accumulate in tv.
            OneFragment.this.tv.append(OneFragment.this.getString(R.string.aktarimbitti) + "\n--------------------------" + s + "\n\n" + OneFragment.this.getString(R.string.aktarimbittihata) + "\n----------------------------" + OneFragment.this.gs);
            OneFragment.this.tv.setVisibility(View.VISIBLE);
            Toast.makeText(OneFragment.this.context, OneFragment.this.getString(R.string.aktarimbittitel), Toast.LENGTH_SHORT).show();
            OneFragment.this.paylasExcelFile(OneFragment.this.context, "easycontactsbackup.xls");
        }
    }

    static {
        // Content URIs for contacts and for the phone, email and postal data rows, assigned once
        // when the class loads.
        URI = ContactsContract.Contacts.CONTENT_URI;
        PURI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        EURI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        AURI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
    }
}
