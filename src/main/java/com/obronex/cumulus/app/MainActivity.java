/*
 * Home screen that hosts the root navigation view and forwards resume, pause, destroy, loading and
 * connection changes to a HomeScreenController. On create it starts push registration through
 * RegistrationIntentService when Play Services are usable and creates the notification channel. On
 * each resume with no connected peer, it reconnects to the last selected peer, or connects to the
 * "DEMO_PEER_ID" id when none is stored.
 */
package com.obronex.cumulus.app;

import base.ConnectionAwareActivity;

import app.comm.ConnectionManager;
import app.comm.PeerController;

import app.home.HomeScreenController;

import com.google.android.gms.common.GoogleApiAvailability;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obronex.cumulus.R;
import com.obronex.cumulus.comm.notification.CumulusNotificationService;
import com.obronex.cumulus.comm.notification.RegistrationIntentService;
import com.obronex.cumulus.view.RootNavigationView;
import com.google.android.gms.common.ConnectionResult;

public class MainActivity extends ConnectionAwareActivity {
	private HomeScreenController navigationPresenter;
	private RootNavigationView navigationView;

	/**
	 * Any status other than SUCCESS returns false: resolvable errors show the Play Services error
	 * dialog with request code 9000, others show a toast and finish the activity.
	 */
	private boolean isPlayServicesAvailable() {
		GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
		int available = playServices.isGooglePlayServicesAvailable(this);
		if (available != ConnectionResult.SUCCESS) {
			if (playServices.isUserResolvableError(available)) {
				playServices.getErrorDialog(
						this, available, 9000).show();
			} else {
				showToast("This device is not supported by Google Play Services.");
				finish();
			}
			return false;
		}
		return true;
	}

	@Override
	protected boolean onBackNavigate() {
		// Back from any section other than CIRCLE goes to CIRCLE first; only from CIRCLE does back
		// fall through to the default handling.
		if (navigationView.getActive() != RootNavigationView.Section.CIRCLE) {
			navigationView.navigateTo(RootNavigationView.Section.CIRCLE, true);
			return true;
		}
		return super.onBackNavigate();
	}

	@Override
	protected void onLoadingChanged(boolean isLoading) {
		super.onLoadingChanged(isLoading);
		// Navigation stays disabled for as long as loading is reported.
		navigationView.setEnabled(!isLoading);
	}

	@Override
	public void onConnectionChanged(boolean isConnected) {
		super.onConnectionChanged(isConnected);
		navigationPresenter.setOfflineBannerVisible(!isConnected);
		findViewById(R.id.current_peer_settings_button).setEnabled(!isConnected);
	}

	public void showToast(final String message) {
		// Posts to the UI thread, so callers on background threads can show a toast.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void startRegistration() {
		if (isPlayServicesAvailable()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(null);

		setContentView(R.layout.activity_main);
		navigationView = ((RootNavigationView) findViewById(R.id.root_navigation_view));
		navigationPresenter = new HomeScreenController(this, navigationView);
		startRegistration();
		CumulusNotificationService.createNotificationChannel(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		navigationPresenter.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		navigationPresenter.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!PeerController.isPeerConnected()) {
			String lastPeerId = PeerController.getSelectedPeerId();
			if (lastPeerId != null) {
				ConnectionManager.getInstance().reconnectToLastPeer();
			} else {
				ConnectionManager.getInstance().connectToPeerId("DEMO_PEER_ID");
			}
		}

		navigationView.resetIfNeeded();

		navigationPresenter.onResume();
	}
}
