/*
 * Holds the app's connection to a heating controller peer in static state shared by all its
 * methods. bootstrap must run first: it creates the real MDG pairing client, or falls back to an
 * offline DemoPeer, and every method that uses activeClient depends on it. Pairing stores the
 * chosen peer id in shared preferences, connectToPeer resolves that peer locally or remotely and
 * opens a PacketHandler, and each incoming packet is decoded as JSON and handed to CommHandler.
 * Outgoing packets go through the same handler, which routes them to the DemoPeer while the
 * offline client is active.
 */
package app.comm;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;

import app.api.MdgClientApi;
import app.climate.Diagnostics;
import app.mdg.MdgException;
import app.mdg.PacketHandler;
import app.mdg.PairingClient;
import demo.DemoPeer;
import peer.PeerCallback;
import peer.PeerHub;
import peer.PeerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PeerController {

    static final String TAG = "T.n";

    /**
     * The real client, or null when bootstrap could not create one. activeClient is always either
     * this or offlineClient.
     */
    private static MdgClientApi primaryClient;
    private static MdgClientApi activeClient;
    private static DemoPeer offlineClient;
    /**
     * Set by createPeerConnection. It is cleared by disconnect, by onClosed and by a failed
     * connect, and isPeerConnected and sendPacket test it.
     */
    private static PacketHandler peerConnection;
    private static String connectedPeerId;
    private static boolean peerIsLocal;
    private static DisconnectListener listener;
    interface DisconnectListener
    {
        void onDisconnected();
    }
    static void setDisconnectListener(DisconnectListener l)
    {
        listener = l;
    }
    /**
     * Switches back to the real client if it exists and is not already active, and returns whether
     * a switch happened.
     */
    static boolean promotePrimaryClient() {
        if (activeClient != primaryClient && primaryClient != null) {
            activeClient = primaryClient;
            return true;
        }
        return false;
    }
    /**
     * Closes the peer connection and the real client before switching, ignoring any error from
     * that so the switch still happens. Returns false only when the offline client is already
     * active.
     */
    static boolean resetToOfflineClient() {
        if (activeClient == offlineClient) {
            return false;
        }
        try {
            closeClient();
        } catch (Throwable t) {

        }
        activeClient = offlineClient;
        return true;
    }
    /**
     * An otp starting with "0000" is tried against each locally discovered peer in turn until one
     * returns a pairing; any other otp is looked up through findPairing. On success the pairing's
     * device id is saved as the selected peer and returned. With no local peers or no match the
     * result is null and the saved selection is unchanged.
     */
    static String pairWithPeer(String otp) {
        MdgClientApi.PairingEntry pairing = null;

        // an otp starting with "0000" is paired with a peer on the local network
        if (otp.startsWith("0000"))
        {
            Collection<PeerInfo> peers = PeerHub.listPeers();
            for (PeerInfo p: peers) {
                String host = p.address;
                int port = p.port;

                // Args order -- host, port, otp
                pairing = activeClient.startCall(host, port, otp);
                if (pairing != null) {
                    break;
                }
            }

        }
        else
        {
            pairing = activeClient.findPairing(otp);
        }

        if (pairing != null) {
            String peerName = pairing.deviceId;
            saveSelectedPeerId(peerName);
            return peerName;
        } else {
            return null;
        }
    }

    /**
     * Throws IOException when no connection exists, rather than dropping the packet.
     */
    static void sendPacket(byte[] message, int offset, int length) throws IOException {
        PacketHandler peerConnection = getPeerConnection();
        if (peerConnection == null) {
            throw new IOException("sendPacketToPeer: no peer connection, discarding packet");
        }
        peerConnection.send(message, offset, length);
    }

    static PacketHandler getPeerConnection() {
        return peerConnection;
    }

    static DisconnectListener getDisconnectListener() {
        return listener;
    }
    /**
     * Running total of payload bytes counted in onPacket, including packets that then fail to
     * parse.
     */
    private static long receivedBytes;
    static long getReceivedBytes() {
        return receivedBytes;
    }
    static void setReceivedBytes(long receivedBytes) {
        PeerController.receivedBytes = receivedBytes;
    }
    static MdgClientApi getActiveClient()
    {
        return activeClient;
    }
    static DemoPeer getOfflineClient() { return offlineClient; }

    /**
     * Prefers the real client's device id, even while the offline client is active.
     */
    public static String getClientName()
    {
        if (primaryClient != null) {
            return primaryClient.getLocalDeviceId();
        } else {
            return activeClient.getLocalDeviceId();
        }
    }

    /**
     * On the first call primaryClient is still null, so the old MDG log is deleted before the
     * client is created; a later call after a successful start keeps the log. Any exception from
     * client creation leaves primaryClient null and makes the DemoPeer active. The logged duration
     * is uptime in milliseconds.
     */
    public static void bootstrap() {
        long startTime = SystemClock.uptimeMillis();
        Diagnostics.logAndSend("Booting MDG");
        if (primaryClient == null) {
            deleteMdgLog();
        }
        offlineClient = new DemoPeer();
        try {
            activeClient = primaryClient = createActiveClient();
        } catch (Exception e) {
            Log.e(TAG, "No Mdglib for this platform was able to start. Not creating real Mdg client.", e);
            activeClient = offlineClient;
        }
        long now = SystemClock.uptimeMillis();
        long diff = now - startTime;
        Diagnostics.logAndSend("Booting MDG took " + diff);
    }

    public static MdgClientApi.ClientStatus getConnectionState() {
        return activeClient.getClientStatus();
    }

    public static boolean isPeerLocal()
    {
        return peerIsLocal;
    }

    public static boolean isPeerConnected()
    {
        return peerConnection != null;
    }

    public static boolean isUsingOfflineClient() {
        return activeClient == offlineClient;   // identity test is correct
    }

    /**
     * The demo peer id always counts as paired. Any other id must match the deviceId of one listed
     * pairing, and null gives false.
     */
    private static boolean hasActivePairing(String peerId)
    {
        if (peerId != null)
        {
            if ("DEMO_PEER_ID".equals(peerId))
            {
                return true;
            }
            else
            {
                for (MdgClientApi.PairingEntry mdgPairing: getPairings())
                {
                    if (mdgPairing.deviceId.equals(peerId))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    public static boolean hasActivePairingWithSelectedPeer()
    {
        String peerId = PeerController.getSelectedPeerId();
        return hasActivePairing(peerId);
    }

    /**
     * Returns null when no peer was ever saved or after clearSelectedPeer.
     */
    public static String getSelectedPeerId() {
        return Prefs.getPrefs().getString(Prefs.PREF_HAL_ID, null);
    }

    /**
     * Lists the real client's pairings whenever it exists, even while offline mode is active.
     */
    public static Collection<MdgClientApi.PairingEntry> getPairings()
    {
        if (primaryClient != null) {
            return primaryClient.listPairings();
        } else {
            return activeClient.listPairings();
        }
    }

    /**
     * Reads the sticky battery broadcast by passing a null receiver. Level 45 on scale 50 gives
     * 90.0; a missing intent or extra gives -1.
     */
    private static float getBatteryLevel() {
        Intent batteryIntent = CumulusApplication.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return -1;
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return -1;
        }

        return ((float) level / (float) scale) * 100.0f;
    }


    private static String cpuInfo;
    /**
     * The result is cached after the first call, including an empty result when /proc/cpuinfo is
     * missing, and later calls return that cache. Only the first Processor line is kept, while
     * every Hardware line is appended. On a read error the fields gathered so far are kept.
     */
    private static String readCpuInfo() {
        if (cpuInfo != null) return cpuInfo;

        StringBuilder s = new StringBuilder();
        if (new File("/proc/cpuinfo").exists()) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                boolean doesHaveProcessor = false;
                String line;
                while ((line = r.readLine()) != null) {
                    if (!doesHaveProcessor) {
                        doesHaveProcessor = appendCpuField(s, line, "Processor");
                    }
                    appendCpuField(s, line, "Hardware");
                }
            }
            catch (IOException e) {
                // keep whatever was read so far
            } finally{
                if (r != null) {
                    try {
                        r.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
        return cpuInfo = s.toString();
    }
    /**
     * Falls back to the derived brand and model name when the user has not set a name.
     */
    public static String getUserDefinedDeviceName() {
        String deviceName = getDeviceName();
        return Prefs.getPrefs().getString(Prefs.PREF_HAL_USER_DEFINED_NAME, deviceName);
    }

    public static void setClientDeviceName(String newDeviceNameUserDefinedName) {
        Prefs.getEditor().putString(Prefs.PREF_HAL_USER_DEFINED_NAME, newDeviceNameUserDefinedName).apply();
    }

    /**
     * Only the real client can revoke. Failures are logged and ignored, and the saved peer
     * selection is left as is.
     */
    public static void revokePairing(String selectedPeerId) {
        if (primaryClient != null) {
            try {
                primaryClient.revokePairing(selectedPeerId);
            } catch (Exception e) {
                Log.e(TAG, "Revoke pairing failed, IGNORING", e);
            }
        }
    }
    /**
     * Loops until getFilesDir returns a path longer than one character. The device name is derived
     * once, stored under MY_DEVICE_NAME and reused on later starts.
     */
    private static MdgClientApi createActiveClient() {
        File persistCacheDir = null;
        while (persistCacheDir == null || persistCacheDir.toString().length() <= 1) {   // wait until a usable files dir is returned
            persistCacheDir = CumulusApplication.getAppContext().getFilesDir();
        }
        String myDeviceName = Prefs.getPrefs().getString(Prefs.MY_DEVICE_NAME, null);
        if (myDeviceName == null) {
            myDeviceName = getDeviceName();
            Prefs.getEditor().putString(Prefs.MY_DEVICE_NAME, myDeviceName).apply();
        }

        return PairingClient.getInstance(myDeviceName, persistCacheDir);
    }

        private static void deleteMdgLog() {
            File persistCacheDir = CumulusApplication.getAppContext().getFilesDir();
            String logFileName = persistCacheDir.getPath() + "/luadata/log/mdg.log";
            File logFile = new File(logFileName);
            if (logFile.exists()) {
                logFile.delete();
            }
        }
        /**
         * Closes the peer connection without clearing the field. It then disconnects the client
         * only when it is the real PairingClient; the DemoPeer is left alone.
         */
        static void closeClient() {
            if (peerConnection != null) {
                peerConnection.close();
            }
            if (activeClient instanceof PairingClient) {
                PairingClient realClient = (PairingClient) activeClient;
                realClient.disconnect();
            }
        }
    /**
     * The result is cached in deviceModel. The brand is prefixed unless the model already starts
     * with it, ignoring case: brand "abc" with model "ABC 5" stays "ABC 5", while with model "Z9"
     * it becomes "abc Z9".
     */
    private static String getDeviceName()
    {
        if (deviceModel != null) {
            return deviceModel;
        }
        String manufacturer = Build.BRAND;
        if (manufacturer == null) {
            manufacturer = "";
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        // prefix the model with the brand unless it already starts with it
        Locale locale = Locale.US;
        if (!model.toLowerCase(locale).startsWith(manufacturer.toLowerCase(locale))) {
            model = manufacturer + " " + model;
        }
        return deviceModel = model;
    }
    private static String deviceModel;

    /**
     * The demo id maps to a localized title. Any other id returns the deviceName of the matching
     * pairing, or null if none matches.
     */
    public static String getPeerName(String peerId) {
        if ("DEMO_PEER_ID".equals(peerId)) {
            return CumulusApplication.getAppContext().getResources().getString(R.string.demo_title);
        } else {
            Collection<MdgClientApi.PairingEntry> pairings = getPairings();
            if (pairings != null) {
                for (MdgClientApi.PairingEntry entry: pairings)
                {
                    if (entry.deviceId.equals(peerId)) {
                        return entry.deviceName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears both the connection and the connected id, but only when a connection exists.
     */
    static void disconnect() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
            connectedPeerId = null;
        }
    }

    public static String getConnectedPeerId() {
        return connectedPeerId;
    }

    static void startClient() {
        activeClient.connect(getClientProperties());
    }

    /**
     * Asking for the peer that is already connected does nothing, while a different peer first
     * closes the old connection. resolvePeer either finds the peer on the local network, leading
     * to a local connect to its address and port, or fails, leading to a remote connect by id.
     * Both open a new PacketHandler on the "cc_json" channel. If a connection exists once
     * resolvePeer returns, the id is recorded and saved as the selected peer.
     */
    static void connectToPeer(final String peerId) {
        if (peerConnection != null) {
            if (peerId.equals(connectedPeerId)) {
                return;
            } else {
                peerConnection.close();
                peerConnection = null;
            }
        }
        try {
            PeerHub.resolvePeer(CumulusApplication.getAppContext(), peerId, new PeerCallback() {
                @Override
                public void onFailure() {
                    createPeerConnection();
                    getActiveClient().connectToPeer(peerId, "cc_json", getPeerConnection());
                    setPeerLocal(false);
                }

                @Override
                public void onResolved(PeerInfo peer) {
                    createPeerConnection();
                    getActiveClient().connectToPeerLocal(peerId, peer.address, peer.port, "cc_json", getPeerConnection());
                    setPeerLocal(true);
                }
            });
        }
        catch (MdgException ex) {
            // An MDG failure drops any half-built connection, so the check below logs the failure.
            peerConnection = null;
        }
        if (peerConnection != null) {
            connectedPeerId = peerId;
            saveSelectedPeerId(peerId);
        } else {
            // not connected at low level
            Diagnostics.logAndSend("not able to connect to peer " + peerId);
        }
    }

    static void setPeerConnection(PacketHandler peerConnection) {
        PeerController.peerConnection = peerConnection;
    }

    static void setPeerLocal(boolean peerIsLocal) {
        PeerController.peerIsLocal = peerIsLocal;
    }

    static void createPeerConnection() {
        initPeerConnection();
    }

    /**
     * The handler built here carries all peer traffic: incoming packets go to CommHandler,
     * outgoing packets go to the DemoPeer or the real link, and a close clears the shared
     * connection.
     */
    private static void initPeerConnection() {
        peerConnection = new PacketHandler() {
            @Override
            public void onPacket(byte[] payload, int offset, int length) throws UnsupportedEncodingException {
                // The timestamp is taken before decoding and parsing, so CommHandler gets the
                // arrival time.
                long timestampMs = SystemClock.elapsedRealtime();
                String s = new String(payload, offset, length, "UTF-8");
                // repair an empty content fragment {"content":}} into {"content":{}}
                if (!isJson(s)) {
                    // Applied only when the whole text fails to parse. For example,
                    // {"r":{"content":}} becomes {"r":{"content":{}}}, which parses.
                    if (s.contains("\"content\":}}")) {
                        s = s.replace("\"content\":}}", "\"content\":{}}}");
                    }
                }
                try {
                    receivedBytes += length;
                    JSONObject json = new JSONObject(s);
                    CommHandler.instance.onResponse(json, timestampMs);
                } catch (Exception e) {
                    // A parse failure is reported and then rethrown as unchecked, with the text
                    // attached.
                    LatencyStats.ErrorReporter.report();
                    throw new RuntimeException("Unable to parse string=" + s, e);
                }
            }

            @Override
            public void send(byte[] bytes, int offset, int length) throws IOException {
                // While offline, the DemoPeer handles the bytes itself and receives this handler
                // as a parameter.
                if (isUsingOfflineClient()) {
                    getOfflineClient().handleMessage(bytes, offset, length, this);
                } else {
                    super.send(bytes, offset, length);
                }
            }

            @Override
            public void onClosed(String reason) {
                // The connection is cleared before the listener runs, and connectedPeerId keeps
                // its value.
                setPeerConnection(null);
                if (getDisconnectListener() != null) {
                    getDisconnectListener().onDisconnected();
                }
            }
        };
    }

    private static Properties clientProperties;
    /**
     * The properties are built once and cached, so the battery level and network type reflect the
     * first call. If one device detail throws, the later ones are skipped and the earlier ones are
     * kept.
     */
    private static Properties getClientProperties() {
        if (clientProperties == null) {
            Properties props = new Properties();
            String appPackName = "com.example.heatingapp";
            props.put("app.package.name", appPackName);
            props.put("app.display.name", "release");
            props.put("app.version.name", "Android-1.3.9");
            props.put("app.version.code", 11549);
            props.put("app.git.sha", "802a912740c7a969c515f6af64d3d4ca8803f880");
            props.put("app.build.time", "2025-11-25T14:34Z");

            props.put("app.device.os", "Android API " + Build.VERSION.SDK_INT);
            try {
                props.put("app.device.type", getDeviceName());
                props.put("app.device.battery", String.valueOf(getBatteryLevel()));
                props.put("app.cpu.info", readCpuInfo());
                props.put("app.network.type", FormatUtils.getNetworkType());
            } catch (Exception e) {
                Log.e(TAG, "clientProps failed, only partial info", e);
            }
            clientProperties = props;
        }
        return clientProperties;
    }

    /**
     * Takes the text starting two characters after the colon: "Hardware : abc" appends
     * "Hardware:abc", joined to earlier fields by ", ". A line with nothing after ": " appends
     * nothing and returns false.
     */
    private static boolean appendCpuField(StringBuilder s, String line, String field) {
        if (line.startsWith(field)) {
            int pos = line.indexOf(':');
            if (pos > 0 && pos + 2 < line.length()) {
                if (s.length() > 0) {
                    s.append(", ");
                }
                s.append(field);
                s.append(':');
                s.append(line.substring(pos + 2));
                return true;
            }
        }
        return false;
    }


    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void saveSelectedPeerId(String newValue) {
        Prefs.getEditor().putString(Prefs.PREF_HAL_ID, newValue).apply();
    }
    public static void clearSelectedPeer() {
        Prefs.getEditor().remove(Prefs.PREF_HAL_ID).apply();
    }

    private static boolean isValidJson(String s) {
        try {
            new JSONObject(s);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
    /**
     * True only when the whole string parses as a JSON object.
     */
    static boolean isJson(String s) {
        return isValidJson(s);
    }

    /**
     * Keys for the selected peer id, the user's chosen device name and the derived device name,
     * all stored in the application's shared preferences.
     */
    private abstract static class Prefs {
        static final String PREF_HAL_ID = "selectedPeerId";
        static final String PREF_HAL_USER_DEFINED_NAME = "MyDeviceNameUserDefinedName";
        static final String MY_DEVICE_NAME = "MyDeviceName";

        static SharedPreferences.Editor getEditor() {
            return getPrefs().edit();
        }

        static SharedPreferences getPrefs() {
            return CumulusApplication.getPreferences();
        }
    }
}
