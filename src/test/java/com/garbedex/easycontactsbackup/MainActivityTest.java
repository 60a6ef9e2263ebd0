/*
 * Checks how the tab host starts: only the current tab's fragment view is in the layout, so the
 * backup's button is found and the restore's button5 is not until tab 1 is selected, after which
 * the backup's button is gone. Because no backup file was made, the restore tab shows the dosyayok
 * text and hides button5.
 */
package com.garbedex.easycontactsbackup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity with the backup and the restore tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBackupTabThenRestoreTabWithoutBackup() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // idle lets pending main-looper work, such as a fragment transaction, finish before any
        // view is looked up.
        shadowOf(getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.button));
        assertNull(activity.findViewById(R.id.button5));

        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.button));
        TextView textView = activity.findViewById(R.id.textView);
        assertEquals(activity.getString(R.string.dosyayok), textView.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.button5).getVisibility());
    }
}
