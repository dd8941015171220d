/*
 * Runs one background thread through a connection state machine that starts the client through
 * PeerController, waits for it to report a relayed connection, and then either pairs with a
 * one-time code or connects to the wanted peer, backing off and restarting on failure. The public
 * setters write the wanted code or peer, and sometimes the state, under stateLock and then notify
 * it to wake the thread. The network, forget and disconnect callbacks only wake it. A nested
 * watcher counts started activities to tell foreground from background, polls connectivity while
 * in the foreground and asks for deep sleep when the last activity stops. Listeners receive status
 * changes and connect events, some of them posted to the main thread.
 */
package app.comm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import app.analytics.AnalyticsSession;
import app.api.MdgClientApi;
import app.climate.Diagnostics;
import app.climate.HomeState;
import app.lifecycle.ActivityCallbacks;
import com.obronex.cumulus.app.CumulusApplication;
import peer.PeerHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
This implements a simple state machine in order to try to get either a peer connection, or at least
a connection to MDG.
  */

public class ConnectionManager {

    public static final String TAG = "T.j";

    // these are the Flow control states
    public enum State {
        INITIAL,
        MDG_TRYING,
        MDG_OK,
        MDG_FAILED,
        PEER_OK,
        FAILED_PEER,
        CLOSED,
        PERFORM_OTP,
        /**
         * Set by requestDeepSleep from any state. The next step flushes the stats and closes the
         * client before DEEP_SLEEP is entered.
         */
        DEEP_SLEEP_WANTED,
        /**
         * Set by the setters, or after a wait when activities are started, so that a client switch
         * or a wake-up restarts the client the same way INITIAL does.
         */
        WAKE_FROM_SLEEP,
        PERFORM_CONNECT_ATTEMPT, DEEP_SLEEP,
    }

    /**
     * Holds the last status given to setConnectionStatus. Statuses sent straight through
     * notifyListeners do not update it, and it stays null until the first call.
     */
    private ConnectionListener.Status connectionStatus;


    /**
     * Every write happens inside stateLock, either in a setter or on the state thread. Reads by
     * the thread and by getState take no lock.
     */
    private State state = State.INITIAL;
    /**
     * Set only when the state thread itself makes a transition, so a state that a setter put in
     * place is timed from the previous transition. The difference from now is the duration passed
     * to nextState.
     */
    private long stateEnteredTime;
    /**
     * Marks the start of the current connect effort. FAILED_PEER uses it for its one-second grace
     * and PERFORM_CONNECT_ATTEMPT uses it for the logged connect time.
     */
    private long peerSwitchTime;
    /**
     * Counts the quick reconnects left before FAILED_PEER. A successful pairing sets it to 10;
     * connectToPeerId and disconnect set it to 0.
     */
    private int retryCount;
    /**
     * Stays true until the first peer connection, a peer switch, deep sleep or an offline-client
     * promotion. While true, the foreground log says "Starting app" and the connect-time log
     * mentions the bootstrap.
     */
    private boolean bootstrapping = true;

    private final NetworkWatcher networkWatcher = new NetworkWatcher();

    /**
     * Created lazily by getInstance. Creating it starts the state thread, so only one instance
     * should ever exist.
     */
    private static ConnectionManager instance;

    /**
     * Guarded by its own monitor. Callbacks iterate over a copied array, so a listener can add or
     * remove listeners while it is being notified.
     */
    private List<ConnectionListener> listeners;

    /**
     * Holds a pending one-time code with its separators stripped. PERFORM_OTP consumes it by
     * setting it to null before pairing, so each code is tried once.
     */
    private String pairingCode;
    /**
     * The peer the state machine should be connected to, where null means no peer is wanted.
     * Setters on the main thread write it while the state thread reads it.
     */
    private String peerId;

    /**
     * Starts at 500 and is reset to initialBackoffMs (500) by any state without backoff.
     */
    private int backoffMs = 500;
    private final int initialBackoffMs = 500;
    /**
     * The monitor for state writes and for the thread's timed wait; every setter notifies it after
     * changing the fields.
     */
    private Object stateLock;

