package mdns;

import java.util.EventListener;

/**
 * Receives events about services of one type.
 */
public interface ServiceListener extends EventListener {

    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    void serviceResolved(ServiceEvent event);
}
