/*
 * Collects two bounded histories and pushes each new entry to the registered listeners: server
 * messages arrive through dispatchEvent, and text lines through logMessage or logAndSend. Each
 * history shares one lock with its listener list, and that lock is the listener list object.
 * Registration, replay, dispatch, copying and clearing are therefore serialised per history.
 * Callbacks run on the caller's thread while the lock is held, and a listener that throws during
 * dispatch is logged and skipped.
 */
package app.climate;

import app.comm.LogForwarder;

import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide hub that keeps the last 100 server events and log lines and fans them out to
 * listeners.
 */
public abstract class Diagnostics {
    public static final String TAG = "Y.m";

    /**
     * A new listener is first replayed the whole event history, oldest first.
     */
    public static void addEventListener(Diagnostics.EventListener listener) {
        synchronized (eventListeners) {
            // Adding and replaying happen under one lock, so no event can be dispatched between
            // the two steps, and the listener neither misses an event nor gets one twice.
            eventListeners.add(listener);

            for (int i = 0; i < eventHistory.size(); i++) {
                // Replay has no try/catch, unlike dispatch, so an exception thrown by the listener
                // here reaches the caller after the listener is already registered.
                listener.onEvent((Diagnostics.ServerEvent) eventHistory.get(i));
            }
        }
    }

    public static void removeEventListener(Diagnostics.EventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    public static void dispatchEvent(JSONObject message, boolean incoming) throws JSONException {
        // getInt throws JSONException when "id" is missing or not a number, so nothing is
        // recorded.
        int msgType = message.getInt("id");
        // Unwraps up to two nested "data" objects. An absent or null "data" keeps the current
        // object.
        JSONObject msgData = message.isNull("data")?message:message.getJSONObject("data");
        msgData = msgData.isNull("data")?msgData:msgData.getJSONObject("data");
        // Indented by 2 spaces; escaped slashes are turned back to plain "/" for display.
        String payload = msgData.toString(2);
        Diagnostics.ServerEvent evt = new Diagnostics.ServerEvent(msgType, incoming, payload.replace("\\/", "/"));
        synchronized (eventListeners) {
            eventHistory.add(evt);
            // Keeps at most 100 events; the oldest is dropped first.
            if (eventHistory.size() > 100) {
                eventHistory.remove(0);
            }

            // Listeners must not add or remove listeners from inside onEvent, because ArrayList's
            // iterator throws when the list changes during iteration.
            Iterator iterator = eventListeners.iterator();

            while (iterator.hasNext()) {
                Diagnostics.EventListener listener = (Diagnostics.EventListener) iterator.next();

                try {
                    listener.onEvent(evt);
                } catch (Throwable error) {
                    Log.e(TAG, "error during callback on listener " + listener, error);
                }
            }

        }
    }

    public static void addLogListener(Diagnostics.LogListener listener) {
        synchronized (logListeners) {
            logListeners.add(listener);

            // A new listener is first replayed the whole log history, oldest first.
            for (int i = 0; i < logHistory.size(); i++) {
                listener.onLog((Diagnostics.LogLine) logHistory.get(i));
            }
        }

    }

    public static void removeLogListener(Diagnostics.LogListener listener) {
        synchronized (logListeners) {
            logListeners.remove(listener);
        }
    }

    /**
     * Always records locally. Only test builds also forward the line, prefixed and
     * newline-terminated, as UTF-8.
     */
    public static void logAndSend(String text) {
        logMessage(text);
        if (CumulusApplication.isTestBuild()) {
            try {
                byte[] textBytes = ("com.example.linkapp " + text + "\n").getBytes("UTF-8");
                LogForwarder.forwardLine(textBytes, 0, textBytes.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    public static void logMessage(String text) {
        // The timestamp is taken here, before the lock is acquired, so it records when the call
        // was made.
        Diagnostics.LogLine lastLine = new Diagnostics.LogLine(text);
        synchronized (logListeners) {
            logHistory.add(lastLine);
            // Keeps at most 100 lines; the oldest is dropped first.
            if (logHistory.size() > 100) {
                logHistory.remove(0);
            }

            Iterator iterator = logListeners.iterator();

            while (iterator.hasNext()) {
                Diagnostics.LogListener listener = (Diagnostics.LogListener) iterator.next();

                try {
                    listener.onLog(lastLine);
                } catch (Throwable error) {
                    Log.e(TAG, "error during callback on listener " + listener, error);
                }
            }

        }
    }

    /**
     * Returns a copy, so callers may keep or modify it without touching the history.
     */
    public static List getEventHistory() {
        ArrayList result = new ArrayList();
        synchronized (eventListeners) {
            // Copied under the same lock that dispatchEvent uses, so the snapshot never shows an
            // event added without its matching trim.
            result.addAll(eventHistory);
            return result;
        }
    }

    /**
     * Returns a copy, so callers may keep or modify it without touching the history.
     */
    public static List getLogHistory() {
        ArrayList result = new ArrayList();
        synchronized (logListeners) {
            result.addAll(logHistory);
            return result;
        }
    }

    /**
     * Also serves as the lock for logHistory.
     */
    private static List logListeners = new ArrayList();
    /**
     * Also serves as the lock for eventHistory.
     */
    private static List eventListeners = new ArrayList();
    private static List eventHistory = new ArrayList();
    private static List logHistory = new ArrayList();

    public interface LogListener {
        void onLog(Diagnostics.LogLine line);
    }

    public static class LogLine {
        public String text;
        public Date timestamp = new Date();

        public LogLine(String text) {
            this.text = text;
        }
    }

    public interface EventListener {
        void onEvent(Diagnostics.ServerEvent event);
    }

    /**
     * Timestamp is the creation time of the object, not the time sent by the server.
     */
    public static class ServerEvent {
        public boolean incoming;
        public int id;
        public Date timestamp = new Date();
        public String payload;
        public boolean acknowledged;

        public ServerEvent(int id, boolean incoming, String payload) {
            this.incoming = incoming;
            this.payload = payload;
            this.id = id;
        }
    }

    public static void clearLog() {
        synchronized (logListeners) {
            // Only the log history is cleared. Listeners stay registered, lines already delivered
            // are not recalled, and the event history is untouched.
            logHistory.clear();
        }
    }
}
