/*
 * Shows the full-text version of the connection troubleshooting advice: a title and a scrollable
 * detail text. Both are chosen from a Status passed as its ordinal under "ConnectionFailedCause"
 * and from the current network state. No network selects the network texts whatever the status is.
 * Otherwise NO_CONNECTION_TO_MDG and NO_CONNECTION_TO_CC choose a Wi-Fi or mobile variant, and any
 * other status falls back to the "none" texts and is logged. putCause and the values() lookup in
 * onCreate rely on the same enum constant order.
 */
package com.obronex.cumulus.app;

import app.comm.ConnectionManager;

import com.obronex.cumulus.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class TroubleShootTextActivity extends Activity
{
    public static final String TAG = TroubleShootTextActivity.class.getName();

    /**
     * Like getTitleResId, an unrecognised status falls back to the general ("none") text.
     */
    private int getDetailResId(ConnectionManager.ConnectionListener.Status status)
    {
        // Every branch below assigns result, so no default value is needed here.
        int result;

        // Evaluate connection trouble cause
        if (!ConnectionManager.getInstance().hasNetwork())
            result = R.string.trouble_wiz_detail_network;
        else
        {
            // Determine connection problem
            boolean onWifi = ConnectionManager.isWifiConnected();

            // Example: NO_CONNECTION_TO_MDG with Wi-Fi connected gives
            // trouble_wiz_detail_mdg_wifi; without Wi-Fi it gives trouble_wiz_detail_mdg_mobile.
            if (status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_MDG)
                result = onWifi ? R.string.trouble_wiz_detail_mdg_wifi : R.string.trouble_wiz_detail_mdg_mobile;
            else
            if (status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_CC)
                result = onWifi ? R.string.trouble_wiz_detail_cc_wifi : R.string.trouble_wiz_detail_cc_mobile;
            else
            {
                result = R.string.trouble_wiz_detail_none;
                Log.e(TAG, "getTextForState: unknown connection error state " + status);
            }
        }

        return result;
    }

    /**
     * Follows the same decision as getDetailResId, so the title and the detail text always
     * describe the same case. The network state is read again on each call.
     */
    private int getTitleResId(ConnectionManager.ConnectionListener.Status status)
    {
        // The general title when the status is unrecognised; that case is also logged.
        int result = R.string.trouble_wiz_title_none;

        // Evaluate connection trouble cause
        if (!ConnectionManager.getInstance().hasNetwork())
            result = R.string.trouble_wiz_title_network;
        else
        {
            // Determine connection problem
            boolean onWifi = ConnectionManager.isWifiConnected();

            if (status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_MDG)
                result = onWifi ? R.string.trouble_wiz_title_mdg_wifi : R.string.trouble_wiz_title_mdg_mobile;
            else
            if (status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_CC)
                result = onWifi ? R.string.trouble_wiz_title_cc_wifi : R.string.trouble_wiz_title_cc_mobile;
            else
                Log.e(TAG, "getTextForState: unknown connection error state " + status);
        }

        return result;

    }

    public static void putCause(Intent intent, ConnectionManager.ConnectionListener.Status status)
    {
        // Writes the ordinal read back in onCreate. TroubleShootActivity calls it before starting
        // this screen.
        intent.putExtra("ConnectionFailedCause", status.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_txt_troubleshoot);
        setTitle(R.string.navdrawer_pokdegg_title);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing key reads as 0 from the Bundle, which gives the first Status constant.
        final ConnectionManager.ConnectionListener.Status status = ConnectionManager.ConnectionListener.Status.values()[getIntent().getExtras().getInt("ConnectionFailedCause")];

        // Set header text depending on connection status
        TextView textView = (TextView) findViewById(R.id.header_text);
        textView.setText(getTitleResId(status));

        textView = (TextView) findViewById(R.id.cause_text);
        // ScrollingMovementMethod lets the TextView scroll its own long text without a surrounding
        // ScrollView.
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(getDetailResId(status));

        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Done closes only this screen and returns to TroubleShootActivity when that
                // screen started it.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up navigation finishes this screen, the same as the Done button.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
