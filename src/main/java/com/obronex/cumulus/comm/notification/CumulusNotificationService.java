package com.obronex.cumulus.comm.notification;

import app.comm.FormatUtils;

import notify.ChannelFactory;

import app.climate.PeerRegistry;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obronex.cumulus.R;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pushed alarm messages and posts a notification that opens the status screen for the
 * alarm's device.
 */
public class CumulusNotificationService extends FirebaseMessagingService {

    private static final String TAG = CumulusNotificationService.class.getSimpleName();

    /**
     * Set by createNotificationChannel. showNotification gets its notification manager from this
     * field; when a push started the app without MainActivity, showNotification runs that method
     * itself first.
     */
    static Context appContext;

    /**
     * Setup channel with high importance
     */
    public static void createNotificationChannel(Context appContext) {
        CumulusNotificationService.appContext = appContext;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must equal the channel id in showNotification. On API 26 and later, a
            // notification posted to a channel that was never created is not shown.
            String id = "cumulus_push_channel";
            String title = "Climate Hub\u2122";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = ChannelFactory.createChannel(id, title, importance);
            String description = "CC Status notifications";

            channel.setDescription(description);
            channel.setShowBadge(true);

            NotificationManager notificationManager =
                    appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    private static class NotificationPayload {
        String locKey;
        int alarmId;
        String serialNumber;
        String message;
    }

    /**
     * Handles actual showing of notification to user when messages are received
     */
    private void showNotification(NotificationPayload payload) {
        // To enable backward navigation. Hitting backbutton from StatusActivity brings you
        // to MainActivity.
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent statusIntent = new Intent(this, StatusActivity.class);
        statusIntent.putExtra("notificationAlarmId", payload.alarmId);
        statusIntent.putExtra("ccSerialNumber", payload.serialNumber);
        // Both activities start together, so back from StatusActivity returns to MainActivity.
        // FLAG_ONE_SHOT allows the pending intent to be sent only once; API 31 and later require
        // FLAG_IMMUTABLE (or FLAG_MUTABLE). FLAG_UPDATE_CURRENT gives a later alarm with the same
        // id, from another device, its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivities(this,
                payload.alarmId, new Intent[]{resultIntent, statusIntent},
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String CUMULUS_NOTIFICATION_CHANNELID = "cumulus_push_channel";
        String appTitle = getBaseContext().getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CUMULUS_NOTIFICATION_CHANNELID)
                        .setSmallIcon(R.drawable.ic_notification_iconv2)
                        .setContentTitle(appTitle)
                        .setContentText(payload.message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.message))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setColor(ContextCompat.getColor(this, R.color.obronex_green))
                        .setLights(ContextCompat.getColor(this, R.color.obronex_green),
                         getResources().getInteger(R.integer.default_notification_light_on_time),
                         getResources().getInteger(R.integer.default_notification_light_off_time));

        if (appContext == null) {
            createNotificationChannel(getApplicationContext());
        }
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The alarm id is used as the notification id. A later message with the same alarm id
        // replaces the shown notification instead of adding a new one.
        notificationManager.notify(payload.alarmId, notificationBuilder.build());
    }

    /**
     * Call back function on message received from Google FCM
     */
    @Override
    public void onMessageReceived(RemoteMessage firebaseMessage) {


        // parsed stays null when a required key is missing or has the wrong type. Such messages are
        // logged and dropped.
        NotificationPayload parsed = null;
        try {
            JSONObject data = new JSONObject(firebaseMessage.getData());

            String locKey = data.getString("loc-key");

            NotificationPayload payload = new NotificationPayload();
            payload.locKey = locKey;
            payload.alarmId = data.getInt("alarm-id");
            payload.serialNumber = data.getString("serial-number");
            // The shown text is looked up by the "loc-key" name rather than taken from the
            // payload.
            payload.message = FormatUtils.getStringByName(this, locKey);
            parsed = payload;
        } catch (JSONException ex) {
            Log.e(TAG,
                  "Error while processing notification message " + ex.getMessage());
        }
        if (parsed != null) {
            String address = PeerRegistry.getPeerIdForSerial(parsed.serialNumber);
            // Only notifications for a known peer are shown.
            if (address != null) {
                showNotification(parsed);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
