/*
 * Hosts an AddLocationFragment as the add-location screen and closes itself when that fragment
 * reports completion through DoneListener. The fragment runs in onboarding mode unless
 * PeerController reports an offline client.
 */
package com.obronex.cumulus.app.settings;

import ui.onboarding.AddLocationFragment;
import ui.onboarding.DoneListener;

import app.comm.PeerController;

import app.analytics.AnalyticsSession;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.obronex.cumulus.R;

public class AddNewLocationActivity extends Activity implements DoneListener {
    @Override
    public void onDone() {
        // The analytics session is ended before the activity finishes.
        AnalyticsSession.endSession();
        finish();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_new_location);
        // The fragment is added only on first creation. After a recreation the framework restores
        // the fragment already added, so adding it again would stack a second copy.
        if (bundle == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            AddLocationFragment addLocationFragment = new AddLocationFragment();
            addLocationFragment.setOnboardingMode(!PeerController.isUsingOfflineClient());
            transaction.add(R.id.add_location_container, addLocationFragment);
            transaction.commit();
        }
    }
}
