package mdnsimpl;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import javax.jmdns.JmDNS;
import javax.jmdns.impl.DNSStatefulObject;

import mdns.MdnsService;
import mdns.ServiceEvent;
import mdns.ServiceInfo;
import mdns.ServiceListener;

/**
 * MdnsService backed by jmdns.
 */
public class DnsCache extends MdnsService {
    private final JmDNS jmdns;

    public DnsCache(final InetAddress addr, final String name) throws IOException {
        jmdns = JmDNS.create(addr, name);
    }

    @Override
    public void addListener(final String type, final ServiceListener listener) {
        jmdns.addServiceListener(type, new javax.jmdns.ServiceListener() {
            @Override
            public void serviceAdded(javax.jmdns.ServiceEvent e) {
                listener.serviceAdded(new Event(e));
            }

            @Override
            public void serviceRemoved(javax.jmdns.ServiceEvent e) {
                listener.serviceRemoved(new Event(e));
            }

            @Override
            public void serviceResolved(javax.jmdns.ServiceEvent e) {
                listener.serviceResolved(new Event(e));
            }
        });
    }

    @Override
    public ServiceInfo getServiceInfo(final String type, final String name) {
        return wrap(jmdns.getServiceInfo(type, name));
    }

    @Override
    public void shutdown() {
        jmdns.unregisterAllServices();
    }

    @Override
    public void close() throws IOException {
        jmdns.close();
    }

    private static ServiceInfo wrap(final javax.jmdns.ServiceInfo info) {
        return info == null ? null : new Info(info);
    }

    /**
     * ServiceEvent wrapping a jmdns event; getDns returns this DnsCache.
     */
    private final class Event extends ServiceEvent {
        private final javax.jmdns.ServiceEvent e;

        Event(final javax.jmdns.ServiceEvent e) {
            super(DnsCache.this);
            this.e = e;
        }

        @Override
        public String getType() {
            return e.getType();
        }

        @Override
        public String getName() {
            return e.getName();
        }

        @Override
        public ServiceInfo getInfo() {
            return wrap(e.getInfo());
        }

        @Override
        public MdnsService getDns() {
            return DnsCache.this;
        }
    }

    /**
     * ServiceInfo delegating to a jmdns ServiceInfo.
     */
    private static final class Info extends ServiceInfo {
        private final javax.jmdns.ServiceInfo i;

        Info(final javax.jmdns.ServiceInfo i) {
            this.i = i;
        }

        @Override
        public String getName() {
            return i.getName();
        }

        @Override
        public String getQualifiedName() {
            return i.getQualifiedName();
        }

        @Override
        public boolean isTransient() {
            return !i.isPersistent();
        }

        @Override
        public String getType() {
            return i.getType();
        }

        @Override
        public String getSubtype() {
            return i.getSubtype();
        }

        @Override
        public String getProtocol() {
            return i.getProtocol();
        }

        @Override
        public int getPort() {
            return i.getPort();
        }

        @Override
        public int getPriority() {
            return i.getPriority();
        }

        @Override
        public int getWeight() {
            return i.getWeight();
        }

        @Override
        public Inet4Address[] getInet4Addresses() {
            return i.getInet4Addresses();
        }

        @Override
        public Inet6Address[] getInet6Addresses() {
            return i.getInet6Addresses();
        }

        @Override
        public byte[] getTextBytes() {
            return i.getTextBytes();
        }

        @Override
        public String getServer() {
            return i.getServer();
        }

        @Override
        public String getNiceTextString() {
            return i.getNiceTextString();
        }

        @Override
        public String getKey() {
            return i.getKey();
        }

        @Override
        public ServiceInfo copy() {
            return new Info(i.clone());
        }

        @Override
        public boolean isAnnounced() {
            return i instanceof DNSStatefulObject && ((DNSStatefulObject) i).isAnnounced();
        }
    }
}
