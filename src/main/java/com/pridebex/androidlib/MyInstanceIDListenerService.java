/*
 * Reacts to an instance ID token refresh, but only when PhoneAndroidService.push_autostart returns
 * true. It then fetches a new token and hands it to PhoneAndroidService through an intent. A
 * partial wake lock, held for at most ten seconds, keeps the CPU running while the service starts.
 * Afterwards the launcher activity is opened when no PhoneAndroidActivity instance exists and
 * reported_calls returns false.
 */
package com.pridebex.androidlib;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    /**
     * Created on the first refresh and reused on later refreshes of the same service object; the
     * timed acquire releases it on its own.
     */
    private PowerManager.WakeLock startupWakeLock;

    @Override
    public void onTokenRefresh() {
        boolean autostart = PhoneAndroidService.push_autostart(this);
        Log.e(getString(R.string.app_name), "MyInstanceIDListenerService::onTokenRefresh " + String.valueOf(autostart));
        if (autostart) {
            if (null == startupWakeLock) {
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
            }
            startupWakeLock.acquire(10000);
            Intent i = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // An empty GcmInstanceIDResult marks success. On failure it carries the exception
                // message and no token extra is set, so the service can tell the two cases apart.
                i.putExtra("GcmInstanceIDResult", "");
                i.putExtra("GcmInstanceIDToken", token);
            }
            catch (Exception e) {
                i.putExtra("GcmInstanceIDResult", e.getLocalizedMessage());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
            if (null == PhoneAndroidActivity.instance() && !PhoneAndroidService.reported_calls(this)) {
                startActivity(new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
            }
        }
    }
}
