/*
 * A logical channel ties one channel number to one packet handler and sends through its owning
 * ChannelMultiplexer. The opener blocks in awaitAck until the multiplexer calls markAcked from its
 * reader thread, or until the timeout ends.
 */
package app.mdg;

import java.io.IOException;

class Channel {
    /* Set once the channel has been acknowledged and
     * fully opened. */
    private boolean acked;
    private final int channelNumber;
    private final PacketHandler handler;
    private final String protocolName;
    private ChannelMultiplexer multiplexer;

    public Channel(int channelNumber, PacketHandler handler, String protocolName, ChannelMultiplexer multiplexer) {
        // The handler is required up front because the multiplexer calls getHandler on every
        // dispatch and close.
        if (handler == null) throw new NullPointerException("packet handler");
        this.channelNumber = channelNumber;
        this.handler = handler;
        this.protocolName = protocolName;
        this.acked = false;
        this.multiplexer = multiplexer;
    }

    /**
     * Waits for an acknowldgement for the channel open.
     * @param timeoutMillis timeout in milliseconds
     * @return true iff the channel was acked.
     */
    public synchronized boolean awaitAck(int timeoutMillis) {
        // The wait happens once; a timeout or spurious wakeup simply reports whatever the acked
        // state is then.
        if (!isAcked()) {
            try {
                wait(timeoutMillis);
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored so callers can still see it; the method then
                // returns the current acked state.
                Thread.currentThread().interrupt();
            }
        }
        return isAcked();
    }

    public void closeWith(String reason) {
        multiplexer.closeChannel(this, reason);
    }

    synchronized boolean isAcked() {
        return acked;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public PacketHandler getHandler() {
        return handler;
    }

    public void send(byte[] data)
        throws IOException
    {
        // A null array fails here with NullPointerException on data.length.
        send(data, 0, data.length);
    }

    public void send(byte[] data, int offset, int len)
        throws IOException
    {
        multiplexer.sendRaw(new Packet(data, offset, len, channelNumber));
    }

    synchronized void markAcked() {
        this.acked = true;
        // notifyAll wakes every thread blocked in awaitAck, not just one.
        notifyAll();
    }
}
