/*
 * Declares the client-facing contract for this code. It has two plain data holders, one for a
 * pairing record and one for the client status with its connection, pairing, encryption, busy and
 * relay flags. It also has an empty listener type and operations to connect, reach a peer globally
 * or by address and port, and list, find, start or revoke pairings.
 */
package app.api;

import app.mdg.PacketHandler;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public interface MdgClientApi {

    public class PairingEntry {
        public String deviceId;
        public Date pairedAt;
        public String deviceName;
    }

    public class ClientStatus {
        public boolean connected;
        public boolean paired;
        public boolean encrypted;
        public boolean busy;
        public List pairings;
        public boolean relayed;
    }

    /**
     * Marker type with no methods; ChannelMultiplexer.lookupHandler is declared to return it.
     */
    public interface ChannelListener {}


    public void connect(Properties properties);

    // connect to a peer
    public void connectToPeer(String deviceId, String protocol, PacketHandler onIncoming);

    // connect to a peer on a local network
    public void connectToPeerLocal(String deviceId, String ip, int port, String protocol, PacketHandler onIncoming);

    // handle pairing
    public Collection listPairings();
    public PairingEntry findPairing(String otp);

    public PairingEntry startCall(String ip, int port, String otp);

    public void revokePairing(String deviceId);    // revoke a pairing

    // status checkers
    public String getLocalDeviceId();
    public ClientStatus getClientStatus();

}
