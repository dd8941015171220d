/*
 * First-run screen. Its button opens the add-location screen without finishing this one. When the
 * user comes back, onRestart checks whether a peer is now paired and selected, and if so moves on
 * to the main screen.
 */
package com.obronex.cumulus.app.firstuse;

import app.comm.PeerController;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.settings.AddNewLocationActivity;

/**
 * First-run screen, shown when no location is paired. Its button leads to adding a location; once
 * one is paired and selected, it goes on to the main screen.
 */
public class FirstUseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_use);

        findViewById(R.id.first_use_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen stays in the back stack, so returning from the add screen triggers
                // onRestart.
                startActivity(new Intent(FirstUseActivity.this, AddNewLocationActivity.class));
            }
        });
    }

    /**
     * Back from AddNewLocationActivity: a successful pairing has selected the new peer.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Without a selected paired peer, the user simply stays here and can try again.
        if (PeerController.hasActivePairingWithSelectedPeer()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
