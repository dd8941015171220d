/*
 * Coordinates requests to the controller. Callers enqueue requests into a bounded queue. A
 * CommThread takes them in order, registers each as pending under a fresh id and sends it.
 * onResponse then matches the reply id back to the pending request and calls its callback. All
 * queue and pending state is guarded by the singleton's monitor, which is also the wait/notify
 * signal that wakes the sending thread when work arrives or pending drains. A nested
 * ResponseMonitor keeps a running round-trip average and, on a one-second timer, drops requests
 * that have stayed pending too long. Listeners learn on the main thread when a non-keep-alive
 * request becomes or stops being pending.
 */
package app.comm;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.obronex.cumulus.comm.req.GetWorldRequest;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import app.climate.Diagnostics;
import app.climate.HomeState;
import app.mdg.MdgLog;

public class CommHandler {

    /**
     * Single shared instance; CommThread and the timeout task synchronize and wait on this object,
     * so its monitor is the lock for every field below.
     */
    public static final CommHandler instance = new CommHandler();

    public interface OutstandingListener {
        void onOutstandingChanged(boolean outstanding);
    }

    public interface ForgetListener {
        void onRequestForgotten();
    }

    // ---------------------------- CommHandler --------------------------------------------------

    private OutstandingListener listener;
    /**
     * Counts each request accepted by enqueue. lastCleared rises by one per removeQueued and jumps
     * to this value on clearAll, so the difference between the two is how many accepted requests
     * have not yet left the queue.
     */
    private long enqueuedCount = 0;
    private long lastCleared = 0;
    private boolean outstanding;
    private long emptyQueueSince;
    /**
     * Holds at most 30 requests; enqueue uses offer, so a 31st is rejected rather than blocking
     * the caller.
     */
    private final BlockingQueue<ControllerRequest> queue = new ArrayBlockingQueue<>(30);
    private int lastId = 0;
    /**
     * Sent requests awaiting a reply, keyed by the id from nextId that is written into the
     * outgoing packet and echoed back in the response.
     */
    private final SparseArray<ControllerRequest> pending = new SparseArray<ControllerRequest>();

    // ============================== COMPOSITION =========================================================================

    Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ResponseMonitor monitor = new ResponseMonitor();

    /**
     * @param code - http code returned from cc
     * @param res  - json data returned by cc
     */
    private void logResponse(int code, JSONObject res, ControllerRequest req, Object content) throws JSONException {
        String method = req.getMethod();
        Uri.Builder uribuilder = new Uri.Builder();
        req.appendParams(uribuilder);
        JSONObject body = req.buildBody();

        String message = ("Response from CC on " + method + " " + uribuilder.build() + " status=" + code) + "\n";
        if (body != null) message = "Request content=" + body.toString(1) + "\n" + message;

        if (200 <= code && code < 300) {
            MdgLog.debug("CommHandlerState", message + (content != null ? content.toString() : null));
        } else {
            MdgLog.warn("CommHandlerState", message);
        }
    }

