package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pridebex.phoneandroid.PhoneAndroidActivity;

/**
 * Hands a headset button's key events to the main window, which toggles the hook on each press.
 * The broadcast is ordered and this receiver takes it first, so it is ended here and a press is
 * handled once.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (event == null) return;
		if (event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return;
		if (PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onRemoteControl(event);
		if (isOrderedBroadcast())
			abortBroadcast();
	}
}
