// Stand-in for Firebase Messaging's service (the real one is a closed push service); names as the app's code uses them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of a service that receives pushed messages: {@link #onMessageReceived} gets each message,
 * {@link #onNewToken} each new push token. Nothing delivers messages here except a caller.
 */
public class FirebaseMessagingService extends Service {

    /** Called with each pushed message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new push token was made. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
