package mdns;

import java.net.Inet4Address;
import java.net.Inet6Address;

/**
 * Information on a service.
 */
public abstract class ServiceInfo implements Cloneable {
    /**
     * Components of a service name.
     */
    public enum NameComponent {
        Domain,
        Protocol,
        Application,
        Instance,
        Subtype
    }

    /**
     * A zero-length array has no elements to change, so this one instance can be shared by every
     * caller.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];


    /**
     * Returns the name of the service.
     */
    public abstract String getName();

    /**
     * Returns the fully qualified name of the service.
     */
    public abstract String getQualifiedName();

    public abstract boolean isTransient();

    /**
     * Returns the fully qualified type of the service.
     */
    public abstract String getType();

    /**
     * Returns the sub type of the service.
     */
    public abstract String getSubtype();

    /**
     * Returns the service protocol of the service.
     */
    public abstract String getProtocol();

    /**
     * Returns the port for this service.
     */
    public abstract int getPort();

    /**
     * Returns the network priority of this service.
     */
    public abstract int getPriority();

    /**
     * Returns the network weight of this service.
     */
    public abstract int getWeight();

    /**
     * MdnsPeerProvider treats null and an empty array the same way: the service has no usable IPv4
     * address and is skipped.
     */
    public abstract Inet4Address[] getInet4Addresses();

    public abstract Inet6Address[] getInet6Addresses();

    public abstract byte[] getTextBytes();

    /**
     * Returns the server for this service.
     */
    public abstract String getServer();

    public abstract String getNiceTextString();

    public abstract String getKey();


    public abstract ServiceInfo copy();


    public abstract boolean isAnnounced();

}