    /**
     * onConnected runs on the state thread. onConnectionStatusChanged runs on whichever thread
     * calls notifyListeners: the state thread for direct calls, or the main thread when the call
     * comes through setConnectionStatus.
     */
    public interface ConnectionListener {
        enum Status {
            NO_NETWORK, NO_CONNECTION_TO_MDG, NO_CONNECTION_TO_CC, NO_PEER
        }

        void onConnectionStatusChanged(final Status status);

        void onConnected();
    }

    /**
     * Treats a start that raises the started-activity count from zero as the app entering the
     * foreground, and a stop that brings it back to zero as the app leaving it. While foregrounded
     * it polls connectivity on a Timer thread.
     */
    static class NetworkWatcher {

        final ConnectivityManager connectivityManager = (ConnectivityManager) CumulusApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        /**
         * Changed only by the lifecycle callbacks. The state thread reads it after a deep-sleep
         * wait to decide whether to wake.
         */
        private int activityCount = 0;
        /**
         * Starts as false, so the first connected poll is handled as the network coming back up
         * and calls reconnectIfWifi.
         */
        private boolean networkUp;
        private Timer pingTimer;
        private NetworkCallback networkCallback;
        /**
         * The one pending room-count listener, kept so that each foreground replaces the previous
         * listener instead of stacking a new one.
         */
        private HomeState.Listener roomCountListener;

