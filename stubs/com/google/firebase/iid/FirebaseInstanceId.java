// Stand-in for Firebase's instance id service; names as the app's code uses them.
package com.google.firebase.iid;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

/**
 * Hands out this installation's push token. The token is a random UUID made on first use and kept
 * for the life of the process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    /**
     * Firebase keeps its token across restarts, but this one changes with every process.
     */
    private final String token = UUID.randomUUID().toString();

    /** The single instance. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** A finished task whose result is an {@link InstanceIdResult} holding the token. */
    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(token));
    }
}
