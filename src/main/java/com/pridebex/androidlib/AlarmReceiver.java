package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.pridebex.phoneandroid.PhoneAndroidService;

/**
 * Starts the service again: on the reset alarm that an unexpected destroy schedules, and at boot
 * or on a connectivity change when the autostart setting allows it.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean start;
		if (PhoneAndroidService.resetAlarmIntent.equals(action))
			start = true;
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
			start = PhoneAndroidService.boot_autostart(context);
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			start = PhoneAndroidService.connectivity_autostart(context);
		else
			start = false;
		if (start && !PhoneAndroidService.isReady()) {
			Intent launchIntent = new Intent(Intent.ACTION_MAIN).setClass(context, PhoneAndroidService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(launchIntent);
			else
				context.startService(launchIntent);
		}
	}
}
