/*
 * Hosts the app's two tab fragments in a FragmentTabHost and, as the activity that receives
 * permission results, hands the READ_CONTACTS answer on to the backup fragment. It finds that
 * fragment by the tag its tab spec was added under, so the tags "one" and "three" are shared
 * between onCreate and that lookup, and renaming a tab spec breaks the permission path.
 */
package com.garbedex.easycontactsbackup;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

/**
 * Launcher screen: the backup (OneFragment) and the restore (ThreeFragment) as two tabs. A tab's
 * fragment view is made when the tab is shown.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup has to run before the addTab calls; the tab fragments are placed into
        // android.R.id.tabcontent of activity_main.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("one").setIndicator(getString(R.string.yedekle)), OneFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("three").setIndicator(getString(R.string.geriyukle)), ThreeFragment.class, null);
    }

    /**
     * OneFragment asks for READ_CONTACTS with request code 1 through this activity: granted, the
     * backup runs; denied, its progress dialog closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OneFragment one = (OneFragment) getSupportFragmentManager().findFragmentByTag("one");
        if (requestCode == 1 && one != null) {
            // An empty grantResults array, as for a cancelled request, falls to the else branch
            // and is handled like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                one.startBackup();
            } else {
                one.pDialog.cancel();
            }
        }
    }
}
