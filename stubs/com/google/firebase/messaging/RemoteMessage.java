// Stand-in for Firebase Messaging's pushed message; names as the app's code uses them.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A pushed message: its data keys and values.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    /** The data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
