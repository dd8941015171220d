package app.mdg;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implement this class and attach a MDG channel to communicate with remote code.
 */
public abstract class PacketHandler 
{
    /**
     * Set once by attach() and never cleared; a handler serves one channel only.
     */
    private Channel channel;
    private boolean closed = false;
    
    public abstract void onClosed(String reason);
    public abstract void onPacket(byte[] buffer, int offset, int bytes) throws InvalidProtocolBufferException, UnsupportedEncodingException;

    public void close()
    {
        // closed guards against closing the channel twice.
        if (channel != null && !closed)
        {
            closed = true;
            getChannel().closeWith("closed-locally");
        }
    }

    /**
     * Returns the attached channel.
     */
    final Channel getChannel()
    {
        return channel;
    }
    
    /**
     * A second attach throws, even for the same channel.
     */
    final void attach(Channel channel)
    {
        if (this.channel != null)
        {
            throw new IllegalStateException("Packet handler is reused!");
        }
        this.channel = channel;
        try 
        {
            // onOpen runs after channel is set, so send() already works inside it.
            onOpen();
        }
        catch (Exception e)
        {
            // Don't throw any errors into the channel implementation
        }
    }
    
    /**
     * Called from the channel side; after it, send() silently drops data.
     */
    final void closeWith(String reason)
    {
        closed = true;
        try
        {
            onClosed(reason);
        }
        catch (Exception e)
        {            
        }
    }

    public void onOpen()
    {
        // Default nothing
    }
    
    /**
     * Passes the payload of the packet to onPacket.
     */
    void dispatch(Packet packet)
    {
    	// Exceptions from onPacket are swallowed, so one bad packet does not stop later ones.
    	try
    	{
    		onPacket(packet.getPayload(), 0, packet.getPayloadLength());
    	}
    	catch (Exception e)
    	{
    		// Don't kill the channel for internal processing exceptions in the channel
    	}        
    }
    
    public void send(byte[] buffer, int offset, int len) throws IOException
    {
        // Sending before attach is a programming error; sending after close is silently ignored.
        if (channel == null)
        {
            throw new IllegalStateException("Channel is not fully open!");
        }
        if (!closed)
        {
            channel.send(buffer, offset, len);
        }
    }
}
