/*
 * Wraps the NotificationChannel constructor in a single static call that passes the id, display
 * name and importance through unchanged.
 */
package notify;

import android.app.NotificationChannel;

/**
 * Factory for creating {@link NotificationChannel} instances.
 */
public abstract class ChannelFactory {
    public static NotificationChannel createChannel(final String channelId, final CharSequence name,
                                                    final int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
