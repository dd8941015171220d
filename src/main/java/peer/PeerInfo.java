package peer;

/**
 * Where to reach a peer. address holds the dotted IPv4 address text, not the service name.
 */
public class PeerInfo {
    public final String address;
    public final int port;

    PeerInfo(String address, int port) {
        this.address = address;
        this.port = port;
    }
}
