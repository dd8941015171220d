/*
 * A reader thread, started in the constructor, reads packets from the transport's input stream and
 * routes them. Request ids of zero or more are data for that channel's handler. Negative ids are
 * meta packets for channel -id, whose first payload byte picks open (1), ack (2) or close (3).
 * Locally opened channels take even numbers, remote opens must use odd ones, and 0 is the control
 * channel. The channel map is guarded by this object's monitor and writes are serialized on the
 * output stream. After the first failed write every later send fails, and the reader closes the
 * transport when it stops.
 */
package app.mdg;

import util.ExternalLog;
import app.api.MdgClientApi.ChannelListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

/*
    Handles multiplexing of packets onto a set of logical channels,
 each identified by an "Channel Number".  Each channel denotes
 a context (usually a call to a protocol) for which packets
 belong.
 */
public class ChannelMultiplexer {

    /**
     * Used to decode protocol names and close reasons from meta payloads.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Sticky flag: set on the first failed write and checked under the stream lock before every
     * later write.
     */
    private boolean sendFailed = false;
    private final StreamTransport transport;
    private final int maxChannels;
    /**
     * Channel number to Channel, including channel 0 once the control channel is opened; guarded
     * by this.
     */
    private final HashMap channels;
    private final Thread readerThread;
    private final HashMap callHandlers = new HashMap();
    /**
     * Next even number to try; it starts at 2 because 0 is reserved for the control channel.
     */
    private int nextChannelNr = 2;

    public ChannelMultiplexer(int maxChannels, StreamTransport transport) {
        this.transport = transport;
        this.maxChannels = maxChannels;
        this.channels = new HashMap(maxChannels);

        // The reader runs from here on, so packets for a channel not yet registered are answered
        // with a "not-open" close.
        this.readerThread = startReader(transport.getInputStream());
    }

    private class ReaderThread extends Thread 
    {
        private final InputStream input;
        /**
         * Only the reader thread itself sets and reads this flag.
         */
        private boolean stopped = false;

        public ReaderThread(InputStream input) {
            this.input = input;
        }

        /// Called when a data packet is received
        private void handleData(Packet packet, int requestId) throws IOException {
            final Channel channel = getChannel(requestId);

            if (channel == null) {
                MdgLog.warn("ReaderThread", "Dropping packet from LuaVM, as no packethandler is installed for channel " + requestId);
                // The remote side is told the number is not open, so it can release it.
                closeWithoutChannel(requestId, "not-open");

                return;
            }

            else if (!channel.isAcked()) {
                MdgLog.warn("ReaderThread", "Unexpected packet on channel " + requestId + " which is not fully opened");
                // Data before the ack is treated as a protocol error: the channel is removed, a
                // done packet is sent and the handler is told.
                closeChannel(channel, "data-before-ack");

                return;
            }

            final PacketHandler handler = channel.getHandler();
            try	{
                // Handler failures are logged and swallowed so one faulty handler does not stop
                // the reader loop.
                handler.dispatch(packet);
            }
            catch (Exception ex) {
                MdgLog.warn("ReaderThread", "Packethandler threw exception for channel "+requestId);
            }
        }

