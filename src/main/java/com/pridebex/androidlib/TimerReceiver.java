package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridebex.phoneandroid.PhoneAndroidService;

/**
 * Receives the engine's timer alarm (TIMER_ALARM, armed by setTimer) and hands its expiry to the
 * engine while the service is up.
 */
public class TimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.timerExpiry();
	}
}
