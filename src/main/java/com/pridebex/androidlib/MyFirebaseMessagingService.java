/*
 * Receives Firebase tokens and messages and, only when PhoneAndroidService.push_autostart allows
 * it, passes them on to PhoneAndroidService as extras on a start intent, holding a 10 s partial
 * wake lock while the service starts. For messages, the service's static onMessageReceived decides
 * first whether the service is started at all. After a start, LauncherActivity is also opened when
 * no PhoneAndroidActivity instance exists and reported_calls is false.
 */
package com.pridebex.androidlib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.M)
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Created on first need and reused; each acquire has a 10 s timeout, so the lock releases
     * itself without an explicit release.
     */
    private android.os.PowerManager.WakeLock startupWakeLock;

    @Override
    public void onNewToken(String token) {
        // With autostart off, a new token is only logged and never forwarded.
        boolean autostart = PhoneAndroidService.push_autostart(this);
        Log.e(getString(R.string.app_name), "MyFirebaseMessagingService::onNewToken " + String.valueOf(autostart));
        if (autostart) {
            if (startupWakeLock == null) {
                android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                startupWakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
            }
            startupWakeLock.acquire(10 * 1000);

            Intent activityIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            // An empty result marks success; the FCM token goes under its own key, unlike the GCM
            // and HMS receivers, which use GcmInstanceIDToken and GcmInstanceIDHmsToken.
            activityIntent.putExtra("GcmInstanceIDResult", "");
            activityIntent.putExtra("GcmInstanceIDFcmToken", token);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(activityIntent);
            } else {
                startService(activityIntent);
            }
            if (PhoneAndroidActivity.instance() == null && !PhoneAndroidService.reported_calls(this)) 
                startActivity(new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        boolean autostart = PhoneAndroidService.push_autostart(this);
    
        Log.e(getString(R.string.app_name), "MyFirebaseMessagingService::onMessageReceived " + String.valueOf(autostart) + " " + String.valueOf(PhoneAndroidActivity.instance() != null) + " " + String.valueOf(PhoneAndroidService.reported_calls(this)));
        if (autostart) {
            Intent activityIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            activityIntent.putExtra("GcmInstanceIDResult", "");
            activityIntent.putExtra("GcmMessageReceived", "");
            // Each data entry becomes a string extra added after the fixed ones, so a data key
            // such as GcmMessageReceived would overwrite the fixed value.
            for (Map.Entry<String,String> entry : data.entrySet()) 
                activityIntent.putExtra(entry.getKey(), entry.getValue());
    
            // Read before PhoneAndroidService.onMessageReceived runs, so the launcher check below
            // uses the value from before that call.
            boolean claim = PhoneAndroidService.reported_calls(this);
            // When this returns false, no wake lock is taken, the service is not started and the
            // message goes no further here.
            if (PhoneAndroidService.onMessageReceived(this, activityIntent)) {
                if (startupWakeLock == null) {
                    android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                    startupWakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
                }
                startupWakeLock.acquire(10 * 1000);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(activityIntent);
                } else {
                    startService(activityIntent);
                }
            
                if (PhoneAndroidActivity.instance() == null && !claim) 
                    startActivity(new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
            }
        }
    }
}