        private void handleMetaPacket(Packet packet, int metaRequestId) 
            throws IOException
        {
            // Meta packets carry the negated channel number
            final int requestId = -metaRequestId;

            // Example: meta id -5 addresses channel 5.
            final Channel channel = getChannel(requestId);
            final byte[] rawPayload = packet.getPayload();
            // An empty payload throws ArrayIndexOutOfBoundsException here; readAndDispatch catches
            // it and stops the reader.
            final byte metaOperation = rawPayload[0];

            switch (metaOperation) {
            case 1:
                // Example: a remote open of channel 3 passes; channel 4 is rejected because even
                // numbers belong to this side.
                if ((requestId % 2) != 1) {
                    // From the remote end, the number must be odd.
                    MdgLog.warn("ReaderThread", "Protocol error: other side opened channel with wrong parity: "+requestId);
                    closeWithoutChannel(requestId, "Wrong channel number parity");
                }
                else if (channel != null) {
                    // The channel already exists...
                    MdgLog.warn("ReaderThread", "Protocol error: other side double-opened channel: "+requestId);
                    closeWithoutChannel(requestId, "Double-open");
                }
                else {
                    // The protocol name is every payload byte after the operation byte.
                    final String protocolName = new String(rawPayload, 1, rawPayload.length-1, UTF8_CHARSET);
                    final PacketHandler handler = findHandler(protocolName);
                    if (handler != null) {
                        Channel newChannel = createChannel(requestId, handler, protocolName);
                        // createChannel returns null on a duplicate or when capacity is full;
                        // registerChannel returns false if the handler's attach fails. Both cases
                        // are reported to the remote side as capacity rejections.
                        if (newChannel == null || !registerChannel(newChannel)) {
                            closeWithoutChannel(requestId, "Call rejected (capacity reached)");
                            try {
                                // The handler is also told of the rejection; its exceptions are
                                // ignored.
                                handler.closeWith("Call rejected (capacity reached)");
                            } catch (Exception ex) {

                            }
                        }
                        else {
                            // The ack is sent only after the handler is attached and the channel
                            // is in the map.
                            sendPacket(Packet.createAckPacket(newChannel));
                        }
                    }
                    else {
                        closeWithoutChannel(requestId, "Call rejected (no handler)");
                    }
                }
                break;
            case 2:
                // An ack answers a local openChannel. notifyChannelOpened attaches the handler and
                // marks the channel acked, which wakes the opener in awaitAck.
                if (channel == null) {
                    // The channel does not exist
                    MdgLog.warn("ReaderThread", "Protocol error or race: Other side sends Ack on an unopen channel.");
                    closeWithoutChannel(requestId, "No such channel to ack.");
                }
                else if (channel.isAcked()) {
                    // Not just weird, but a protocol error
                    MdgLog.warn("ReaderThread", "Protocol error: Other side sends Ack on an already acked channel.");
                    closeChannel(channel, "double-ack");
                }
                else if (!notifyChannelOpened(channel)) {
                    closeChannel(channel, "initialization-failed");
                }
                break;
            case 3:
                // Process the close.
                if (channel != null) {
                    // closeChannel removes the entry, sends a done packet back and notifies the
                    // handler. A close for an unknown channel is dropped without a reply.
                    final String closeMessage = new String(rawPayload, 1, rawPayload.length-1, UTF8_CHARSET);
                    closeChannel(channel, closeMessage);
                }
                break;

            // The exception reaches readAndDispatch, which stops the reader and so closes the
            // transport.
            default:
                // This is a protocol error
                throw new RuntimeException("Bad meta-packet from Lua: operation="+metaOperation);
            }
        }// end handleMetaPacket

        private void dispatch(Packet packet)
            throws IOException {
            // dispatch packet
            final int requestId = packet.getRequestId();

            // Zero counts as data, so packets for the control channel take the data path.
            if (requestId < 0) {
                handleMetaPacket(packet, requestId);
            }
            else {
                handleData(packet, requestId);
            }
        }

        private void readAndDispatch() {
            final Packet packet;

            try  {
                // Blocks until a whole packet has been read.
                packet = Packet.read(input);
                if (MdgLog.verbose) {
                    MdgLog.debug("ReaderThread",
                            "Read packet from LuaVM: "+packet.toString());
                }
            }
            catch (IOException ioe) {
                // This is a serious reading error (no idea what has been read)
                MdgLog.error("ReaderThread","Reading from luaVM failed, "+"committing suicide now.", ioe);
                // A read error ends the loop; the finally block in run then closes the transport.
                stopped = true;
                return;
            }

            try {
                dispatch(packet);
            }
            catch (Exception e) {
                // Any dispatch failure, including IOException from replies, also stops the reader.
                MdgLog.error("ReaderThread","Handling packet from luaVM failed, "+"committing suicide now.",e);
                stopped = true;
            }
        }  

