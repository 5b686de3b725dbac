package com.pridebex.androidlib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The settings screen that the engine offers the user, so that the app may start and ring in the
 * background: the settings of the app's notification channel when channels exist and are asked
 * for, else the app's details.
 */
public class AutostartSettingsApp {
	private Context context;
	private String[] channels;
	private boolean channelSettings;

	public AutostartSettingsApp(Context context, String[] channels, boolean channelSettings) {
		this.context = context;
		this.channels = channels;
		this.channelSettings = channelSettings;
	}

	private boolean useChannelSettings() {
		return channelSettings && channels.length != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	public String name() {
		return useChannelSettings() ? "Notification settings" : "App info";
	}

	/**
	 * Opens the screen. A non-empty value names the channel to show, else the first one is shown.
	 */
	public void start(String value) {
		Intent intent;
		if (useChannelSettings()) {
			intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
					.putExtra(Settings.EXTRA_CHANNEL_ID, value != null && value.length() != 0 ? value : channels[0]);
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		}
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
