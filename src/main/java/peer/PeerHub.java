/*
 * Static front for peer discovery that forwards each call to one provider built at class load.
 * Because isSupported returns false, createProvider yields null, so start and stop do nothing,
 * hasPeer returns false, listPeers returns an empty list and resolvePeer answers onFailure at
 * once.
 */
package peer;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;

public abstract class PeerHub {

    /**
     * Built once when the class is first used; it may be null, so each method checks it before
     * use.
     */
    private static final PeerProvider provider = createProvider();

    private static PeerProvider createProvider() {
        if (isSupported()) {
            return new MdnsPeerProvider();
        }

        return null;
    }

    public static void start(final Context context, final Runnable runnable) {
        if (isSupported()) {
            final PeerProvider provider = PeerHub.provider;
            if (provider != null) {
                provider.start(context, runnable);
            }
        }
    }

    public static Collection listPeers() {
        final PeerProvider provider = PeerHub.provider;
        if (provider != null) {
            return provider.listPeers();
        }

        // An immutable shared empty list, so callers must not add to what listPeers returns.
        return Collections.emptyList();
    }

    // Peer discovery is switched off: this always returns false.
    private static boolean isSupported() {
        return false;
    }

    public static boolean hasPeer(final String peerName) {
        if (isSupported()) {
            final PeerProvider provider = PeerHub.provider;
            if (provider != null) {
                return provider.hasPeer(peerName);
            }
        }

        return false;
    }

    public static void resolvePeer(final Context context, final String peerName, final PeerCallback callback) {
        // The callback always gets exactly one answer: onFailure here, or whatever the provider
        // gives when one exists.
        if (!isSupported()) {
            callback.onFailure();
            return;
        }

        final PeerProvider provider = PeerHub.provider;
        if (provider != null) {
            provider.resolvePeer(context, peerName, callback);
        } else {
            callback.onFailure();
        }
    }

    public static void stop(final Context context) {
        if (isSupported()) {
            final PeerProvider provider = PeerHub.provider;
            if (provider != null) {
                provider.stop(context);
            }
        }
    }

}
