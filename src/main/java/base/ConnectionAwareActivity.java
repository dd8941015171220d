/*
 * Base activity that routes connection and request events to the UI thread. While resumed, it
 * registers a connection listener and takes the single outstanding-requests listener slot of
 * CommHandler. It releases both in onPause. Each event is reposted with runOnUiThread into the
 * hooks onConnectionChanged and onLoadingChanged. sendApiRequest wraps a request's callback the
 * same way before queueing it. Back presses go first to an optional action, then to
 * onBackNavigate, then to the platform.
 */
package base;

import app.comm.CommHandler;
import app.comm.ConnectionManager;
import app.comm.ControllerRequest;
import app.comm.ControllerResponse;

import android.app.Activity;

/**
 * Base of the screens that follow the connection to the peer. While resumed it reports connection
 * and loading changes on the UI thread. Back runs the back action if one is set, then the screen's
 * own back navigation, then the default.
 */
public abstract class ConnectionAwareActivity extends Activity {
    private Runnable backPressedAction;

    private final ConnectionManager.ConnectionListener connectionListener = new ConnectionManager.ConnectionListener() {
        @Override
        public void onConnectionStatusChanged(Status status) {
            // Any status change is reported as disconnected, whatever the status. Only onConnected
            // reports true.
            postConnectionChanged(false);
        }

        @Override
        public void onConnected() {
            postConnectionChanged(true);
        }
    };

    private final CommHandler.OutstandingListener outstandingListener = new CommHandler.OutstandingListener() {
        @Override
        public void onOutstandingChanged(final boolean outstanding) {
            // Reposted so that subclasses can update views, whichever thread delivered the change.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onLoadingChanged(outstanding);
                }
            });
        }
    };

    private void postConnectionChanged(final boolean isConnected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectionChanged(isConnected);
            }
        });
    }

    /**
     * Returns true when the screen handled back itself.
     */
    protected boolean onBackNavigate() {
        return false;
    }

    protected void onLoadingChanged(boolean isLoading) {
    }

    protected void onConnectionChanged(boolean isConnected) {
    }

    /**
     * The action runs instead of any other back handling; null clears it.
     */
    public void setBackPressedAction(Runnable action) {
        this.backPressedAction = action;
    }

    /**
     * Sends the request; the callback runs on the UI thread.
     */
    public void sendApiRequest(ControllerRequest request, final ControllerRequest.Callback callback) {
        // This replaces any callback already set on the request with one that reposts the result
        // to the UI thread.
        request.setCallback(new ControllerRequest.Callback() {
            @Override
            public void onResult(final ControllerRequest request, final ControllerResponse result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(request, result);
                    }
                });
            }
        });
        // Queued only after the callback is set, so a quick reply still reaches the wrapper.
        CommHandler.instance.enqueue(request);
    }

    @Override
    public void onBackPressed() {
        // A set action takes precedence. onBackNavigate is asked only when no action is set.
        if (backPressedAction != null) {
            backPressedAction.run();
        } else if (!onBackNavigate()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectionManager.getInstance().addConnectionListener(connectionListener);
        // CommHandler holds one listener. The resumed screen takes it, and onPause sets it back to
        // null.
        CommHandler.instance.setListener(outstandingListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionManager.getInstance().removeConnectionListener(connectionListener);
        CommHandler.instance.setListener(null);
    }
}
