package mdns;

import java.util.EventObject;

/**
 * Event about a discovered service.
 */
public abstract class ServiceEvent extends EventObject implements Cloneable {

    /**
     * Create a ServiceEvent.
     *
     * @param source source of the event.
     */
    public ServiceEvent(final Object source) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
    }

    /**
     * Returns the type of the service.
     *
     * @return the name of the service type
     */
    public abstract String getType();

    /**
     * Returns the name of the service.
     *
     * @return the name of the service
     */
    public abstract String getName();

    /**
     * Returns the service info record.
     *
     * @return service Info
     */
    public abstract ServiceInfo getInfo();

    /**
     * Returns the service of the event.
     *
     * @return the service
     */
    public abstract MdnsService getDns();
}