        public NetworkWatcher() {
            CumulusApplication.getInstance().registerActivityLifecycleCallbacks(new ActivityCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // Moving between activities inside the app keeps the count above zero, so this
                    // block runs once per foreground entry.
                    if (activityCount == 0) {
                        logAnalyticsEvent(AppEvents.OPEN_APP, null);
                        if (getInstance().bootstrapping) {
                            Diagnostics.logAndSend("Starting app");
                        } else {
                            TimingLog.startResume();
                            Diagnostics.logAndSend("Resuming from background");
                        }
                        // This goes through connectToPeerId, which throws off the main thread;
                        // Android delivers activity lifecycle callbacks on the main thread.
                        getInstance().reconnectToLastPeer();
                        startPingTimer();
                        SyncScheduler.INSTANCE.start();
                        CommHandler.instance.startMonitor();
                        reconnectIfWifi();
                        if (PeerController.hasActivePairingWithSelectedPeer()) {
                            AnalyticsSession.startSession();
                            if (!PeerController.isUsingOfflineClient()) {
                                // Fires once: on the first Rooms update it logs the room count and
                                // then removes itself.
                                HomeState.Listener homeListener = new HomeState.Listener() {
                                    @Override
                                    public void onUpdate(UpdateType type) {
                                        if (type == UpdateType.Rooms) {
                                            int roomCount = HomeState.getInstance().getRooms().size();
                                            Map<String, String> props = new HashMap<>();
                                            props.put("Room count", String.valueOf(roomCount));
                                            logAnalyticsEvent(AppEvents.ROOM_COUNT.withArgs(roomCount), props);
                                            HomeState.getInstance().removeListener(this);
                                        }
                                    }
                                };
                                // One left from a foreground that saw no Rooms update is dropped.
                                HomeState.getInstance().removeListener(roomCountListener);
                                roomCountListener = homeListener;
                                HomeState.getInstance().addListener(homeListener);
                            }
                        }
                    }
                    // Incremented after the zero check, so the block above sees the count as it
                    // was before this activity started.
                    activityCount++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    activityCount--;
                    if (activityCount == 0) {
                        AnalyticsSession.endSession();
                        TimingLog.cancel();
                        Diagnostics.logAndSend("App going into background");
                        stopPingTimer();
                        // Clears peerId and forces DEEP_SLEEP_WANTED. On the next foreground the
                        // peer comes back from the saved selection through reconnectToLastPeer.
                        getInstance().requestDeepSleep();
                        SyncScheduler.INSTANCE.stop();
                        CommHandler.instance.stopMonitor();
                        PeerHub.stop(CumulusApplication.getAppContext());
                    }
                }
            });
        }

        /**
         * Cancels any earlier timer first, so repeated foregrounds never leave two timers running.
         * It checks connectivity every 5000 ms, with the first check 5000 ms after the start.
         */
        private void startPingTimer() {
            if (pingTimer != null) {
                pingTimer.cancel();
            }
            pingTimer = new Timer();
            long msDelay = 5000;
            pingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkNetworkState();
                }
            }, msDelay, msDelay);
        }

        /**
         * Cancels the timer but keeps the reference; startPingTimer replaces it on the next
         * foreground.
         */
        private void stopPingTimer() {
            if (pingTimer != null) {
                pingTimer.cancel();
            }
        }

        /**
         * Packs the event name under "name", plus each property as a string entry, and logs the
         * bundle using the event's category as the analytics event name.
         */
        private void logAnalyticsEvent(final AppEvents.AppEvent appEvent, Map<String, String> properties) {

            Bundle bundle = new Bundle();
            bundle.putString("name", appEvent.name);
            if (properties != null) {
                for (String key : properties.keySet()) {
                    bundle.putString(key, properties.get(key));
                }
            }
            CumulusApplication.getAnalytics().logEvent(appEvent.category, bundle);
        }

        private synchronized void checkNetworkState() {
            // a current call blocks next check
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // Only the change from down to up restarts local discovery on Wi-Fi.
                if (!networkUp) {
                    // network just came back up
                    reconnectIfWifi();
                }
                networkUp = true;
                // This runs on every connected poll, so while the network is up the state thread
                // is woken about every 5 s even when nothing changed.
                networkCallback.onNetworkChanged();
            } else if (networkUp && (networkInfo == null || !networkInfo.isConnected())) {
                // Runs only on the change from up to down; later polls while the network stays
                // down do nothing.
                PeerHub.stop(CumulusApplication.getAppContext());
                networkUp = false;
                networkCallback.onNetworkChanged();
            }
        }

        public void setNetworkCallback(NetworkCallback networkCallback) {
            this.networkCallback = networkCallback;
        }


        public static interface NetworkCallback {
            void onNetworkChanged();
        }
    }




    /**
     * Takes a snapshot under the list's lock, so callbacks run without holding it.
     */
    private ConnectionListener[] getListenerArray() {
        synchronized (listeners) {
            return listeners.toArray(new ConnectionListener[0]);
        }
    }

    /**
     * Synchronized, so concurrent first calls create only one instance and start only one state
     * thread.
     */
    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * The thread starts before the callbacks are registered. Each callback only wakes the wait, so
     * the next step checks the client state again at once.
     */
    private ConnectionManager() {
        listeners = new ArrayList<>();
        stateLock = new Object();
        startStateThread();
        CommHandler.instance.setForgetListener(new CommHandler.ForgetListener() {
            @Override
            public void onRequestForgotten() {
                notifyStateThread();
            }
        });
        networkWatcher.setNetworkCallback(new NetworkWatcher.NetworkCallback() {
            @Override
            public void onNetworkChanged() {
                notifyStateThread();
            }
        });
        PeerController.setDisconnectListener(new PeerController.DisconnectListener() {
            @Override
            public void onDisconnected() {
                notifyStateThread();
            }
        });
    }

    /**
     * Returns the wait in milliseconds for a state that did not change. MDG_TRYING is polled every
     * 20 ms. DEEP_SLEEP waits until notified. The failed states back off by 100 ms per wait, from
     * 600 ms up to a cap of 2000 ms reached after fifteen waits. Any other state resets the
     * backoff and waits 5 s.
     */
    private int getWaitTime(final State lastState) {
        switch (lastState) {
            case INITIAL:
            case MDG_TRYING:
                return 20;
            case DEEP_SLEEP:
                return Integer.MAX_VALUE;
            case FAILED_PEER:
            case MDG_FAILED:
                backoffMs += 100;
                if (backoffMs > 2000) {
                    backoffMs = 2_000;
                }
                return backoffMs;

            default:
                backoffMs = initialBackoffMs;
                return 5_000;
        }
    }

    /**
     * The loop has no exit, and each iteration performs one step.
     */
    private void startStateThread() {
        Thread connectionHandler = new Thread() {
            @Override
            public void run() {
                while (true) {
                    runStateMachine();
                }
            }
        };
        connectionHandler.start();
    }


    /**
     * Computes one step for the current state and performs its side effects through
     * PeerController, CommHandler and the other collaborators. Returning current means "stay and
     * wait". The duration argument is the number of milliseconds since the thread entered current.
     */
    private State nextState(State current, long duration) {

        switch (current) {

            case DEEP_SLEEP_WANTED:
                LatencyStats.flushAll();
                PeerController.closeClient();
                return State.DEEP_SLEEP;

            case DEEP_SLEEP:
                // Stays until a setter replaces the state, or until a wait ends while activities
                // are started.
                return State.DEEP_SLEEP;

            // Closes the failed client and then takes the restart path below, so a failure returns
            // to MDG_TRYING with a new client.
            case MDG_FAILED:
                PeerController.closeClient();
                // fall through to restart the client
            case INITIAL:
            case WAKE_FROM_SLEEP:
                peerSwitchTime = SystemClock.uptimeMillis();
                PeerController.startClient();
                return State.MDG_TRYING;

            // Checks that the relay is still up, then gives a pending code priority over the
            // wanted peer. When a promote or reset call returns true, the client has changed and
            // is restarted through WAKE_FROM_SLEEP. With no code and no peer the state stays
            // MDG_OK and waits 5 s.
            case MDG_OK:
                MdgClientApi.ClientStatus mdgState = PeerController.getConnectionState();
                if (!mdgState.relayed) {
                    // Chooses NO_NETWORK when the watcher last saw no connection, and
                    // NO_CONNECTION_TO_MDG otherwise.
                    ConnectionListener.Status cStatus = hasNetwork() ? ConnectionListener.Status.NO_CONNECTION_TO_MDG : ConnectionListener.Status.NO_NETWORK;
                    notifyListeners(cStatus);
                    return State.MDG_FAILED;
                } else {
                    if(pairingCode!=null) {
                        if(PeerController.isUsingOfflineClient()) {
                            bootstrapping = false;
                            if (PeerController.promotePrimaryClient()) {
                                return State.WAKE_FROM_SLEEP;
                            }
                        }
                        return State.PERFORM_OTP;
                    } else if(peerId!=null) {
                        if("DEMO_PEER_ID".equals(peerId)) {
                            if(PeerController.resetToOfflineClient()) {
                                return State.WAKE_FROM_SLEEP;
                            }
                        } else {
                            if (PeerController.promotePrimaryClient()) {
                                return State.WAKE_FROM_SLEEP;
                            }
                        }
                        return State.PERFORM_CONNECT_ATTEMPT;
                    }
                }
                break;

            case FAILED_PEER:
                // give the peer some time to come back
                if (SystemClock.uptimeMillis() - peerSwitchTime < 1000) {
                    return State.FAILED_PEER;
                }
                // If the relay is still up, the peer is tried again from MDG_OK and the effort is
                // timed from now. Otherwise the client is restarted from INITIAL.
                if (PeerController.getConnectionState().relayed) {
                    peerSwitchTime = SystemClock.uptimeMillis();
                    return State.MDG_OK;
                }
                return State.INITIAL;

            case PERFORM_OTP:
                try {
                    String otp = pairingCode;
                    pairingCode = null;
                    // A code with this prefix is paired even when the client is not relayed.
                    boolean isDirect = otp.startsWith("0000");
                    MdgClientApi.ClientStatus connectionState = PeerController.getConnectionState();
                    if (isDirect || connectionState.relayed) {
                        TimingLog.markPairStart();
                        String peer = PeerController.pairWithPeer(otp);
                        if (peer == null) {
                            TimingLog.logPairError();
                            notifyListeners(ConnectionListener.Status.NO_PEER);
                        } else {
                            TimingLog.logPair();
                            peerSwitchTime = SystemClock.uptimeMillis();
                            peerId = peer;
                            // Gives the newly paired peer ten quick reconnects before FAILED_PEER.
                            // Each one goes through MDG_OK after a 100 ms pause, so there are up
                            // to eleven attempts.
                            retryCount = 10;
                            return State.MDG_OK;
                        }
                    } else {
                        ConnectionListener.Status cStatus = hasNetwork() ? ConnectionListener.Status.NO_CONNECTION_TO_MDG : ConnectionListener.Status.NO_NETWORK;
                        notifyListeners(cStatus);
                    }
                } catch (Exception e) {
                    ConnectionListener.Status cStatus = hasNetwork() ? ConnectionListener.Status.NO_CONNECTION_TO_MDG : ConnectionListener.Status.NO_NETWORK;
                    notifyListeners(cStatus);
                }
                // Every path except a successful pairing ends here, and the code was already
                // cleared, so the code is not retried.
                return State.MDG_FAILED;

            case MDG_TRYING:
                // A prefixed code skips the wait for the relay and goes straight to pairing.
                if (pairingCode != null && pairingCode.startsWith("0000")) {
                    if(PeerController.isUsingOfflineClient()) {
                        bootstrapping = false;
                        if (PeerController.promotePrimaryClient()) {
                            return State.WAKE_FROM_SLEEP;
                        }
                    }
                    return State.PERFORM_OTP;
                } else {
                    MdgClientApi.ClientStatus clientState = PeerController.getConnectionState();
                    if (clientState.relayed) {
                        TimingLog.markConnected();
                        return State.MDG_OK;
                    }

                    // the peer may be reachable locally
                    if (peerId != null && PeerHub.hasPeer(peerId)) {
                        return State.PERFORM_CONNECT_ATTEMPT;
                    }

                    // (re)start the client while it has no encrypted session
                    if (!clientState.encrypted) {
                        PeerController.startClient();
                    }

                    // Gives up 15 s after entering MDG_TRYING; with 20 ms polls that is roughly
                    // 750 steps unless notifications cut the waits short.
                    if (duration > 15000) {
                        setConnectionStatus(ConnectionListener.Status.NO_CONNECTION_TO_MDG);
                        return State.MDG_FAILED;
                    }
                }
                break;


            case PERFORM_CONNECT_ATTEMPT:
                // Copies the field because a main-thread setter can change peerId while the
                // blocking connect runs.
                String connectId = peerId;
                // no peer wanted anymore
                if (connectId == null) {
                    return State.MDG_OK;
                }
                Diagnostics.logAndSend("Connecting to peer: " + connectId);

                // flush all old stuff before trying to connect
                CommHandler.instance.clearAll();
                LatencyStats.flushAll();
                PeerController.connectToPeer(connectId);
                if (!PeerController.isPeerConnected()) {

                    // in case the peer has changed while we were trying to connect to peer
                    if (!connectId.equals(peerId)) {
                        return State.MDG_OK;
                    }

                    // retry a few times first
                    if (retryCount > 0) {
                        TimingLog.countError();
                        retryCount--;
                        // short pause before retrying
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return State.MDG_OK;
                    }
                    TimingLog.countError();
                    setConnectionStatus(ConnectionListener.Status.NO_CONNECTION_TO_CC);
                    peerSwitchTime = SystemClock.uptimeMillis();
                    return State.FAILED_PEER;
                } else {
                    TimingLog.markDone();
                    // Logs, for example, "Connect to peer took 840ms, including app bootstrap"
                    // when the connection finishes the app's start.
                    String info = "Connect to peer took " + (SystemClock.uptimeMillis() - peerSwitchTime) + "ms";
                    if (bootstrapping) {
                        info += ", including app bootstrap";
                    }
                    Diagnostics.logAndSend(info);
                    bootstrapping = false;
                    return State.PEER_OK;
                }

            // Checks in order: a remote peer without relay, a lost peer connection, and a
            // connection to a peer other than the wanted one. When peerId is null any connected
            // peer counts as the wrong one, which is how disconnect and sleep drop the connection.
            // Any exception during these checks leads to MDG_FAILED.
            case PEER_OK:
                try {
                    if (!PeerController.isPeerLocal() && !PeerController.getConnectionState().relayed) {
                        setConnectionStatus(ConnectionListener.Status.NO_CONNECTION_TO_MDG);
                        return State.MDG_FAILED;
                    } else if (!PeerController.isPeerConnected()) {
                        setConnectionStatus(ConnectionListener.Status.NO_CONNECTION_TO_CC);
                        return State.FAILED_PEER;
                    } else if (PeerController.getConnectedPeerId() != null && !PeerController.getConnectedPeerId().equals(peerId)) {
                        PeerController.disconnect();
                        return State.MDG_OK;
                    } else {
                        CommHandler commHandler = CommHandler.instance;
                        if (commHandler.isPaused()) {
                            PeerController.disconnect();
                            setConnectionStatus(ConnectionListener.Status.NO_CONNECTION_TO_CC);
                            return State.FAILED_PEER;
                        }

                        // switch a relayed connection to a local one when the peer is found locally
                        if (!PeerController.isPeerLocal() && PeerController.getConnectedPeerId() != null && PeerHub.hasPeer(PeerController.getConnectedPeerId()) && commHandler.isIdle()) {
                            Diagnostics.logAndSend("Found current peer locally, switching to local connection");
                            PeerController.disconnect();
                            peerSwitchTime = SystemClock.uptimeMillis();
                            return State.PERFORM_CONNECT_ATTEMPT;
                        }
                    }
                } catch (Exception e) {
                    return State.MDG_FAILED;
                }
                break;

            default:
                break;
        }
        return current;
    }

    /**
     * Handles one step per call. After a transition it returns at once, so chains of transitions
     * run back to back. Only an unchanged state waits on stateLock, and notifyStateThread or the
     * public setters can cut that wait short. A state that a setter set during the step is kept.
     * Exceptions are logged so the endless loop in the state thread keeps running.
     */
    private void runStateMachine() {
        try {
            // Measured from the last transition the thread made, and passed to nextState for the
            // MDG_TRYING timeout.
            long stateDuration = SystemClock.uptimeMillis() - stateEnteredTime;
            State current = state;
            State newState = nextState(current, stateDuration);
            // Compares with the field rather than with current, so a setter's write during the
            // step counts as a change.
            if (newState != state) {
                synchronized (stateLock) {
                    // A setter that changed the state meanwhile wins; its state runs next.
                    if (state != current) {
                        return;
                    }
                    state = newState;
                }
                stateEnteredTime = SystemClock.uptimeMillis();
                // This runs on the state thread, so listeners' onConnected calls run there too.
                if (newState == State.PEER_OK) {
                    onPeerConnected(PeerController.getConnectedPeerId());
                }
            } else {
                synchronized (stateLock) {
                    int waitTime = getWaitTime(state);
                    if (waitTime > 0) {
                        // wait releases stateLock, so setters can take the lock and notify during
                        // the wait.
                        stateLock.wait(waitTime);
                        // A deep sleep whose wait ended while an activity is started wakes the
                        // client again, even when no setter asked for it.
                        if (state == State.DEEP_SLEEP && networkWatcher.activityCount > 0) {
                            state = State.WAKE_FROM_SLEEP;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "notifyConnectionHandlerThread failed with exception, ignored...", e);
        }
    }

    /**
     * Returns true only when an active network exists, is connected and is of the Wi-Fi type.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) CumulusApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Clears queued comm traffic, posts the peer id and a refresh to HomeState on the main thread,
     * and then calls each listener's onConnected on the state thread.
     */
    private void onPeerConnected(final String peerId) {

        // flush all old stuff
        CommHandler.instance.clearAll();

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                HomeState.getInstance().setPeerId(peerId);
                HomeState.getInstance().requestRefresh();
            }
        });

        onDisconnected();

        ConnectionListener[] listenerArray = getListenerArray();
        for (int i = 0; i < listenerArray.length; i++) {
            listenerArray[i].onConnected();
        }
    }

    private void onDisconnected() {
    }

    /**
     * notify wakes the state thread only if it is waiting. Otherwise it has no effect, and the
     * thread's next step reads the new fields anyway.
     */
    private void notifyStateThread() {
        synchronized (stateLock) {
            stateLock.notify();
        }
    }

    /**
     * Runs the listeners on the caller's thread after logging the status.
     */
    private void notifyListeners(final ConnectionListener.Status status) {
        Diagnostics.logAndSend("connection status changed: " + status);
        ConnectionListener[] listenerArray = getListenerArray();
        for (int i = 0; i < listenerArray.length; i++) {
            listenerArray[i].onConnectionStatusChanged(status);
        }
        if (status == ConnectionListener.Status.NO_CONNECTION_TO_MDG || status == ConnectionListener.Status.NO_NETWORK) {
            onDisconnected();
        }
    }

    // remembers the status and notifies the listeners on the main thread
    private void setConnectionStatus(final ConnectionListener.Status status) {
        connectionStatus = status;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(status);
            }
        });
    }

    /**
     * Starts local peer discovery only when Wi-Fi is the active connected network; it is called on
     * foreground entry and when the network comes back up.
     */
    public static void reconnectIfWifi() {
        if (isWifiConnected()) {
            PeerHub.start(CumulusApplication.getAppContext(), null);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void connectOtp(String code) {
        // strip separators
        String otp = code.replace("-", "").replace(" ", "").replace(".", "").replace(",", "");

        synchronized (stateLock) {
            pairingCode = otp;
            // Clearing the peer makes MDG_OK follow the code path. Other states are left alone, so
            // the code is picked up the next time the thread reaches MDG_OK or MDG_TRYING.
            peerId = null;
            if (state == State.DEEP_SLEEP) {
                state = State.WAKE_FROM_SLEEP;
            }
            stateLock.notify();
        }

    }

    public void connectToPeerId(String peerId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Only from ui thread");
        }

        // flush previous messages
        CommHandler.instance.clearAll();

        // A null peer or a peer different from the saved selection counts as a switch, which ends
        // bootstrapping and starts the switch timing.
        if (peerId == null || !peerId.equals(PeerController.getSelectedPeerId())) {
            TimingLog.startSwitch();
            Diagnostics.logAndSend("Switching desired peer to: " + peerId);
            bootstrapping = false;
        }

        LatencyStats.flushAll();

        // storing peer id here ensure we connect to the last used peer if connection is lost.
        PeerController.saveSelectedPeerId(peerId);

        synchronized (stateLock) {
            // Zero retries means a failed attempt for this peer goes straight to FAILED_PEER.
            retryCount = 0;
            this.peerId = peerId;
            if(state==State.DEEP_SLEEP) {
                state = State.WAKE_FROM_SLEEP;
            } else if(state==State.FAILED_PEER) {
                // Skips the FAILED_PEER grace so the new peer is tried at once from MDG_OK.
                state = State.MDG_OK;
            }
            if (!bootstrapping && peerId != null) {
                peerSwitchTime = SystemClock.uptimeMillis();
                Diagnostics.logAndSend("connectToPeerId: " + peerId);
            }
            stateLock.notify();
        }
        HomeState.getInstance().setPeerId(peerId);
    }


    public void disconnect() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Only from ui thread");
        }
        HomeState.getInstance().setPeerId(null);
        synchronized (stateLock) {
            // The promotion happens under the lock, before peerId is cleared. PEER_OK then sees a
            // peer that is no longer wanted and disconnects it.
            PeerController.promotePrimaryClient();
            retryCount = 0;
            this.peerId = null;
            if (state == State.DEEP_SLEEP) {
                state = State.WAKE_FROM_SLEEP;
            }
            stateLock.notify();
        }
    }


    /**
     * Pauses the connection handling; used when the app goes into the background.
     */
    public void requestDeepSleep() {
        synchronized (stateLock) {
            peerId = null;
            // Overrides whatever state the thread is in. If a step is running, its result is
            // discarded by the check in runStateMachine.
            state = State.DEEP_SLEEP_WANTED;
            stateLock.notify();
            bootstrapping = false;
        }
    }

    public State getState() {
        // Read without the lock, so the value may already have changed by the time the caller uses
        // it.
        return state;
    }

    public ConnectionListener.Status getConnectionStatus() {
        return connectionStatus;
    }

    public boolean hasNetwork() {
        // Reflects the last poll, which is at most about 5 s old while in the foreground and is
        // not updated while the ping timer is stopped.
        return networkWatcher.networkUp;
    }

    public void reconnectToLastPeer() {
        // A null saved selection leaves the state machine untouched.
        String selectedPeerId = PeerController.getSelectedPeerId();
        if (selectedPeerId != null) {
            connectToPeerId(selectedPeerId);
        }
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        synchronized (listeners) {
            listeners.remove(connectionListener);
        }
    }
}
