/*
 * Runs a request, response and notification protocol over a control channel that the constructor
 * opens on the multiplexer, with itself as handler. sendQuery gives each Request the next id,
 * records the caller's ResponseHandler under that id and sends the request. In onPacket the first
 * byte selects the message type; responses look up and remove their handler by id, and
 * notifications go to the listener given at construction.
 */
package app.mdg;

import com.google.protobuf.InvalidProtocolBufferException;

import proto.Messages.Entry;
import proto.Messages.ErrorResponse;
import proto.Messages.Notification;
import proto.Messages.PosResponse;
import proto.Messages.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PeerModule extends PacketHandler {

    /**
     * Last id handed out; ids start at 1, so 0 is never the id of a sent request.
     */
    private int requestCounter = 0;

    /**
     * Maps a request id (boxed Integer) to the handler awaiting its reply; the entry is removed
     * when a response or error for that id arrives.
     */
    private Map pendingHandlers = new HashMap(8);
    
    private final ChannelMultiplexer connection;
   
    private final NotificationListener listener;
    
    private void handlePosResponse(PosResponse resp)
    {
        int id = resp.getRequestId();
        String msg = resp.getMessage();
        
        // The handler is removed before it is called, so a second reply with the same id is only
        // logged.
        ResponseHandler handler = (ResponseHandler)pendingHandlers.get(id);
        
        // Clear the IDs
        pendingHandlers.remove(id);
            
        if (null != handler) 
        {                                    
            handler.onResponse(id, msg);
        }
        else 
        {
            MdgLog.debug("PeerModule", "PosResponse for reqId="+id +" has no response handler");
         }
        
    }
    
    private void handleNotification(Notification notification) 
    {
        String event = notification.getEvent();
        MdgLog.debug("PeerModule", "handleNotification: Got event="+event);
        // Entries are copied into a map; when keys repeat, the later value wins.
        Map<String, String>  data = new HashMap<String, String>(notification.getDataCount());
        for (Entry e : notification.getDataList()) {
            data.put(e.getKey(), e.getValue());            
        }
        listener.onNotification(event, data);
        
    }
    
    private void handleErrorResponse(ErrorResponse resp) 
    {
        int id = resp.getRequestId();
        String msg = resp.getMessage();
        
        ResponseHandler handler = (ResponseHandler)pendingHandlers.get(id);
        
        pendingHandlers.remove(id);
             
        
        if (null != handler)
        {
            handler.onError(id, msg, null);
        }
        else 
        {
            MdgLog.debug("PeerModule", "ErrorResponse for reqId="+id +" has no response handler");
         }
        
    }
    
    public interface NotificationListener 
    {
        void onNotification(String event, Map<String, String> data);
    }
    
    /**
     * Synchronized so that taking the next id and storing its handler happen together; the handler
     * is stored before sending so that a fast reply can still find it. The frame is tag 0x01
     * followed by the serialized Request.
     */
    private synchronized void sendRequest(Request.Builder msg, ResponseHandler handler, Channel channel) throws IOException
    {
        int reqId = ++requestCounter;
        pendingHandlers.put(reqId, handler);
        Request request = msg.setRequestId(reqId).build(); 
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x01);
        request.writeTo(out);
        out.close();
        channel.send(out.toByteArray());
        
    }



    /**
     * Creates a new module and opens its control channel on the specified multiplexer.
     * @param connection - the multiplexer to open the channel on
     * @param listener - receives incoming notifications
     */
    public PeerModule(ChannelMultiplexer connection, NotificationListener listener)
    {
        this.connection = connection;
        this.listener = listener;
        connection.openControlChannel(this, "MDG Peer module main channel");
    }

    @Override
    public void onPacket(byte[] buffer, int offset, int bytes)
            throws InvalidProtocolBufferException {

        // The tag byte is followed by the protobuf message, hence offset + 1 and bytes - 1. A
        // parse failure or an empty buffer throws here, and dispatch in PacketHandler discards the
        // exception.
        switch (buffer[offset]) {
        case 0x02: 
        {
            ErrorResponse msg = ErrorResponse.PARSER.parseFrom(buffer, offset + 1, bytes - 1);
            handleErrorResponse(msg);
            break;
        }
        case 0x03: 
        {
            PosResponse msg = PosResponse.PARSER.parseFrom(buffer, offset + 1, bytes - 1);
            handlePosResponse(msg);
            break;
        }
        case 0x04: 
        {
            Notification msg = Notification.PARSER.parseFrom(buffer, offset + 1, bytes - 1);            
            handleNotification(msg);
            break;
        }
        default: 
        {
            MdgLog.warn("PeerModule", "onReceive ignoring a message with unknown tag="+(buffer[offset] & 0xFF) );
            break;
        }
        
        }
    }

    public int sendQuery(String name, String[] args, ResponseHandler handler)
    {
        Request.Builder reqBuilder = Request.newBuilder();
        reqBuilder.setName(name);
        if (args != null)
        {
            String key, value;
            // args holds alternating keys and values; e.g. {"a","1","b",null} adds only a=1, since
            // a pair with a null member is skipped.
            for (int i = 0; i < args.length; i+=2)
            {
                value = args[i+1];
                key = args[i];            
                if (key == null || value == null) continue;
                reqBuilder.addParam(Entry.newBuilder()
                        .setKey(key)
                        .setValue(value)
                        .build());
            }
        }
        try
        {
            sendRequest(reqBuilder, handler, connection.getControlChannel());
        }
        catch (IOException e)
        {            
            // A send failure is reported to the handler with request id 0 and the IOException.
            if (null != handler) handler.onError(0, "Exception", e);
        }
        // Returns the id that sendRequest set on the builder.
        return reqBuilder.getRequestId();
       
    }

    @Override
    public void onClosed(String reason) {
        
        
    }
    

}
