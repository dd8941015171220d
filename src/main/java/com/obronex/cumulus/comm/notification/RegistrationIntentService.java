/*
 * Fetches the FCM instance token asynchronously and stores it in the app preferences when it
 * differs from the saved one. It then registers the token with the device API, together with the
 * client name and the saved alarm level. Registration runs after every successful fetch, whether
 * the token changed or not, unless an offline client is in use.
 */
package com.obronex.cumulus.comm.notification;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.comm.DeviceApi;
import app.comm.PeerController;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Service used for registration of FCM and cloud notification service.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG
        = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super(TAG);
    }

    static String getTag(){
        return TAG;
    }
    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = CumulusApplication.getPreferences();

        // The catch covers only starting the fetch; onComplete runs later, when the Task finishes,
        // so exceptions thrown inside it are not caught here.
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // A failed fetch is only logged; the saved token and the server registration
                    // are left as they were.
                    if (!task.isSuccessful()) {
                        Log.w(getTag(), "getInstanceId failed",
                              task.getException());
                        return;
                    }


                    String newDeviceToken = task.getResult()
                            .getToken();

                    String deviceToken = sharedPreferences.getString("notification_gcm_token",
                                                           "");
                    // With no saved level, "all" is sent.
                    String defaultAlarmLevel = sharedPreferences.getString("notification_alarm_level", "all");

                    if (!deviceToken.equals(newDeviceToken)) {
                        sharedPreferences.edit().putString("notification_gcm_token", newDeviceToken).apply();
                    }

                    if (!PeerController.isUsingOfflineClient()) {
                        DeviceApi.registerNotifications(newDeviceToken,
                                                        PeerController.getClientName(), defaultAlarmLevel);
                    }

                }
            });

        } catch (Exception e) {
            // If the fetch can't even be started, the saved token is dropped, so the next
            // successful run compares against an empty saved value and stores the new token.
            sharedPreferences.edit()
                    .remove("notification_gcm_token")
                    .apply();

        }

    }

}
