/*
 * Shows the string array of licence texts, one per row, in a plain ListView. The action bar home
 * button acts as Up and finishes the screen.
 */
package com.obronex.cumulus.app.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obronex.cumulus.R;

/**
 * Lists the open-source libraries the app ships, each with its licence. Opened from the EULA
 * screen; Up returns to it.
 */
public class DisplayOSSLicensesActivity extends Activity {
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_display_oss_licenses);
        setTitle(R.string.title_oss_licenses);
        // These two calls make the app icon clickable and show the Up arrow, which arrives as
        // android.R.id.home.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = (ListView) findViewById(R.id.oss_licenses_list);
        // The built-in one-line layout shows each string of the array as one row.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.oss_licenses)));
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items other than home are passed to the default handling.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
