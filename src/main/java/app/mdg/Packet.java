/*
 * Holds one framed message unit and converts it to and from a byte stream. write emits the header,
 * the payload and a repeat of the header. The static read does the reverse: it takes the header,
 * reads as many payload bytes as the length field gives, then rejects the packet when the trailing
 * copy differs from the header. Control packets made by the factory methods carry a one-byte tag,
 * optional UTF-8 text and a negated channel number as their id.
 */
package app.mdg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A MDG packet: an array of payload bytes plus a request id.
 * 
 * On the stream every packet is framed by a 4 byte header (2 bytes length,
 * 2 bytes request id) that is repeated after the payload as a terminator.
 * The length field holds the payload length plus 6.
 */
public class Packet 
{
    private final byte[] payload;
    private final int requestId;
    
    /**
     * Copies len bytes starting at offset, so later changes to the caller's array do not affect
     * the packet; an out-of-range offset or len makes System.arraycopy throw.
     */
    public Packet(byte[] payload, int offset, int len, int requestId) 
    {
        this.payload = new byte[len];
        System.arraycopy(payload, offset, this.payload, 0, len);
        this.requestId = requestId;
    }

    /**
     * Allocates a zero-filled payload that read then fills straight from the stream.
     */
    protected Packet(int len, int requestId) 
    {
        payload = new byte[len];
        this.requestId = requestId;
    }

    public int getRequestId()
    {
        return requestId;
    }
    
    public int getPayloadLength()
    {
        return payload.length;
    }
    
    /**
     * Returns the internal array itself, so a caller that edits it changes the packet.
     */
    public byte[] getPayload()
    {
        return payload;
    }

    public void write(OutputStream out) throws IOException
    {
        // Example: a 10-byte payload gives length = 16, and the frame is 4 + 10 + 4 = 18 bytes. The
        // field is 16 bits, so payloads must stay below 65530 bytes.
        int length = payload.length + 6;
        byte[] header = new byte[] {
                (byte)(length >> 8), (byte)(length & 0xFF),
                (byte)(requestId >> 8), (byte)(requestId & 0xFF)  
        };
        out.write(header, 0, 4);
        out.write(payload, 0, payload.length);
        out.write(header, 0, 4);
        out.flush();
    }
    
    /**
     * Builds the tag byte followed by the UTF-8 text; e.g. tag 0x03 with "done" gives a 5-byte
     * payload. The id is negated, so channel 3 is sent as -3.
     */
    private static Packet createTaggedPacket(byte tag, String msg, int requestId) 
    {
        int len = 1;
        byte[] msgBytes;
        try {
            msgBytes = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen since we provide a known charset name
            throw new RuntimeException(e);
        }
        len += msgBytes.length;
        byte[] data = new byte[len];
        data[0] = tag;
        System.arraycopy(msgBytes, 0, data, 1, msgBytes.length);
        return new Packet(data, 0, data.length, -requestId);        
    }
    
    public static Packet createOpenPacket(Channel channel, String protocolName)
    {
        return createTaggedPacket((byte)0x01, protocolName == null ? "<pool>" : protocolName, channel.getChannelNumber());
    }

    /**
     * Creates an ack packet for the channel.
     */
    public static Packet createAckPacket(Channel channel)
    {
        byte[] data = new byte[1];
        data[0] = (byte)0x02;
        return new Packet(data, 0, data.length, -channel.getChannelNumber());
    }
    
    public static Packet donePacket(int requestId, String reason)
    {
        return createTaggedPacket((byte)0x03, reason == null ? "done" : reason, requestId);
    }
    
    public static Packet donePacketFor(Channel channel, String reason)
    {
        return donePacket(channel.getChannelNumber(), reason);
    }  
    
    
    /**
     * Loops because a single read may return fewer bytes than asked; a result of zero or end of
     * stream before len bytes arrive ends the read with an IOException.
     */
    private static void readFully(InputStream in, byte[] data, int len) throws IOException
    {
        int readSoFar = 0;
        int res;
        while (readSoFar < len)
        {
            res = in.read(data, readSoFar, len - readSoFar);
            if (res <= 0)
            {
                throw new IOException("Closed");
            }
            readSoFar += res;
        }
    }
    
    public static Packet read(InputStream in) throws IOException
    {
        byte[] header = new byte[4];
        
        readFully(in, header, 4);
        
        int length = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
        // The high byte is not masked, so it is sign-extended and negative ids survive the round
        // trip: -3 is written as 0xFF 0xFD and read back as -256 | 0xFD = -3.
        int requestId = (header[2] << 8) | (header[3] & 0xFF);
        
        // Six is the smallest length and means an empty payload; anything shorter cannot describe
        // a frame.
        if (length < 4 + 2)
        {
            throw new IOException("Invalid packet length " + length + ", dropping packet");
        }
    
        Packet packet = new Packet(length-4-2, requestId);

        readFully(in, packet.payload, length-4-2);
        
        byte[] footer = new byte[4];
        readFully(in, footer, 4);
        if (!Arrays.equals(header, footer))
        {
            throw new IOException("Terminator did not match header, dropping packet");        
        }
        
        return packet;
    }

    @Override
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append("(@").append(requestId).append(")<");
        for (int i = 0; i < payload.length; i++)
        {
            // Each byte is printed in hex without padding, so 0x05 shows as "5".
            sb.append(Integer.toHexString(0xFF & payload[i])); sb.append(" ");                           
        }
        sb.append(">");
        return sb.toString();
    }
}
