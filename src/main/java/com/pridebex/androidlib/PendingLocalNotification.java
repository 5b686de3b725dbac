/*
 * Shows a notification whose large icon is downloaded first. loadIconNotify starts a background
 * task that fetches and decodes the icon URL, then posts the builder under id on the main thread,
 * with or without the icon. Set id before calling loadIconNotify, since the task copies it when it
 * is created. cancelNotify cancels only the most recent task and does not interrupt it.
 */
package com.pridebex.androidlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class PendingLocalNotification {
	public String ref;
	public int id;
	private LoadIconTask loadIconTask = null;
	
	public void loadIconNotify(NotificationManager notificationManager, Notification.Builder notificationBuilder, String icon_url) {
		loadIconTask = new LoadIconTask(notificationManager, id, notificationBuilder);
		loadIconTask.execute(new String[] { icon_url });
	}

	private class LoadIconTask extends AsyncTask<String, Void, Bitmap> {
		NotificationManager notificationManager;
		int notif_id;
		Notification.Builder notificationBuilder;

		public LoadIconTask(NotificationManager notificationManager, int notif_id, Notification.Builder notificationBuilder) {
			this.notificationManager = notificationManager;
			this.notif_id = notif_id;
			this.notificationBuilder = notificationBuilder;
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bmp = null;
			try {
				URL url = new URL(args[0]);
				// A malformed URL, a network error or data that cannot be decoded all leave bmp
				// null.
				bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
			}
			catch (MalformedURLException e) { }
			catch (IOException ioe) { }
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (null != result) {
				notificationBuilder.setLargeIcon(result);
			}
			// Posts even when the download failed, just without a large icon. After cancel(false),
			// this method is skipped because onCancelled runs instead.
			notificationManager.notify(notif_id, notificationBuilder.build());
		}
	}

	public void cancelNotify() {
		if (null != loadIconTask) {
			loadIconTask.cancel(false);
		}
	}
}
