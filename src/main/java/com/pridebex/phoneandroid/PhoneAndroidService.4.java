package com.pridebex.phoneandroid;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.HmsMessaging;
import com.pridebex.androidilib.XmlIo;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.TranscodingSession;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;

public class PhoneAndroidService extends Service {
	public boolean shown_locked;
	public ArrayList<String> pendingShowIfLocked;
	public boolean registrationStateUp;
	public boolean forms;
	public boolean resetUploadPending;
	
	private Handler mHandler;
	private Notification notif;
	private NotificationManager notificationManager;
	public int gsm_use, cpu_autostart;
	private ArrayList<PendingLocalNotification> pendingLocalNotifications, presentedLocalNotifications;
	private boolean proximityNearby = false, camerasPaused = false, camerasBlanked = false;
	private ArrayList<ActiveCamera> activeCameras;
	private ArrayList<UsedCamera> usedCameras;
	private ArrayList<TranscodingSession> transcodingSessions;
	private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();
	private static String cxUseRingtone = null;
	private boolean cxCheckRingtone = false;
	private boolean cxPlayRingtone = false;

	public void update_forms_state() {
		mHandler.post(update_forms_state_runnable);
	}

    public boolean cxSupportedNatively()
    {
    	// Native call support needs API 23 or later. From API 26 it also needs MANAGE_OWN_CALLS to
    	// be granted.
    	return (Build.VERSION.SDK_INT >= 23) && (Build.VERSION.SDK_INT < 26 || getPackageManager().checkPermission("android.permission.MANAGE_OWN_CALLS", getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean cxSupported()
    {
    	return true;
    }

	public void cxSetRingtone(String melody) {
		cxUseRingtone = melody;
		cxCheckRingtone = false;
		cxPlayRingtone = true;
		// Removing the pending runnable first keeps at most one queued, so the last request (set
		// or stop) decides.
		mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
		mHandler.post(cx_start_stop_ringtone_runnable);
	}
	
	public void cxStopRingtone() {
		cxCheckRingtone = false;
		cxPlayRingtone = false;
		mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
		mHandler.post(cx_start_stop_ringtone_runnable);
	}

	private Runnable shutdown_no_response_runnable = new Runnable() {
    	public void run() {
    		if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().finish();
    		PhoneAndroidService.this.stopSelf();
    	}
	};	
	
	private boolean isShutdown;

	public void forms_event_shutdown(boolean updated) {
		Object[] args = new Object[2];
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		args[0] = "CPU/NO-CONNECTIVITY-AUTOSTART";
		// The flag is "1" only when this shutdown follows an update and a network is connected,
		// and either cpu_autostart is 1 (any network) or cpu_autostart is 0 and the network is
		// WiFi, WiMAX, Bluetooth or Ethernet. Any other cpu_autostart value always sends "0".
		args[1] = (updated && ni != null && ni.getState() == NetworkInfo.State.CONNECTED && (cpu_autostart == 1 || (cpu_autostart == 0 && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX || ni.getType() == ConnectivityManager.TYPE_BLUETOOTH || ni.getType() == ConnectivityManager.TYPE_ETHERNET)))) ? "1" : "0";
		enqueueEvent(1, args);
		isShutdown = true;

		args[0] = "CPU/SHUTDOWN";
		args[1] = "";
		enqueueEvent(1, args);
		if (resetUploadPending)
		{
    		PhoneAndroidActivity.instance().finish();
    		stopSelf();
		}
		else
		{
			// If nothing ends the service within 2000 ms of CPU/SHUTDOWN, the activity is finished
			// and the service stopped anyway.
			mHandler.postDelayed(shutdown_no_response_runnable, 2000);
		}
	}	

	public void forms_event_headset_plugged(boolean plugged) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "DSP/HEADSET-PLUGGED";
			args[1] = plugged ? "1" : "0";
			enqueueEvent(1, args);
		}
	}

