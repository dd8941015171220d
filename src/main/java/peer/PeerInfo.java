package peer;

/**
 * Where to reach a peer. name holds the dotted IPv4 address text, not the service name.
 */
public class PeerInfo {
    public final String name;
    public final int port;

    PeerInfo(String peerName, int port) {
        this.name = peerName;
        this.port = port;
    }
}
