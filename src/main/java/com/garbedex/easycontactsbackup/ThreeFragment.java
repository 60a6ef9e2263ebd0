/*
 * Restores contacts from a spreadsheet backup named easycontactsbackup.xls, looked up first in the
 * public Downloads folder and then in the app's external files folder. When neither holds the
 * file, the restore button is hidden. A click shows a spinner and starts a worker thread that
 * calls dosyaOku. dosyaOku reads the "kayit", "telefon" and "mail" sheets row by row, with the
 * same row index in each sheet belonging to the same contact. For each row whose saved id
 * isContactMissing reports as absent, it builds one batch of ContentProviderOperations and applies
 * it. The row counter sayi, the column counters i and j and the status progressBarStatus are
 * fields shared across calls.
 */
package com.garbedex.easycontactsbackup;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class ThreeFragment extends Fragment {

    Button cikis;
    public MainActivity activity;
    Context context;

    private static final Uri URI = ContactsContract.Contacts.CONTENT_URI;
    private static final String ID = ContactsContract.Contacts._ID;
    private static final String DNAME = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
    private static final String HPN = ContactsContract.Contacts.HAS_PHONE_NUMBER;
    private static final String LOOKY = ContactsContract.Contacts.LOOKUP_KEY;

    private static final Uri PURI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    private static final String EID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    private static final String PNUM = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String PHONETYPE = ContactsContract.CommonDataKinds.Phone.TYPE;

    private static final Uri EURI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
    private static final String CID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.ADDRESS;
    private static final String EMAILTYPE = ContactsContract.CommonDataKinds.Email.TYPE;

    private static final Uri AURI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
    private static final String AID = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID;
    private static final String STREET = ContactsContract.CommonDataKinds.StructuredPostal.STREET;
    private static final String CITY = ContactsContract.CommonDataKinds.StructuredPostal.CITY;
    /**
     * STATE holds the postal REGION column, so the region cell of a backup row is written to
     * REGION.
     */
    private static final String STATE = ContactsContract.CommonDataKinds.StructuredPostal.REGION;
    private static final String POSTCODE = ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE;
    private static final String COUNTRY = ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY;

    private static final int MAX_NUMBER_ENTRIES = 5;

    Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    StringBuilder gs;

    Button telefonaktar;
    TextView isimGoster;
    /**
     * Row index that dosyaOku is working on; its final value is what dosyaOku returns.
     */
    int sayi;

    int ff = 1;
    /**
     * Column cursors for the phone and mail loops in dosyaOku, reset to 1 for each restored
     * contact.
     */
    int i = 1;
    int j = 1;
    ProgressDialog progressBar;
    /**
     * Starts at 0 and becomes dosyaOku's result. After a successful restore it stays at 1 or more,
     * so a later run skips the read loop and goes straight to the success branch.
     */
    private int progressBarStatus = 0;
    /**
     * Created when the fragment is constructed, so posts from the worker thread run on that
     * constructing thread.
     */
    private Handler progressBarHandler = new Handler();
    private long fileSize = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_three, container, false);

        telefonaktar = (Button) view.findViewById(R.id.button5);
        isimGoster = (TextView) view.findViewById(R.id.textView);

        // The application context is used for the file lookup and, later, for the content
        // resolver.
        context = this.getActivity().getApplicationContext();

        File file;
        String filename = "easycontactsbackup.xls";

        gs = new StringBuilder();

        // The Downloads copy takes precedence; the app folder is tried only when Downloads has no
        // such file.
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
        if (!file.exists()) {
            file = new File(context.getExternalFilesDir(null), filename);
        }

        // The file is missing from both places, so the restore button is removed and a message is
        // shown instead.
        if (!file.exists()) {
            isimGoster.setText(getString(R.string.dosyayok));
            telefonaktar.setClickable(false);
            telefonaktar.setVisibility(View.GONE);
        }

        telefonaktar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling the dialog only closes it; the worker thread does not check it and
                // keeps running.
                progressBar = new ProgressDialog(v.getContext());
                progressBar.setCancelable(true);
                progressBar.setMessage(getString(R.string.aktarimgeri));
                progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressBar.show();

                // dosyaOku does file I/O and content provider writes, so it runs off the main
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        // The loop ends once dosyaOku has answered: the row index just past the
                        // last row it read, which is at least 1, or -1 when the file could not be
                        // read.
                        while (progressBarStatus == 0) {
                            progressBarStatus = dosyaOku();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            progressBarHandler.post(new Runnable() {
                                public void run() {
                                    progressBar.setProgress(progressBarStatus);
                                }
                            });
                        }
                        // A result of 1 or more means the read loop finished, even when every row
                        // was skipped as already present.
                        if (progressBarStatus >= 1) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progressBar.dismiss();
                            telefonaktar.setClickable(false);
                            // Text views may only be changed on the main thread, so the text
                            // updates are posted to the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    telefonaktar.setText(getString(R.string.aktarimbittitel));
                                    isimGoster.setText(getString(R.string.aktarimbittitelmesaj));
                                }
                            });
                        } else {
                            // Nothing was restored; the next click reads the file again.
                            progressBarStatus = 0;
                            progressBar.dismiss();
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isimGoster.setText(getString(R.string.dosyaokunamadi));
                                }
                            });
                        }
                    }
                }).start();

            }
        });

        return view;

    }

    private void islem() {
        telefonaktar.setVisibility(View.GONE);
        telefonaktar.setClickable(false);
    }

    /**
     * Reads easycontactsbackup.xls and inserts every contact from the "kayit", "telefon" and
     * "mail" sheets whose saved id is not on the device. Returns the row index after the last row
     * read, which is at least 1, or -1 when the file cannot be read.
     */
    public int dosyaOku() {

        // Fetched again because this method runs on the worker thread and does not rely on
        // onCreateView having set it.
        context = this.getActivity().getApplicationContext();

        File file;
        String filename = "easycontactsbackup.xls";
        POIFSFileSystem myFileSystem;
        HSSFSheet mySheet0 = null;
        HSSFSheet mySheet1 = null;
        HSSFSheet mySheet2 = null;
        // Same lookup as in onCreateView. If the file is absent in both places, the
        // FileInputStream below throws FileNotFoundException and the method returns -1.
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
        if (!file.exists()) {
            file = new File(context.getExternalFilesDir(null), filename);
        }

        if (!file.exists()) {
            isimGoster.setText(getString(R.string.dosyayok));
            telefonaktar.setClickable(false);
            telefonaktar.setVisibility(View.GONE);
        }

        try {

            FileInputStream myInput = new FileInputStream(file);

            // The .xls format is an OLE2 container. POIFSFileSystem reads it and HSSFWorkbook
            // parses the workbook inside it.
            myFileSystem = new POIFSFileSystem(myInput);

            HSSFWorkbook myWorkBook = new HSSFWorkbook(myFileSystem);


            // Sheets are looked up by name, and a workbook without one of these names yields null
            // for that sheet.
            mySheet0 = myWorkBook.getSheet("kayit");
            mySheet1 = myWorkBook.getSheet("telefon");
            mySheet2 = myWorkBook.getSheet("mail");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        // Row 0 holds header data. A numeric value in column 11 sets how many rows may be read,
        // capped at the real row count. For example, a stored 50 with the last row at index 30
        // gives min(50, 31) = 31, so rows 1 to 30 are read.
        HSSFRow row0 = mySheet0.getRow(0);
        int ksayi = (int) row0.getCell(11).getNumericCellValue();
        ksayi = Math.min(ksayi, mySheet0.getLastRowNum() + 1);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        String isim = null;
        String id1 = null;

        int gg = 0;
        // Reading starts at row 1, just past the header row.
        sayi = 1;

        while (sayi < ksayi) {
            // ops is empty at the start of every pass, because it is cleared after each applyBatch
            // and skipped rows add nothing. That makes this index 0, the slot of the raw contact
            // insert that the later rows refer back to.
            int rawContactID = ops.size();

            HSSFRow row01 = mySheet0.getRow(sayi); // satir
            HSSFRow row1 = mySheet1.getRow(sayi);
            HSSFRow row2 = mySheet2.getRow(sayi);

            // A missing "kayit" row has no id or name, so it is passed over without touching the
            // other two sheets.
            if (row01 == null) {
                sayi++;
                continue;
            }

            // Column 1 holds the saved contact id, column 2 the name, and columns 3 to 7 street,
            // city, region, postcode and country.
            HSSFCell myCell = row01.getCell(1);
            try {
                id1 = myCell.getStringCellValue();
            } catch (Exception e) {
            }

            // A contact whose id is still on the device is skipped. The counter gg tallies these
            // rows.
            if(!isContactMissing(id1)) {
                gg++;
                sayi++;
            }
            else {

                // Inserts a raw contact with no account type or name. Each data row below links to
                // it by back reference.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());

                HSSFCell myCell0 = row01.getCell(2);
                try {
                    isim = myCell0.getStringCellValue();
                } catch (Exception e) {
                }

                // Appends a line with ff and the contact name to the running text in gs.
                gs.append("\n" + ff + " / " + isim);

                // The name row takes its RAW_CONTACT_ID from the result of the operation at index
                // rawContactID, which is the insert just above.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, isim)
                        .build());


                // Each address part defaults to "" when its cell is absent or cannot be read as a
                // string, so unreadable parts are stored as empty.
                String cadde = "";
                HSSFCell myCell1 = row01.getCell(3);
                try {
                    cadde = myCell1.getStringCellValue();
                } catch (Exception e) {
                }

                String sehir = "";
                HSSFCell myCell2 = row01.getCell(4);
                try {
                    sehir = myCell2.getStringCellValue();
                } catch (Exception e) {
                }

                String bolge = "";
                HSSFCell myCell3 = row01.getCell(5);
                try {
                    bolge = myCell3.getStringCellValue();
                } catch (Exception e) {
                }

                String postakodu = "";
                HSSFCell myCell4 = row01.getCell(6);
                try {
                    postakodu = myCell4.getStringCellValue();
                } catch (Exception e) {
                }

                String ulke = "";
                HSSFCell myCell5 = row01.getCell(7);
                try {
                    ulke = myCell5.getStringCellValue();
                } catch (Exception e) {
                }

                // A contact saved without an address gets no postal address row.
                if (!(cadde + sehir + bolge + postakodu + ulke).equals("")) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(STREET, cadde)
                            .withValue(CITY, sehir)
                            .withValue(STATE, bolge)
                            .withValue(POSTCODE, postakodu)
                            .withValue(COUNTRY, ulke)
                            .build());
                }

                i = 1;
                String telno;
                do {

                    // The "telefon" row holds (number, type) pairs from column 1. A missing row or
                    // a cell that POI cannot read as a string leaves telno as "", which ends the
                    // loop.
                    HSSFCell c_number = row1 != null ? row1.getCell(i) : null;
                    telno = "";
                    try {
                        telno = c_number.getStringCellValue();
                    } catch (Exception e) {
                    }

                    if (!telno.equals("")) {
                        byte teltip = 0;
                        // row1 cannot be null here, because a non-empty telno could only come from
                        // a cell of row1.
                        HSSFCell cnumbertur = row1.getCell(i + 1);
                        try {
                            double teltipdouble = cnumbertur.getNumericCellValue();
                            // The numeric type is truncated to a byte. Any value outside 0 to 15
                            // becomes 1, and an unreadable type cell leaves it at 0. For example,
                            // 2.0 gives 2, while 300.0 casts to 44 and then becomes 1.
                            teltip = (byte) teltipdouble;
                            if (teltip < 0 || teltip > 15) teltip = 1;
                        } catch (Exception e) {
                        }

                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(
                                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                        rawContactID
                                )
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, telno)
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, teltip)
                                .build());
                        // The cursor moves to the next pair only after a number was found. For
                        // numbers "555" type 2 and "444" type 3 followed by an empty cell, two
                        // phone rows are added and i ends at 5.
                        i += 2;
                    }
                } while (!telno.equalsIgnoreCase(""));

                j = 1;
                String mail;
                // The "mail" row uses the same (address, type) pair layout from column 1. The loop
                // ends once an address reads as empty, and an empty address is not inserted.
                do {

                    HSSFCell c_mail = row2 != null ? row2.getCell(j) : null;
                    mail = "";
                    try {
                        mail = c_mail.getStringCellValue();
                    } catch (Exception e) {
                    }

                    byte mailtip = 0;
                    // The type cell is read before checking the address, so an empty address still
                    // reads a type, which is then discarded.
                    HSSFCell cmailtur = row2 != null ? row2.getCell(j + 1) : null;
                    try {
                        double maildouble = cmailtur.getNumericCellValue();
                        mailtip = (byte) maildouble;
                        if (mailtip < 0 || mailtip > 15) mailtip = 1;
                    } catch (Exception e) {
                    }

                    if (!mail.equals("")) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(
                                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                        rawContactID
                                )
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, mail)
                                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, mailtip)
                                .build());
                    }

                    // Unlike the phone loop, j advances on every pass, including the final empty
                    // one.
                    j += 2;

                } while (!mail.equalsIgnoreCase(""));

                try {
                    // Each contact's operations are applied as one batch, so the back references
                    // resolve within it. A failure is only logged, and reading goes on with the
                    // next row.
                    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                // The list is cleared whether or not the batch succeeded, so a failed contact's
                // operations never join the next contact's batch.
                ops.clear();
                sayi++;
            }
        }
        // The result is ksayi when that is above 1, or 1 otherwise, since sayi starts at 1 and the
        // loop stops at ksayi.
        return sayi;
    }

    // Returns true when no contact with the given id exists on the device.
    public Boolean isContactMissing(String contactId) {

        // Matches the Contacts _ID column against the id as text. A null id becomes the string
        // "null", which matches no contact and so counts as missing.
        String selection = ID + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(URI, null, selection, selectionArgs, null);

        // A null cursor leaves the result false, so the row is treated as present and is not
        // restored.
        Boolean sonuc = false;

        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                sonuc = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return sonuc;
    }

}
