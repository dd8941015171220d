/*
 * Shows the EULA screen with an up button and a button that opens DisplayOSSLicensesActivity.
 * Pressing up just finishes this activity.
 */
package com.obronex.cumulus.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.obronex.cumulus.R;

public class DisplayEulaActivity extends Activity {
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_display_eula);
        setTitle(R.string.settings_eula);
        // Enabling the home button makes taps on it arrive in onOptionsItemSelected as
        // android.R.id.home.
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.eula_oss_licenses_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(DisplayEulaActivity.this, DisplayOSSLicensesActivity.class);
                DisplayEulaActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Only the home item is handled here, by finishing; every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
