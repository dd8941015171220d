/*
 * Times how long the app is used between startSession and endSession by keeping the start time in
 * preferences through PeerRegistry. endSession pops that time, so each start is logged at most
 * once, and files it under demo or connected time depending on whether the offline client is in
 * use.
 */
package app.analytics;

import app.climate.PeerRegistry;
import app.comm.AppEvents;
import app.comm.FormatUtils;
import app.comm.PeerController;

import android.os.Bundle;

import com.obronex.cumulus.app.CumulusApplication;

/**
 * Times one session of use and logs its length as demo or connected time when it ends.
 */
public abstract class AnalyticsSession {

    public static void startSession() {
        // A second call before endSession keeps the first start, because storeTrackingTime ignores
        // later times.
        PeerRegistry.storeTrackingTime(System.currentTimeMillis());
    }

    /**
     * Does nothing when no session was started.
     */
    public static void endSession() {
        long start = PeerRegistry.popTrackingTime();
        if (start < 0) {
            return;
        }
        AppEvents.AppEvent event = PeerController.isUsingOfflineClient() ? AppEvents.DEMO_TIME : AppEvents.CONNECTED_TIME;
        Bundle bundle = new Bundle();
        // Milliseconds become whole seconds, truncated; for example, 125400 ms gives 125.
        bundle.putString("name", FormatUtils.formatDuration((int) ((System.currentTimeMillis() - start) / 1000)));
        CumulusApplication.getAnalytics().logEvent(event.category, bundle);
    }
}
