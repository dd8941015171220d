/*
 * Hosts a paged debug screen whose pages come from SystemDebugPagerAdapter, with a title indicator
 * bound to the same ViewPager. The options menu is chosen by build type. The log items act on both
 * the Diagnostics history and the Log page fragment, if that page has been created. Each handled
 * debug menu item shows a short "Only in debug" toast before running its action.
 */
package com.obronex.cumulus.app.systemdebug;

import app.support.LogEmailSender;
import app.support.LogFragment;

import app.climate.Diagnostics;

import app.comm.DeviceApi;

import app.ui.TextFormatter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;
import com.viewpagerindicator.TitlePageIndicator;
import android.support.v4.view.ViewPager;

public class SystemDebugActivity extends Activity {

    private ViewPager pager;
    private SystemDebugPagerAdapter pagerAdapter;
    private TitlePageIndicator pageIndicator;

    /** Empties the system log, both the history that is mailed and the Log page if it is shown. */
    private void clearLog() {
        Diagnostics.clearLog();
        // The Log page is the pager's fragment at position 1, tagged as in StatePagerAdapter.
        Fragment logPage = getFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.system_debug_pager + ":1");
        // On builds where the adapter has a single page (any non-test build), no Log fragment
        // exists, so only the Diagnostics history is cleared.
        if (logPage instanceof LogFragment) {
            ((LogFragment) logPage).clear();
        }
    }

    private void showSendLogDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final Activity activity = this;

        // Back and outside touches can't dismiss the dialog. OK sends the log by email from this
        // activity, and Cancel has no listener, so it only closes the dialog.
        alertDialog
                .setTitle("Send debug log")
                .setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                LogEmailSender.sendLogEmail(activity);
                            }
                        })
                .setNegativeButton(R.string.cancel, null);

        AlertDialog alert = alertDialog.create();
        alert.show();

        // Styling runs after show(), since an AlertDialog creates its buttons and message views
        // only once it is shown.
        TextFormatter.applyDialogTextStyle(alert, getResources());
    }

    private void showDebugToast() {
        Toast.makeText(this, "Only in debug", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_debug_main);

        setTitle(R.string.title_system_debug);

        // The adapter uses the activity's framework FragmentManager, the same one clearLog
        // searches for the Log page.
        pagerAdapter = new SystemDebugPagerAdapter(getFragmentManager());

        pager = (ViewPager) findViewById(R.id.system_debug_pager);
        pager.setAdapter(pagerAdapter);

        pageIndicator = (TitlePageIndicator) findViewById(R.id.system_debug_indicator);
        // The indicator reads its titles and page count from the pager's adapter, so it is bound
        // after setAdapter.
        pageIndicator.setViewPager(pager);

        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // Test and staging builds get the menu with debug actions, and every other build gets the
        // prod menu. Only ids present in the inflated menu can reach onOptionsItemSelected.
        if (CumulusApplication.isTestBuild() || CumulusApplication.isStagingBuild()) {
            menuInflater.inflate(R.menu.system_debug_menu, menu);
        } else {
            menuInflater.inflate(R.menu.system_debug_menu_prod, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The Up button closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;

            case R.id.system_debug_upgrade:
                // The toast is shown first, before DeviceApi.upgradeSoftware starts.
                showDebugToast();

                DeviceApi.upgradeSoftware();
                return true;

            case R.id.system_debug_clear_log:
                showDebugToast();
                clearLog();
                return true;

            case R.id.system_debug_send_log:
                showDebugToast();
                showSendLogDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
