package mdns;

import android.content.Context;

import logging.ExternalLog;
import mdnsimpl.CcConnection;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides a set of IP addresses.
 */
public interface AddressSource {

    /**
     * @return the IP addresses
     */
    InetAddress[] getAddresses();

    /**
     * Lazily creates one shared AddressSource with double-checked locking. The volatile field
     * makes the finished instance visible to other threads.
     */
    public abstract class AddressHolder {
        private static final AtomicReference<Context> contextRef = new AtomicReference<>();
        private static volatile AddressSource instance;

        /**
         * Stores the context that logging is initialised with; call it before the first
         * getInstance.
         */
        public static void setContext(Context context) {
            contextRef.set(context);
        }

        public static AddressSource getInstance() {
            if (instance == null) {
                synchronized (AddressHolder.class) {
                    if (instance == null) {
                         instance =  createDefault();
                    }
                }
            }
            return instance;
        }

        protected static AddressSource createDefault() {
            // Logging is initialised with the stored context before the source is created. From
            // getInstance this runs only once.
            ExternalLog.init(contextRef.get());
            return new CcConnection();
        }


    }
}
