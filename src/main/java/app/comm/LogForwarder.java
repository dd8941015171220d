/*
 * Sends a slice of a byte buffer to analytics as a "NetworkLogger" event, starting a new thread
 * for each call so the caller does not wait.
 */
package app.comm;

import android.os.Bundle;

import com.obronex.cumulus.app.CumulusApplication;

import java.nio.charset.StandardCharsets;

public abstract class LogForwarder
{
    public static void forwardLine(final byte[] buf, final int offset, final int length)
    {
        final Thread t = new Thread () {
            @Override
            public void run()
            {
                // Debug mode is checked on the new thread; outside debug mode the thread ends
                // without decoding or logging anything.
                if (CumulusApplication.isAnyDebugMode())
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "line");

                    // buf is decoded when the thread runs, not when forwardLine is called, so the
                    // caller must leave that range unchanged until then.
                    String line = new String(buf, offset, length, StandardCharsets.UTF_8);

                    bundle.putString("LogLine", line);
                    bundle.putInt("Offset", offset);
                    bundle.putInt("Length", length);

                    CumulusApplication.getAnalytics().logEvent("NetworkLogger", bundle);
                }
            }
        };
        t.start();
    }
}
