package logging;

import android.content.Context;

/**
 * Hook for external logging; currently does nothing.
 */
public final class ExternalLog {

    public static void init(final Context context) {
    }
}
