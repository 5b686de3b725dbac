/*
 * Receives legacy GCM messages and, when PhoneAndroidService.push_autostart allows it, fetches the
 * current instance token, copies the message's string values onto a service start intent, and lets
 * PhoneAndroidService.onMessageReceived decide whether to start the service under a 10 s partial
 * wake lock. LauncherActivity is opened as in the other push receivers, when no
 * PhoneAndroidActivity exists and no calls were reported beforehand.
 */
package com.pridebex.androidlib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

@TargetApi(Build.VERSION_CODES.M)
public class MyGcmListenerService extends GcmListenerService {
    /**
     * Lazily created and reused across messages, and each acquire times out after 10 s.
     */
    private android.os.PowerManager.WakeLock startupWakeLock;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        boolean autostart = PhoneAndroidService.push_autostart(this);
        Log.e(getString(R.string.app_name), "MyGcmListenerService::onMessageReceived " + String.valueOf(autostart) + " " + String.valueOf(PhoneAndroidActivity.instance() != null) + " " + String.valueOf(PhoneAndroidService.reported_calls(this)));
        if (autostart) {
            Intent activityIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                // The token is fetched on every message; if that throws, the exception message
                // replaces the empty success marker and no token extra is set, but the message is
                // still forwarded.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                activityIntent.putExtra("GcmInstanceIDResult", "");
                activityIntent.putExtra("GcmInstanceIDToken", token);
            }
            catch (Exception e) {
                activityIntent.putExtra("GcmInstanceIDResult", e.getLocalizedMessage());
            }
            activityIntent.putExtra("GcmMessageReceived", "");
            // Only String values are copied; values of any other type in the bundle are dropped.
            for (final String key : data.keySet()) {
                final Object value = data.get(key);
                if (String.class.isAssignableFrom(value.getClass())) activityIntent.putExtra(key, (String)value);
            }

            // Captured before PhoneAndroidService.onMessageReceived, so the launcher decision uses
            // the state from before that call.
            boolean claim = PhoneAndroidService.reported_calls(this);
            // A false result means no wake lock and no service start for this message.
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
