/*
 * Application subclass that, on process start, publishes itself, the "auth" shared preferences,
 * its context and the analytics instance through static getters, then starts peer connection work
 * and a CommThread worker. The static getters return null until onCreate has run. The build-type
 * checks are fixed constants, so isTestBuild, isAnyDebugMode and isInternalBuild all return false.
 * StrictMode is switched on only when a packaged build.properties sets strictmode to true.
 */
package com.obronex.cumulus.app;

import app.comm.CommThread;
import app.comm.ConnectionManager;
import app.comm.PeerController;
import app.comm.TimingLog;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CumulusApplication extends Application {
	private static CumulusApplication instance;
	private static SharedPreferences preferences;
	private static Context appContext;
	private static FirebaseAnalytics analytics;
	private CommThread worker;

	/**
	 * Both policies only log violations; nothing is thrown and the process is not killed.
	 */
	private void setStrictModePolicies() {

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectAll()
				.penaltyLog()
				.build();

		StrictMode.setThreadPolicy(policy);


		StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build();

		StrictMode.setVmPolicy(vmpolicy);
	}


	public static Context getAppContext() {
		return appContext;
	}

	public static FirebaseAnalytics getAnalytics() {
		return analytics;
	}

	public static CumulusApplication getInstance() {
		return instance;
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}


	public static boolean isDevBuild() {
		return false;
	}


	public static boolean isTestBuild() {
		return isDevBuild() || isQaBuild();
	}

	public static boolean isAnyDebugMode() {
		return isDevBuild() || isQaBuild() || isStagingBuild() || isEmulator();
	}

	public static boolean isQaBuild() {
		return false;
	}

	public static boolean isStagingBuild() {
		return false;

	}

	public static boolean isInternalBuild() {
		return isQaBuild();
	}

	public static boolean isEmulator() {
		return false;
	}

	private boolean isStrictModeEnabled() {

		// A missing or unreadable /build.properties is logged and leaves the result false.
		// Boolean.valueOf yields true only for "true", ignoring case, so values such as "yes" or
		// "1" leave StrictMode off.
		boolean res = false;
		Properties props = new Properties();
		InputStream stream;
		try {
			stream = CumulusApplication.class.getResourceAsStream("/build.properties");
			if (stream == null) {
				throw new IOException("/build.properties is not packaged");
			}
			props.load(stream);
			stream.close();
			res = Boolean.valueOf(props.getProperty("strictmode", "false"));
		} catch (IOException e) {
			Log.e(CumulusApplication.class.getSimpleName(), "Unable to load/parse resource file", e);
		}
		return res;
	}


    @Override
    public void onCreate() {

        TimingLog.startResume();

        super.onCreate();

		CumulusApplication.instance = this;

		CumulusApplication.preferences = this.getSharedPreferences("auth", MODE_PRIVATE);

		CumulusApplication.appContext = this;

		analytics = FirebaseAnalytics.getInstance(this);

		PeerController.bootstrap();

		(new Thread() {
			@Override
			public void run() {
				// Runs on its own thread so onCreate does not wait for it, and it runs
				// concurrently with the reconnectToLastPeer call below, which runs on the calling
				// thread.
				ConnectionManager.reconnectIfWifi();

			}
		}).start();

        ConnectionManager.getInstance().reconnectToLastPeer();

        if (this.isStrictModeEnabled()) {
            this.setStrictModePolicies();
        }

        this.worker = new CommThread();
        this.worker.start();
    }
}
