// Stand-in for Firebase's InstanceIdResult; names as the app's code uses them.
package com.google.firebase.iid;

/**
 * Result of {@link FirebaseInstanceId#j()}: the push token.
 */
public class p_2 {
    private final String token;

    p_2(String token) {
        this.token = token;
    }

    /** The push token (getToken). */
    public String b() {
        return token;
    }
}
