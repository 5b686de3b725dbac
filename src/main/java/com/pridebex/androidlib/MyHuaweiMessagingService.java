/*
 * Receives Huawei push tokens and messages and, only when PhoneAndroidService.push_autostart
 * allows it, passes them on to PhoneAndroidService on a start intent, holding a 10 s partial wake
 * lock while the service starts. Tokens go under GcmInstanceIDHmsToken, and a message's data
 * travels as one payloadData extra rather than one extra per key as in the other receivers. For
 * messages, PhoneAndroidService.onMessageReceived decides whether the service starts at all.
 * LauncherActivity is opened when no PhoneAndroidActivity exists and no calls were reported. Send
 * and token errors are only logged, and the token error is then passed to the base class.
 */
package com.pridebex.androidlib;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.huawei.hms.push.SendException;
import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

@TargetApi(Build.VERSION_CODES.M)
public class MyHuaweiMessagingService extends HmsMessageService {
    /**
     * Created on first use and reused; each 10 s acquire ends on its own timeout.
     */
    private android.os.PowerManager.WakeLock startupWakeLock;

    @Override
    public void onNewToken(String token) {
        // With autostart off, the token is only logged.
        boolean autostart = PhoneAndroidService.push_autostart(this);
        Log.e(getString(R.string.app_name), "MyHuaweiMessagingService::onNewToken " + String.valueOf(autostart));
        if (autostart) {
            if (startupWakeLock == null) {
                android.os.PowerManager powerManager = (android.os.PowerManager) getSystemService(POWER_SERVICE);
                startupWakeLock = powerManager.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
            }
            startupWakeLock.acquire(10 * 1000);

            // The empty result marks success, and the HMS token has its own key so the service can
            // tell it from FCM and GCM tokens.
            Intent activityIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            activityIntent.putExtra("GcmInstanceIDResult", "");
            activityIntent.putExtra("GcmInstanceIDHmsToken", token);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(activityIntent);
            } else {
                startService(activityIntent);
            }
            // The activity and reported_calls checks run after the service start is requested,
            // unlike the message path, which reads reported_calls before its check.
            if (PhoneAndroidActivity.instance() == null && !PhoneAndroidService.reported_calls(this)) 
                startActivity(new Intent().setClass(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
		// A null message is logged and ignored, so nothing below handles null.
		if (message == null) {
        	Log.e(getString(R.string.app_name), "MyHuaweiMessagingService::onMessageReceived null");
		    return ;
		}

        String from = message.getFrom();
        boolean autostart = PhoneAndroidService.push_autostart(this);

        Log.e(getString(R.string.app_name), "MyHuaweiMessagingService::onMessageReceived " + String.valueOf(autostart) + " " + String.valueOf(PhoneAndroidActivity.instance() != null) + " " + String.valueOf(PhoneAndroidService.reported_calls(this)));

        if (autostart) {
            Intent activityIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
            activityIntent.putExtra("GcmInstanceIDResult", "");
            activityIntent.putExtra("GcmMessageReceived", "");
            // The payload from getData goes whole into a single extra; the service has to parse
            // it, since no per-key extras are added.
            activityIntent.putExtra("payloadData", message.getData());

            // Captured before PhoneAndroidService.onMessageReceived runs, so the launcher check
            // uses the earlier value.
            boolean claim = PhoneAndroidService.reported_calls(this);
            // Only a true result leads to the wake lock, the service start and the possible
            // launcher start.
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

    @Override
    public void onMessageSent(String msgId) {
        Log.e(getString(R.string.app_name), "MyHuaweiMessagingService::onMessageSent " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        // The error code is read by casting the exception to the HMS SendException type.
        Log.e(getString(R.string.app_name), "MyHuaweiMessagingService::onSendError " + msgId + ", ErrCode:" + ((SendException)exception).getErrorCode() + ", description:" + exception.getMessage());
    }

    @Override
    public void onTokenError(Exception e) {
        Log.e(getString(R.string.app_name), "MyHuaweiMessagingService::onTokenError description:" + e.getMessage());
        // After logging, the error is still handed to the base class handling.
        super.onTokenError(e);
    }
}
