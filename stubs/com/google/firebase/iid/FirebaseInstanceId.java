// Stand-in for Firebase's instance id service; names as the app's code uses them.
package com.google.firebase.iid;

import java.util.UUID;

import tasks.TaskResult;

/**
 * Hands out this installation's push token. The token is a random UUID made on first use and kept
 * for the life of the process.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    /** The single instance (getInstance). */
    public static synchronized FirebaseInstanceId i() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** A finished task whose result is a {@link p_2} holding the token (getInstanceId). */
    public TaskResult j() {
        return new TaskResult(new p_2(token));
    }
}
