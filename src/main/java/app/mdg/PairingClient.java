/*
 * Serves the client API by forwarding each call to one LuaVmClient and turning its JSON replies
 * into pairing entries and status objects. getInstance creates the single shared instance on its
 * first call, which also creates the connection, and returns that instance afterwards. The query
 * methods fail in different ways: some return null or an empty list, others wrap the error in a
 * RuntimeException.
 */
package app.mdg;

import app.api.MdgClientApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the MDG API for the pairing client.
 */
public class PairingClient implements MdgClientApi 
{
    private static PairingClient instance = null;
    public LuaVmClient connection;
    
    @Override
    public String getLocalDeviceId() 
    {
        // Any exception, including one from a reply without device_id, is rethrown wrapped in a
        // RuntimeException.
        JSONObject res =  connection.getWhoAmI();

        try {
            return res.getString("device_id");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }        
    }
        
    @Override
    public PairingEntry startCall(String ip, int port, String otp) 
    {
        JSONObject entry = connection.pairLocal(ip, otp);
        
        // Returns null unless the reply's result is "ok"; a missing result or pairing field also
        // yields null, because the JSONException is swallowed.
        try {
            if ("ok".equals(entry.getString("result")))
            {
                return parsePairing(entry.getJSONObject("pairing"));
            }
        }
        catch (JSONException e) {       
        }
        return null;
    }

    
    @Override
    public PairingEntry findPairing(String otp)  
    {
        JSONObject entry = connection.pairRemote(otp);

        try {
            if ("ok".equals(entry.getString("result")))
            {
                return parsePairing(entry.getJSONObject("pairing"));
            }
        }
        catch (JSONException e) {       
        }
        return null;          
    }


    @Override
    public Collection<PairingEntry> listPairings() 
    {
        // Any failure, whether in the call or in parsing any single entry, is logged and turns the
        // whole answer into an empty list rather than a partial one.
        try {
            JSONObject res = connection.getPairings();
            
            JSONArray arr = res.getJSONArray("pairings");    
        
            Collection<PairingEntry> result = new ArrayList<PairingEntry>(arr.length());
            
            for (int i = 0; i < arr.length(); i++)
            {
                result.add(parsePairing(arr.getJSONObject(i)));
            }
    
            return result;
        }
        catch (Exception e) {
            MdgLog.error("MdgClient", "Could not get pairings. Returning empty list", e);
            return Collections.emptyList();
        }
    }

    @Override
    public void revokePairing(String deviceId) 
    {
        connection.revokePairing(deviceId);
    }

    @Override 
    public void connect(Properties props)
    {
        connection.connectWithProperties(props);        
    }
    
    @Override
    public void connectToPeer(String deviceId, String protocol, PacketHandler packetHandler) 
    {        
        connection.connectToPeer(deviceId, protocol, packetHandler);
    }

    @Override
    public void connectToPeerLocal(String deviceId, String remoteIp, 
                                   int port, String protocol,
                                   PacketHandler packetHandler) 
    {
        connection.connectToPeerLocal(deviceId, remoteIp, port, protocol, packetHandler);
    }



    @Override
    public ClientStatus getClientStatus() 
    {
        ClientStatus status = new ClientStatus();
        JSONObject res = connection.getStatus();
        
        // Maps the status reply: relayed and encrypted need both boolean keys present, connected
        // means pairing_mode is present, paired means it equals "remote", and busy means
        // remote_logging_enabled is present.
        try {
            status.relayed = res.getBoolean("connected_to_mdg");
            status.encrypted = res.getBoolean("connect_switch");
            String pairingMode = res.optString("pairing_mode", null);
            status.connected = pairingMode != null;
            status.paired = "remote".equals(pairingMode);
            status.busy = res.optString("remote_logging_enabled", null) != null;
            
            // connected_devices may be absent, which gives an empty list; an element lacking
            // device_id aborts the method with a RuntimeException.
            JSONArray devices = res.optJSONArray("connected_devices");
            List<String> activePairs = new ArrayList<String>();
            if (null != devices)
            {
                for (int i = 0; i < devices.length(); i++)
                {
                    activePairs.add(devices.getJSONObject(i).getString("device_id"));
                }
            }
            status.pairings = activePairs;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return status;
    }

    public void disconnect() 
    {
        connection.disconnect();
    }
    
    
    private PairingClient(String user, File bundle)
    {
        connection = new LuaVmClient(user, bundle);
    }

    private PairingEntry parsePairing(JSONObject obj) throws JSONException
    {
        PairingEntry entry = new PairingEntry();
        entry.deviceId = obj.getString("device_id");
        entry.deviceName = obj.getString("description");
        // pairing_time is read as milliseconds since the epoch, as Date(long) expects, so 1000
        // means one second after it. A missing field throws JSONException, which the callers above
        // handle.
        entry.pairedAt = new Date(obj.getLong("pairing_time"));
        return entry;        
    }

    /**
     * Only the first call's user and bundle are used; later calls get the existing instance
     * whatever arguments they pass.
     */
    public static PairingClient getInstance(String user, File bundle)
    {
        if (null == instance) instance = new PairingClient(user, bundle);
        return instance;
    }

}
