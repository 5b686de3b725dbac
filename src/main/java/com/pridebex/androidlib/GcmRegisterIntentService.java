/*
 * Handles each queued intent on the IntentService worker thread. It does nothing unless
 * push_autostart allows it. Otherwise it holds a partial wake lock for up to ten seconds and
 * fetches a GCM token through InstanceID. It then starts PhoneAndroidService with the token or the
 * error text, plus any received message. Last, it opens LauncherActivity in a new task when no
 * PhoneAndroidActivity instance exists and reported_calls returns false.
 */
package com.pridebex.androidlib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.google.android.gms.iid.InstanceID;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class GcmRegisterIntentService extends IntentService {
    /**
     * Created on the first handled intent and reused for later ones; each acquire carries a
     * timeout, so no explicit release is needed.
     */
    private PowerManager.WakeLock startupWakeLock;

    public GcmRegisterIntentService() {
        super("GcmRegisterIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
    	if (!PhoneAndroidService.push_autostart(this)) {
    		/*
    		 * We do not start listening on push
    		 */
    		return;
    	}
    	/*
    	 * Acquire Wakelock to startup the PhoneAndroidService if necessary
    	 */
    	if (startupWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
    	}
        // The ten-second timeout releases the lock on its own, keeping the CPU awake while the
        // token fetch and the service start below run.
        startupWakeLock.acquire(10L * 1000L); // 10 sec
    	/*
    	 * Get GCM Message from Intent
    	 */
    	String gcmMessage = intent.getStringExtra("GcmMessageReceived");
        String gcmToken = null;
    	/*
    	 * Get GCM Token
    	 */
        Intent startupIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            gcmToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            // An empty result string marks success; on failure the catch stores the exception's
            // message instead and no token extra is set.
            startupIntent.putExtra("GcmInstanceIDResult", "");
            startupIntent.putExtra("GcmInstanceIDToken", gcmToken);
        }
        catch (Exception e) {
            startupIntent.putExtra("GcmInstanceIDResult", e.getLocalizedMessage());
        }
    	/*
    	 * Start Service, putting message if available
    	 */
        if (gcmMessage != null) {
        	startupIntent.putExtra("GcmMessageReceived", gcmMessage);
        }
		// From Android 8 (API 26) a service started from the background must use
		// startForegroundService, and the started service is expected to call startForeground soon
		// after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.startForegroundService(startupIntent);
		}
		else {
			this.startService(startupIntent);
		}
    	/*
    	 * Start LauncherActity if necessary
    	 */
        if (PhoneAndroidActivity.instance() == null && !PhoneAndroidService.reported_calls(this)) {
    		// NEW_TASK is required because a service has no activity task to start into;
    		// NO_USER_ACTION marks the launch as not user-initiated.
    		Intent launchIntent = new Intent()
		    		.setClass(this, LauncherActivity.class)
		    		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    		startActivity(launchIntent);
        }
    }

    @Override
    public synchronized void onDestroy() {
    	super.onDestroy();
    }
}
