/*
 * Explains a failed connection using a Status passed as its ordinal under the
 * "ConnectionFailedCause" extra, together with the device's current network state. The header text
 * and an inflated instruction layout are chosen the same way. No network overrides the passed
 * status. With a network, NO_CONNECTION_TO_MDG and NO_CONNECTION_TO_CC each choose a Wi-Fi or a
 * mobile variant, depending on whether Wi-Fi is connected. putCause writes the ordinal that
 * onCreate reads back with Status.values(), so both sides depend on the enum's constant order. The
 * network button passes the same status on to TroubleShootTextActivity.
 */
package com.obronex.cumulus.app;

import app.comm.ConnectionManager;

import com.obronex.cumulus.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TroubleShootActivity extends Activity
{
    public static final String TAG = TroubleShootActivity.class.getName();

    /**
     * Network state is checked when this method runs, not when the status was recorded. For
     * example, a NO_NETWORK status with the network back leaves the default "none" layout.
     */
    private int getLayoutResId(ConnectionManager.ConnectionListener.Status status)
    {
        int layoutResId = R.layout.content_troubleshoot_none;

        if (!ConnectionManager.getInstance().hasNetwork())
            layoutResId = R.layout.content_troubleshoot_network;
        else
        {
            boolean onWifi = ConnectionManager.isWifiConnected();

            // Example: NO_CONNECTION_TO_CC on Wi-Fi gives content_troubleshoot_cc_wifi; on mobile
            // data it gives content_troubleshoot_cc_mobile.
            if (status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_MDG)
                layoutResId = onWifi ? R.layout.content_troubleshoot_mdg_wifi : R.layout.content_troubleshoot_mdg_mobile;
            else if (status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_CC)
                layoutResId = onWifi ? R.layout.content_troubleshoot_cc_wifi : R.layout.content_troubleshoot_cc_mobile;
        }

        // The general instructions when there is a network but the status is neither MDG nor CC.
        return layoutResId;
    }

    /**
     * Follows the same decision as getLayoutResId, so the header and the instructions always
     * describe the same case. Only this method logs an unrecognised status.
     */
    private int getMessageResId(ConnectionManager.ConnectionListener.Status status)
    {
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

        // The general title when the status is unrecognised; that case is also logged.
        return result;
    }

    /**
     * True for the three statuses this screen has explanations for. Other code can use it to
     * decide whether to open this screen.
     */
    public static boolean isConnectionError(ConnectionManager.ConnectionListener.Status status)
    {
        return status == ConnectionManager.ConnectionListener.Status.NO_NETWORK
                || status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_CC
                || status == ConnectionManager.ConnectionListener.Status.NO_CONNECTION_TO_MDG;
    }

    public static void putCause(Intent intent, ConnectionManager.ConnectionListener.Status status)
    {
        // Writes the ordinal that onCreate turns back into a Status.
        intent.putExtra("ConnectionFailedCause", status.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_shoot);
        setTitle(R.string.navdrawer_pokdegg_title);

        if (getActionBar() != null)
        {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A missing key reads as 0 from the Bundle, which gives the first Status constant.
        final ConnectionManager.ConnectionListener.Status status = ConnectionManager.ConnectionListener.Status.values()[getIntent().getExtras().getInt("ConnectionFailedCause")];

        // Set header text depending on connection status
        TextView textView = (TextView) findViewById(R.id.header_text);
        textView.setText(getMessageResId(status));

        // Inflate instruction text based on connection state
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        // The chosen instruction layout is inflated directly into the container, below the header.
        getLayoutInflater().inflate(getLayoutResId(status), container);

        findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        findViewById(R.id.button_show_network).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent details = new Intent(TroubleShootActivity.this, TroubleShootTextActivity.class);
                // The status is handed on in the same ordinal form that
                // TroubleShootTextActivity.onCreate reads.
                TroubleShootTextActivity.putCause(details, status);

                startActivity(details);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
