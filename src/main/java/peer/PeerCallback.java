package peer;

/**
 * Answer to resolvePeer. The callers invoke one of the two methods per request.
 */
public interface PeerCallback {

    void onFailure();

    void onResolved(PeerInfo peerInfo);
}
