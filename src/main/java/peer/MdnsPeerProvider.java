/*
 * Discovers peers over multicast DNS on the Wi-Fi network with JmDNS and keeps each resolved
 * peer's ServiceInfo in a synchronized map keyed by service name. start takes a multicast lock and
 * creates the JmDNS instance on a new thread, bound to the device's Wi-Fi IPv4 address. Its
 * listener adds a peer on resolution and removes it on removal, stamping lastChangeTime each time.
 * stop closes the instance on another thread and releases the lock. listPeers, hasPeer and
 * resolvePeer read only the map and turn entries into PeerInfo address and port pairs.
 */
package peer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class MdnsPeerProvider implements PeerProvider {
    /**
     * Created on the first start with reference counting off, so one release undoes any number of
     * acquires; stop releases it and nulls it so the next start makes a fresh one.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * The single live JmDNS instance, or null; only the background threads write it, under the
     * lock on this, and the start thread installs it only while started holds and no instance is
     * present.
     */
    private JmDNS mdnsService;
    /**
     * Set by start and cleared by stop at once, while the service itself is created and closed on
     * background threads. Guarded by this.
     */
    private boolean started;
    /**
     * Service name to ServiceInfo, written from JmDNS listener callbacks and read by callers; the
     * map's own lock covers single calls, and listPeers takes it to iterate.
     */
    private final Map peers;
    /**
     * Elapsed-realtime millis of the last peer add, removal or service close; starting at 0 means
     * a start more than 30 seconds after boot clears the map.
     */
    private long lastChangeTime;

    public MdnsPeerProvider() {
        this.peers = Collections.synchronizedMap(new HashMap());
        this.lastChangeTime = 0L;
    }

    public static Inet4Address getWifiAddress(Context context) throws UnknownHostException {
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        int ip = info.getIpAddress();
        // the address is reported in little-endian order on little-endian hosts
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }

        byte[] quads = new byte[4];
        // Casting to byte keeps only the low 8 bits of each shift, so each quad holds one octet.
        quads[0] = (byte) (ip >> 24);
        quads[1] = (byte) (ip >> 16);
        quads[2] = (byte) (ip >> 8);
        quads[3] = (byte) ip;
        return (Inet4Address) InetAddress.getByAddress(quads);
    }

    @Override
    public boolean hasPeer(String peerName) {
        // True only for a name whose service resolved with an IPv4 address and has not since been
        // removed or cleared.
        return this.peers.containsKey(peerName);
    }

    @Override
    public Collection listPeers() {
        // Holding the synchronized map's own monitor keeps listener puts and removes out while its
        // values view is iterated.
        synchronized (this.peers) {
            Collection peers = new ArrayList(this.peers.size());

            Iterator iterator = this.peers.values().iterator();

            while (iterator.hasNext()) {
                ServiceInfo serviceInfo = (ServiceInfo) iterator.next();

                Inet4Address[] addresses = serviceInfo.getInet4Addresses();
                if (addresses != null && addresses.length > 0) {
                    // An address without a host name prints as "/a.b.c.d", so substring(1) leaves
                    // the dotted text; only the first IPv4 address is used.
                    PeerInfo peerInfo = new PeerInfo(addresses[0].toString().substring(1), serviceInfo.getPort());

                    peers.add(peerInfo);
                }
            }

            return peers;
        }
    }

    @Override
    public synchronized void start(Context context, Runnable callback) {
        if (this.started) {
            return;
        }

        try {
            final InetAddress address = getWifiAddress(context);
            final WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (this.multicastLock == null) {
                this.multicastLock = wifimanager.createMulticastLock(this.getClass().getName());
                this.multicastLock.setReferenceCounted(false);
            }

            this.multicastLock.acquire();
            // Set here rather than on the thread, so a repeated start returns at once even while
            // the instance is still being created.
            this.started = true;
            (new Thread() {
                @Override
                public void run() {
                    try {
                        // Created outside the lock so start and stop are not held up by it; the
                        // result is installed only after the checks below.
                        JmDNS service = JmDNS.create(address, "_android-obronex-mdg._tcp");
                        boolean unused;
                        synchronized (MdnsPeerProvider.this) {
                            // A stop, or a later start whose thread got here first, leaves this
                            // service unused.
                            unused = !MdnsPeerProvider.this.started || MdnsPeerProvider.this.mdnsService != null;
                            if (!unused) {
                                MdnsPeerProvider.this.mdnsService = service;
                            }
                        }
                        if (unused) {
                            service.close();
                            return;
                        }
                        // drop known peers when nothing changed for the last 30 seconds
                        if (SystemClock.elapsedRealtime() - MdnsPeerProvider.this.lastChangeTime > 30000L) {
                            MdnsPeerProvider.this.peers.clear();
                        }

                        // serviceAdded does nothing, so a peer enters the map only once it is
                        // resolved.
                        service.addServiceListener("_obronex-mdg._tcp.local.", new ServiceListener() {

                            @Override
                            public void serviceAdded(ServiceEvent event) {
                            }

                            @Override
                            public void serviceRemoved(ServiceEvent removeEvent) {
                                MdnsPeerProvider.this.lastChangeTime = SystemClock.elapsedRealtime();
                                MdnsPeerProvider.this.peers.remove(removeEvent.getName());
                            }

                            @Override
                            public void serviceResolved(ServiceEvent resolveEvent) {
                                MdnsPeerProvider.this.lastChangeTime = SystemClock.elapsedRealtime();
                                // Fetches the full ServiceInfo again by type and name and keeps it
                                // only with an IPv4 address, since readers use only IPv4.
                                ServiceInfo serviceInfo = resolveEvent.getDNS().getServiceInfo(resolveEvent.getType(), resolveEvent.getName());
                                Inet4Address[] addresses = serviceInfo.getInet4Addresses();
                                if (addresses != null && addresses.length > 0) {
                                    MdnsPeerProvider.this.peers.put(resolveEvent.getName(), serviceInfo);
                                }

                            }
                        });
                    } catch (IOException e) {
                        Log.e("Ld-JmDNS-spi", e.getMessage(), e);
                        // With no service running, the next start tries again.
                        synchronized (MdnsPeerProvider.this) {
                            // An instance installed by another start's thread means discovery is
                            // running, so started stays true.
                            if (MdnsPeerProvider.this.mdnsService == null) {
                                MdnsPeerProvider.this.started = false;
                            }
                        }
                    }

                }
            }).start();
        } catch (UnknownHostException e) {
            // The address failed before the lock or thread was touched, so nothing needs undoing.
            Log.e("Ld-JmDNS-spi", e.getMessage(), e);
        }
    }

    @Override
    public synchronized void stop(Context context) {
        // Cleared at once so a start right after this call begins anew, while the old instance is
        // closed on its own thread.
        this.started = false;
        (new Thread() {
            @Override
            public void run() {
                try {
                    JmDNS service;
                    synchronized (MdnsPeerProvider.this) {
                        // A start that came after this stop keeps the running service.
                        service = MdnsPeerProvider.this.started ? null : MdnsPeerProvider.this.mdnsService;
                        if (service != null) {
                            MdnsPeerProvider.this.mdnsService = null;
                        }
                    }
                    if (service != null) {
                        service.unregisterAllServices();
                        service.close();
                        // Stamped after closing, so a start within 30 seconds keeps the previously
                        // listed peers.
                        MdnsPeerProvider.this.lastChangeTime = SystemClock.elapsedRealtime();
                    }
                } catch (Exception e) {
                    Log.e("Ld-JmDNS-spi", e.getMessage(), e);
                }

            }
        }).start();

        try {
            // Released on the calling thread, possibly before the background thread closes the
            // instance; nulling it makes the next start build a new lock.
            if (this.multicastLock != null) {
                this.multicastLock.release();
                this.multicastLock = null;
            }
        } catch (Exception e) {
            Log.e("Ld-JmDNS-spi", e.getMessage(), e);
        }
    }

    @Override
    public void resolvePeer(Context context, String peerName, PeerCallback callback) {
        // Answers only from the map, with no network query, on the caller's thread: a name not yet
        // resolved, or without IPv4, gets onFailure.
        ServiceInfo serviceInfo = (ServiceInfo) this.peers.get(peerName);
        if (serviceInfo != null) {
            Inet4Address[] addresses = serviceInfo.getInet4Addresses();
            if (addresses != null && addresses.length > 0) {
                callback.onResolved(new PeerInfo(addresses[0].toString().substring(1), serviceInfo.getPort()));
                return;
            }
        }

        callback.onFailure();
    }
}
