/*
 * Forwards each received broadcast to the running PhoneAndroidActivity's onExitAlarm after logging
 * it; when no activity instance exists, the broadcast is only logged.
 */
package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.R;

public class ExitReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
     	Log.e(context.getString(R.string.app_name), "ExitReceiver::onReceive");
     	
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onExitAlarm();
		
	}
		
}
