/*
 * A client built on a ChannelMultiplexer and a PeerModule. Each request is a named query with
 * alternating key and value strings sent through PeerModule.sendQuery; the caller blocks up to ten
 * seconds for the JSON text. requestJson parses that text after stripping null fields. Peer
 * connections first open a local channel, then pass its number in a place-call request, and close
 * the channel on any failure. PeerModule notifications are fanned out to listeners registered by
 * name.
 */
package app.mdg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MdgClientBase implements PeerModule.NotificationListener {
    /**
     * Matches a quoted key followed by :null and a comma. Example: {"a":null,"b":1} becomes
     * {"b":1}, but in {"b":1,"a":null} the last field has no trailing comma and stays, as does any
     * field with spaces around the colon.
     */
    private static final Pattern nullFieldPattern = Pattern.compile("(\\\"[^\\\"]+\\\"\\:null\\,)");

    /**
     * Notification name to a CopyOnWriteArrayList of listeners; the map is guarded by this.
     */
    private final HashMap listeners;

    protected final PeerModule peerModule;

    protected final ChannelMultiplexer multiplexer;

    public static String stripNullFields(final String str) {
        Matcher m = nullFieldPattern.matcher(str);

        return m.replaceAll("");
    }

    public MdgClientBase(int maxChannelsToLuaVM, final StreamTransport transport) {
        // The multiplexer's reader thread starts here, before peerModule exists.
        multiplexer = new ChannelMultiplexer(maxChannelsToLuaVM, transport);

        peerModule = new PeerModule(multiplexer, this);
        listeners = new HashMap();
    }

    @Override
    public void onNotification(String name, Map payload) {
        List listeners;

        // Only the map lookup holds the lock. The copy-on-write list can be iterated safely while
        // listeners are added.
        synchronized (this) {
            listeners = (List) this.listeners.get(name);
        }

        if(listeners != null) {
            // Listeners get a read-only view. A failing listener is logged and the remaining ones
            // still run.
            Map data = Collections.unmodifiableMap(payload);
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                PeerModule.NotificationListener listener = (PeerModule.NotificationListener) iterator.next();
                try {
                    listener.onNotification(name, data);
                } catch (Exception e) {
                    MdgLog.error("MdgClient", "Notification handler " + listener + " failed", e);
                }
            }
        }
    }

    /**
     * Registers a listener for the notifications named name.
     */
    public synchronized void addNotificationListener(String name, PeerModule.NotificationListener listener) {
        // The list is created on first registration. Adding the same listener twice makes it get
        // each notification twice.
        List list = (List) listeners.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList();
            listeners.put(name, list);
        }
        list.add(listener);
    }

    protected Channel openChannel(PacketHandler onIncoming) {
        // Channels opened here carry a null protocol name.
        return multiplexer.openChannel(null, onIncoming);
    }

    public void abortChannel(Channel ch) {
        // notify Lua side to shut things down nicely
        ch.closeWith("Internal");
    }

    public boolean connectWithProperties(Properties p) {
        // Two slots per property, with the key prefixed "p_". Example: {host=x} gives ["p_host",
        // "x"].
        String[] input = new String[p.size()*2];

        int idx = 0;

        for (Object o : p.keySet()) {
            input[idx++] = "p_" + o.toString();
            input[idx++] = p.get(o).toString();
        }

        String response = request( "connect", input);
        // request returns a string or throws, so failures surface as exceptions rather than as
        // false.
        if (response==null)
            return false;

        return true;
    }


    // connect to peer (and wait for connection to be established)
    public void connectToPeer(String deviceID, String protocol, PacketHandler onIncoming) {
        // Blocks up to three seconds for the channel ack; null covers every open failure.
        final Channel ch = openChannel(onIncoming);

        if (ch == null)
            throw new MdgException("Could not allocate a channel");

        try {
            JSONObject json = this.placeCall(deviceID, protocol, null, ch);

            // A missing "result" key throws JSONException, which closes the channel and is
            // rethrown wrapped.
            final String result = json.getString("result");

            if ("ok".equals(result)) {
                MdgLog.debug("MdgClient", "connectToPeer: Returning the packethandler for channel " + ch.getChannelNumber());
                return;
            }
            else
                this.abortChannel(ch);
        } catch (MdgException e) {
            // The channel is closed before rethrowing so its number is released.
            this.abortChannel(ch);
            throw e;
        } catch (JSONException e) {
            this.abortChannel(ch);
            throw new MdgException(e);
        }

        throw new MdgException("Peer unreachable");
    }

    public void connectToPeerLocal(String deviceID, String ip, int port, String protocol, PacketHandler onIncoming) {
        // Same sequence as connectToPeer, but asks for a call to the given ip and port.
        final Channel ch = openChannel(onIncoming);

        if (ch == null)
            throw new MdgException("Could not allocate a channel");

        try {
            JSONObject json = this.placeCallLocal(ip, port, deviceID, protocol, null, ch);

            final String result = json.getString("result");

            if ("ok".equals(result)) {
                MdgLog.debug("MdgClient", "connectToPeer: Returning the packethandler for channel " + ch.getChannelNumber());
                return;
            }
            else
                this.abortChannel(ch);
        } catch (MdgException e) {
            this.abortChannel(ch);
            throw e;
        } catch(JSONException e) {
            this.abortChannel(ch);
            throw new MdgException(e);
        }

        throw new MdgException("Peer unreachable");
    }

    public boolean disconnect() {
        String response = request("disconnect");
        if (response == null)
            return false;

        return true;
    }

    public JSONObject getWhoAmI() {
        return requestJson("whoami");
    }

    public JSONObject getPairings() {
        return requestJson("pairings");
    }

    public JSONObject getStatus() {
        return requestJson("status");
    }

    protected JSONObject requestJson(String command, String... keyValuePairs) {
        final String requestResponse = request(command, keyValuePairs);
        if(requestResponse == null) {
            throw new MdgRequestException("Null response");
        }

        if(MdgLog.verbose) {
            MdgLog.debug("MdgClient", "JsonResponse=" + requestResponse);
        }

        JSONObject response;

        try {
            // On a parse error the raw response text is kept in the exception.
            response = new JSONObject(stripNullFields(requestResponse));
        } catch(JSONException e) {
            throw new MdgRequestException(requestResponse, e);
        }

        return response;
    }

    public JSONObject pairLocal(String ip, String otp) {
        // Sent as the pairs "ip" and "otp" with their values.
        return requestJson("pair-local", "ip", ip, "otp", otp);

    }

    public JSONObject pairRemote(String otp) {
        return requestJson("pair-remote", "otp", otp);
    }

    /**
     * Sends a request to Lua and waits up to ten seconds for the response.
     * @param requestMethod
     * @param keyValuePairs
     */
    protected String request(final String requestMethod,
            final String... keyValuePairs) 
    {
        // Shared by the waiting thread and the callback; every field is read and written under the
        // holder's monitor.
        class Holder {
            String jsonResponse;
            String exceptionMessage;
            Throwable throwable;
        }

        final Holder holder = new Holder();

        // The lock is held before sendQuery, so a callback on another thread blocks until wait
        // releases it and its notify cannot be lost.
        synchronized (holder) {
            ResponseHandler callback = new ResponseHandler() {
                @Override
                public void onResponse(int reqId, String json) {
                    synchronized (holder) {
                        holder.jsonResponse = json;
                        holder.notify();
                    }
                }

                @Override
                public void onError(int reqId, String message, Throwable e) {
                    synchronized (holder) {
                        holder.exceptionMessage = message;
                        holder.throwable = e;
                        holder.notify();
                    }
                }
            };

            peerModule.sendQuery(requestMethod, keyValuePairs, callback);

            try {
                // Waits once, unless a failed send has already answered. A notify, the ten-second
                // timeout or a spurious wakeup all fall through to the checks below.
                if (holder.jsonResponse == null && holder.exceptionMessage == null && holder.throwable == null)
                    holder.wait(10000);
            } catch (InterruptedException e) {
                // An interrupt is rethrown wrapped; the thread's interrupt flag is not restored
                // here.
                throw new MdgWrappedException(e);
            }
        }

        if (holder.jsonResponse != null)
            return holder.jsonResponse;

        if (holder.exceptionMessage != null || holder.throwable != null) {
            throw new MdgException(holder.exceptionMessage, holder.throwable);
        }

        // Reached when ten seconds pass with no answer or error.
        throw new MdgWrappedException();
    }

    protected JSONObject placeCall(String deviceID, String protocol, String ticket, Channel ch) {
        // The channel number ties the Lua-side call to the channel already opened; ticket is
        // passed as given, here null.
        return requestJson("place-call", "device_id", deviceID, "protocol", protocol, "ticket", ticket, "comm_channel", "" + ch.getChannelNumber());
    }

    protected JSONObject placeCallLocal(String ip, int port, String deviceID, String protocol, String ticket, Channel ch) {
        return requestJson("place-call-local", "ip", ip, "port", "" + port, "device_id", deviceID, "protocol", protocol, "ticket", ticket, "comm_channel", "" + ch.getChannelNumber());
    }

    public boolean revokePairing(String deviceID) {

        // As in connectWithProperties, failures arrive as exceptions, not as false.
        String response = request( "revoke-pairing", "device_id", deviceID);
        if (response==null)
            return false;

        return true;
    }
}