    /**
     * Posts to the listener only when the value actually changes, and the post runs on the main
     * looper, so the listener field is read at delivery time rather than here.
     */
    private synchronized void notifyOutstanding(final boolean outstanding) {
        if (outstanding != this.outstanding) {
            MdgLog.debug("CommHandlerState", "notifyOutstandingRequests: " + outstanding);
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) listener.onOutstandingChanged(outstanding);
                }
            });
        }
        this.outstanding = outstanding;
    }

    private synchronized void markEmptyQueue() {
        if (pending.size() == 0) {
            MdgLog.debug("CommHandlerState", "Starting empty-queue timer now");
            this.emptyQueueSince = SystemClock.uptimeMillis();
        }
    }

    /**
     * Ends each pending request with a null response while still holding the lock. It then reports
     * nothing outstanding and lifts any pause the timeout monitor set after forgetting a request.
     */
    public synchronized void clearPending() {
        for (int i = 0; i < pending.size(); i++) {
            ControllerRequest req = pending.valueAt(i);
            req.getCallback().onResult(req, null);
        }
        pending.clear();
        notifyOutstanding(false);
        monitor.resume();
    }

    /**
     * Queued requests get the same null result after the pending ones; setting lastCleared to
     * enqueuedCount zeroes the gap between the two counters.
     */
    public synchronized void clearAll() {
        clearPending();
        for (ControllerRequest req : queue) {
            req.getCallback().onResult(req, null);
        }
        queue.clear();
        lastCleared = enqueuedCount;
    }

    public synchronized long getLastCleared() {
        return lastCleared;
    }

    public synchronized long getEnqueuedCount() {
        return enqueuedCount;
    }

    public synchronized ControllerRequest peekQueue() {
        return queue.peek();
    }

    public boolean isPaused() {
        return monitor.isPaused();
    }

    /**
     * True when any pending entry is not a KeepAliveRequest, so keep-alives alone never count as
     * outstanding; CommThread will not send while this is true.
     */
    public synchronized boolean hasMonitoredRequest() {
        for (int i = 0; i < pending.size(); i++) {
            ControllerRequest pend = pending.valueAt(i);
            if (pend == null) continue;
            if (!(pend instanceof KeepAliveRequest)) return true;
        }
        return false;
    }

    public synchronized boolean isIdle() {
        return queue.isEmpty() && pending.size() == 0;
    }

    /**
     * Ids start at 1 and only grow, so a late response for an id already removed finds nothing in
     * pending.
     */
    public synchronized int nextId() {
        return ++lastId;
    }

    public synchronized int addPending(ControllerRequest req) {
        int id = nextId();
        pending.put(id, req);
        notifyOutstanding(hasMonitoredRequest());
        return id;
    }

    /**
     * Each call advances lastCleared by one, matching the single enqueuedCount step the request
     * took when it was accepted.
     */
    public synchronized void removeQueued(ControllerRequest request) {
        queue.remove(request);
        lastCleared++;
    }

    /**
     * Runs on whichever thread delivers the reply; only the pending lookup and removal hold the
     * lock, so logging and the callback run unlocked. A missing or non-integer id throws into the
     * outer catch, and no callback is made.
     */
    public void onResponse(final JSONObject json, final long timeReceived) {
        try {
            Diagnostics.dispatchEvent(json, false);

            int id = json.getInt("id");
            ControllerRequest request;
            synchronized (this) {
                request = pending.get(id);
                pending.delete(id);
                if (pending.size() <= 0) {
                    // Wakes CommThread, which may be waiting because a monitored request was
                    // pending.
                    instance.notify();
                }
            }
            if (request != null) {
                int txTime = json.optInt("cc_time", 0);
                // txTime is the controller's own processing time from cc_time, or 0 when absent,
                // in which case the whole round trip counts as transport.
                monitor.recordResponse(request, timeReceived, txTime);
                notifyOutstanding(hasMonitoredRequest());

                ControllerResponse response = null;

                try {
                    // The reply mirrors the envelope built by CommThread.buildRequest, with the
                    // HTTP-style status and content under data.data.
                    JSONObject res = json.getJSONObject("data").getJSONObject("data");
                    final int statusCode = res.getInt("status");
                    Object content = res.opt("content");
                    logResponse(statusCode, json, request, content);

                    if (200 <= statusCode && statusCode < 300) {
                        response = request.parseResponse(statusCode, content);
                    } else if (400 == statusCode && request instanceof GetWorldRequest) {
                        HomeState.getInstance().enableDemoMode();
                    } else {
                        Diagnostics.logAndSend("ERROR: Response.statusCode=" + statusCode + " for " + request.getClass().getSimpleName());
                        LatencyStats.CC_TIME.recordError();
                    }
                } catch (Exception e) {
                    Diagnostics.logAndSend("ERROR: failed while parsing response: " + e.getMessage());
                }

                // Every matched request reaches its callback, with a null response unless the
                // status is 2xx and the reply parses.
                ControllerRequest.Callback callback = request.getCallback();
                callback.onResult(request, response);
            } else {
                MdgLog.debug("CommHandlerState", "Dropped response, as no request exists anymore.");
            }
        } catch (Exception e) {
            Diagnostics.logAndSend("ERROR: failed while processing response: " + e.getMessage());
            MdgLog.error("CommHandlerState", "Handling/Parsing response failed, IGNORING FOR NOW", e);
        }
    }

    // ---------------------------- ENQUEUE ------------------------------------------------------------

    public synchronized void enqueue(ControllerRequest req) {
        // Stamps the empty-queue time only when nothing is pending, even if this request is then
        // skipped or dropped.
        markEmptyQueue();
        // Requests needing API version 2 or higher are discarded when the controller does not
        // support that version, unless the offline client is in use; such a request returns
        // without its callback being called.
        if (req.getVersion() > 1 && !HomeState.getInstance().supportsApiVersion(req.getVersion()) && !PeerController.isUsingOfflineClient()) {
            MdgLog.debug("CommHandlerState", "Skipping " + req.getClass().getSimpleName() + ", minimum required CC API version is " + req.getVersion());
            return;
        }

        if (queue.offer(req)) {
            MdgLog.debug("CommHandlerState", "Enqueued a message");
            enqueuedCount++;
            // Wakes CommThread if it is waiting for the queue to fill.
            notify();
        } else {
            Diagnostics.logAndSend("Request dropped due to full queue = " + req.getMethod());
            // A rejected request gets its callback with a null response right away.
            req.getCallback().onResult(req, null);
        }
    }

    public void setListener(OutstandingListener listener) {
        this.listener = listener;
    }

    public void setForgetListener(ForgetListener listener) {
        monitor.forgetListener = listener;
    }

    public void startMonitor() {
        monitor.start();
    }

    public void stopMonitor() {
        monitor.stop();
    }

    // ---------------------------- CommHandler.ResponseMonitor ----------------------------------------------


    public class ResponseMonitor {

        /**
         * Ring of the last seven round-trip times; total is kept equal to their sum, so the
         * average needs no loop.
         */
        private long samples[] = new long[7];
        private long total;
        private int averageSec;
        private int index;
        private Timer timer;
        private boolean running;
        ForgetListener forgetListener;
        boolean paused;
        static final int minRoundTripMs = 3000;
        static final int maxRoundTripMs = 30000;

        private void updateAverage(long rtAverageMs) {
            // This rounds to tenths of a second, so 1234 ms gives (12340 + 500) / 1000 = 12, which
            // is 1.2 s.
            int sec = ((int) rtAverageMs * 10 + 500) / 1000; // num of 0.1sec
            if (averageSec != sec) {
                float avgSec = (sec / 10f);
                Diagnostics.logAndSend("Average response time is " + avgSec + " sec.");
            }
            averageSec = sec;
        }

        public void resume() {
            paused = false;
        }

        public long getAverage() { // returns round-trip average in ms.
            // Divides by all seven slots even before seven samples exist, so early averages
            // include empty slots: after three replies of 700 ms it gives 2100 / 7 = 300 ms.
            return total / samples.length;
        }

        public boolean isPaused() {
            return paused;
        }

        public void recordResponse(ControllerRequest request, long timeReceived, int txTime) {
            // request.timestamp is set from elapsedRealtime just before sending, so timeReceived
            // has to come from the same clock for this difference to mean anything.
            int rtTotal = (int) (timeReceived - request.timestamp);
            if (!PeerController.isUsingOfflineClient()) {
                int rt = rtTotal - txTime;
                LatencyStats.USER_EXP.addSample(rtTotal);
                LatencyStats.TRANSPORT.addSample(rt);
                LatencyStats.CC_TIME.addSample(txTime);
            }

            // Replaces the oldest sample in the running sum; the average is reported only when the
            // ring wraps, which is once per seven responses.
            total -= samples[index];
            total += (samples[index] = rtTotal);
            index = (index + 1) % samples.length;
            if (index == 0) {
                updateAverage(getAverage());
            }
        }

        public void start() {
            // Cancelling an earlier timer first keeps repeated start calls from running two
            // timeout tasks.
            if (timer != null) timer.cancel();
            timer = new Timer();
            running = true;
            // First check after one second, then every second.
            timer.schedule(new TimeoutTask(), 1000, 1000);
        }

        public void stop() {
            // Any timer run that starts after this returns at once.
            running = false;
            if (timer != null) timer.cancel();
        }

        private class TimeoutTask extends TimerTask {
            /**
             * Only the third request found timed out in one run is forgotten; earlier ones only
             * add a strike.
             */
            final int maxStrikes = 3; // we will forget after N timeout strikes.

            @Override
            public void run() {
                if (!running) return;
                long now = SystemClock.elapsedRealtime();
                boolean forget = false;
                synchronized (CommHandler.this) {
                    int count = pending.size();
                    boolean timedOutWhilePaused = false;
                    int strikes = 0;
                    // The base timeout is three times the average round trip, at least 3000 ms and
                    // at most 30000 ms; a 2000 ms average gives 6000 ms.
                    long timeoutMs = Math.max(minRoundTripMs, 3 * getAverage());
                    if (timeoutMs > maxRoundTripMs) {
                        timeoutMs = maxRoundTripMs;
                    }
                    for (int i = 0; i < count; i++) {
                        int key = pending.keyAt(i);
                        ControllerRequest req = pending.get(key);
                        long ts = req.timestamp;
                        long elapsed = now - ts;
                        // every request that is not a keep-alive doubles the timeout
                        if (!(req instanceof KeepAliveRequest)) {
                            timeoutMs *= 2;
                        }
                        // Doubling accumulates across the loop and happens after the cap, so with
                        // a 6000 ms base the first non-keep-alive request is judged against 12000
                        // ms and the second against 24000 ms, which can pass 30000 ms.
                        if (elapsed > timeoutMs) {
                            if (!paused) {
                                strikes++;
                                if (strikes == maxStrikes && forgetListener != null) {
                                    Diagnostics.logAndSend("TimeoutMonitor: forgetting request " + req.getClass().getSimpleName() + " called "
                                            + elapsed + " ago, timeoutMs is " + timeoutMs);
                                    // Pausing stops further strikes; timed-out requests seen later
                                    // in this run or in following runs only mark
                                    // timedOutWhilePaused.
                                    paused = true;
                                    pending.delete(key);
                                    // The next request now sits at this index.
                                    i--;
                                    count--;
                                    LatencyStats.TRANSPORT.recordError();
                                    // Emptying pending wakes CommThread just as a reply would.
                                    if (pending.size() == 0) CommHandler.this.notify();
                                    forget = true;
                                }
                            } else {
                                timedOutWhilePaused = true;
                            }
                        }
                    }
                    // The pause lifts on the first run that forgets nothing and finds no timed-out
                    // request; clearPending also lifts it.
                    if (paused && !timedOutWhilePaused && !forget) paused = false;
                }
                if (forget) {
                    // Called after the lock is released, so the listener runs without holding
                    // CommHandler's monitor.
                    forgetListener.onRequestForgotten();
                }
            }
        }
    }

}
