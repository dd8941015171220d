package base;

import app.comm.CommHandler;
import app.comm.ConnectionManager;
import app.comm.ScheduleRequest;
import app.comm.ScheduleResponse;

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
    public void sendApiRequest(ScheduleRequest request, final ScheduleRequest.Callback callback) {
        request.setCallback(new ScheduleRequest.Callback() {
            @Override
            public void onResult(final ScheduleRequest request, final ScheduleResponse result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(request, result);
                    }
                });
            }
        });
        CommHandler.instance.enqueue(request);
    }

    @Override
    public void onBackPressed() {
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
        CommHandler.instance.setListener(outstandingListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionManager.getInstance().removeConnectionListener(connectionListener);
        CommHandler.instance.setListener(null);
    }
}
