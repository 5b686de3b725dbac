package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.PhoneAccountHandle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.RingtoneData;
import com.pridebex.androidlib.TranscodingSession;
import com.pridebex.androidlib.UsedCamera;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {

    private static final int phonelist_import_chunk_size = 100;


    private class PhonelistContentObserver extends ContentObserver {

        PhonelistContentObserver( Handler handler ) {
            super(handler);
        }

        @Override
        public void onChange( boolean selfChange ) {
            // Changes the app makes itself are ignored, and nothing is sent unless forms is set.
            if( !selfChange && forms ) {
                Object[] PHONELIST_CHANGED = { 0 };
                enqueueEvent( 31, PHONELIST_CHANGED );
            }
        }
    }

    private static final String BatteryManager_EXTRA_PLUGGED = "plugged";

    private boolean activityStateActive;
    private PhonelistContentObserver phonelist_content_observer;
    public boolean screenIsOn;
    public boolean screenWasOnState;

    IntentFilter screenOnOffFilter;
    IntentFilter userPresentFilter;
    IntentFilter connectivityChangedFilter;
    IntentFilter packageChangedFilter;
    IntentFilter ringerChangedFilter;

    public ArrayList<String> pendingShowIfLocked;
    public boolean shown_locked;

    public String new_contact_name;
    public String new_contact_e164;
    public String new_contact_h323;


    private int change_localized_texts_index;
    public List<String> localized_texts;


    public Context appContext;
    public File appExternalDirectory;
    public String appCodepath;

    public static final String NOTIF_REF = "00000000000000000000000000000001";
    public static int next_notif_id;
    /**
     * Notification ids NOTIF_ID (1), INCALL_NOTIF_ID (2) and CUSTOM_NOTIF_ID (4) must stay
     * distinct, or one notification would replace another.
     */
    private static final int INCALL_NOTIF_ID = 2;
    private static final int CUSTOM_NOTIF_ID = 4;


    private int lastNotificationIcon;
    private String lastNotificationText;
    private int lastNotificationNumber;

    private static final String timerAlarmIntent = "com.pridebex.clientandroid.TIMER_ALARM";
    public static final String resetAlarmIntent = "com.pridebex.clientandroid.RESET_ALARM";

    private boolean cxCheckRingtone;

    private PowerManager.WakeLock videoWakeLock;
    private PowerManager.WakeLock startupWakeLock;


    private boolean camerasPaused;


    private boolean prevPlugged;
    private boolean newPlugged;

    private static final int IC_LEVEL_WAIT_REG = 0;
    private static final int IC_LEVEL_NO_REG = 1;
    private static final int IC_LEVEL_REGISTERED = 2;
    private static final int IC_LEVEL_UPLOAD_PENDING = 3;
    private static final int IC_LEVEL_MISSED_1 = 4;
    private static final int IC_LEVEL_MISSED_2 = 5;
    private static final int IC_LEVEL_MISSED_3 = 6;
    private static final int IC_LEVEL_MISSED_4 = 7;
    private static final int IC_LEVEL_MISSED_5 = 8;
    private static final int IC_LEVEL_MISSED_5PLUS = 9;
    private static final int IC_LEVEL_COMMUNICATION = 10;
    private static final int IC_LEVEL_NO_CONNECTIVITY = 11;
    /**
     * IC_LEVEL_RSSI_0 has the value 0, the same as IC_LEVEL_WAIT_REG, so the two scales cannot be
     * told apart by value alone.
     */
    private static final int IC_LEVEL_RSSI_0 = 0;
    private static final int IC_LEVEL_RSSI_COUNT = 11;
    private static final int RSSI_BASE = -81;
    private static final int RSSI_STEP = 3;
    /**
     * Indexed by the IC_LEVEL_* values 0 to 11, so the order must match those constants exactly.
     * WAIT_REG (0) and REGISTERED (2) share the same drawable. A new level needs its entry here in
     * the same position.
     */
    private static final int status_icons[] = {
        com.pridebex.clientandroid13r2.R.drawable.status_registered,
        com.pridebex.clientandroid13r2.R.drawable.status_no_reg,
        com.pridebex.clientandroid13r2.R.drawable.status_registered,
        com.pridebex.clientandroid13r2.R.drawable.status_upload_pending,
        com.pridebex.clientandroid13r2.R.drawable.status_missed_1,
        com.pridebex.clientandroid13r2.R.drawable.status_missed_2,
        com.pridebex.clientandroid13r2.R.drawable.status_missed_3,
        com.pridebex.clientandroid13r2.R.drawable.status_missed_4,
        com.pridebex.clientandroid13r2.R.drawable.status_missed_5,
        com.pridebex.clientandroid13r2.R.drawable.status_missed_5plus,
        com.pridebex.clientandroid13r2.R.drawable.status_communication,
        com.pridebex.clientandroid13r2.R.drawable.status_no_connectivity,
    };

    private WifiManager wifiManager;
    /**
     * Before any wifi state is read, the values are an empty SSID, UNINITIALIZED, RSSI level 0 and
     * address 0.
     */
    private String wifiSSID = "";
    private SupplicantState wifiSupplicantState = SupplicantState.UNINITIALIZED;
    private int wifiRssiLevel = 0;
    private int wifiIpAddress = 0;


    public int dialer_claim;

    public boolean fcmTokenSet;
    public String fcmToken;
    public boolean hmsTokenSet;
    public String hmsToken;
    public String gcmToken;
    public String gcmMessage;

    private Runnable async_signal_runnable = new Runnable() {
        @Override
        public void run() {
            dequeueAsync();
        }
    };

    /**
     * Calls are checked again when this runs, because one may have started during the delay.
     * isIdleShutdown is set before the event is queued.
     */
    private Runnable idle_shutdown_runnable = new Runnable() {
        @Override
        public void run() {
            if( !active_calls( instance() ) ) {
                trc( "idle_shutdown" );
                isIdleShutdown = true;
                // A key/value pair, with value "1" for the "CPU/SHUTDOWN" key.
                Object[] IDLE_SHUTDOWN = { "CPU/SHUTDOWN", "1" };
                enqueueEvent( 1, IDLE_SHUTDOWN );
            }
        }
    };

    private static final int hms_api_ConnectionResult_SUCCESS = 0;
    private static final int hms_api_ConnectionResult_SERVICE_MISSING = 1;
    private static final int hms_api_ConnectionResult_SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final int hms_api_ConnectionResult_SERVICE_DISABLED = 3;
    private static final int hms_api_ConnectionResult_SERVICE_INVALID = 9;
    private static final int hms_api_ConnectionResult_DEVICE_TOO_OLD = 21;


    public boolean log_browser;
    private LogcatThread logcatThread;

    private boolean isShutdown;
    private boolean isIdleShutdown;

    public boolean forms;
    public String commands;

    public boolean communicationUp;
    public boolean connectivityUp;
    public boolean callPresentation;
    public boolean callPresentationExtended;
    private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;

    public String ExternalCallNumber;
    public int ExternalCallState;


    public static final String CONFIG_FILE_NAME = "config.json";
    public static final String EXCEPTIONS_FILE_NAME = "phone_exceptions.txt";
    public static final String STARTLOG_FILE_NAME = "phone_startlog.txt";

    public static final String LOGCAT_FILE_TEMPLATE = "phone_logcat";
    public static final String LOGCAT_FILE_EXT = ".txt";
    /**
     * Logcat output is named from the template, the extension and a count of 4 files.
     */
    public static final int LOGCAT_FILE_COUNT = 4;

    public static final String CRASHLOG_FILE_TEMPLATE = "phone_crashlog";
    public static final String CRASHLOG_FILE_EXT = ".txt";
    /**
     * Crash logs follow the same naming scheme with a count of 4 files.
     */
    public static final int CRASHLOG_FILE_COUNT = 4;

    public static final String CODEPATH_FILE_NAME = "phone_codepath.tag";
    public static final String JNI_LIB_FILE_NAME = "client_android-jni";
    public static final String FIRMWARE_FILE_NAME = "client.apk";

    /**
     * 600000 ms is 10 minutes.
     */
    private static final int DROPBOX_READ_HISTORY_MS = 600000;
    private static final String[] DROPBOX_READ_SYSTEM_TAGS = { "system_app_anr", "system_app_wtf", "system_app_crash",
            "system_server_anr", "system_server_wtf", "system_server_crash", "BATTERY_DISCHARGE_INFO",
            "SYSTEM_RECOVERY_LOG", "SYSTEM_BOOT", "SYSTEM_LAST_KMSG", "APANIC_CONSOLE", "APANIC_THREADS",
            "SYSTEM_RESTART", "SYSTEM_TOMBSTONE", "data_app_strictmode" };
    private static final String[] DROPBOX_READ_TAGS = { "SYSTEM_TOMBSTONE" };


    /**
     * fcmTokenSet becomes true whether or not the request succeeded, and this also ends repeated
     * requests from the forms refresh. The trace shows the first non-null token in the order FCM,
     * GCM, HMS.
     */
    private OnCompleteListener<InstanceIdResult> getTokenCompleteListener = new OnCompleteListener<InstanceIdResult>() {
        @Override
        public void onComplete( Task<InstanceIdResult> task) {
            if( task.isSuccessful() ) {
                fcmToken = task.getResult().getToken();
            } else {
                Log.e( getString( R.string.app_name ), "getToken failed", task.getException() );
            }
            fcmTokenSet = true;
            // At least one token is needed before anything is sent. A failed FCM request can still
            // send a GCM or HMS token here.
            if( ( fcmToken != null ) || ( gcmToken != null ) || ( hmsToken != null ) ) {
                trc( "handleCommand " + ((fcmToken != null) ? "FcmToken \"" + fcmToken : ((gcmToken != null) ? "GcmToken \"" + gcmToken : "HmsToken \"" + hmsToken)) + "\"" );
                forms_event_push_token( fcmToken != null ? fcmToken : gcmToken, hmsToken );
            }
        }
    };

    public AutostartSettingsApp autostartSettingsApp;
    public int cpu_autostart;
    public boolean cpu_shutdown;

    private boolean transferToNormalizedNumber;

    // The global instance of this service
    private static PhoneAndroidService instance;

    /**
     * The value is "sip" despite the constant's name.
     */
    public static final String SCHEME_H323 = "sip";

    public int bluetooth_headset_mode;
    public boolean bluetoothHeadsetHangup;
    private BluetoothHeadset bluetoothHeadsetProxy;
    private BluetoothProfile.ServiceListener bluetoothHeadsetServiceListener;
    private BluetoothA2dp bluetoothA2dpProxy;
    private BluetoothProfile.ServiceListener bluetoothA2dpServiceListener;

    public boolean microphoneDisabled;
    public boolean microphoneMuted;
    public boolean headsetPresent;
    public boolean headsetEnabled;
    public boolean headsetMode;

    public boolean headsetSwitched;
    public boolean speakerphoneEnabled;
    public boolean speakerphoneMode;
    public boolean speakerphoneSwitched;
    public boolean handsetMode;
    private boolean bluetooth_audio_toggling;
    public boolean hookstateOffhook;
    private boolean proximityNearby;

    public boolean expect_touches;

    public boolean docking_switches_hook;
    public boolean orientation_adaptation_off;

    private boolean headsetConnected = false;
    public boolean hideDialKeypad = false;
    public boolean showDialKeypadForMessages = false;
    public boolean dtmfActive = false;
    public boolean disclaimerAgreed = false;
    public boolean dirDialMode;
    public boolean dirDialModeSoftKeyboard;
    public int dirDomain = 0;
    public int dirDomainInit;
    public boolean initDirDomain = false;
    /**
     * Starts as an empty editable buffer rather than null.
     */
    public Editable dirSearchText = new SpannableStringBuilder();

    public boolean push_notifications = true;


    /**
     * Uses the same checks as the forms refresh: an FCM or HMS request has finished and at least
     * one token is known.
     */
    private Runnable forms_event_push_token_runnable = new Runnable() {
        @Override
        public void run() {
            if( ( fcmTokenSet || hmsTokenSet ) && ( ( fcmToken != null ) || ( gcmToken != null ) || ( hmsToken != null ) ) ) {
                trc( ((fcmToken != null) ? "FcmToken delayed \"" + fcmToken : ((gcmToken != null) ? "GcmToken delayed \"" + gcmToken : "HmsToken delayed \"" + hmsToken)) + "\"" );
                forms_event_push_token( fcmToken != null ? fcmToken : gcmToken, hmsToken );
            }
        }
    };

    // Refreshes the forms state: idle shutdown, connectivity, push tokens and notifications
    private Runnable update_forms_state_runnable = new Runnable() {
        @Override
        public void run() {
            if( forms ) {
                boolean screen_on = screenIsOn;
                // From API 7 the screen state is read from PowerManager. Below that, the
                // screenIsOn flag is used instead.
                if( Build.VERSION.SDK_INT >= 7 ) {
                    PowerManager pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
                    screen_on = pm.isScreenOn();
                }
                if( push_notifications ) {
                    // The service counts as active while a call is presented or running,
                    // communication is up, the activity exists with the screen on, or a permission
                    // request is open. Any of these cancels a pending idle shutdown. Otherwise the
                    // shutdown is scheduled 10000 ms (10 s) later.
                    boolean active = callPresentation
                            || communicationUp
                            || active_calls( instance() )
                            || ( screen_on && PhoneAndroidActivity.instance() != null )
                            || requesting_permission( instance() );
                    if( active ) {
                        mHandler.removeCallbacks( idle_shutdown_runnable );
                    } else {
                        mHandler.postDelayed( idle_shutdown_runnable, 10000L );
                    }
                }
                if( screen_on && PhoneAndroidActivity.instance() != null
                        && PhoneAndroidActivity.instance().activityStateActive ) {
                    // Connectivity is reported again only when the activity becomes active, not on
                    // every refresh. The second argument is true for wifi, WiMAX, Bluetooth and
                    // Ethernet, and false for any other type. With no active network nothing is
                    // reported, but the state still becomes active below.
                    if( !activityStateActive && connectivityUp ) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService( Context.CONNECTIVITY_SERVICE );
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if( networkInfo != null ) {
                            int type = networkInfo.getType();
                            connectivity( true, type == ConnectivityManager.TYPE_WIFI
                                    || type == ConnectivityManager.TYPE_WIMAX
                                    || type == ConnectivityManager.TYPE_BLUETOOTH
                                    || type == ConnectivityManager.TYPE_ETHERNET );
                        }
                    }
                    activityStateActive = true;
                } else {
                    activityStateActive = false;
                }
                // Each token is requested only until its "set" flag is true. A failed FCM request
                // also sets the flag, so a failure is not retried from here.
                if( !fcmTokenSet ) {
                    fcmGetToken();
                }
                if( !hmsTokenSet ) {
                    hmsGetToken();
                }
                // The token goes out only after an FCM or HMS request has finished and at least
                // one token is known. FCM is preferred over GCM in the first argument, and HMS is
                // always passed separately.
                if( ( fcmTokenSet || hmsTokenSet ) && ( ( fcmToken != null ) || ( gcmToken != null ) || ( hmsToken != null ) ) ) {
                    trc( "handleCommand " + ((fcmToken != null) ? "FcmToken \"" + fcmToken : ((gcmToken != null) ? "GcmToken \"" + gcmToken : "HmsToken \"" + hmsToken)) + "\"" );
                    forms_event_push_token( fcmToken != null ? fcmToken : gcmToken, hmsToken );
                }
                // The stored GCM message is delivered once, then cleared so a later refresh does
                // not deliver it again.
                if( gcmMessage != null ) {
                    trc( "handleCommand GcmMessage \"" + gcmMessage + "\"" );
                    forms_event_push_notification( gcmMessage );
                    gcmMessage = null;
                }
                if( cxSupported() ) {
                    Object[] CX_SUPPORTED = { true };
                    enqueueEvent( 16, CX_SUPPORTED );
                }
                if( cxSupportedNatively() ) {
                    update_notif();
                }
                // While the activity is active, every remote local notification is cancelled and
                // dropped, taking entries from the head until the list is empty.
                if( activityStateActive ) {
                    while( remoteLocalNotifications.size() != 0 ) {
                        notificationManager.cancel( remoteLocalNotifications.get( 0 ).id );
                        remoteLocalNotifications.remove( 0 );
                    }
                }
            }
        }
    };


    public int registrationStateValue;
    public boolean registrationStateUp;
    public boolean uploadStart;
    public boolean uploadComplete;


    public boolean dialingGSM;
    public int gsm_use;
    public int gsm_call_method;
    public boolean outgoingCallIntentChecked;
    public static boolean choosingDialer;

    public String mobility_device_id;
    public String mobility_phone_number;

    public String cxPlaceCallName;
    public String cxPlaceCallUUID;

    public String dial_location;
    public String dial_location_area_code;
    public String dial_location_country_code;
    public String dial_location_international_prefix;
    public String dial_location_national_prefix;
    public String dial_location_subscriber_numbers;
    /**
     * Defaults to 3 until a dial location sets it.
     */
    public int dial_location_internal_length = 3;


    private ArrayList<PendingLocalNotification> pendingLocalNotifications;
    private ArrayList<PendingLocalNotification> presentedLocalNotifications;
    public boolean videoUp;
    public boolean resetUploadPending;
    private ArrayList<BadgeCount> pendingBadgeCounts;


    private static boolean android_opensles_loaded;

    private TelephonyManager telephonyManager;
    private AudioManager audioManager;
    private AlarmManager alarmManager;
    private PendingIntent timerPendingIntent;


    public int display_on_if_charging;
    public boolean powerPlugged;


    private Notification notif;


    private Intent timerIntent;

    private IntentFilter batteryChangedFilter;


    private NotificationManager notificationManager;
    private Notification.Builder notifBuilder;
    private String notificationTitle;
    private String notificationText;
    private PendingIntent notifContentIntent;
    private Method mStartForeground;
    private Method mStopForeground;
    private Method mSetForeground;
    /**
     * Parameter lists used to look up startForeground(int, Notification) by reflection. The two
     * below are for stopForeground(boolean) and setForeground(boolean).
     */
    private static final Class<?>[] mStartFgSign = new Class[] { int.class, Notification.class };
    private static final Class<?>[] mStopFgSign = new Class[] { boolean.class };
    private static final Class<?>[] mSetFgSign = new Class[] { boolean.class };

    private boolean prevPhoneAccountEnabled;
    private static PhoneAccountHandle cxAccountHandle;

    private Notification.Builder cxNotificationBuilder;
    private Ringtone cxRingtone;
    private boolean cxPlayRingtone;


    public String browse_uri;

    private ComponentName dial_intent_activity_component;


    public boolean webserver_started = false;
    public String cert_string = "";
    public String start_fix_cert_url = "";
    public String webserver_url = "";
    public String user_agent = "";
    public String url_to_load = "";

    private static final int webserverGetChunkSize = 64000;
    private byte[] webserverGetData;
    private int webserverGetPos;
    private ArrayList<WebserverGetData> webserverGetQueue;


    private Handler mHandler;
    public int last_key_code;
    public int last_key_flag;


    public int savedRingVolume;

    public ArrayList<RingtoneData> ringtone_data;
    public ArrayList<RingtoneData> tone_data;


    private static boolean cxSupportsVideo = true;
    private static String cxUseRingtone = null;
    /**
     * Static, so call data outlives a single service instance.
     */
    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();

    /**
     * Static, so the list is shared by every instance of the service.
     */
    private static ArrayList<PendingLocalNotification> remoteLocalNotifications = new ArrayList<PendingLocalNotification>();


    /**
     * Must not equal INCALL_NOTIF_ID or CUSTOM_NOTIF_ID.
     */
    private static final int NOTIF_ID = 1;


    private ArrayList<UsedCamera> usedCameras;
    private ArrayList<ActiveCamera> activeCameras;
    private boolean camerasBlanked;


    private static final Uri Contacts_CONTENT_URI = Uri.parse( "content://com.android.contacts/contacts" );
    /**
     * Holds the same URI as Contacts_CONTENT_URI.
     */
    private static final Uri ContactsContract_Contacts_CONTENT_URI = Uri.parse( "content://com.android.contacts/contacts" );
    private static final Uri ContactsContract_Data_CONTENT_URI = Uri.parse( "content://com.android.contacts/data" );
    private static final Uri ContactsContract_CommonDataKinds_StructuredPostal_CONTENT_URI = Uri.parse( "content://com.android.contacts/data/postals" );
    private static final Uri ContactsContract_CommonDataKinds_Email_CONTENT_URI = Uri.parse( "content://com.android.contacts/data/emails" );
    private static final Uri ContactsContract_CommonDataKinds_Phone_CONTENT_URI = Uri.parse( "content://com.android.contacts/data/phones" );

    private ArrayList<ContactsSearchData> contactsSearchQueue;
    /**
     * Search states run from idle (0) through plus, international, national to subscriber (4).
     */
    private static final int contactsSearchStateIdle = 0;
    private static final int contactsSearchStatePlus = 1;
    private static final int contactsSearchStateIntl = 2;
    private static final int contactsSearchStateNtl = 3;
    private static final int contactsSearchStateSubs = 4;
    /**
     * Matches phonelist_import_chunk_size, which is also 100.
     */
    private static final int contactsSearchChunkSize = 100;

    private Cursor contactsSearchCursor;
    private int contactsSearchResults;


    Cursor phonelist_cursor;
    int phonelist_number_column;
    int phonelist_date_column;
    int phonelist_duration_column;
    int phonelist_type_column;
    int phonelist_cached_name_column;
    int phonelist_is_new_column;
    int phonelist_is_read_column;


    private ArrayList<TranscodingSession> transcodingSessions;

}
