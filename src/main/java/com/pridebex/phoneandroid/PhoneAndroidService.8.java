package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import com.pridebex.androidilib.XmlIo;
import com.pridebex.androidlib.AlarmReceiver;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service
{
	private AlarmManager alarmManager;
	private AudioManager audioManager;
	private BluetoothA2dp bluetoothA2dpProxy;
	private BluetoothHeadset bluetoothHeadsetProxy;
	public boolean headsetPresent;
	public boolean speakerphoneMode;
	public boolean handsetMode;
	public boolean headsetMode;
	private Handler mHandler;
	public int bluetooth_headset_mode;
	private boolean bluetooth_audio_toggling;
	public boolean callPresentation;
	public boolean callPresentationExtended;
	public boolean expect_touches;
	public boolean shown_locked;
	public boolean screenWasOnState;
	public boolean communicationUp;
	public boolean videoUp;
	public boolean uploadStart;
	public boolean uploadComplete;
	public boolean resetUploadPending;
	public boolean forms;
	public String mobility_device_id;
	public String mobility_phone_number;
	public boolean powerPlugged;
	public boolean registrationStateUp;
	public boolean screenIsOn;
	public int display_on_if_charging;
	public boolean docking_switches_hook;

	private PowerManager.WakeLock videoWakeLock;

	public boolean bluetoothHeadsetHangup;

	public int gsm_call_method;

	private IntentFilter batteryChangedFilter;

	private boolean newPlugged;

	public int ExternalCallState;

	public static boolean choosingDialer;
	public boolean dialingGSM;

	private static PhoneAndroidService instance;

	private static PhoneAccountHandle cxAccountHandle;

	private ArrayList<UsedCamera> usedCameras;

	private Notification notif;
	private PendingIntent notifContentIntent;
	private NotificationManager notificationManager;
	private String notificationText;
	private String notificationTitle;
	private String lastNotificationText;
	private int lastNotificationIcon;
	private int lastNotificationNumber;

	private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;

	
	public void registrationState(int state)
	{
		boolean prev_enable_dial_intent;
		
		// The value is sampled before the state changes, so update_dial_intent_enabled runs only
		// when the result actually flips. Any state other than 1 counts as not registered.
		prev_enable_dial_intent = enable_dial_intent();

		switch (state)
		{
			case 0:
				registrationStateUp = false;
				break;
			case 1:
				registrationStateUp = true;
				break;
			default:
				registrationStateUp = false;
				break;
		}

		if(enable_dial_intent() != prev_enable_dial_intent)
			update_dial_intent_enabled();

		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().registrationState();

		update_no_media_call();
	}

	private boolean shouldVibrateWhenRinging()
	{
		// no vibration while a cellular call is off-hook
		return ExternalCallState != TelephonyManager.CALL_STATE_OFFHOOK
		&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
		&& (
				audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
				|| audioManager.getStreamVolume(
						AudioManager.STREAM_RING) == 0
						|| (android.os.Build.VERSION.SDK_INT < 23 && audioManager
								.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON)
								|| Settings.System.getInt(getContentResolver(),
										Settings.System.VIBRATE_WHEN_RINGING, 0) == 1);
	}

	private void updateVibrator()
	{
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		if(callPresentation && shouldVibrateWhenRinging() && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			vibrator.vibrate(new long[]{0,500,500,500}, 2);
		else if(callPresentation && shouldVibrateWhenRinging() && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			vibrator.vibrate(new long[]{0,1000,3000,1000}, 2);
		else
			vibrator.cancel();
	}

	public void setCallPresentationActivity(Class<? extends Activity> callPresentationActivity)
	{
		this.callPresentationActivity = callPresentationActivity;
		Intent notifIntent = new Intent(this, this.callPresentationActivity);
		notifIntent.putExtra("NotificationRef", "00000000000000000000000000000001");
		// PendingIntent matching ignores extras, so the whole intent, extras included, is stored
		// as its data. This makes a different activity class or extras yield a distinct
		// PendingIntent.
		notifIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
		notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
	}

	public void onCallPresentationStart()
	{
		updateScreenWasOn();
		mHandler.post(update_expect_touches_runnable);
		// This must come before callPresentation is set, since clearPhoneModes clears that flag
		// and schedules the end runnable when it is true.
		clearPhoneModes();
		callPresentation = true;
		callPresentationExtended = true;
		update_forms_state();
		updateVibrator();

		KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The activity is only brought up when the keyguard is not restricting input.
		if(!myKM.inKeyguardRestrictedInputMode())
		{
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
		}

		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCallPresentationStart();
		
		// This runs last because clearPhoneModes above may just have posted the end runnable for a
		// presentation already in progress. A new presentation within the 1 s delay also cancels
		// the pending end.
		mHandler.removeCallbacks(call_presentation_end_runnable);
	}
	
	public void onCallPresentationEnd()
	{
		callPresentation = false;
		update_forms_state();
		updateVibrator();
		if(!shown_locked)
		{
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
		}

		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCallPresentationEnd();

		mHandler.postDelayed(call_presentation_end_runnable, 1000);
	}
	
	public void onCommunicationStart()
	{
		updateScreenWasOn();
		mHandler.post(update_expect_touches_runnable);
		communicationUp = true;

		KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if(!myKM.inKeyguardRestrictedInputMode())
		{
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
		}

		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCommunicationStart();
		
		update_forms_state();
		update_notif();
		
		if(android.os.Build.VERSION.SDK_INT >= 21)
			MyConnectionService.setIncomingCallsActive();
	}
	
	public void onCommunicationEnd()
	{
	    communicationUp = false;
	    if(PhoneAndroidActivity.instance() != null)
	    	PhoneAndroidActivity.instance().onCommunicationEnd();
	    
	    update_forms_state();
	    update_notif();
	}
	
	public void doStartActivity()
	{
		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
	}
	
	public void onHandsetStart()
	{
		clearPhoneModes();
		handsetMode = true;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHandsetStart();
	}
	
	public void onHandsetEnd()
	{
		handsetMode = false;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHandsetEnd();
	}

	public void onSpeakerphoneStart()
	{
		clearPhoneModes();
		speakerphoneMode = true;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onSpeakerphoneStart();
	}

	public void onSpeakerphoneEnd()
	{
		speakerphoneMode = false;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onSpeakerphoneEnd();
	}

	public void onHeadsetStart()
	{
		clearPhoneModes();
		headsetMode = true;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHeadsetStart();
	}
	
	public void onHeadsetEnd()
	{
		headsetMode = false;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onHeadsetEnd();
	}

	/**
	 * The handset, speakerphone and headset modes are exclusive. Every on*Start call clears all of
	 * them first.
	 */
	private void clearPhoneModes()
	{
		if(callPresentation)
		{	
			callPresentation = false;
			mHandler.postDelayed(call_presentation_end_runnable, 1000);
		}
		handsetMode = false;
		speakerphoneMode = false;
		headsetMode = false;
		update_forms_state();
		updateVibrator();
	}

	public void onVideoStart()
	{
		// The videoUp guard pairs each acquire with one release, even when start or end repeats.
		if(!videoUp)
		{
			videoUp = true;
			videoWakeLock.acquire();
		}
	}

	public void onVideoEnd()
	{
		if(videoUp)
		{
			videoUp = false;
			if(videoWakeLock.isHeld())
				videoWakeLock.release();
		}
	}
	
	public void onUploadStart()
	{
		uploadStart = true;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onUploadChange();
	}

	public void onUploadComplete(boolean complete)
	{
		uploadStart = false;
		uploadComplete = complete;
		if(complete && forms){
			update_notif();
		}
			
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onUploadChange();
	}
  	

	private boolean prevHeadset = false;
	
	private Runnable onHeadsetChangeRunnable = new Runnable()
	{
		public void run()
		{
			onHeadsetChange();
		}
	};

	// only posts the notification when text, icon or number differ from the last one posted
	private synchronized void notifyWrapper(int id, Notification notification)
	{
		// Only text, icon and number decide a repost, so a change to flags or time alone is not
		// shown. Nothing is posted while instance is null.
		if(instance != null)
		{
			if(!notificationText.equals(lastNotificationText)
				|| notif.icon != lastNotificationIcon
				|| notif.number != lastNotificationNumber)
			{
				lastNotificationText = notificationText;
				lastNotificationIcon = notif.icon;
				lastNotificationNumber = notif.number;
				notificationManager.notify(id, notification);
			}
		}
	}

	public void onResetNotify(boolean upload_pending)
	{
		// A reset notification cancels the pending no-response shutdown. Without a pending upload
		// the service stops itself.
		mHandler.removeCallbacks(shutdown_no_response_runnable);

		resetUploadPending = upload_pending;

		if(upload_pending)
		{
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			if(PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onResetNotify();

			notif.when = System.currentTimeMillis();
			notif.flags = Notification.FLAG_ONGOING_EVENT;
			notif.defaults = Notification.DEFAULT_ALL;
			notif.audioStreamType = Notification.DEFAULT_ALL;
			notif.icon = status_icons[1];
			notif.number = 0;
			notificationText = "";
			notifSetLatestEventInfo(this, notificationTitle,
					notificationText, notifContentIntent);
			notifyWrapper(1, notif);
		}
		else
		{
			if(PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onResetNotify();

			this.stopSelf();
		}
	}

	public void onResetCompleted()
	{	
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onResetCompleted();
	}
	
	public void onPowerConnected()
	{
		// Repeated connect events are ignored until a disconnect clears powerPlugged.
		if(!powerPlugged)
		{
			powerPlugged = true;
			update_expect_touches(false);
			if(!shown_locked && (docking_switches_hook || display_on_if_charging != 0) && !reported_calls(this))
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
	  		if(PhoneAndroidActivity.instance() != null)
	  			PhoneAndroidActivity.instance().onPowerConnected();
		}
	}

	private void pollBattery()
	{
		boolean plugged;
		try
		{
			Intent batteryStatus = registerReceiver(null, batteryChangedFilter);
			// With a null receiver this returns the sticky battery intent. A null result counts as
			// unplugged, and a missing EXTRA_PLUGGED (-1) counts as plugged.
			plugged = batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
			// Only a change in plugged state is posted, so repeated polls with the same state do
			// nothing.
			if(newPlugged ^ plugged)
			{
				newPlugged = plugged;
				mHandler.post(onPowerConnectedRunnable);
			}
		}
		// sometimes this throws an exception ! 
		catch(RuntimeException e)
		{
		}
	}
	
	public void onPowerDisconnected()
	{
		trc("onPowerDisconnected " + String.valueOf(powerPlugged));
		if(powerPlugged)
		{
			powerPlugged = false;
			// Touches are expected again only if the screen was off when the last presentation or
			// communication started.
			update_expect_touches(!screenWasOnState);
			if(!shown_locked && (docking_switches_hook || display_on_if_charging != 0) && !reported_calls(this))
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
	  		if(PhoneAndroidActivity.instance() != null)
	  			PhoneAndroidActivity.instance().onPowerDisconnected();
		}
	}

	public void onHeadsetChange()
	{
		headsetPresent = headsetConnected || audioManager.isBluetoothA2dpOn();
		// On SDK 11 and later the profile proxies replace the first estimate. If they throw
		// SecurityException, that estimate stands.
		if(Integer.parseInt(Build.VERSION.SDK) >= 11)
		{
			try
			{
				headsetPresent = !(bluetoothHeadsetProxy == null 
						|| bluetoothHeadsetProxy.getConnectedDevices().isEmpty())
						|| !(bluetoothA2dpProxy == null
								|| bluetoothA2dpProxy.getConnectedDevices().isEmpty());
			}
			catch(SecurityException e)
			{
			}
		}

		// Listeners are told only on a real change. Without an activity, the forms event is sent
		// only on SDK 11 and later.
		if(headsetPresent ^ prevHeadset)
		{
			prevHeadset = headsetPresent;
	  		if(PhoneAndroidActivity.instance() != null)
	  			PhoneAndroidActivity.instance().onHeadsetChange();
			else if(Integer.parseInt(Build.VERSION.SDK) >= 11)
			{
				forms_event_headset_plugged(headsetPresent);
			}
		}
	}

	private void pollHeadset()
	{
		mHandler.post(onHeadsetChangeRunnable);
	}

	public void onBluetoothStateChange(int state)
	{
		// A device still connecting already counts as a connected headset.
		headsetConnected = state == BluetoothAdapter.STATE_CONNECTING
				|| state == BluetoothAdapter.STATE_CONNECTED;
		onHeadsetChange();
	}

	public void onBluetoothConnectionChange(Parcelable device, int state, int prev_state)
	{
		headsetConnected = state == BluetoothProfile.STATE_CONNECTING
				|| state == BluetoothProfile.STATE_CONNECTED;
		onHeadsetChange();
	}

	public void onBluetoothAudioChange(Parcelable device, int state, int prev_state)
	{
		if(cxAccountHandle != null && android.os.Build.VERSION.SDK_INT >= 21)
		{
			TelecomManager tm = (TelecomManager) getSystemService(TELECOM_SERVICE);
			try
			{
				List<PhoneAccountHandle> enabledAccounts = tm.getCallCapablePhoneAccounts();
				int i;
				for(i = 0; i < enabledAccounts.size(); i++)
				{
					if(enabledAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName())
					&& enabledAccounts.get(i).getId().equals(cxAccountHandle.getId()))
						break;
				}
				// audio changes are left to the connection service when its account is enabled
				if(i < enabledAccounts.size())
				{
					return;
				}
			}
			catch(SecurityException e)
			{
			}
		}

		bluetoothHeadsetHangup = false;
		if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED
		&& prev_state == BluetoothHeadset.STATE_AUDIO_CONNECTED
		&& (
				bluetooth_headset_mode == 0
				|| bluetooth_headset_mode == 1 && !bluetooth_audio_toggling
				)
				&& PhoneAndroidActivity.instance() != null
				)
			if(callPresentation)
				PhoneAndroidActivity.instance().onHeadsetPickup();
		else if(callPresentationExtended)
			bluetoothHeadsetHangup = true;
		else
			PhoneAndroidActivity.instance().onHeadsetHangup();

		// In mode 1, audio that connects after connecting opens a 2 s window. A disconnect inside
		// that window restarts SCO instead of counting as a pickup or hangup, because the
		// condition above excludes it while toggling.
		if(bluetooth_headset_mode == 1)
		{
			if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED
			&& prev_state == BluetoothHeadset.STATE_AUDIO_CONNECTING)
			{
				bluetooth_audio_toggling = true;
				mHandler.postDelayed(bluetooth_audio_runnable, 2000);
			}
			else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED
			&& bluetooth_audio_toggling)
			{
				bluetooth_audio_toggling = false;
				mHandler.removeCallbacks(bluetooth_audio_runnable);
				trc("restartBluetoothSco");
				audioManager.stopBluetoothSco();
				audioManager.startBluetoothSco();
			}
		}
	}

	public void onBluetoothPlayingChange(Parcelable device, int state, int prev_state)
	{
		if(state == BluetoothA2dp.STATE_PLAYING
		&& prev_state == BluetoothA2dp.STATE_NOT_PLAYING
				&& PhoneAndroidActivity.instance() != null)
		{
		}
	}

	public void onBluetoothVendorEvent(Parcelable device, String command, int type, Parcelable arg)
	{
		if(PhoneAndroidActivity.instance() != null)
		{
			PhoneAndroidActivity.instance().onHeadsetVendorEvent(command);
		}
	}

	private Runnable bluetooth_audio_runnable = new Runnable()
	{
		public void run()
		{
			bluetooth_audio_toggling = false;
		}
	};

	public void update_expect_touches(boolean new_expect_touches)
	{
		// The forms event fires only on change, but the lock state is always rechecked.
		if(expect_touches ^ new_expect_touches)
		{
			expect_touches = new_expect_touches;
			forms_event_expect_touches(expect_touches);
		}
		update_shown_locked();
	}

	private Runnable update_expect_touches_runnable = new Runnable()
	{
			public void run()
		{
			update_expect_touches(!powerPlugged && !screenWasOnState);
		}
	};
	
	public void update_shown_locked()
	{
		KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
 		if(myKM.inKeyguardRestrictedInputMode() ^ shown_locked)
 		{
			shown_locked = !shown_locked;
			forms_event_shown_locked(shown_locked);
 			// On unlock, every camera in usedCameras is restarted with its stored size and HD
 			// setting.
 			if(!shown_locked)
 			{
 				for(int i = 0; i < usedCameras.size(); i++)
 				{
 					startCamera(usedCameras.get(i).id,
 							usedCameras.get(i).preferredWidth,
 							usedCameras.get(i).preferredHeight,
 							usedCameras.get(i).hdVideo);
 				}
 			}
 		}
	}

	private Runnable shutdown_no_response_runnable = new Runnable()
	{
		public void run()
		{
			if(PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().finish();
			stopSelf();
		}
	};

	public void onUserPresent()
	{
		update_expect_touches(false);
		if(calls_to_display() && !requesting_permission(this))
		{
			startActivity(new Intent().setClass(instance(), instance().callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			if(PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().onUserPresent();
		}
	}

	private void updateScreenWasOn()
	{
        // From SDK 7 the real screen state is read; older versions use the tracked screenIsOn.
        if(android.os.Build.VERSION.SDK_INT >= 7)
        {
            PowerManager pm;
       		pm = (PowerManager) getSystemService(POWER_SERVICE);
            screenWasOnState = pm.isScreenOn();
        }
        else
        	screenWasOnState = screenIsOn;
	}

    public boolean screenWasOn()
    {
    	return screenWasOnState;
    }

	private boolean headsetConnected = false;

	public void scheduleResetAlarm()
	{
		Intent myIntent = new Intent("com.pridebex.clientandroid.RESET_ALARM");
		ComponentName componentName = new ComponentName (this, AlarmReceiver.class);
		myIntent.setComponent(componentName);
		PendingIntent pi = PendingIntent.getBroadcast (getBaseContext(), 0, myIntent, 0);

		// The alarm fires 1 s from now on the elapsed clock and wakes the device. Reusing the same
		// PendingIntent replaces an earlier alarm that is not yet due.
		long timeout = SystemClock.elapsedRealtime() + 1000;

		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout, pi);
	}

	private Runnable choosing_dialer_runnable = new Runnable()
	{
		public void run()
		{
			choosingDialer = false;
		}
	};

	public void choosingDialerNow()
	{
		choosingDialer = true;
		// A second call within 3 s does not remove the earlier runnable, so the flag clears 3 s
		// after the first call.
		mHandler.postDelayed(choosing_dialer_runnable, 3000);
	}

	public void dialDirectGSM(String numberString)
	{
		boolean prev_enable_dial_intent;
		// dialingGSM is set between the two samples because it can change enable_dial_intent.
		// While it is true, dialGSM ignores new requests.
		prev_enable_dial_intent = enable_dial_intent();
		dialingGSM = true;
		if(enable_dial_intent() != prev_enable_dial_intent)
			update_dial_intent_enabled();
		// A comma in a tel: number is a dialing pause, so the second part is dialed after the
		// first connects.
		Uri number = Uri.parse("tel:" + numberString);

		Intent dial = new Intent("android.intent.action.CALL", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			startActivity(dial);
		}
		catch(SecurityException e)
		{
			if(PhoneAndroidActivity.instance() != null)
			{
			}
		}

		mHandler.postDelayed(dialing_gsm_runnable, 10000);
	}
	
	public void dialGSM(String numberString, String numberStringPBX)
	{
		// Nothing happens without an activity, with an empty number, or while a cellular dial is
		// still in progress.
		if(PhoneAndroidActivity.instance() != null && !numberString.equals("") && !dialingGSM)
		{
			// 2: callback
			if(gsm_call_method == 2)
			{
				if(registrationStateUp)
				{
					StringBuilder xmlOutput = new StringBuilder(1024);
					XmlIo xml_io = new XmlIo();
					int tagId = xml_io.add_tag(65535, "callback");
					xml_io.add_attrib(tagId, "num", numberStringPBX);
					// The hw attribute is only added when a device id is set.
					if(mobility_device_id != null && !mobility_device_id.equals(""))
						xml_io.add_attrib(tagId, "hw", mobility_device_id);
					xml_io.encode_to_string(0, xmlOutput);
					forms_event_pbx_pridebex_data_mobility(xmlOutput.toString());
						
					if(PhoneAndroidActivity.instance() != null)
					{
					}
				}
				else
				{
					dialDirectGSM(mobility_phone_number + "," + numberStringPBX);
				}
			}
			// 1: call-through
			else if(gsm_call_method == 1 && mobility_phone_number != null && !mobility_phone_number.equals(""))
			{
				if(registrationStateUp)
				{
					StringBuilder xmlOutput = new StringBuilder(1024);
					XmlIo xml_io = new XmlIo();
					int tagId = xml_io.add_tag(65535, "callthru");
					xml_io.add_attrib(tagId, "num", numberStringPBX);
					if(mobility_device_id != null && !mobility_device_id.equals(""))
						xml_io.add_attrib(tagId, "hw", mobility_device_id);
					xml_io.encode_to_string(0, xmlOutput);
					forms_event_pbx_pridebex_data_mobility(xmlOutput.toString());
					
					dialDirectGSM(mobility_phone_number);
				}
				else
				{
					dialDirectGSM(mobility_phone_number + "," + numberStringPBX);
				}
			}
			else
			{
				dialDirectGSM(numberString);
			}
		}
	}

}
