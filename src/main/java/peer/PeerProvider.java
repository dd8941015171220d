/*
 * Package-private contract that PeerHub forwards to; MdnsPeerProvider implements it with mDNS
 * discovery.
 */
package peer;

import android.content.Context;

import java.util.Collection;

interface PeerProvider {

    boolean hasPeer(String peerName);

    Collection listPeers();

    void start(Context context, Runnable runnable);

    void stop(Context context);

    void resolvePeer(Context context, String peerName, PeerCallback callback);
}
