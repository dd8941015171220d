package mdnsimpl;

import java.net.InetAddress;
import javax.jmdns.NetworkTopologyDiscovery;

import mdns.AddressSource;

/**
 * AddressSource backed by the jmdns network topology discovery.
 */
public class CcConnection implements AddressSource {

    @Override
    public InetAddress[] getAddresses() {
        return NetworkTopologyDiscovery.Factory.getInstance().getInetAddresses();
    }
}