	public void forms_event_headset_hook() {
		Object[] args = new Object[2];
		args[0] = "DSP/HEADSET-HOOK";
		args[1] = "";
		enqueueEvent(1, args);
	}

	public void forms_event_earpiece_proximity(boolean nearby) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "DSP/EARPIECE-PROXIMITY";
			args[1] = nearby ? "1" : "0";
			enqueueEvent(1, args);
		}
	}

	public void forms_event_dial_number(String num, String display, int mode) {
		Object[] args = new Object[2];
		args[0] = "PHONE/DIAL-NUMBER";
		// Fields are separated by newlines, so a number or display name that contains a newline
		// moves the fields that follow.
		args[1] = num + "\n" + display + "\n" + String.valueOf(mode);
		enqueueEvent(1, args);
	}

	public void forms_event_dial_sip(String sip, String display, int mode) {
		Object[] args = new Object[2];
		args[0] = "PHONE/DIAL-SIP";
		args[1] = sip + "\n" + display + "\n" + String.valueOf(mode);
		enqueueEvent(1, args);
	}

	public void forms_event_start_chat(String sip) {
		Object[] args = new Object[2];
		args[0] = "PHONE/START-CHAT";
		args[1] = sip;
		enqueueEvent(1, args);
	}

	public void forms_event_transfer_to_number(String num) {
		Object[] args = new Object[2];
		args[0] = "PHONE/TRANSFER-TO-NUMBER";
		args[1] = num;
		enqueueEvent(1, args);
	}

	public void forms_event_pbx_pridebex_data_mobility(String xml) {
		Object[] args = new Object[2];
		args[0] = "PHONE/PBX-PRIDEBEX-DATA-MOBILITY";
		args[1] = xml;
		enqueueEvent(1, args);
	}

	public void forms_event_pause_subscriptions(boolean pause) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "PHONE/PAUSE-SUBSCRIPTIONS";
			args[1] = pause ? "1" : "0";
			enqueueEvent(1, args);
		}
	}

	public void forms_event_commands(String cmds) {
		Object[] args = new Object[2];
		args[0] = "PHONE/COMMANDS";
		args[1] = cmds;
		enqueueEvent(1, args);
	}

	private void hmsSetReceiveNotifyMsg(boolean on) {
		// Push is switched only when HMS reports itself available (result 0). Otherwise the call
		// does nothing.
		if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == 0) {
			if(on) {
				HmsMessaging.getInstance(this).turnOnPush().addOnCompleteListener(new com.huawei.hmf.tasks.OnCompleteListener<Void>() {
					@Override
					public void onComplete(com.huawei.hmf.tasks.Task<Void> task) {
						if (task.isSuccessful()) {  
							Log.e(getString(R.string.app_name), "turnOnPush complete");
						} else {
							Log.e(getString(R.string.app_name), "turnOnPush failed: cause=" + task.getException().getMessage());
						}
					}
				});
			}
			else
			{
				HmsMessaging.getInstance(this).turnOffPush().addOnCompleteListener(new com.huawei.hmf.tasks.OnCompleteListener<Void>() {
					@Override
					public void onComplete(com.huawei.hmf.tasks.Task<Void> task) {
						if (task.isSuccessful()) {  
							Log.e(getString(R.string.app_name), "turnOffPush complete");
						} else {
							Log.e(getString(R.string.app_name), "turnOffPush failed: cause =" + task.getException().getMessage());
						}
					}
				});
			}
		}
	}
	
	public void forms_event_push_token(String token, String token_hms) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "PHONE/PUSH-TOKEN";
			// The regular token wins when both are given. The HMS token is used only when token is
			// null.
			args[1] = (token != null) ? ("000f" + token) : ("0014" + token_hms);
			enqueueEvent(1, args);
		}
	}

	public void forms_event_push_notification(String elm) {
		Object[] args = new Object[2];
		args[0] = "PHONE/PUSH-NOTIFICATION";
		args[1] = elm;
		enqueueEvent(1, args);
	}

	public void forms_event_expect_touches(boolean on) {
		Object[] args = new Object[2];
		args[0] = "PHONE/EXPECT-TOUCHES";
		args[1] = on ? "1" : "0";
		enqueueEvent(1, args);
	}

	public void forms_event_shown_locked(boolean on) {
		Object[] args = new Object[2];
		args[0] = "PHONE/SHOWN-LOCKED";
		args[1] = on ? "1" : "0";
		enqueueEvent(1, args);
	}

	public void forms_event_webcam_added(int camera, boolean front, int maxPixels, String reply) {
		Object[] args = new Object[5];
		args[0] = String.valueOf(camera);
		args[1] = front;
		args[2] = maxPixels;
		args[3] = reply;
		// For example, camera 0 with front false is named "Webcam0 (back)".
		args[4] = "Webcam" + String.valueOf(camera) + (front ? " (front)" : " (back)");
		enqueueEvent(5, args);
	}
	
	public void forms_event_webcam_query_result(String reply) {
		Object[] args = new Object[1];
		args[0] = reply;
		enqueueEvent(7, args);
	}
	
	public void forms_event_webcam_failed(int camera, String objCmdID) {
		Object[] args = new Object[2];
		args[0] = String.valueOf(camera);
		args[1] = objCmdID;
		enqueueEvent(8, args);
	}

	public void forms_event_cx_call_error(String callUuid, int error) {
		Object[] args = new Object[2];
		args[0] = callUuid;
		args[1] = error;
		enqueueEvent(24, args);
	}

	public void trc(String trc) {
		if (forms) {
			Object[] args = new Object[1];
			args[0] = trc;
			enqueueEvent(0, args);
		}
	}

	public boolean calls_to_display() {
		if (pendingShowIfLocked.size() != 0) return true;
		return false;
	}

	public static boolean requesting_permission(Context context) {
		if ((Build.VERSION.SDK_INT >= 23) && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			// not granted
			return true;
		}
		return PhoneAndroidActivity.requestingPermissions;
	}

	public static boolean reported_calls(Context context) {
		synchronized(cxCallData)
		{
			int i;
			// find call that is not released
			for (i = 0; i < cxCallData.size() && cxCallData.get(i).released; i++);
			if (i < cxCallData.size()) return true;
		}
		// With no live call, a pending audio permission request still counts as a reported call.
		return requesting_permission(context);
	}

	public static boolean unclaimed_calls(Context context) {
		synchronized(cxCallData)
		{
			int i;
			// find call that is neither claimed nor released
			for (i = 0; i < cxCallData.size() && (cxCallData.get(i).claimed || cxCallData.get(i).released); i++);
			return (i < cxCallData.size());
		}
	}

	public static boolean claimed_calls(Context context) {
		synchronized(cxCallData)
		{
			int i;
			// find call that is claimed but not released
			for (i = 0; i < cxCallData.size() && (!cxCallData.get(i).claimed || cxCallData.get(i).released); i++);
			return (i < cxCallData.size());
		}
	}

	public void update_notif() {
		mHandler.post(update_notif_runnable);
	}

	private void removeLocalNotification(String ref) {
		for (int i = 0; i < pendingLocalNotifications.size(); i++)
		{
			// The match is a prefix match, so one ref can remove several notifications. i is
			// stepped back after each removal so the next entry is not skipped.
			if (pendingLocalNotifications.get(i).ref.startsWith(ref))
			{
				pendingLocalNotifications.remove(i);
				i--;
			}
		}
		for (int i = 0; i < presentedLocalNotifications.size(); i++)
		{
			if (presentedLocalNotifications.get(i).ref.startsWith(ref))
			{
				presentedLocalNotifications.get(i).cancelNotify();
				// Presented notifications must also be cancelled in the NotificationManager,
				// otherwise they stay visible after leaving the list.
				notificationManager.cancel(presentedLocalNotifications.get(i).id);
				presentedLocalNotifications.remove(i);
				i--;
			}
		}
	}

	private void cancelAllLocalNotifications() {
		// cancelAll also removes the foreground notification with id 1, so it is posted again
		// right after.
		stopForegroundCompat(1);
		notificationManager.cancelAll();
		notifyWrapper(1, notif);
	}

	public void removeAllLocalNotifications() {
		pendingLocalNotifications.clear();
		presentedLocalNotifications.clear();
		cancelAllLocalNotifications();
		// Puts the service back in the foreground after the lists are emptied and everything is
		// cancelled.
		startForegroundCompat(1, notif);
	}

	public boolean no_media_call_mode() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		// gsm_use 3 always means no-media mode. gsm_use 4 means no-media mode only when no network
		// is active or the active network is not WiFi, WiMAX, Bluetooth or Ethernet.
		return (gsm_use == 3 || (gsm_use == 4 && (ni == null || (ni.getType() != ConnectivityManager.TYPE_WIFI && ni.getType() != ConnectivityManager.TYPE_WIMAX && ni.getType() != ConnectivityManager.TYPE_BLUETOOTH && ni.getType() != ConnectivityManager.TYPE_ETHERNET))));
	}

	public void update_no_media_call() {
		// The indication is sent only while registered. Otherwise nothing is sent.
		if (registrationStateUp) {
			// produce data mobility xml for No-Media-Call indication:
			StringBuilder str = new StringBuilder(1024);
			XmlIo xml_io = new XmlIo();
			// 65535: tag without parent
			int b = xml_io.add_tag(65535, "no-media-call");
			xml_io.add_attrib_bool(b, "on", no_media_call_mode());
			xml_io.encode_to_string(0, str);
			forms_event_pbx_pridebex_data_mobility(str.toString());
		}
	}

	private boolean cameraFacingFront(int camera) {
		if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			android.hardware.Camera.CameraInfo caminfo = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(camera, caminfo);
			return (caminfo.facing == 1);
		}
		else
		{
			// Without CameraInfo, camera 1 is taken to be the front camera.
			return (camera == 1);
		}
	}
	
	private void stopCamera(int id) {
		// While locked, paused, or blanked for a front camera, no camera is stopped or started.
		// startCamera then reports true as if it had worked.
		if (shown_locked || camerasPaused || (camerasBlanked && cameraFacingFront(id))) return;
		int i;
		for (i = 0; i < activeCameras.size() && activeCameras.get(i).id != id; i++);
		if (i < activeCameras.size())
		{
			ActiveCamera activeCamera = activeCameras.get(i);
			activeCamera.stop();
			activeCameras.remove(activeCamera);
		}
	}

	private boolean startCamera(int id, int width, int height, boolean hdVideo) {
		if (shown_locked || camerasPaused || (camerasBlanked && cameraFacingFront(id))) return true;
		int i;
		for (i = 0; i < activeCameras.size() && activeCameras.get(i).id != id; i++);
		// A camera that is already active is left as it is, and the call counts as success.
		if (i >= activeCameras.size())
		{
			ActiveCamera activeCamera = new ActiveCamera();
			activeCamera.id = id;
			// A new front camera takes over the current proximity state, so it starts blanked when
			// the earpiece is close.
			if (cameraFacingFront(id)) activeCamera.blankOutVideo(proximityNearby);
			activeCameras.add(activeCamera);
			return activeCamera.start(mHandler, width, height, hdVideo);
		}
		return true;
	}

	public void pauseCameras() {
		if (!camerasPaused)
		{
			// Cameras are stopped before camerasPaused is set, because stopCamera returns without
			// doing anything once camerasPaused is true.
			for (int i = 0; i < usedCameras.size(); i++) stopCamera(usedCameras.get(i).id);
			camerasPaused = true;
			// Drops any resume still waiting from an earlier resumeCameras, so a quick pause after
			// a resume stays paused.
			mHandler.removeCallbacks(resumeCamerasRunnable);
		}
	}

	public void resumeCameras() {
		if (camerasPaused)
		{
			camerasPaused = false;
			mHandler.removeCallbacks(resumeCamerasRunnable);
			// Cameras restart 2000 ms later; a pauseCameras within that time cancels the restart.
			mHandler.postDelayed(resumeCamerasRunnable, 2000);
		}
	}

	public void onProximityChange(boolean nearby) {
		// The proximity event is sent on every call. Cameras change only when the state really
		// changes.
		forms_event_earpiece_proximity(nearby);
		if (nearby != proximityNearby)
		{
			proximityNearby = nearby;
			for (int i = 0; i < activeCameras.size(); i++) if (cameraFacingFront(activeCameras.get(i).id)) activeCameras.get(i).blankOutVideo(nearby);
			// Removing the pending runnable first means a quick near/far flip within 2000 ms
			// changes nothing. The runnable is queued only when the blanked state has to change.
			mHandler.removeCallbacks(blankCamerasRunnable);
			if (nearby)
			{
				if (!camerasBlanked) mHandler.postDelayed(blankCamerasRunnable, 2000);
			}
			else
			{
				if (camerasBlanked) mHandler.postDelayed(blankCamerasRunnable, 2000);
			}
		}
	}

	public void deleteTranscodingSession(TranscodingSession session) {
		session.stop();
		transcodingSessions.remove(session);
	}
	
	public void forms_video_transcode(int obj_id, int sessionID, int timestamp, int duration, int sequenceDiff, byte[] frame, int offset, int length, int width, int height, int stride, int flags, int from, int to) {
		int i;
		for (i = 0; i < transcodingSessions.size() && transcodingSessions.get(i).sessionID != sessionID; i++);
		// A zero length closes the session and reports an all-zero result with a null frame. This
		// works even if the session is unknown.
		if (length == 0)
		{
			if (i < transcodingSessions.size()) deleteTranscodingSession(transcodingSessions.get(i));
			Object[] args = new Object[11];
			args[0] = sessionID;
			args[1] = 0;
			args[2] = 0;
			args[3] = 0;
			args[4] = 0;
			args[5] = 0;
			args[6] = null;
			args[7] = 0;
			args[8] = 0;
			args[9] = 0;
			args[10] = 0;
			enqueueEvent(11, args);
		}
		else
		{
			TranscodingSession transcodingSession;
			if (i < transcodingSessions.size())
			{
				transcodingSession = transcodingSessions.get(i);
			}
			else
			{
				// A session is created on its first non-empty frame and started before that frame
				// is transcoded.
				transcodingSession = new TranscodingSession();
				transcodingSession.sessionID = sessionID;
				transcodingSessions.add(transcodingSession);
				transcodingSession.start(mHandler);
			}
			transcodingSession.transcode(timestamp, duration, sequenceDiff, frame, offset, length, width, height, stride, flags, from, to);
		}
	}

	private static void PrepareLocalNotification(Context context, android.app.Notification.Builder notificationBuilder, PendingLocalNotification n, int type, String title, String message, String iconFile, String largeIconFile, String soundFile, String button, String accept, String reject) {
		android.net.Uri soundUri = null;
		if (soundFile != null && !soundFile.equals(""))
		{
			soundUri = android.net.Uri.parse(soundFile);
			// A sound name that does not resolve to a ringtone falls back to the default ringtone
			// for calls (type 1) and to the default notification sound otherwise.
			if (RingtoneManager.getRingtone(context, soundUri) == null) {
				if (type == 1) {
					// falling back to the default ringtone:
					try
					{
						soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
					}
					catch (SecurityException se) {}
					catch (NullPointerException npe) {}
					if (soundUri == null)
					{
						// Both lookups can give null, for example when no default is set, so the
						// chain ends with the fixed default URI.
						soundUri = RingtoneManager.getValidRingtoneUri(context);
						if (soundUri == null) {
							soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
						}
					}
				} else {
					// falling back to default notification sound:
					try
					{
						soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
					}
					catch (SecurityException se) {}
					catch (NullPointerException npe) {}
					if (soundUri == null) {
						soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
				}
			}
		}
		Intent notifIntent = new Intent(context, PhoneAndroidActivity.class);
		notifIntent.putExtra("NotificationRef", n.ref);
		// The intent's own URI is used as its data, so intents for different refs do not compare
		// equal and their PendingIntents are not merged by the system.
		notifIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent notifPendingIntent = PendingIntent.getActivity(context, n.id, notifIntent, PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(notifPendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
	        // From Android O the notification goes to the channel named after the app plus "
	        // events".
	        String channelId = context.getString(R.string.app_name) + " events";
			notificationBuilder.setChannelId(channelId);
		}
		
		if (accept != null && !accept.equals(""))
		{
			// Swiping the notification away sends action 4, the same action as the reject button.
			Intent deleteIntent = new Intent("android.intent.action.MAIN").setClass(context, PhoneAndroidService.class);
			deleteIntent.putExtra("NotificationRef", n.ref);
			deleteIntent.putExtra("NotificationAction", 4);
			deleteIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent deletePendingIntent = PendingIntent.getService(context, n.id, deleteIntent, PendingIntent.FLAG_ONE_SHOT);
			notificationBuilder.setDeleteIntent(deletePendingIntent);
		}
		notificationBuilder.setSmallIcon(com.pridebex.clientandroid13r2.R.drawable.status_registered);
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		// a custom sound replaces the default sound
		notificationBuilder.setDefaults((soundFile != null && !soundFile.equals("") && !soundFile.equals("*")) ? (Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS) : (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS));
		if (soundUri != null) notificationBuilder.setSound(soundUri);
		notificationBuilder.setOngoing(false);
		notificationBuilder.setAutoCancel(false);
			
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			if (accept != null && !accept.equals(""))
			{
				Intent acceptIntent = new Intent("android.intent.action.MAIN").setClass(context, PhoneAndroidService.class);
				acceptIntent.putExtra("NotificationRef", n.ref);
				acceptIntent.putExtra("NotificationAction", 3);
				acceptIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				Intent rejectIntent = new Intent("android.intent.action.MAIN").setClass(context, PhoneAndroidService.class);
				rejectIntent.putExtra("NotificationRef", n.ref);
				rejectIntent.putExtra("NotificationAction", 4);
				rejectIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				// Action codes sent back to the service: 2 for the single button, 3 for accept, 4
				// for reject.
				notificationBuilder.addAction((type == 1) ? com.pridebex.clientandroid13r2.R.drawable.ic_hangup : com.pridebex.clientandroid13r2.R.drawable.ic_close, reject, PendingIntent.getService(context, n.id, rejectIntent, PendingIntent.FLAG_ONE_SHOT));
				notificationBuilder.addAction((type == 1) ? com.pridebex.clientandroid13r2.R.drawable.ic_hookoff : com.pridebex.clientandroid13r2.R.drawable.ic_check, accept, PendingIntent.getService(context, n.id | 1, acceptIntent, PendingIntent.FLAG_ONE_SHOT));
			}
			else if (button != null && !button.equals(""))
			{
				Intent buttonIntent = new Intent("android.intent.action.MAIN").setClass(context, PhoneAndroidService.class);
				buttonIntent.putExtra("NotificationRef", n.ref);
				buttonIntent.putExtra("NotificationAction", 2);
				buttonIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				// The single button is offered only when no accept text is given.
				notificationBuilder.addAction((type == 1) ? com.pridebex.clientandroid13r2.R.drawable.ic_hangup : (type == 2) ? com.pridebex.clientandroid13r2.R.drawable.ic_message : com.pridebex.clientandroid13r2.R.drawable.ic_check, button, PendingIntent.getService(context, n.id, buttonIntent, PendingIntent.FLAG_ONE_SHOT));
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			notificationBuilder.setCategory((type == 1) ? android.app.Notification.CATEGORY_CALL : (type == 2) ? android.app.Notification.CATEGORY_MESSAGE : android.app.Notification.CATEGORY_EVENT);
			notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
	}
}
