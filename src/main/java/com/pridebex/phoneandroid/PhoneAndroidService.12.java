package com.pridebex.phoneandroid;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.RingtoneData;
import com.pridebex.androidlib.TimerReceiver;
import com.pridebex.androidlib.TranscodingSession;
import com.pridebex.androidlib.UsedCamera;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {
	public static int next_notif_id;

	private static final Class<?>[] mSetFgSign = new Class[] { boolean.class };
	private static final Class<?>[] mStartFgSign = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopFgSign = new Class[] { boolean.class };

	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;

	private static final String[] DROPBOX_READ_TAGS = new String[] { "SYSTEM_TOMBSTONE" };
	private static boolean android_opensles_loaded = false;

	private static PhoneAndroidService instance;

	private Handler mHandler;

	private IntentFilter batteryChangedFilter;
	private TelephonyManager telephonyManager;

	public boolean connectivityUp;
	IntentFilter connectivityChangedFilter;

	private ComponentName dial_intent_activity_component;

	private Intent timerIntent;
	private PendingIntent timerPendingIntent;
	private AlarmManager alarmManager;

	private boolean isShutdown;
	private boolean isIdleShutdown;
	private boolean activityStateActive;

	public ArrayList<RingtoneData> ringtone_data;
	public ArrayList<RingtoneData> tone_data;

	private ArrayList<PendingLocalNotification> pendingLocalNotifications;
	private ArrayList<PendingLocalNotification> presentedLocalNotifications;
	private ArrayList<BadgeCount> pendingBadgeCounts;

	private ArrayList<ActiveCamera> activeCameras;
	private ArrayList<UsedCamera> usedCameras;
	private boolean camerasBlanked;
	private boolean camerasPaused;
	private ArrayList<TranscodingSession> transcodingSessions;
	private boolean proximityNearby;

	public String appCodepath;
	public Context appContext;
	public File appExternalDirectory;

	private AudioManager audioManager;
	public AutostartSettingsApp autostartSettingsApp;

	private Cursor contactsSearchCursor;
	private ArrayList<ContactsSearchData> contactsSearchQueue;
	private int contactsSearchResults;

	private Notification.Builder cxNotificationBuilder;

	private int lastNotificationIcon;
	private int lastNotificationNumber;
	private String lastNotificationText;
	public List<String> localized_texts;

	private Notification notif;
	private Notification.Builder notifBuilder;
	private PendingIntent notifContentIntent;
	private NotificationManager notificationManager;
	private String notificationText;
	private String notificationTitle;

	IntentFilter packageChangedFilter;
	public ArrayList<String> pendingShowIfLocked;
	public boolean powerPlugged;
	private boolean prevPhoneAccountEnabled;
	IntentFilter ringerChangedFilter;
	IntentFilter screenOnOffFilter;
	IntentFilter userPresentFilter;

	private PowerManager.WakeLock startupWakeLock;
	private PowerManager.WakeLock videoWakeLock;

	private byte[] webserverGetData;
	private ArrayList<WebserverGetData> webserverGetQueue;
	private WifiManager wifiManager;

	private Runnable async_signal_runnable = new Runnable() {
		@Override
		public void run() {
			dequeueAsync();
		}
	};

	BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			connectivityChanged();
		}
	};

	BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every package broadcast posts the runnable again after 100 ms. A burst of broadcasts
			// therefore runs it several times.
			mHandler.postDelayed(package_changed_runnable, 100L);
		}
	};

	BroadcastReceiver ringerChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A ringer broadcast without the extra is treated as normal mode.
			ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
			updateVibrator();
		}
	};

	BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onUserPresent();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients start the service instead.
		return null;
	}

	public int savedRingVolume;

	@Override
	public void onCreate() {
		super.onCreate();

		if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
			appExternalDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (appExternalDirectory != null) {
				appExternalDirectory.mkdirs();
			}
		}
		if (appExternalDirectory == null) {
			String externalStorageState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
				// Fallback for older API levels or a null app-specific directory: the conventional
				// per-package path, used only when storage is mounted.
				appExternalDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files");
				appExternalDirectory.mkdirs();
			}
		}

		File codepath_file;
		// The tag file holds the code path written by the previous start. It is read before being
		// overwritten below, so appCodepath keeps the old value and the check further down can
		// tell whether the package changed. An empty file gives read() == -1, which is clamped to
		// 0 and yields an empty path.
		codepath_file = new File(getFilesDir() + "/phone_codepath.tag");
		if (codepath_file.exists()) {
			try {
				byte[] buffer = new byte[1024];
				FileInputStream inCodePath = new FileInputStream(codepath_file);
				int l = inCodePath.read(buffer);
				inCodePath.close();
				if (l < 0) {
					l = 0;
				}
				appCodepath = new String(buffer, 0, l);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		try {
			FileOutputStream outCodePath = new FileOutputStream(codepath_file);
			outCodePath.write(getPackageCodePath().getBytes());
			outCodePath.flush();
			outCodePath.close();
			// On API 9 and later the tag file is made readable and writable by all users.
			if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
				codepath_file.setReadable(true, false);
				codepath_file.setWritable(true, false);
			}
		} catch (IOException e) {
		}

		appContext = this;

		new StartlogThread().start();

		File exceptions_file;
		File exception_file;
		// All external-directory work is skipped when neither the app-specific nor the legacy
		// external path is available.
		if (appExternalDirectory != null) {
			initFromExternal("config.json");
			exceptions_file = new File(appExternalDirectory + "/phone_exceptions.txt");
			if (exceptions_file.exists()) {
				scanFile(exceptions_file.getPath());
			} else {
				try {
					exceptions_file.createNewFile();
					if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
						exceptions_file.setReadable(true, false);
						exceptions_file.setWritable(true, false);
					}
					scanFile(exceptions_file.getPath());
				} catch (IOException e) {
				}
			}
			initFromExternal("phone_exception.txt");
			initFromExternal("phone_exceptions.txt");
		}

		String exception_java = null;
		String exception_native = null;
		// collect pending exception reports only when the installed package did not change
		if (appCodepath != null && appCodepath.equals(getPackageCodePath())) {
			if (appExternalDirectory != null) {
				try {
					byte[] buffer = new byte[1024];
					int l;

					exceptions_file = new File(appExternalDirectory + "/phone_exceptions.txt");
					FileOutputStream outStream = new FileOutputStream(exceptions_file, true);
					exception_file = new File(appExternalDirectory + "/phone_exception.txt");
					writeVersionName(this, outStream);
					if (exception_file.exists()) {
						FileInputStream inStream = new FileInputStream(exception_file);
						l = inStream.read(buffer);
						while (l > 0) {
							outStream.write(buffer, 0, l);
							l = inStream.read(buffer);
						}
						inStream.close();
						exception_file.delete();
					}
					readDropBox(appContext, outStream, 8192, DROPBOX_READ_TAGS, 0);
					outStream.flush();
					outStream.close();
					scanFile(exceptions_file.getPath());
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
			try {
				byte[] buffer = new byte[1024];
				int l;

				// Only this internal copy keeps the Java report text and the native dropbox text
				// in memory. They feed the short summary built after the tone lists.
				exceptions_file = new File(getFilesDir() + "/phone_exceptions.txt");
				FileOutputStream outStream = new FileOutputStream(exceptions_file, true);
				exception_file = new File(getFilesDir() + "/phone_exception.txt");
				writeVersionName(this, outStream);
				if (exception_file.exists()) {
					FileInputStream inStream = new FileInputStream(exception_file);
					l = inStream.read(buffer);
					while (l > 0) {
						outStream.write(buffer, 0, l);
						if (exception_java == null) {
							exception_java = new String(buffer, 0, l);
						} else {
							exception_java += new String(buffer, 0, l);
						}
						l = inStream.read(buffer);
					}
					inStream.close();
					exception_file.delete();
				}
				exception_native = readDropBox(appContext, outStream, 10000, DROPBOX_READ_TAGS, 0);
				outStream.flush();
				outStream.close();
				scanFile(exceptions_file.getPath());
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		isShutdown = false;
		isIdleShutdown = false;
		activityStateActive = false;

		// The handler must exist before the receivers are registered, because the package-changed
		// receiver posts to it.
		mHandler = new Handler();

		alarmManager = (AlarmManager)(this.getSystemService( Context.ALARM_SERVICE ));
		timerIntent = new Intent("com.pridebex.clientandroid.TIMER_ALARM");
		ComponentName componentName = new ComponentName(this, TimerReceiver.class);
		timerIntent.setComponent(componentName);
		timerPendingIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, timerIntent, 0);

		audioManager = (AudioManager)(this.getSystemService( Context.AUDIO_SERVICE ));
		savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		dial_intent_activity_component = new ComponentName(this, DialIntentActivity.class);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getString(R.string.app_name));
		// The 10 s timeout releases the startup lock even if nothing releases it explicitly.
		startupWakeLock.acquire(10000);
		videoWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,getString(R.string.app_name));

		autostartSettingsApp = new AutostartSettingsApp(this, new String[] { getString(R.string.app_name) + " events" }, true);

		prevPhoneAccountEnabled = phone_account_enabled(this);

		notificationTitle = getString(R.string.app_name);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel names must match the " status" id set on the builder below and the "
			// events" name given to AutostartSettingsApp. Existing channels are left untouched, so
			// user changes to them are kept.
			if (notificationManager.getNotificationChannel(getString(R.string.app_name) + " status") == null) {
				// The status channel is silent and hidden: no vibration, lights, badge or sound.
				NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.app_name) + " status", getString(R.string.app_name) + " status", NotificationManager.IMPORTANCE_NONE);
				notificationChannel.enableVibration(false);
				notificationChannel.enableLights(false);
				notificationChannel.setShowBadge(false);
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			if (notificationManager.getNotificationChannel(getString(R.string.app_name) + " events") == null) {
				NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.app_name) + " events", getString(R.string.app_name) + " events", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(notificationChannel);
			}
		}

		// Id 1 is the ongoing status notification started at the end, and local notifications are
		// numbered from 4. This removes anything shown under id 2.
		notificationManager.cancel(2);

		if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
			notifBuilder = new Notification.Builder(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notifBuilder.setChannelId(getString(R.string.app_name) + " status");
			}
			notif = notifBuilder.getNotification();
		} else {
			notif = new Notification();
		}
		notif.flags = Notification.FLAG_ONGOING_EVENT;
		notif.defaults = 0;
		notif.audioStreamType = -1;
		notif.icon = status_icons[0];
		notif.number = 0;

		notificationText = "";
		lastNotificationText = "";
		lastNotificationIcon = 0;
		lastNotificationNumber = 0;
		Intent notifIntent = new Intent(this, PhoneAndroidActivity.class);
		notifIntent.putExtra("NotificationRef", "00000000000000000000000000000001");
		// Extras are ignored when PendingIntents are matched. Using the intent's own URI as its
		// data makes this intent compare unequal to other activity intents that differ only in
		// extras.
		notifIntent.setData( Uri.parse(notifIntent.toUri( Intent.URI_INTENT_SCHEME )) );
		notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);

		notifSetLatestEventInfo(this, notificationTitle, notificationText,
				notifContentIntent);

		localized_texts = new ArrayList<String>();

		ringtone_data = new ArrayList<RingtoneData>();
		tone_data = new ArrayList<RingtoneData>();
		pendingShowIfLocked = new ArrayList<String>();

		// Ids 1 and 2 are used by this service, so counting starts above them.
		next_notif_id = 4;
		pendingLocalNotifications = new ArrayList<PendingLocalNotification>();
		presentedLocalNotifications = new ArrayList<PendingLocalNotification>();
		pendingBadgeCounts = new ArrayList<BadgeCount>();

		// Camera output starts paused when no activity is alive.
		camerasPaused = PhoneAndroidActivity.instance() == null;
		camerasBlanked = false;
		usedCameras = new ArrayList<UsedCamera>();
		activeCameras = new ArrayList<ActiveCamera>();

		transcodingSessions = new ArrayList<TranscodingSession>();

		proximityNearby = false;

		contactsSearchResults = 0;
		contactsSearchCursor = null;
		contactsSearchQueue = new ArrayList<ContactsSearchData>();

		webserverGetData = null;
		webserverGetQueue = new ArrayList<WebserverGetData>();

		cxNotificationBuilder = null;

		String tunes_string = "";
		int tunes_string_length = 0;
		Field[] fields = com.pridebex.clientandroid13r2.R.raw.class.getFields();
		for(int i = 0; i < fields.length; i++) {
			if (fields[i].getName().startsWith("myapps_ring_")) {
				String uri_string = "android.resource://" + getPackageName() + "/raw/" + fields[i].getName();
				RingtoneData r = new RingtoneData();
				// "myapps_ring_" is 12 characters, so a raw resource named myapps_ring_bell gets
				// the title myapps_bell. "myapps_tone_" has the same length, which is why the tone
				// loop also uses 12.
				r.title = "myapps_" + fields[i].getName().substring(12);
				r.uri_string = uri_string;
				ringtone_data.add(r);
			}
		}
		// Any runtime failure in the ringtone query leaves only the bundled entries in the list.
		// An empty cursor is already after last, so nothing is added.
		try {
			RingtoneManager ringtone_manager = new RingtoneManager(this);
			ringtone_manager.setType(RingtoneManager.TYPE_RINGTONE);
			ringtone_manager.setIncludeDrm(true);
			Cursor cursor = ringtone_manager.getCursor();
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false) {
				RingtoneData r = new RingtoneData();
				r.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				r.uri_string = ringtone_manager.getRingtoneUri(cursor.getPosition()).toString();
				ringtone_data.add(r);
				cursor.moveToNext();
			}
		} catch (RuntimeException e) {
		}
		// The size limit counts UTF-8 bytes of entries only, excluding the wrapper tags. An entry
		// that would cross 8176 is skipped, but shorter later entries can still be added. With
		// both tags the string stays under 8191 bytes.
		tunes_string = "<tunes>";
		for(int i = 0; i < ringtone_data.size(); i++) {
			String str = "<tune tag='" + ringtone_data.get(i).uri_string + "' title='" + ringtone_data.get(i).title + "'/>";
			byte[] b = str.getBytes(Charset.forName("UTF-8"));
			if (b.length + tunes_string_length < 8176) {
				tunes_string += str;
				tunes_string_length += b.length;
			}
		}
		tunes_string += "</tunes>";

		String tones_string = "";
		int tones_string_length = 0;
		for(int i = 0; i < fields.length; i++) {
			if (fields[i].getName().startsWith("myapps_tone_")) {
				String uri_string = "android.resource://" + getPackageName() + "/raw/" + fields[i].getName();
				RingtoneData r = new RingtoneData();
				r.title = "myapps_" + fields[i].getName().substring(12);
				r.uri_string = uri_string;
				tone_data.add(r);
			}
		}
		try {
			RingtoneManager tone_manager = new RingtoneManager(this);
			tone_manager.setType(RingtoneManager.TYPE_NOTIFICATION);
			tone_manager.setIncludeDrm(true);
			Cursor cursor = tone_manager.getCursor();
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false) {
				RingtoneData r = new RingtoneData();
				r.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				r.uri_string = tone_manager.getRingtoneUri(cursor.getPosition()).toString();
				tone_data.add(r);
				cursor.moveToNext();
			}
		} catch (RuntimeException e) {
		}
		tones_string = "<tones>";
		for(int i = 0; i < tone_data.size(); i++) {
			String str = "<tone tag='" + tone_data.get(i).uri_string + "' title='" + tone_data.get(i).title + "'/>";
			byte[] b = str.getBytes(Charset.forName("UTF-8"));
			if (b.length + tones_string_length < 8176) {
				tones_string += str;
				tones_string_length += b.length;
			}
		}
		tones_string += "</tones>";


		// Keeps the text after "<package name>." on each line. For example, a frame naming
		// "<package name>.Foo.run(Foo.java:10)" contributes "Foo.run(Foo.java:10)".
		String exception_short = null;
		if (exception_java != null) {
			final String match_str = getPackageName() + ".";
			String[] exception_lines = exception_java.split("\\r?\\n");
			for (int i = 0; i < exception_lines.length; i++) {
				int n = exception_lines[i].indexOf(match_str);
				if (n != -1) {
					n += match_str.length();
					if (exception_short == null) {
						exception_short = exception_lines[i].substring(n) + "\n";
					} else {
						exception_short += exception_lines[i].substring(n) + "\n";
					}
				}
			}
		}
		// Strips one opening parenthesis right after the library name and one closing parenthesis
		// at the line end. For example, "... client_android-jni.so (foo+12)" becomes "foo+12". A
		// line ending at the match yields an empty entry.
		if (exception_native != null) {
			final String match_str = "client_android-jni.so ";
			String[] exception_lines = exception_native.split("\\r?\\n");
			for (int i = 0; i < exception_lines.length; i++) {
				int n = exception_lines[i].indexOf(match_str);
				if (n != -1) {
					n += match_str.length();
					if (exception_lines[i].length() > n && exception_lines[i].charAt(n) == '(') {
						n++;
					}
					int m = exception_lines[i].length();
					if (exception_lines[i].charAt(m-1) == ')') {
						m--;
					}
					if (exception_short == null) {
						exception_short = exception_lines[i].substring(n, m) + "\n";
					} else {
						exception_short += exception_lines[i].substring(n, m) + "\n";
					}
				}
			}
		}
		String exception_xml = null;
		if (exception_short != null) {
			final int exception_xml_limit = 300;
			exception_xml = "<n>";
			// The 300-character limit is checked before each character, so one escape can
			// overshoot by up to 5 characters, plus the closing tag. Carriage returns are dropped.
			for (int i = 0; i < exception_short.length() && exception_xml.length() < exception_xml_limit; i++) {
				switch(exception_short.charAt(i)) {
				case '\n': // <n>
					// "</n><n>" is 7 characters. It is only added when it fits under the limit and
					// more text follows, so the final newline does not leave an empty element.
					if (i + 1 < exception_short.length() && exception_xml.length() + 7 < exception_xml_limit) {
						exception_xml += "</n><n>";
					}
					break;
				case 0x0D: // filter out
					break;
				case '&':
					exception_xml += "&amp;";
					break;
				case '<':
					exception_xml += "&lt;";
					break;
				case '>':
					exception_xml += "&gt;";
					break;
				case '"':
					exception_xml += "&quot;";
					break;
				case '\'':
					exception_xml += "&apos;";
					break;
				default:
					exception_xml += exception_short.substring(i, i+1);
					break;
				}
			}
			exception_xml += "</n>";
		}

		// instance is published only after native setup has received the tune, tone and exception
		// strings.
		setThis(this, this, android_opensles_loaded ? getDynOpenSLES() : null, mHandler, async_signal_runnable, tunes_string, tones_string, exception_xml);

		instance = this;

		connectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityChangedReceiver, connectivityChangedFilter);

		batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver only returns the current sticky battery intent. Nothing is
		// registered, so nothing needs unregistering.
		Intent batteryStatus = registerReceiver(null, batteryChangedFilter);
		int chargePlug = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : 0;
		powerPlugged = chargePlug != 0; // BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS

		ringerChangedFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(ringerChangedReceiver, ringerChangedFilter);

		packageChangedFilter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
		packageChangedFilter.addDataScheme("package");
		registerReceiver(packageChangedReceiver, packageChangedFilter);

		userPresentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		registerReceiver(userPresentReceiver, userPresentFilter);
		screenOnOffFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOnOffReceiver, screenOnOffFilter);

		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		register_phone_account(this, false);

		wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		onPermissionGranted();

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		connectivityUp = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;

		updateScreenWasOn();

		// The foreground methods are looked up by reflection. A missing method leaves its field
		// null, which startForegroundCompat must tolerate.
		if (Integer.parseInt(Build.VERSION.SDK) < 5) {
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetFgSign);
			} catch (NoSuchMethodException e) {
			}
		} else {
			try {
				mStartForeground = getClass().getMethod("startForeground", mStartFgSign);
				mStopForeground = getClass().getMethod("stopForeground", mStopFgSign);
			} catch (NoSuchMethodException e) {
			}
		}

		// Uses id 1 for the ongoing status notification built above.
		startForegroundCompat(1, notif);
	}

}
