package mdns;

import mdnsimpl.DnsCache;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

/**
 * mDNS Services discovery.
 */
public abstract class MdnsService implements Closeable {

    public interface Marker {
    }

    /**
     * Create an instance of the service.
     *
     * @param addr the interface to which the service is to be bound.
     * @param name the name passed to the implementation.
     * @return the service instance.
     * @throws IOException if the service cannot be created.
     */
    public static MdnsService create(final InetAddress addr, final String name) throws IOException {
        // Every instance is a DnsCache bound to addr. The name is passed through as given.
        return new DnsCache(addr, name);
    }

    /**
     * Add a service listener.
     *
     * @param type     full qualified service type, such as
     *                 <code>_http._tcp.local.</code>
     * @param listener listener for service updates
     */
    public abstract void addListener(String type, ServiceListener listener);

    /**
     * Returns the service information for a service.
     *
     * @param type full qualified service type, such as
     *             <code>_http._tcp.local.</code>
     * @param name to get info about
     */
    public abstract ServiceInfo getServiceInfo(String type, String name);

    /**
     * The shown callers call shutdown and then close. Both are needed to fully stop an instance.
     */
    public abstract void shutdown();
}
