// Stand-in for Firebase's InstanceIdResult; names as the app's code uses them.
package com.google.firebase.iid;

/**
 * Result of {@link FirebaseInstanceId#getInstanceId()}: the push token.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /** The push token. */
    public String getToken() {
        return token;
    }
}
