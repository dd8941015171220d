/*
 * Keeps per-peer data in the application's SharedPreferences under prefixed keys. "peerId-serial."
 * and "serial-peerId." hold the two directions of the serial map, "cclocalname." holds names, and
 * "apptrackingtime" holds the tracking time. All writes use apply(), so they return before the
 * data reaches disk. storeTrackingTime and popTrackingTime work as a start/end pair, which
 * AnalyticsSession uses to time a session.
 */
package app.climate;

import android.content.SharedPreferences;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;

/**
 * Static helpers over the application SharedPreferences: a two-way peerId/serial map, per-peer
 * local names, and a one-shot tracking time.
 */
public abstract class PeerRegistry {

    // Debug logging is disabled.
    private static void log(String msg) {
    }

    /**
     * Both directions are written together, so each peer maps to one serial and each serial to one
     * peer.
     */
    static void mapPeerToSerial(String peerId, String serial) {
        SharedPreferences prefs = CumulusApplication.getPreferences();
        // If either side is already mapped, nothing changes; a peer must be forgotten before it
        // can be remapped.
        if(prefs.contains("serial-peerId." + serial) || prefs.contains("peerId-serial." + peerId)) {
            log("Skipping mapping of serial: " + serial + " as it is already mapped");
            return;
        }
        log("Mapping peer=" + peerId + " to serial=" + serial);
        // apply() writes asynchronously, but reads in this process see the new values at once.
        prefs.edit()
                .putString("peerId-serial." + peerId, serial)
                .putString("serial-peerId." + serial, peerId)
                .apply();
    }

    public static void forgetSerial(String peerId) {
        log("Forgetting serial for peer=" + peerId);
        SharedPreferences prefs = CumulusApplication.getPreferences();
        // The lookup uses the peerId side only, so the serial key is found through the forward
        // map.
        String serial = getSerialForPeer(peerId);
        // With no serial on record nothing is removed, so an orphaned serial-side key stays.
        if(serial == null)
            return;
        // Both keys are removed in one editor, so they disappear together.
        prefs.edit()
                .remove("peerId-serial." + peerId)
                .remove("serial-peerId." + serial)
                .apply();
    }

    public static String getPeerIdForSerial(String serial) {
        SharedPreferences prefs = CumulusApplication.getPreferences();
        // Returns null for a serial that is not mapped.
        return prefs.getString("serial-peerId." + serial, null);
    }

    public static void setLocalName(String peerId, String localname) {
        // A null name deletes the stored entry rather than storing null.
        if(localname == null) {
            log("Removing name for peer=" + peerId);
            CumulusApplication.getPreferences().edit().remove("cclocalname." + peerId).apply();
        } else {
            log("Setting name for peer=" + peerId + " to string " + localname);
            CumulusApplication.getPreferences().edit().putString("cclocalname." + peerId, localname).apply();
        }
    }

    public static String getLocalName(String peerId) {
        // The demo peer always shows the localized demo name, whatever is stored.
        if("DEMO_PEER_ID".equals(peerId))
            return CumulusApplication.getAppContext().getString(R.string.systemdemo);

        // Null when no name was ever set or the name was removed.
        return CumulusApplication.getPreferences().getString("cclocalname." + peerId, null);
    }

    private static String getSerialForPeer(String peerId) {
        SharedPreferences prefs = CumulusApplication.getPreferences();
        return prefs.getString("peerId-serial." + peerId, null);
    }

    /**
     * The first stored time wins; later calls are ignored until popTrackingTime clears it.
     */
    public static void storeTrackingTime(long time) {
        SharedPreferences prefs = CumulusApplication.getPreferences();
        // The key's presence is checked, not its value, so any stored time blocks new ones,
        // including 0 or a negative time.
        if(prefs.contains("apptrackingtime")) {
            log("We already have previous time tracking.. Ignore this");
            return;
        }
        CumulusApplication.getPreferences().edit().putLong("apptrackingtime", time).apply();
        log("Storing time track for type = " + time);
    }

    /**
     * Returns -1 when no time is stored and always removes the key, so a second call yields -1.
     */
    public static long popTrackingTime() {
        SharedPreferences prefs = CumulusApplication.getPreferences();
        // -1 is the fallback for a missing key, so a stored -1 looks the same as no session.
        long value = prefs.getLong("apptrackingtime", -1);

        CumulusApplication.getPreferences().edit().remove("apptrackingtime").apply();
        log("Getting time track for type = " + value);

        return value;
    }
}
