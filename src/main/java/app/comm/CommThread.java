/*
 * Runs the sending loop. Each pass waits on CommHandler.instance until a peer is connected, no
 * non-keep-alive request is pending and the queue has a head. It then moves that request from the
 * queue to pending and writes it to the peer as a JSON envelope. Waking depends on CommHandler's
 * notify calls on enqueue, when pending drains, and from its timeout task.
 */
package app.comm;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.climate.Diagnostics;

public class CommThread extends Thread {
    /**
     * Running total of encoded bytes handed to PeerController.sendPacket, shared by every instance
     * of this class.
     */
    static long bytesSent = 0;
    public boolean stopped;

    private void processNext() throws InterruptedException, JSONException {
        ControllerRequest req = null;
        CommHandler ch = CommHandler.instance;
        boolean peerConnected = PeerController.isPeerConnected();
        synchronized (ch) {
            // Any wait here ends the pass with req still null, so the loop re-checks every
            // condition after a notify.
            if (!peerConnected) {
                ch.wait();
            } else if (ch.hasMonitoredRequest()) {
                ch.wait();
            } else {
                req = ch.peekQueue();
                if (req == null) {
                    ch.wait();
                }
            }
        }
        if (req != null) {
            // A new non-keep-alive request first ends whatever is still pending with null results;
            // at the check above only keep-alives could have been pending.
            if (!(req instanceof KeepAliveRequest)) ch.clearPending();
            // Registering as pending before removing from the queue means isIdle, which takes the
            // same lock, never sees the request in neither place.
            int id = ch.addPending(req);
            ch.removeQueued(req);
            sendRequest(req, id);
        }
    }

    private JSONObject buildRequest(ControllerRequest req, int id) throws JSONException {
        JSONObject jsonReq = new JSONObject();
        // onResponse uses this id to find the request in pending.
        jsonReq.put("id", id);

        JSONObject data = new JSONObject();
        jsonReq.put("data", data);
        data.put("type", "JsonWebRequest");

        JSONObject jsonInner = new JSONObject();
        data.put("data", jsonInner);
        jsonInner.put("method", req.getMethod());

        Uri.Builder builder = new Uri.Builder();
        req.appendParams(builder);

        jsonInner.put("uri", builder.build());
        JSONArray headers = new JSONArray();
        headers.put("Accept: application/json; charset=utf-8");
        jsonInner.put("headers", headers);

        JSONObject body = req.buildBody();
        if (body != null) {
            jsonInner.put("content", body);
        }

        return jsonReq;
    }

    private void sendRequest(ControllerRequest req, int id) throws JSONException {
        JSONObject jsonReq = buildRequest(req, id);
        transmit(jsonReq, req);
    }

    private void transmit(JSONObject jsonReq, final ControllerRequest req) throws JSONException {
        Diagnostics.dispatchEvent(jsonReq, true);

        try {
            byte packet[] = jsonReq.toString().getBytes("UTF-8");
            bytesSent += packet.length;
            // Stamped just before sending; ResponseMonitor measures round trips and timeouts from
            // this value.
            req.timestamp = SystemClock.elapsedRealtime();
            PeerController.sendPacket(packet, 0, packet.length);
        } catch (IOException e) {
            // A send failure is only logged; the request stays pending until a reply, the timeout
            // monitor or clearPending removes it.
            Log.e("CommHandlerThread", "sendRequestToCC: error sending packet jsonReq=" + jsonReq.toString(4), e);
        } catch (Exception e) {
            // Any other failure is rethrown and caught in run, which logs it and keeps looping.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        // Exceptions from one pass, including an interrupted wait, are logged and the loop
        // continues until stopped is set.
        while (!stopped) {
            try {
                processNext();
            } catch (Exception e) {
                Log.e("CommHandlerThread", "handleRequest failed", e);
                Diagnostics.logAndSend("Problem with request: " + e.getMessage());
            }
        }
    }
}
