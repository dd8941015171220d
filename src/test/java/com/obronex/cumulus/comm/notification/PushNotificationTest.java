/*
 * Tests the push path and token registration with no activity running. deliver builds a
 * RemoteMessage from a map and passes it to a freshly created CumulusNotificationService. The
 * alarm id becomes the notification id, and the serial must have been stored under a
 * "serial-peerId." preference key, otherwise nothing is posted. register calls
 * RegistrationIntentService's onHandleIntent directly, and the stored token is compared with the
 * one Firebase reports. On the demo client nothing is enqueued, while the real-client test swaps
 * PeerController's static activeClient for a proxy and restores it in finally.
 */
package com.obronex.cumulus.comm.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.api.MdgClientApi;
import app.climate.HomeState;
import app.comm.CommHandler;
import app.comm.PeerController;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obronex.cumulus.R;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.comm.req.PutNotificationRegisterRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Pushed alerts become notifications; registration stores and sends the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static void deliver(String serial, String alarm) {
        Map<String, String> data = new HashMap<>();
        // loc-key names the string resource for the notification text, which the test later
        // compares with demo_title.
        data.put("loc-key", "demo_title");
        data.put("alarm-id", alarm);
        data.put("serial-number", serial);
        Robolectric.buildService(CumulusNotificationService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static void register() {
        // IntentService.onHandleIntent is protected; this test shares its package.
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleIntent(new Intent());
    }

    private static String token() {
        // Reads the token Firebase reports, the value registration is expected to store and send.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @Test
    public void alertForKnownSerialPostsNotificationOpeningStatus() {
        // HomeState maps a controller's serial to its peer when it reads the system info.
        CumulusApplication.getPreferences().edit().putString("serial-peerId.SN1", "peerA").commit();
        // No MainActivity: the push alone started the app.
        deliver("SN1", "42");
        deliver("SN1", "43");

        Context ctx = RuntimeEnvironment.getApplication();
        assertNotNull(manager().getNotificationChannel("cumulus_push_channel"));
        // Notifications are posted under the alarm id, so alarms 42 and 43 give two separate
        // notifications.
        Notification n = Shadows.shadowOf(manager()).getNotification(42);
        assertNotNull(n);
        assertEquals("cumulus_push_channel", n.getChannelId());
        assertEquals(ctx.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ctx.getString(R.string.demo_title), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        PendingIntent tap = n.contentIntent;
        // The tap intent is immutable and opens two activities, MainActivity and then
        // StatusActivity, which carries the alarm id and the serial.
        assertTrue(tap.isImmutable());
        Intent[] intents = Shadows.shadowOf(tap).getSavedIntents();
        assertEquals(2, intents.length);
        assertEquals(MainActivity.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(StatusActivity.class.getName(), intents[1].getComponent().getClassName());
        assertEquals(42, intents[1].getIntExtra("notificationAlarmId", -1));
        assertEquals("SN1", intents[1].getStringExtra("ccSerialNumber"));
        // the second alert's notification opens its own alarm
        PendingIntent tap43 = Shadows.shadowOf(manager()).getNotification(43).contentIntent;
        assertEquals(43, Shadows.shadowOf(tap43).getSavedIntents()[1].getIntExtra("notificationAlarmId", -1));
        // another controller's alert with the same id replaces it and opens that controller
        CumulusApplication.getPreferences().edit().putString("serial-peerId.SN2", "peerB").commit();
        // Alarm 42 from SN2 reuses id 42, so it replaces the SN1 notification and its intent now
        // carries SN2.
        deliver("SN2", "42");
        PendingIntent again = Shadows.shadowOf(manager()).getNotification(42).contentIntent;
        assertEquals("SN2", Shadows.shadowOf(again).getSavedIntents()[1].getStringExtra("ccSerialNumber"));
    }

    @Test
    public void alertForUnknownSerialPostsNothing() {
        deliver("UNKNOWN", "42");
        // An unmapped serial leaves the notification manager empty.
        assertEquals(0, Shadows.shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void registrationOnDemoStoresTokenAndSendsNothing() {
        // The demo client is active here, which is why registration sends nothing.
        assertTrue(PeerController.isUsingOfflineClient());
        long before = CommHandler.instance.getEnqueuedCount();

        register();

        assertEquals(token(), CumulusApplication.getPreferences().getString("notification_gcm_token", null));
        // The token is stored while the queue count stays unchanged.
        assertEquals(before, CommHandler.instance.getEnqueuedCount());
    }

    @Test
    public void registrationWithRealClientSendsRegisterRequest() throws Exception {
        // No MDG library runs here, so bootstrap falls back to the demo client and nothing in the
        // program installs another; swap in a client that only knows its device id.
        Field active = PeerController.class.getDeclaredField("activeClient");
        active.setAccessible(true);
        Object demo = active.get(null);
        // The proxy answers getLocalDeviceId with "phone-1" and returns null for every other
        // method.
        active.set(null, Proxy.newProxyInstance(MdgClientApi.class.getClassLoader(),
                new Class<?>[]{MdgClientApi.class},
                (proxy, method, args) -> method.getName().equals("getLocalDeviceId") ? "phone-1" : null));
        try {
            // The controller reports API 3, which the register request needs.
            HomeState.getInstance().setApiVersions(new int[]{1, 2, 3});
            // With a non-demo client and API 3 reported, registration is expected to enqueue a
            // request.
            assertFalse(PeerController.isUsingOfflineClient());
            long before = CommHandler.instance.getEnqueuedCount();

            register();

            assertEquals(before + 1, CommHandler.instance.getEnqueuedCount());
            assertTrue(CommHandler.instance.peekQueue() instanceof PutNotificationRegisterRequest);
            // The body carries the token, the device id as pairing, fcm as platform and all as
            // level, since no level is stored.
            JSONObject body = CommHandler.instance.peekQueue().buildBody();
            assertEquals(token(), body.getString("token"));
            assertEquals("phone-1", body.getString("pairing"));
            assertEquals("fcm", body.getString("platform"));
            assertEquals("all", body.getString("level"));
            assertEquals(token(), CumulusApplication.getPreferences().getString("notification_gcm_token", null));
        } finally {
            // Restoring the demo client and clearing the API versions in finally keeps later tests
            // on the demo setup even if an assertion fails.
            active.set(null, demo);
            HomeState.getInstance().setApiVersions(new int[0]);
        }
    }
}