        @Override
        public void run() {
            try {
                while (!stopped) {
                    readAndDispatch();
                }
            }
            finally {
                // Runs whatever ended the loop, so the transport is closed exactly when the reader
                // exits.
                try { transport.close(); }
                catch (Exception ex) {
                    MdgLog.error("ReaderThread", "Dispose failed, ignoring as we're being killed", ex);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Core

    private void closeWithoutChannel(int requestId, String reason)
        throws IOException
    {
        // Only valid for numbers with no registered channel. The check holds the lock, but the
        // packet is sent after releasing it.
        synchronized (this) {
            if (channels.containsKey(requestId))
                throw new IllegalStateException("closeWithoutChannel but with channel; chNr="+requestId);
        }

        sendPacket(Packet.donePacket(requestId, reason));
    }


    //////////////////////////////////////////////////////////////////////
    // Utility methods

    private synchronized Channel createChannel(int requestId, PacketHandler onIncoming, String protocolName) {
        // The duplicate check is repeated under the lock, since the caller's lookup was made
        // without holding it.
        if (channels.containsKey(requestId)) {
            MdgLog.warn("ChannelHandler", "Channel for "+requestId+" already exists (even though we just checked it)");
            return null;
        }

        // Example: with maxChannels 5, a map of 6 entries gives 5 >= 5, so the open is refused.
        // The subtraction assumes channel 0 is in the map.
        if ((channels.size() - 1) >= this.maxChannels) // (size -1 does not count the control channel)
        {
            return null;
        }

        return new Channel(requestId, onIncoming, protocolName, this);
    }

    private synchronized Channel getChannel(int requestId) {
        return (Channel) channels.get(requestId);
    }

    /**
     * The handler is attached before the channel goes into the map, so a failed attach leaves no
     * entry.
     */
    private boolean registerChannel(Channel channel) {
        if (!notifyChannelOpened(channel)) return false;
        channels.put(channel.getChannelNumber(), channel);
        return true;
    }

    /**
     * A channel is marked acked only after attach succeeds; if attach throws, it stays unacked and
     * false is returned.
     */
    private boolean notifyChannelOpened(Channel channel) {
        try {
            channel.getHandler().attach(channel);
        }
        catch (Exception ex) {
            MdgLog.error("ChannelHandler", "Packet handler onChannelOpened failed", ex);
            return false;
        }
        channel.markAcked();
        return true;
    }

    // No handler is ever returned, so incoming calls are rejected
    private PacketHandler findHandler(String name) {
        lookupHandler(name);
        return null;
    }

    /**
     * The caller must hold this lock, as openChannel does. Example with maxChannels 5: it tries 2,
     * 4, 6, 8, then the next value reaches 10 >= 10 and wraps to 2. So only 2 to 8 are ever used,
     * and -1 is returned when every number tried is taken.
     */
    private int allocateChannelNr() {
        // Round-robin over the even channel numbers
        for (int i=0;i<maxChannels;i++) {
            int nr = nextChannelNr;
            nextChannelNr += 2;
            if (nextChannelNr >= maxChannels*2) nextChannelNr = 2;
            if (!channels.containsKey(nr)) return nr;
        }
        return -1;
    }

    private void sendPacket(Packet packet)
        throws IOException 
    {
        // Every writer locks this same stream object, so packets from different threads never
        // interleave.
        final OutputStream writer = transport.getOutputStream();

        // Both the reader thread and other threads may write packets,
        // so writes are serialized on the stream.
        synchronized (writer) {
            if (this.sendFailed) {
                throw new IOException("Send failed earlier.");
            }
            try {
                packet.write(writer);
            }
            catch (IOException ex) {
                // Later sends fail at once with "Send failed earlier." instead of writing to a
                // broken stream.
                this.sendFailed = true;
                // Close the stream after a failed write
                writer.close();
                throw ex;
            }
        }
    }

    private Thread startReader(InputStream input) {
        Thread thread = new ReaderThread(input);
        thread.start();
        return thread;
    }

    //////////////////////////////////////////////////////////////////////
    // Operations

    /**
     * Gives the number of a channel that failed to open back to the pool.
     */
    private synchronized void freeChannel(Channel channel) {
        this.channels.remove(channel.getChannelNumber());
    }

    public Channel openChannel(String protocolName, PacketHandler onIncoming) {
        Channel channel;
        synchronized (this) {
            // Allocation and insertion share one lock, so two openers cannot get the same number.
            final int requestId = allocateChannelNr();

            if (requestId < 0) {
                onIncoming.closeWith("max channels exceeded");
                MdgLog.warn("ChannelHandler", "max channels exceeded.");
                return null;
            }
            channel = new Channel(requestId, onIncoming, protocolName, this);
            // The channel is registered before the open packet goes out, so the remote ack finds
            // it.
            this.channels.put(requestId, channel);
        }

        try {
            Packet payload = Packet.createOpenPacket(channel, null);
            this.sendPacket(payload);
        }
        catch (IOException ex) {
            freeChannel(channel);
            onIncoming.closeWith("Internal error: failure to send open channel payload");
            MdgLog.warn("ChannelHandler", "failure to send open channel payload.");

            return null;
        }

        // Waits up to three seconds for the remote ack (meta operation 2), which the reader thread
        // handles.
        if (!channel.awaitAck(3000)) {
            // The number is released and the handler told. An ack arriving later finds no channel
            // and is answered with a close.
            freeChannel(channel);
            onIncoming.closeWith("Internal error: channel was not acked");
            MdgLog.warn("ChannelHandler", "channel was not acked.");

            return null;
        }

        return channel;
    }

    /**
     * Closes the channel.
     * @param channel channel to close
     * @param closeReason reason for close
     */
    void closeChannel(Channel channel, String closeReason) {
        final PacketHandler handler;

        synchronized (this) {
            final int chNr = channel.getChannelNumber();
            // A different object under the same number throws. A missing entry is allowed, so
            // closing twice sends another done packet and notifies the handler again.
            Channel storedChannel = (Channel) this.channels.get(chNr);
            if (storedChannel != null) {
                if (storedChannel != channel)
                    throw new IllegalStateException("Inconsistent state");
            }

            // Remove it so noone else will use it.
            channels.remove(chNr);
            handler = channel.getHandler();
        }
        // Send a close if possible
        try {
            // A failed send is ignored; the handler is still notified below.
            sendPacket(Packet.donePacketFor(channel, closeReason));
        }
        catch (IOException ex) {
            // We could not send it - ignore
        }
        // Notify handler
        handler.closeWith(closeReason);
    }


    public synchronized Channel getControlChannel() {
        // Null until openControlChannel has succeeded.
        return (Channel) channels.get(0);
    }

    public synchronized ChannelListener lookupHandler(String callName) {
        ExternalLog.check(callHandlers.get(callName));
        // Always returns null, whatever the map holds.
        return null;
    }

    /**
     * Channel.send reaches the stream through here, so it holds this monitor as well as the stream
     * lock.
     */
    synchronized void sendRaw(Packet packet)
        throws IOException 
    {
        sendPacket(packet);
    }

    public synchronized Channel openControlChannel(PacketHandler onIncoming, String protocolName) {
        // Only one control channel may exist per multiplexer.
        if (channels.containsKey(0))
            throw new IllegalStateException("Control channel handler already set - to " + channels.get(0));

        Channel channel = new Channel(0, onIncoming, protocolName, this);
        // Returns null when the handler's attach fails; the channel is then not stored.
        if (!registerChannel(channel))
            return null;

        return channel;
    }

}
