/*
 * Runs as the app's long-lived foreground service and connects a native engine to the Android
 * platform. The engine is loaded in the static block and receives the service, mHandler and a
 * drain runnable through setThis near the end of onCreate. Platform input (broadcasts, a
 * one-second poll started by forms_create, cellular call state, Bluetooth, push intents and the
 * perform* call actions) is turned into numbered events passed to the native side through
 * enqueueEvent, while the native side drives the phone through the public forms_* and on* methods.
 * Work is serialised by posting Runnables to mHandler, so most fields are touched on that one
 * thread; the static cxCallData list is the exception and is always locked, because static entry
 * points such as onMessageReceived and performEndCallAction use it without the service. Each call
 * is tracked by UUID through its claimed, released and disconnected flags, which reconcile native
 * reports, push-announced calls and self-managed Telecom connections.
 */
package com.pridebex.phoneandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.util.Log;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.pridebex.androidilib.Cipher;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidilib.XmlIo;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.AlarmReceiver;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.MyUncaughtExceptionHandler;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.RingtoneData;
import com.pridebex.androidlib.TimerReceiver;
import com.pridebex.androidlib.TranscodingSession;
import com.pridebex.androidlib.UsedCamera;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PhoneAndroidService extends Service {

    /**
     * Number of call-log rows sent per forms_event_phonelist_import call; after each batch a
     * PHONELIST_MORE event tells the native side whether more rows remain.
     */
    private static final int phonelist_import_chunk_size = 100;


    /**
     * Reports outside changes to the call log as a PHONELIST_CHANGE event with argument 0.
     * onCreate registers it for CallLog.Calls.CONTENT_URI and its descendants, and it runs on
     * mHandler. It stays silent for self-changes and until forms_create has set forms.
     */
    private class PhonelistContentObserver extends ContentObserver {

        PhonelistContentObserver( Handler handler ) {
            super(handler);
        }

        @Override
        public void onChange( boolean selfChange ) {
            if( !selfChange && forms ) {
                Object[] PHONELIST_CHANGED = { 0 };
                enqueueEvent( FormsConst.FORMS_EVENT_PHONELIST_CHANGE, PHONELIST_CHANGED );
            }
        }
    }

    /**
     * Edge detector for the activity being usable. update_forms_state_runnable sets it while the
     * screen is on and the activity reports itself active, and it resends connectivity on the
     * rising edge. While it is true, remote notifications are cleared and performAudioRouteChanged
     * leaves audio routing alone.
     */
    private boolean activityStateActive;
    private PhonelistContentObserver phonelist_content_observer;
    /**
     * Set by screenOnOffReceiver; it is read as the screen state only below API 7, where
     * PowerManager.isScreenOn is not used.
     */
    public boolean screenIsOn;
    /**
     * Screen state captured by updateScreenWasOn at screen-off, at call presentation start and at
     * communication start. Together with the plug state it decides whether touches are expected:
     * update_expect_touches_runnable expects them only when power is unplugged and the screen was
     * off at that moment.
     */
    public boolean screenWasOnState;

    IntentFilter screenOnOffFilter;
    IntentFilter userPresentFilter;
    IntentFilter connectivityChangedFilter;
    IntentFilter packageChangedFilter;
    IntentFilter ringerChangedFilter;

    /**
     * References set through FORMS/SHOW-IF-LOCKED. Any entry makes calls_to_display true, which
     * brings the call activity up at screen-on and at user-present, and which skips the screen-off
     * snapshot.
     */
    public ArrayList<String> pendingShowIfLocked;
    /**
     * Keyguard state last reported to the native side as PHONE/SHOWN-LOCKED. While it is true,
     * cameras are neither started nor stopped, and several paths do not push the call activity to
     * the front.
     */
    public boolean shown_locked;

    /**
     * New-contact data arrives as three separate properties. on_new_contact fires only when the
     * E164 value arrives, so the name and H323 values must be set before it.
     */
    public String new_contact_name;
    public String new_contact_e164;
    public String new_contact_h323;


    /**
     * Next slot that forms_change_localized_text overwrites; it wraps to 0 after the last text,
     * and the wrap triggers a notification refresh.
     */
    private int change_localized_texts_index;
    /**
     * Texts indexed by FormsConst.FORMS_TXT_* values in update_notif_runnable.
     * forms_add_localized_text appends them, so the order of additions defines the indices.
     */
    public List<String> localized_texts;


    public Context appContext;
    /**
     * The app's external Downloads folder, or a legacy path under external storage. It is null
     * when no external storage is mounted, and then every external copy and log mirror is skipped.
     */
    public File appExternalDirectory;
    /**
     * Package code path written to CODEPATH_FILE_NAME by the previous run. onDestroy deletes that
     * file, so a value equal to the current path means the last run ended without onDestroy on the
     * same install. That case turns on crash-report collection in onCreate and crash-log rotation
     * in StartlogThread.
     */
    public String appCodepath;

    /**
     * Reference carried by the status notification's content intent; handleCommand compares
     * against it to tell a tap on the status notification from local notifications.
     */
    public static final String NOTIF_REF = "00000000000000000000000000000001";
    /**
     * Next id for local and remote notifications. It starts at 4 and advances by 2, so ids stay
     * even. n.id | 1, used as the accept action's request code, is then the odd number just above
     * and is never another notification's id.
     */
    public static int next_notif_id;
    private static final int INCALL_NOTIF_ID = 2;
    private static final int CUSTOM_NOTIF_ID = 4;


    /**
     * Values last posted by notifyWrapper; an unchanged status notification is not posted again.
     */
    private int lastNotificationIcon;
    private String lastNotificationText;
    private int lastNotificationNumber;

    /**
     * Action of the TimerReceiver broadcast armed by setTimer.
     */
    private static final String timerAlarmIntent = "com.pridebex.clientandroid.TIMER_ALARM";
    public static final String resetAlarmIntent = "com.pridebex.clientandroid.RESET_ALARM";

    /**
     * Set once a ringtone has been started. The ringtone runnable's re-run one second later then
     * keeps a ringtone that is still playing and restarts one that has stopped.
     */
    private boolean cxCheckRingtone;

    /**
     * Bright-screen wake lock held from onVideoStart to onVideoEnd; ACQUIRE_CAUSES_WAKEUP turns
     * the screen on when it is acquired.
     */
    private PowerManager.WakeLock videoWakeLock;
    /**
     * Partial wake lock held for 10 s at start and again for each handleCommand, so the CPU stays
     * up while an incoming intent is processed.
     */
    private PowerManager.WakeLock startupWakeLock;


    /**
     * While true, startCamera and stopCamera return at once. It starts true when the service is
     * created without an activity.
     */
    private boolean camerasPaused;


    /**
     * Power plug edge detection. pollBattery records the latest reading in newPlugged and posts
     * onPowerConnectedRunnable, which flips prevPlugged to match and acts only on the plugged
     * edge.
     */
    private boolean prevPlugged;
    private boolean newPlugged;

    /**
     * Indices into status_icons. The RSSI_* values below form a separate scale for Wi-Fi signal
     * levels.
     */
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
     * Wi-Fi levels 0..10 in 3 dBm steps from -81 dBm. Below -81 is level 0, -48 or above is level
     * 10, and in between the level is (rssi + 81) / 3, so -70 dBm gives 11 / 3 = 3.
     */
    private static final int IC_LEVEL_RSSI_0 = 0;
    private static final int IC_LEVEL_RSSI_COUNT = 11;
    private static final int RSSI_BASE = -81;
    private static final int RSSI_STEP = 3;
    /**
     * Status bar icons indexed by IC_LEVEL_*; the waiting and registered levels share one
     * drawable.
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

    /**
     * Last Wi-Fi state reported by pollWifiInfo; a change in any of these values triggers
     * wifiInfoChange.
     */
    private WifiManager wifiManager;
    private String wifiSSID = "";
    private SupplicantState wifiSupplicantState = SupplicantState.UNINITIALIZED;
    private int wifiRssiLevel = 0;
    private int wifiIpAddress = 0;


    /**
     * FORMS_DIALER_CLAIM_* mode set by ANDROID/DIALER-CLAIM. Together with registration, network
     * type and dialingGSM it decides whether DialIntentActivity is enabled.
     */
    public int dialer_claim;

    /**
     * fcmTokenSet turns true when the Firebase request completes, even on failure, and that stops
     * further requests; fcmToken may still be null then. hmsTokenSet turns true only with a
     * non-empty token or a token extra. gcmToken arrives through handleCommand extras, and
     * gcmMessage holds a push message until forms exist.
     */
    public boolean fcmTokenSet;
    public String fcmToken;
    public boolean hmsTokenSet;
    public String hmsToken;
    public String gcmToken;
    public String gcmMessage;

    /**
     * Passed to setThis together with mHandler; each run drains the native side's async queue
     * through dequeueAsync.
     */
    private Runnable async_signal_runnable = new Runnable() {
        @Override
        public void run() {
            dequeueAsync();
        }
    };

    /**
     * Posted 10 s after update_forms_state_runnable finds nothing keeping the service active. It
     * re-checks for live calls, then sets isIdleShutdown so onDestroy schedules no restart alarm,
     * and asks the native side to shut down by setting CPU/SHUTDOWN to 1.
     */
    private Runnable idle_shutdown_runnable = new Runnable() {
        @Override
        public void run() {
            if( !active_calls( instance() ) ) {
                trc( "idle_shutdown" );
                isIdleShutdown = true;
                Object[] IDLE_SHUTDOWN = { "CPU/SHUTDOWN", "1" };
                enqueueEvent( FormsConst.FORMS_EVENT_SET_PROPERTY, IDLE_SHUTDOWN );
            }
        }
    };


    public boolean log_browser;
    /**
     * Running logcat copier while CPU/SAVE-LOG is on; it is stopped by setting its save_log_exit
     * flag.
     */
    private LogcatThread logcatThread;

    /**
     * Requested shutdowns; onDestroy schedules a restart alarm only when both flags are false.
     */
    private boolean isShutdown;
    private boolean isIdleShutdown;

    /**
     * True from forms_create until onDestroy. trc and several forms_event_* senders drop their
     * event while it is false.
     */
    public boolean forms;
    /**
     * Decoded command text from a commands intent. It is held here while forms do not exist and
     * set to null once forwarded.
     */
    public String commands;

    public boolean communicationUp;
    public boolean connectivityUp;
    /**
     * callPresentationExtended stays true for one second after presentation ends, until
     * call_presentation_end_runnable runs. A Bluetooth audio drop in that window becomes a
     * deferred hangup instead of an immediate one.
     */
    public boolean callPresentation;
    public boolean callPresentationExtended;
    private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;

    /**
     * Last cellular call state and number from phoneStateListener. An off-hook state suppresses
     * ringer vibration, and it makes an incoming VoIP call without a Telecom connection end at
     * once.
     */
    public String ExternalCallNumber;
    public int ExternalCallState;


    public static final String CONFIG_FILE_NAME = "config.json";
    public static final String EXCEPTIONS_FILE_NAME = "phone_exceptions.txt";
    public static final String STARTLOG_FILE_NAME = "phone_startlog.txt";

    public static final String LOGCAT_FILE_TEMPLATE = "phone_logcat";
    public static final String LOGCAT_FILE_EXT = ".txt";
    /**
     * Rotated logcat files are numbered 0..3; file 0 is the one being written.
     */
    public static final int LOGCAT_FILE_COUNT = 4;

    public static final String CRASHLOG_FILE_TEMPLATE = "phone_crashlog";
    public static final String CRASHLOG_FILE_EXT = ".txt";
    public static final int CRASHLOG_FILE_COUNT = 4;

    public static final String CODEPATH_FILE_NAME = "phone_codepath.tag";
    public static final String JNI_LIB_FILE_NAME = "client_android-jni";
    public static final String FIRMWARE_FILE_NAME = "client.apk";

    /**
     * Default DropBox look-back when readDropBox gets origin 0: 600000 ms, which is ten minutes.
     */
    private static final int DROPBOX_READ_HISTORY_MS = 600000;
    /**
     * Tags read when readDropBox is given no tag list.
     */
    private static final String[] DROPBOX_READ_SYSTEM_TAGS = { "system_app_anr", "system_app_wtf", "system_app_crash",
            "system_server_anr", "system_server_wtf", "system_server_crash", "BATTERY_DISCHARGE_INFO",
            "SYSTEM_RECOVERY_LOG", "SYSTEM_BOOT", "SYSTEM_LAST_KMSG", "APANIC_CONSOLE", "APANIC_THREADS",
            "SYSTEM_RESTART", "SYSTEM_TOMBSTONE", "data_app_strictmode" };
    /**
     * Only tombstones are read at startup and into the start log.
     */
    private static final String[] DROPBOX_READ_TAGS = { "SYSTEM_TOMBSTONE" };


    /**
     * Handles the Firebase instance-ID result. fcmTokenSet is set even on failure, so
     * update_forms_state does not request again. Any available token is then sent: FCM first, then
     * GCM, and the HMS token only when neither exists.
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
            if( ( fcmToken != null ) || ( gcmToken != null ) || ( hmsToken != null ) ) {
                trc( "handleCommand " + ((fcmToken != null) ? "FcmToken \"" + fcmToken : ((gcmToken != null) ? "GcmToken \"" + gcmToken : "HmsToken \"" + hmsToken)) + "\"" );
                forms_event_push_token( fcmToken != null ? fcmToken : gcmToken, hmsToken );
            }
        }
    };

    public AutostartSettingsApp autostartSettingsApp;
    /**
     * cpu_autostart is a FORMS_AUTOSTART_* mode read by forms_event_shutdown. cpu_shutdown mirrors
     * CPU/SHUTDOWN, where any value but "0", including an empty one, counts as true.
     */
    public int cpu_autostart;
    public boolean cpu_shutdown;

    /**
     * Chooses in dialNumber between transferring and dialling. transferToContact sets it and
     * dialContact clears it before calling dialNormalizedNumber.
     */
    private boolean transferToNormalizedNumber;

    // The global instance of this service
    private static PhoneAndroidService instance;

    public static final String SCHEME_H323 = "sip";

    /**
     * FORMS_BLUETOOTH_HEADSET_MODE_* value. The default and toggling modes change how
     * onBluetoothAudioChange reads an SCO audio drop.
     */
    public int bluetooth_headset_mode;
    /**
     * Hangup noticed during the extended presentation window; call_presentation_end_runnable
     * delivers it once the window closes.
     */
    public boolean bluetoothHeadsetHangup;
    /**
     * Profile proxies obtained in forms_create. While either one is connected, onHeadsetChange
     * reads connected devices from them instead of using the broadcast flag.
     */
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
    /**
     * True for 2 s after SCO audio connects in toggling mode. An audio drop inside that window
     * restarts SCO instead of counting as a hangup.
     */
    private boolean bluetooth_audio_toggling;
    public boolean hookstateOffhook;
    /**
     * Last proximity reading. Near blanks the front camera output at once and stops front cameras
     * after 2 s.
     */
    private boolean proximityNearby;

    /**
     * Last value sent to the native side as PHONE/EXPECT-TOUCHES.
     */
    public boolean expect_touches;

    public boolean docking_switches_hook;
    public boolean orientation_adaptation_off;

    /**
     * Bluetooth connection flag from the state broadcasts; from API 11, onHeadsetChange uses the
     * profile proxies instead whenever they can be queried.
     */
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
    public Editable dirSearchText = new SpannableStringBuilder();

    /**
     * Set from CPU/PUSH-NOTIFICATIONS. While it is on, setTimer does nothing and
     * update_forms_state_runnable schedules idle shutdowns.
     */
    public boolean push_notifications = true;


    /**
     * Sends the push token from the current field values, not from any captured arguments.
     * forms_event_push_token_delayed posts it, so a token fetched on a background HMS thread is
     * sent from mHandler.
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
            // Does nothing before forms_create; every later step assumes the native side can take
            // events.
            if( forms ) {
                boolean screen_on = screenIsOn;
                // From API 7, PowerManager gives the real screen state; below that, the
                // receiver-maintained screenIsOn is used.
                if( Build.VERSION.SDK_INT >= 7 ) {
                    PowerManager pm = (PowerManager)getSystemService( Context.POWER_SERVICE );
                    screen_on = pm.isScreenOn();
                }
                if( push_notifications ) {
                    // The service counts as active while a call is presented or running,
                    // communication is up, the activity exists with the screen on, or a permission
                    // request is open. Any of these cancels a pending idle shutdown. Otherwise the
                    // one pending shutdown is scheduled 10000 ms (10 s) later.
                    boolean active = callPresentation
                            || communicationUp
                            || active_calls( instance() )
                            || ( screen_on && PhoneAndroidActivity.instance() != null )
                            || requesting_permission( instance() );
                    if( active ) {
                        mHandler.removeCallbacks( idle_shutdown_runnable );
                    } else {
                        mHandler.removeCallbacks( idle_shutdown_runnable );
                        // Removing before posting keeps exactly one shutdown pending, restarted by
                        // every inactive update, so the 10 s count runs from the last update.
                        mHandler.postDelayed( idle_shutdown_runnable, 10000L );
                    }
                }
                if( screen_on && PhoneAndroidActivity.instance() != null
                        && PhoneAndroidActivity.instance().activityStateActive ) {
                    // On the activity's rising edge, with the network up, the current connectivity
                    // is sent again, flagged as Wi-Fi-like for Wi-Fi, WiMAX, Bluetooth or
                    // Ethernet. The native side then sees the present network when the user
                    // returns.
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
                // Token requests repeat on each update until a result arrives. After that the best
                // token is sent again on every update.
                if( !fcmTokenSet ) {
                    fcmGetToken();
                }
                if( !hmsTokenSet ) {
                    hmsGetToken();
                }
                if( ( fcmTokenSet || hmsTokenSet ) && ( ( fcmToken != null ) || ( gcmToken != null ) || ( hmsToken != null ) ) ) {
                    trc( "handleCommand " + ((fcmToken != null) ? "FcmToken \"" + fcmToken : ((gcmToken != null) ? "GcmToken \"" + gcmToken : "HmsToken \"" + hmsToken)) + "\"" );
                    forms_event_push_token( fcmToken != null ? fcmToken : gcmToken, hmsToken );
                }
                // A push message received before forms existed is delivered here, once.
                if( gcmMessage != null ) {
                    trc( "handleCommand GcmMessage \"" + gcmMessage + "\"" );
                    forms_event_push_notification( gcmMessage );
                    gcmMessage = null;
                }
                // cxSupported always returns true, so CX_SUPPORTED is queued on every update.
                if( cxSupported() ) {
                    Object[] CX_SUPPORTED = { true };
                    enqueueEvent( FormsConst.FORMS_EVENT_CX_SUPPORTED, CX_SUPPORTED );
                }
                if( cxSupportedNatively() ) {
                    update_notif();
                }
                // Once the activity is in front, notifications raised from push messages are
                // cancelled and forgotten.
                if( activityStateActive ) {
                    while( remoteLocalNotifications.size() != 0 ) {
                        notificationManager.cancel( remoteLocalNotifications.get( 0 ).id );
                        remoteLocalNotifications.remove( 0 );
                    }
                }
            }
        }
    };


    /**
     * Raw value from PHONE/ACTIVE-USER-REGSTATE; registrationState maps only 1 to
     * registrationStateUp.
     */
    public int registrationStateValue;
    public boolean registrationStateUp;
    public boolean uploadStart;
    public boolean uploadComplete;


    /**
     * True from dialDirectGSM until 10 s later or until the first non-idle cellular state. While
     * it is true the dial intent stays disabled and dialGSM ignores requests.
     */
    public boolean dialingGSM;
    public int gsm_use;
    public int gsm_call_method;
    public boolean outgoingCallIntentChecked;
    /**
     * True for 3 s after choosingDialerNow.
     */
    public static boolean choosingDialer;

    public String mobility_device_id;
    public String mobility_phone_number;

    public String cxPlaceCallName;
    public String cxPlaceCallUUID;

    /**
     * Dial location parts parsed from PHONE/DIAL-LOCATION. contactNumber, callIsInternal and
     * getContactDisplayNameByNumber use them to turn local numbers into + form and back.
     */
    public String dial_location;
    public String dial_location_area_code;
    public String dial_location_country_code;
    public String dial_location_international_prefix;
    public String dial_location_national_prefix;
    public String dial_location_subscriber_numbers;
    /**
     * dialContact treats numbers no longer than this as internal; the parser keeps it at 3 or
     * more.
     */
    public int dial_location_internal_length = 3;


    /**
     * forms_add_local_notification puts the same object in both lists. Removal by reference prefix
     * takes it out of both and cancels the shown one.
     */
    private ArrayList<PendingLocalNotification> pendingLocalNotifications;
    private ArrayList<PendingLocalNotification> presentedLocalNotifications;
    public boolean videoUp;
    public boolean resetUploadPending;
    /**
     * Badge counts and texts per reference. update_notif_runnable sums the counts to pick the icon
     * and joins the texts into the notification text.
     */
    private ArrayList<BadgeCount> pendingBadgeCounts;


    /**
     * Set by the static block when the optional OpenSL ES library loaded; onCreate then passes
     * getDynOpenSLES() to setThis.
     */
    private static boolean android_opensles_loaded;

    private TelephonyManager telephonyManager;
    private AudioManager audioManager;
    private AlarmManager alarmManager;
    private PendingIntent timerPendingIntent;


    /**
     * FORMS_DISPLAY_ON_IF_CHARGING_* value. Any value other than NO makes plugging and unplugging
     * bring the call activity up.
     */
    public int display_on_if_charging;
    public boolean powerPlugged;


    /**
     * Status notification object. From API 11, notifSetLatestEventInfo replaces it with a fresh
     * one built by notifBuilder.
     */
    private Notification notif;


    private Intent timerIntent;

    private IntentFilter batteryChangedFilter;


    private NotificationManager notificationManager;
    private Notification.Builder notifBuilder;
    private String notificationTitle;
    private String notificationText;
    private PendingIntent notifContentIntent;
    /**
     * Foreground methods looked up by reflection in onCreate: startForeground and stopForeground
     * from API 5, setForeground below it. Each is null when its lookup failed.
     */
    private Method mStartForeground;
    private Method mStopForeground;
    private Method mSetForeground;
    private static final Class<?>[] mStartFgSign = new Class[] { int.class, Notification.class };
    private static final Class<?>[] mStopFgSign = new Class[] { boolean.class };
    private static final Class<?>[] mSetFgSign = new Class[] { boolean.class };

    /**
     * Whether the Telecom phone account was seen enabled, seeded from the config file. Once it is
     * true, the account's absence from the enabled list turns the status icon to no-connectivity
     * with a repair text. A tap on the status notification then asks to enable the account again.
     */
    private boolean prevPhoneAccountEnabled;
    /**
     * Handle of the registered self-managed phone account, or null; most Telecom paths are skipped
     * while it is null. It is static so that static entry points can register and use it.
     */
    private static PhoneAccountHandle cxAccountHandle;

    private Notification.Builder cxNotificationBuilder;
    /**
     * cxRingtone is the ringtone currently owned by the ringtone runnable; cxPlayRingtone is the
     * requested state that the runnable works towards.
     */
    private Ringtone cxRingtone;
    private boolean cxPlayRingtone;


    public String browse_uri;

    /**
     * Component that update_dial_intent_enabled enables or disables to offer or withdraw this app
     * as a dialer.
     */
    private ComponentName dial_intent_activity_component;


    public boolean webserver_started = false;
    public String cert_string = "";
    public String start_fix_cert_url = "";
    public String webserver_url = "";
    public String user_agent = "";
    public String url_to_load = "";

    /**
     * Contact photos go to the native web server in chunks of 64000 bytes.
     */
    private static final int webserverGetChunkSize = 64000;
    /**
     * Holds the bytes of the resource being sent; webserverGetPos is the offset of the next chunk,
     * and the head of webserverGetQueue is the request in progress.
     */
    private byte[] webserverGetData;
    private int webserverGetPos;
    private ArrayList<WebserverGetData> webserverGetQueue;


    /**
     * Created in onCreate on the service's main thread; every posted runnable runs there.
     */
    private Handler mHandler;
    public int last_key_code;
    public int last_key_flag;


    public int savedRingVolume;

    public ArrayList<RingtoneData> ringtone_data;
    public ArrayList<RingtoneData> tone_data;


    /**
     * Per-call options set by forms_cx_use; they are static so that static code paths share them.
     */
    private static boolean cxSupportsVideo = true;
    private static String cxUseRingtone = null;
    /**
     * One record per call UUID, linking native reports, push messages and Telecom connections.
     * Every access locks the list itself, and work on connections happens after the lock is
     * released.
     */
    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();

    /**
     * Notifications raised by onMessageReceived; the list is static because that method runs
     * without the service. They are cancelled once the activity is active.
     */
    private static ArrayList<PendingLocalNotification> remoteLocalNotifications = new ArrayList<PendingLocalNotification>();


    private static final int NOTIF_ID = 1;


    /**
     * usedCameras lists the cameras the native side asked for, with preferred size and HD flag,
     * and survives pauses, blanking and locks. activeCameras lists those actually running, so
     * resume paths restart every used camera that is not yet active.
     */
    private ArrayList<UsedCamera> usedCameras;
    private ArrayList<ActiveCamera> activeCameras;
    private boolean camerasBlanked;


    /**
     * Pending searches and lookups. The head owns contactsSearchCursor and leaves the queue once
     * its results are complete.
     */
    private ArrayList<ContactsSearchData> contactsSearchQueue;
    /**
     * Lookup rewrite states read by forms_contacts_search_more. Plus tries + forms, Intl tries
     * international-prefix forms, Ntl tries national forms, and Idle marks the final query. Subs
     * has no branch of its own, so its next query uses the number unchanged and then ends like
     * Idle.
     */
    private static final int contactsSearchStateIdle = 0;
    private static final int contactsSearchStatePlus = 1;
    private static final int contactsSearchStateIntl = 2;
    private static final int contactsSearchStateNtl = 3;
    private static final int contactsSearchStateSubs = 4;
    /**
     * Result cap per forms_contacts_search_more call. Reaching it queues CONTACTS_SEARCH_MORE and
     * leaves the cursor open for the next call.
     */
    private static final int contactsSearchChunkSize = 100;

    /**
     * Open query for the queue head; null between queries.
     */
    private Cursor contactsSearchCursor;
    private int contactsSearchResults;


    /**
     * Call-log cursor kept across forms_phonelist_import calls, with its column indexes resolved
     * once on the first call.
     */
    Cursor phonelist_cursor;
    int phonelist_number_column;
    int phonelist_date_column;
    int phonelist_duration_column;
    int phonelist_type_column;
    int phonelist_cached_name_column;
    int phonelist_is_new_column;
    int phonelist_is_read_column;


    private ArrayList<TranscodingSession> transcodingSessions;

    /**
     * Works the ringtone towards cxPlayRingtone. An existing ringtone is stopped unless it is
     * still playing, playback is wanted and its start was already checked. If playback is wanted
     * and Telecom's incoming UI is not showing, a ringtone is then routed and started, and one
     * re-run is posted 1 s later to confirm it. An IllegalStateException from stop or play retries
     * the whole step after 1 s.
     */
    private Runnable cx_start_stop_ringtone_runnable = new Runnable() {
        @Override
        public void run() {
            if (cxRingtone != null) {
                // Audio focus is given back only when stopping, not when a restart follows.
                if (!cxPlayRingtone) {
                    trc("cxStopRingtone runnable " + String.valueOf(cxRingtone.isPlaying()) + " " + String.valueOf(cxCheckRingtone));
                    audioManager.abandonAudioFocus(null);
                }
                try {
                    if (cxRingtone.isPlaying()) {
                        // The ringtone is stopped when it is no longer wanted or its start is not
                        // yet checked; this is how cxSetRingtone replaces a playing ringtone.
                        // Otherwise the check succeeds and the runnable ends.
                        if (!cxPlayRingtone || !cxCheckRingtone) {
                            cxRingtone.stop();
                        } else
                            return;
                    } else {
                        // The ringtone is not playing although it was started: it is dropped here
                        // and started again below.
                        if (cxCheckRingtone) {
                            trc("cxStartRingtone runnable not playing");
                        }
                    }
                    cxRingtone = null;
                    cxCheckRingtone = false;
                } catch (IllegalStateException ex) {
                    Log.e(getString(R.string.app_name), "cxStopRingtone runnable", ex);
                    mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
                    return;
                }
            }
            if (cxPlayRingtone) {
                trc("cxStartRingtone runnable " + String.valueOf(cxSupported()) + " " + String.valueOf(MyConnectionService.isShowingIncomingCallUi()) + " " + String.valueOf(audioManager.getMode()) + " " + (cxUseRingtone != null ? cxUseRingtone : "null"));
                if (cxSupported() && !MyConnectionService.isShowingIncomingCallUi()) {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    boolean external_call = false;
                    // MODE_IN_CALL or MODE_IN_COMMUNICATION means another call holds the audio.
                    // Routing is then left alone and the ringtone plays on the voice-call stream
                    // instead of the ring stream.
                    if (audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) external_call = true;
                    if (!external_call) {
                        // With a headset the ringtone goes over Bluetooth SCO; without one, SCO is
                        // shut and the mode set to ringtone on the normal route.
                        if (headsetPresent) {
                            audioManager.setMicrophoneMute(false);
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.setBluetoothScoOn(true);
                            audioManager.startBluetoothSco();
                        } else {
                            audioManager.setBluetoothScoOn(false);
                            audioManager.stopBluetoothSco();
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.setMicrophoneMute(false);
                            audioManager.setMode(AudioManager.MODE_RINGTONE);
                        }
                    }
                    Uri ringtoneUri;
                    // The configured ringtone URI is tried first; an empty string counts as unset.
                    if (cxUseRingtone != null && !cxUseRingtone.equals("")) {
                        ringtoneUri = Uri.parse(cxUseRingtone);
                        cxRingtone = RingtoneManager.getRingtone(instance(), ringtoneUri);
                    }
                    // Fallback chain when no configured ringtone is usable: the user's default
                    // ringtone (skipped if its lookup throws), then any valid ringtone, then the
                    // default ringtone URI.
                    if (cxRingtone == null) {
                        ringtoneUri = null;
                        try {
                            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(PhoneAndroidService.instance(), RingtoneManager.TYPE_RINGTONE);
                        } catch (SecurityException ex) {
                        } catch (NullPointerException ex) {
                        }
                        if (ringtoneUri == null) {
                            ringtoneUri = RingtoneManager.getValidRingtoneUri(PhoneAndroidService.instance());
                            if (ringtoneUri == null) {
                                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                            }
                        }
                        cxRingtone = RingtoneManager.getRingtone(PhoneAndroidService.instance(), ringtoneUri);
                    }
                    if (cxRingtone != null) {
                        try {
                            cxRingtone.setStreamType(external_call ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING);
                        } catch (IllegalStateException ex) {
                        } catch (RuntimeException ex) {
                        }
                        try {
                            cxRingtone.play();
                        } catch (IllegalStateException ex) {
                            Log.e(getString(R.string.app_name), "cxStartRingtone runnable", ex);
                            mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
                            return;
                        } catch (RuntimeException ex) {
                        }
                        // Marks the start as checked and replaces any pending run with the 1 s
                        // confirmation run.
                        cxCheckRingtone = true;
                        mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
                        mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fallback for forms_event_shutdown. If the native side has not answered through onResetNotify
     * within 2 s, the activity is finished and the service stops.
     */
    private Runnable shutdown_no_response_runnable = new Runnable() {
        @Override
        public void run() {
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().finish();
            stopSelf();
        }
    };

    /**
     * Rebuilds the status notification from phone-account state, badges and communication state;
     * update_notif posts it to mHandler.
     */
    private Runnable update_notif_runnable = new Runnable() {
        @Override
        public void run() {
            // The account counts as enabled only when Telecom lists a call-capable
            // MyConnectionService account with this handle's id. Each time it is found,
            // PHONE/SET-PHONE-ACCOUNT-ENABLED is sent as 1. A SecurityException leaves it counted
            // as disabled.
            boolean phoneAccountEnabled = false;
            if (cxAccountHandle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                try {
                    List<PhoneAccountHandle> enabledAccounts = tm.getCallCapablePhoneAccounts();
                    for (int i = 0; i < enabledAccounts.size(); i++) {
                        if (enabledAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) && enabledAccounts.get(i).getId().equals(cxAccountHandle.getId())) {
                            phoneAccountEnabled = true;
                            prevPhoneAccountEnabled = true;
                            Object[] args = new Object[2];
                            args[0] = "PHONE/SET-PHONE-ACCOUNT-ENABLED";
                            args[1] = "1";
                            enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
                            break;
                        }
                    }
                } catch (SecurityException ex) {
                }
            }
            notif.when = System.currentTimeMillis();
            notif.flags = Notification.FLAG_ONGOING_EVENT;
            notif.defaults = 0;
            notif.audioStreamType = -1;
            int notif_number = 0;
            int i;
            // Sum of all badge counts; here it only picks the icon.
            for (i = 0; i < pendingBadgeCounts.size(); i++) notif_number += pendingBadgeCounts.get(i).count;

            boolean requestOverlayingPermission = false;
            // From API 29, a missing draw-over-other-apps permission counts as a problem to show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(instance())) requestOverlayingPermission = true;

            // Icon priority: a lost phone account, a missing overlay permission or an activity
            // reporting unexpected communication shows no connectivity. Next comes an active
            // communication, then the missed count, e.g. a sum of 3 gives MISSED_3 and 7 gives
            // MISSED_5PLUS. With nothing pending, the registered icon is shown.
            if (prevPhoneAccountEnabled && !phoneAccountEnabled || requestOverlayingPermission || PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().unexpectedInCommunication) {
                notif.icon = status_icons[IC_LEVEL_NO_CONNECTIVITY];
            } else if (communicationUp) {
                notif.icon = status_icons[IC_LEVEL_COMMUNICATION];
            } else {
                if (notif_number > 5) notif.icon = status_icons[IC_LEVEL_MISSED_5PLUS];
                else if (notif_number >= 5) notif.icon = status_icons[IC_LEVEL_MISSED_5];
                else if (notif_number >= 4) notif.icon = status_icons[IC_LEVEL_MISSED_4];
                else if (notif_number >= 3) notif.icon = status_icons[IC_LEVEL_MISSED_3];
                else if (notif_number >= 2) notif.icon = status_icons[IC_LEVEL_MISSED_2];
                else if (notif_number >= 1) notif.icon = status_icons[IC_LEVEL_MISSED_1];
                else notif.icon = status_icons[IC_LEVEL_REGISTERED];
            }

            // A warning text, chosen in the same priority order, prefixes the badge texts and ends
            // with a space.
            notificationText = prevPhoneAccountEnabled && !phoneAccountEnabled ? localized_texts.get(FormsConst.FORMS_TXT_REPAIR_LOST_PHONE_ACCOUNT) + " " :
                    PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().unexpectedInCommunication ? localized_texts.get(FormsConst.FORMS_TXT_SMARTPHONE_RESTART_NEEDED) + " " :
                            requestOverlayingPermission ? localized_texts.get(FormsConst.FORMS_TXT_OVERLAYING_PERMISSION_NEEDED) + " " : "";

            // Joins the non-empty badge texts with " ,", so texts A, empty and B give "A ,B". This
            // first loop finds the first non-empty text so that no separator comes first.
            for (i = 0; i < pendingBadgeCounts.size(); i++) {
                if (pendingBadgeCounts.get(i).text != null && pendingBadgeCounts.get(i).text.length() != 0) break;
            }
            if (i < pendingBadgeCounts.size()) {
                notificationText += pendingBadgeCounts.get(i++).text;
                for (; i < pendingBadgeCounts.size(); i++) {
                    if (pendingBadgeCounts.get(i).text != null && pendingBadgeCounts.get(i).text.length() != 0) {
                        notificationText += " ,";
                        notificationText += pendingBadgeCounts.get(i).text;
                    }
                }
            }
            // The icon must be set before this call, because the builder copies notif.icon into
            // the rebuilt notification.
            notifSetLatestEventInfo(instance(), notificationTitle, notificationText, notifContentIntent);

            boolean emptyNotif = true;
            for (i = 0; !communicationUp && i < pendingBadgeCounts.size(); i++) {
                if (pendingBadgeCounts.get(i).count != 0 || pendingBadgeCounts.get(i).text != null && pendingBadgeCounts.get(i).text.length() != 0) {
                    emptyNotif = false;
                    break;
                }
            }
            if (!emptyNotif) {
                notifyWrapper(NOTIF_ID, notif);
            } else {
                notifyWrapper(NOTIF_ID, notif);
            }
        }
    };

    /**
     * Posted 2 s after resumeCameras. startCamera skips cameras that are already active, so only
     * the ones stopped by pausing restart.
     */
    private Runnable resumeCamerasRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < usedCameras.size(); i++) {
                startCamera(usedCameras.get(i).id, usedCameras.get(i).preferredWidth, usedCameras.get(i).preferredHeight, usedCameras.get(i).hdVideo);
            }
        }
    };

    /**
     * Applies proximity blanking 2 s after a change. When near, front cameras are stopped before
     * camerasBlanked is set, because stopCamera ignores blanked front cameras. When far, the flag
     * is cleared first for the same reason in startCamera, and then the front cameras restart.
     */
    private Runnable blankCamerasRunnable = new Runnable() {
        @Override
        public void run() {
            if (proximityNearby) {
                for (int i = 0; i < usedCameras.size(); i++) {
                    if (cameraFacingFront(usedCameras.get(i).id)) stopCamera(usedCameras.get(i).id);
                }
                camerasBlanked = true;
            } else {
                camerasBlanked = false;
                for (int i = 0; i < usedCameras.size(); i++) {
                    if (cameraFacingFront(usedCameras.get(i).id))
                        startCamera(usedCameras.get(i).id, usedCameras.get(i).preferredWidth, usedCameras.get(i).preferredHeight, usedCameras.get(i).hdVideo);
                }
            }
        }
    };

    BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectivityChanged();
        }
    };

    /**
     * A package change may change the phone account's enabled state, so the status notification is
     * refreshed 100 ms later when forms exist.
     */
    private Runnable package_changed_runnable = new Runnable() {
        @Override
        public void run() {
            if (forms) update_notif();
        }
    };

    BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.postDelayed(package_changed_runnable, 100);
        }
    };
    int ringerMode = AudioManager.RINGER_MODE_NORMAL;

    /**
     * Stores the new ringer mode and restarts or stops the call vibration to match the new
     * setting.
     */
    BroadcastReceiver ringerChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
            updateVibrator();
        }
    };

    /**
     * Posted by forms_cx_report_call_ended for calls that ended less than 2 s after creation. By
     * the time it runs they are old enough for clearReleasedConnections to disconnect.
     */
    private Runnable cx_report_call_ended_runnable = new Runnable() {
        @Override
        public void run() {
            trc("cxReportCallEnded delayed");
            clearReleasedConnections();
        }
    };

    /**
     * Ends the one-second extended presentation window and delivers a Bluetooth hangup that
     * arrived during it.
     */
    private Runnable call_presentation_end_runnable = new Runnable() {
        @Override
        public void run() {
            callPresentationExtended = false;
            if (bluetoothHeadsetHangup) {
                bluetoothHeadsetHangup = false;
                if (PhoneAndroidActivity.instance() != null)
                    PhoneAndroidActivity.instance().onHeadsetHangup();
            }
        }
    };

    /**
     * Runs on mHandler after pollBattery saw a change. prevPlugged follows newPlugged one flip at
     * a time, and only a flip to plugged calls onPowerConnected.
     */
    private Runnable onPowerConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            if (newPlugged ^ prevPlugged) {
                prevPlugged = !prevPlugged;
                trc("onPowerConnected " + String.valueOf(powerPlugged) + " " + String.valueOf(prevPlugged));
                if (prevPlugged) onPowerConnected();
            }
        }
    };

    private boolean prevHeadset = false;

    /**
     * Posted by pollHeadset every poll second, so the headset state is re-read even without a
     * callback.
     */
    private Runnable onHeadsetChangeRunnable = new Runnable() {
        @Override
        public void run() {
            onHeadsetChange();
        }
    };

    /**
     * Closes the 2 s toggle window opened in onBluetoothAudioChange.
     */
    private Runnable bluetooth_audio_runnable = new Runnable() {
        @Override
        public void run() {
            bluetooth_audio_toggling = false;
        }
    };

    /**
     * Posted when a call starts, so the expect-touches decision uses the screen snapshot taken
     * just before.
     */
    private Runnable update_expect_touches_runnable = new Runnable() {
        @Override
        public void run() {
            update_expect_touches(!powerPlugged && !screenWasOnState);
        }
    };

    BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserPresent();
        }
    };

    /**
     * Screen off marks the screen off; only when no call waits for display is the screen state
     * snapshot and touches expected unless power is plugged. Screen on brings up the call activity
     * when the device is not locked, a call waits for display, no unreleased call is tracked and
     * no permission request is open. Either way the forms state is then refreshed.
     */
    BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenIsOn = false;
                if (pendingShowIfLocked.size() == 0) {
                    updateScreenWasOn();
                    update_expect_touches(powerPlugged ? false : true);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenIsOn = true;
                if (!shown_locked && calls_to_display() && !reported_calls(context)) {
                    startActivity(new Intent().setClass(instance(), instance().callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
                    if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().onScreenOnOff();
                }
            }
            update_forms_state();
        }
    };

    // Load the native libraries; the OpenSL ES one is optional
    static {
        // The OpenSL ES library is optional and only tried from API 9; a failed load just leaves
        // android_opensles_loaded false.
        if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
            try {
                System.loadLibrary("client_android_opensles");
                android_opensles_loaded = true;
            } catch (UnsatisfiedLinkError e) {}
        }
        // The main JNI library is required; if it cannot load, class initialisation fails.
        System.loadLibrary(JNI_LIB_FILE_NAME);
    }

    /**
     * Installs MyUncaughtExceptionHandler as the default handler unless one is already in place,
     * so a service re-created in the same process does not wrap it again.
     */
    public PhoneAndroidService() {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
        }
    }

    /**
     * Arms the wake-up timer only in non-push mode. timerTimeout is an absolute elapsedRealtime
     * value, and reusing timerPendingIntent makes each call replace the previous alarm.
     */
    public void setTimer(long timerTimeout) {
        if (!push_notifications) alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timerTimeout, timerPendingIntent);
    }

    /**
     * True when the string contains any character outside the dialable set of digits, + - * / ( )
     * # space and comma, which marks a name-style address. "+49 (89) 123" gives false, "alice"
     * gives true and an empty string gives false.
     */
    public static boolean number_is_h323(String number) {
        int i;
        for (i = 0; i < number.length(); i++) {
            if (!(number.charAt(i) >= '0' && number.charAt(i) <= '9' || number.charAt(i) == '+' ||
                    number.charAt(i) == '-' || number.charAt(i) == '*' ||
                    number.charAt(i) == '/' || number.charAt(i) == '(' ||
                    number.charAt(i) == ')' || number.charAt(i) == '#' ||
                    number.charAt(i) == ' ' || number.charAt(i) == ',')) break;
        }
        return i < number.length();
    }

    /**
     * Reads a raw resource by name into a byte array in 1 KB steps; returns null when reading
     * fails.
     */
    public byte[] readRawResource(String name) {
        byte[] resource = null;
        try {
            InputStream is =
                getResources().openRawResource(getResources().getIdentifier(name, "raw", getPackageName()));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (;;) {
                int i = is.read(buf);
                if (i == -1) break;
                bos.write(buf, 0, i);
            }
            is.close();
            resource = bos.toByteArray();
        } catch (IOException e) {}
        return resource;
    }

    /**
     * Moves the app's tasks to the front: on API 21+ every own task, on API 11-20 each running
     * task whose top activity belongs to this package. Permission and lookup failures are ignored.
     */
    public void bringApplicationToFront() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                List<ActivityManager.AppTask> tasksList = am.getAppTasks();
                int n = tasksList.size();
                for (int i = 0; i < n; i++) tasksList.get(i).moveToFront();
            } else
            if (Build.VERSION.SDK_INT >= 11) {
                List<ActivityManager.RunningTaskInfo> tasksList = am.getRunningTasks(Integer.MAX_VALUE);
                if (!tasksList.isEmpty()) {
                    int n = tasksList.size();
                    for (int i = 0; i < n; i++) {
                        if (tasksList.get(i).topActivity.getPackageName().equals(getPackageName())) {
                            am.moveTaskToFront(tasksList.get(i).id, 0);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        }
    }

    /**
     * Rebuilds the status notification. From API 11 the builder makes a new notif with the given
     * title, text and intent, notif's current icon, minimum priority, its own status group, status
     * category and secret lock-screen visibility. Earlier platforms call the old
     * setLatestEventInfo by reflection.
     */
    private void notifSetLatestEventInfo(Context context, CharSequence title, CharSequence text, PendingIntent intent) {
        if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
            notifBuilder.setContentTitle(title);
            notifBuilder.setContentText(text);
            notifBuilder.setContentIntent(intent);
            notifBuilder.setSmallIcon(notif.icon);
            notifBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
            notifBuilder.setOngoing(false);
            notifBuilder.setOnlyAlertOnce(true);
            notifBuilder.setSound(null);
            if (Build.VERSION.SDK_INT >= 16) notifBuilder.setPriority(Notification.PRIORITY_MIN);
            if (Build.VERSION.SDK_INT >= 20) {
                notifBuilder.setLocalOnly(true);
                notifBuilder.setGroup(getString(R.string.app_name) + " status");
                notifBuilder.setGroupSummary(false);
                if (Integer.parseInt(Build.VERSION.SDK) >= 26) notifBuilder.setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                notifBuilder.setCategory(Notification.CATEGORY_STATUS);
                notifBuilder.setVisibility(Notification.VISIBILITY_SECRET);
            }
            notif = notifBuilder.getNotification();
        } else {
            try {
                Method setLatestEventInfo = notif.getClass().getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                setLatestEventInfo.invoke(notif, this, title, text, intent);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    public String autostartSettingsAppName() {
        return autostartSettingsApp.name();
    }

    /**
     * One-time start of the forms side, guarded by forms so that repeated calls do nothing. It
     * marks registration up, starts the one-second poll loop and resends the present connectivity.
     * It then connects the Bluetooth headset and A2DP proxies, whose callbacks re-check the
     * headset, starts cellular call-state listening, sends headset, expect-touches and lock state,
     * and finally posts the status notification.
     */
    public void forms_create(int new_id) {
        if (!forms) {
            forms = true;
            registrationStateValue = 1;
            registrationState(registrationStateValue);
            // The poll loop reposts itself every second until onDestroy removes it.
            mHandler.postDelayed(poll_thread_runnable, 1000);

            if (connectivityUp) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    connectivity(true, networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                                       networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
                                       networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ||
                                       networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
                }
            }

            // Bluetooth profile proxies need API 11 and an adapter.
            if (Integer.parseInt(Build.VERSION.SDK) >= 11 && BluetoothAdapter.getDefaultAdapter() != null) {
                bluetoothHeadsetServiceListener = new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        bluetoothHeadsetProxy = (BluetoothHeadset) proxy;
                        onHeadsetChange();
                    }
                    public void onServiceDisconnected(int profile) {
                        bluetoothHeadsetProxy = null;
                        onHeadsetChange();
                    }
                };
                bluetoothA2dpServiceListener = new BluetoothProfile.ServiceListener() {
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        bluetoothA2dpProxy = (BluetoothA2dp) proxy;
                        onHeadsetChange();
                    }
                    public void onServiceDisconnected(int profile) {
                        bluetoothA2dpProxy = null;
                        onHeadsetChange();
                    }
                };
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothHeadsetServiceListener, BluetoothProfile.HEADSET);
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothA2dpServiceListener, BluetoothProfile.A2DP);
            }
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) forms_event_headset_plugged(headsetPresent);

            // Cellular call state is followed from here on; onDestroy stops it.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            notificationText = "";
            notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
            // Touches are expected only when power is unplugged and the screen was off at the last
            // snapshot.
            expect_touches = !powerPlugged && !screenWasOnState;
            forms_event_expect_touches(expect_touches);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // The lock state starts from the keyguard and is sent to the native side.
            shown_locked = keyguardManager.inKeyguardRestrictedInputMode();
            forms_event_shown_locked(shown_locked);
            update_forms_state();

            notifyWrapper(NOTIF_ID, notif);
        }
    }

    /**
     * True while any tracked call is not yet disconnected. It locks cxCallData, so any thread may
     * call it.
     */
    public static boolean active_calls(Context context) {
        synchronized (cxCallData) {
            int i;
            for (i = 0; i < cxCallData.size(); i++) if (!cxCallData.get(i).disconnected) break;
            return i < cxCallData.size();
        }
    }

    /**
     * Collapses bursts into one posted send; the runnable reads the token fields when it runs.
     */
    public void forms_event_push_token_delayed(String token, String token_hms) {
        mHandler.removeCallbacks(forms_event_push_token_runnable);
        mHandler.post(forms_event_push_token_runnable);
    }

    /**
     * Requests a Firebase instance ID only when Play services report success; the result goes to
     * getTokenCompleteListener. An IllegalStateException from the request is swallowed, and the
     * request repeats with the next update.
     */
    private void fcmGetToken() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(getTokenCompleteListener);
        } catch(IllegalStateException ise) {}
    }

    private void hmsGetAAID() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            com.huawei.hmf.tasks.Task<AAIDResult> idResult = HmsInstanceId.getInstance(this).getAAID();			
            idResult.addOnSuccessListener(new OnSuccessListener<AAIDResult>() {
                
                @Override
                public void onSuccess(AAIDResult aaidResult) {
                    String aaId = aaidResult.getId();
                    Log.e(getString(R.string.app_name), "getAAID " + aaId);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(getString(R.string.app_name), "getAAID", e);
                }
            });
        }
    }

    private void hmsDeleteAAID() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        HmsInstanceId.getInstance(instance()).deleteAAID();
                        Log.e(getString(R.string.app_name), "deleteAAID");
                    } catch (Exception e) {
                        Log.e(getString(R.string.app_name), "deleteAAID", e);
                    }
                }
            }.start();
        }
    }

    /**
     * HMS getToken blocks, so it runs on a new thread. A non-empty token is stored and hmsTokenSet
     * raised, and sending is handed to mHandler through forms_event_push_token_delayed. An empty
     * result leaves hmsTokenSet false, so the next update asks again.
     */
    private void hmsGetToken() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            new Thread() {
                public void run() {
                    try {
                        String appId = "YOUR_HMS_APP_ID";
                        String token = HmsInstanceId.getInstance(instance()).getToken(appId, "HCM");
                        if (token != null && !token.isEmpty()) {
                            hmsToken = token;
                            hmsTokenSet = true;
                            if (fcmToken != null || gcmToken != null || hmsToken != null) {
                                Log.e(getString(R.string.app_name), "handleCommand " +
                                    (fcmToken != null ? "FcmToken" : (gcmToken != null ? "GcmToken" : "HmsToken")));
                                forms_event_push_token_delayed(fcmToken != null ? fcmToken : gcmToken, hmsToken);
                            }
                        }
                    } catch (ApiException e) {
                        Log.e(getString(R.string.app_name), "getToken", e);
                    }
                }
            }.start();
        }
    }

    private void hmsDeleteToken() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String appId = "YOUR_HMS_APP_ID";
                        HmsInstanceId.getInstance(instance()).deleteToken(appId, "HCM");
                        Log.e(getString(R.string.app_name), "deleteToken success");
                    } catch (ApiException e) {
                        Log.e(getString(R.string.app_name), "deleteToken", e);
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on mHandler despite its name: it polls Wi-Fi, battery and headset once per second,
     * rescheduling itself each time.
     */
    private Runnable poll_thread_runnable = new Runnable() {
        public void run() {
            pollWifiInfo();
            pollBattery();
            pollHeadset();
            mHandler.postDelayed(poll_thread_runnable, 1000);
        }
    };

    private Runnable choosing_dialer_runnable = new Runnable() {
         public void run() {
             choosingDialer = false;
         }
    };

    /**
     * Ends the GSM dialing window; the dial intent component is updated only if that flips the
     * enable decision.
     */
    private Runnable dialing_gsm_runnable = new Runnable() {
         public void run() {
             boolean prev_enable_dial_intent = enable_dial_intent();
             dialingGSM = false;
             if (enable_dial_intent() ^ prev_enable_dial_intent) update_dial_intent_enabled();
         }
    };

    /**
     * Cellular call state changes. VoIP calls follow the cellular hook: each unreleased call whose
     * held flag differs from off-hook is flipped, one per pass under the lock. If Telecom has no
     * connection for it, the native side is told to hold or resume, so two unheld calls at
     * off-hook give two SET_HELD events with true. The state is then reported as a
     * PHONE/EXTERNAL-CALL-* property, and any non-idle state ends the GSM dialing window early.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            String uuid;
            do {
                synchronized (cxCallData) {
                    int i;
                    for (i = 0; i < cxCallData.size(); i++) {
                        if (!cxCallData.get(i).released && cxCallData.get(i).held != (state == TelephonyManager.CALL_STATE_OFFHOOK)) break;
                    }
                    if (i < cxCallData.size()) {
                        cxCallData.get(i).held = !cxCallData.get(i).held;
                        uuid = cxCallData.get(i).uuid;
                    } else {
                        uuid = null;
                    }
                }
                if (uuid != null) {
                    if (MyConnectionService.findConnection(uuid) == null)
                        performSetHeldCallAction(uuid, state == TelephonyManager.CALL_STATE_OFFHOOK);
                }
            } while (uuid != null);

            enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, new Object[] {
                state == TelephonyManager.CALL_STATE_RINGING ? "PHONE/EXTERNAL-CALL-RINGING" :
                state == TelephonyManager.CALL_STATE_OFFHOOK ? "PHONE/EXTERNAL-CALL-OFFHOOK" :
                "PHONE/EXTERNAL-CALL-IDLE",
                incomingNumber != null ? incomingNumber : ""
            });

            if (state != TelephonyManager.CALL_STATE_IDLE) {
                mHandler.removeCallbacks(dialing_gsm_runnable);
                boolean prev_enable_dial_intent = enable_dial_intent();
                dialingGSM = false;
                if (enable_dial_intent() ^ prev_enable_dial_intent) update_dial_intent_enabled();
            }

            // Kept for vibration and incoming-call decisions, then passed on to the activity.
            ExternalCallState = state;
            ExternalCallNumber = incomingNumber;
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().doCallStateChanged(state, incomingNumber);
        }
    };


    /**
     * Sweeps calls announced by push that the native side never claimed, scheduled 3 s after
     * registration comes up, or 3 s or 10 s after a push message. Each such call is marked
     * released and disconnected with ANSWERED_ELSEWHERE and its Telecom connection destroyed, and
     * unclaimed connections are then cleared. If anything was swept and no call is presented or
     * up, every remaining unreleased call is ended locally as a phantom.
     */
    private Runnable clear_unclaimed_calls_runnable = new Runnable() {
        public void run() {
            boolean cleared_unclaimed_calls = false;
            long now = System.currentTimeMillis();
            String uuid;
            do {
                synchronized (cxCallData) {
                    int i;
                    for (i = 0; i < cxCallData.size(); i++) {
                        if (!cxCallData.get(i).claimed && !cxCallData.get(i).released) break;
                    }
                    if (i < cxCallData.size()) {
                        uuid = cxCallData.get(i).uuid;
                        cxCallData.get(i).released = true;
                        cxCallData.get(i).release_time = now;
                        cxCallData.get(i).disconnect_cause = DisconnectCause.ANSWERED_ELSEWHERE;
                        cxCallData.get(i).disconnected = true;
                    } else {
                        uuid = null;
                    }
                }
                if (uuid != null) {
                    cleared_unclaimed_calls = true;
                    if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 21) {
                        trc("Clear unclaimed call cxReportCallEnded " + uuid + " " + String.valueOf(DisconnectCause.ANSWERED_ELSEWHERE));
                        MyConnection connection = MyConnectionService.findConnection(uuid);
                        if (connection != null) {
                            // The connection's own notification, if any, is cancelled before the
                            // connection is disconnected.
                            if (connection.id != 0) notificationManager.cancel(connection.id);
                            connection.setDisconnected(new DisconnectCause(DisconnectCause.ANSWERED_ELSEWHERE));
                            connection.destroy();
                        }
                        register_phone_account(instance(), false);
                        instance().update_forms_state();
                    }
                }
            } while (uuid != null);

            if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 21) {
                trc("Clear unclaimed connections");
                MyConnectionService.clearUnclaimedConnections(notificationManager);
            }

            // Each pass ends one call through performEndCallAction. Every unclaimed call was
            // already released above, so the remaining ones are claimed, get released, and the
            // loop ends.
            if (cleared_unclaimed_calls && !callPresentation && !communicationUp) {
                do {
                    synchronized (cxCallData) {
                        int i;
                        for (i = 0; i < cxCallData.size(); i++) if (!cxCallData.get(i).released) break;
                        uuid = i < cxCallData.size() ? cxCallData.get(i).uuid : null;
                    }
                    if (uuid != null) {
                        trc("Clear phantom call cxReportCallEnded " + uuid + " " + String.valueOf(DisconnectCause.LOCAL));
                        performEndCallAction(instance(), uuid, DisconnectCause.LOCAL, 0);
                    }
                } while (uuid != null);
            }
        }
    };

	/**
	 * Posts a forms-state refresh; repeated calls queue repeated runs.
	 */
	public void update_forms_state() {
		mHandler.post(update_forms_state_runnable);
	}

    /**
     * The self-managed Telecom path needs API 23, and from API 26 also the MANAGE_OWN_CALLS
     * permission.
     */
    public boolean cxSupportedNatively()
    {
    	return (Build.VERSION.SDK_INT >= 23) && (Build.VERSION.SDK_INT < 26 || getPackageManager().checkPermission("android.permission.MANAGE_OWN_CALLS", getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean cxSupported()
    {
    	return true;
    }

	/**
	 * Requests ringing with the given URI; null or empty means the default. Clearing
	 * cxCheckRingtone makes the runnable stop any ringtone still playing and start the new one,
	 * and removing before posting keeps a single pending run.
	 */
	public void cxSetRingtone(String melody) {
		cxUseRingtone = melody;
		cxCheckRingtone = false;
		cxPlayRingtone = true;
		mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
		mHandler.post(cx_start_stop_ringtone_runnable);
	}
	
	/**
	 * Requests silence; the runnable stops the ringtone and gives back audio focus.
	 */
	public void cxStopRingtone() {
		cxCheckRingtone = false;
		cxPlayRingtone = false;
		mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
		mHandler.post(cx_start_stop_ringtone_runnable);
	}

	/**
	 * Starts an orderly shutdown. CPU/NO-CONNECTIVITY-AUTOSTART is sent first: "1" only when
	 * updated is true, a network is connected, and the autostart mode is mobile-data-and-WLAN, or
	 * WLAN with a Wi-Fi-like network. Then CPU/SHUTDOWN is sent and isShutdown set, so onDestroy
	 * schedules no restart. With a reset upload pending the service stops at once; otherwise it
	 * waits 2 s for onResetNotify.
	 */
	public void forms_event_shutdown(boolean updated) {
		Object[] args = new Object[2];
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		args[0] = "CPU/NO-CONNECTIVITY-AUTOSTART";
		args[1] = (updated && ni != null && ni.getState() == NetworkInfo.State.CONNECTED && (cpu_autostart == FormsConst.FORMS_AUTOSTART_MOBILE_DATA_WLAN || (cpu_autostart == FormsConst.FORMS_AUTOSTART_WLAN && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX || ni.getType() == ConnectivityManager.TYPE_BLUETOOTH || ni.getType() == ConnectivityManager.TYPE_ETHERNET)))) ? "1" : "0";
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
		isShutdown = true;

		args[0] = "CPU/SHUTDOWN";
		args[1] = "";
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
		if (resetUploadPending)
		{
			if (PhoneAndroidActivity.instance() != null)
				PhoneAndroidActivity.instance().finish();
    		stopSelf();
		}
		else
		{
			// onResetNotify cancels this fallback when the native side answers in time.
			mHandler.postDelayed(shutdown_no_response_runnable, 2000);
		}
	}
	

	/**
	 * Sends DSP/HEADSET-PLUGGED as "1" or "0", only once forms exist.
	 */
	public void forms_event_headset_plugged(boolean plugged) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "DSP/HEADSET-PLUGGED";
			args[1] = plugged ? "1" : "0";
			enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
		}
	}

	/**
	 * Sends a headset hook press with an empty value.
	 */
	public void forms_event_headset_hook() {
		Object[] args = new Object[2];
		args[0] = "DSP/HEADSET-HOOK";
		args[1] = "";
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	/**
	 * Sends DSP/EARPIECE-PROXIMITY as "1" for near and "0" for far, only once forms exist.
	 */
	public void forms_event_earpiece_proximity(boolean nearby) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "DSP/EARPIECE-PROXIMITY";
			args[1] = nearby ? "1" : "0";
			enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
		}
	}

	/**
	 * The value is the number, display name and mode separated by newlines, e.g. "123\nName\n0".
	 */
	public void forms_event_dial_number(String num, String display, int mode) {
		Object[] args = new Object[2];
		args[0] = "PHONE/DIAL-NUMBER";
		args[1] = num + "\n" + display + "\n" + String.valueOf(mode);
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	public void forms_event_dial_sip(String sip, String display, int mode) {
		Object[] args = new Object[2];
		args[0] = "PHONE/DIAL-SIP";
		args[1] = sip + "\n" + display + "\n" + String.valueOf(mode);
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	public void forms_event_start_chat(String sip) {
		Object[] args = new Object[2];
		args[0] = "PHONE/START-CHAT";
		args[1] = sip;
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	public void forms_event_transfer_to_number(String num) {
		Object[] args = new Object[2];
		args[0] = "PHONE/TRANSFER-TO-NUMBER";
		args[1] = num;
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	public void forms_event_pbx_pridebex_data_mobility(String xml) {
		Object[] args = new Object[2];
		args[0] = "PHONE/PBX-PRIDEBEX-DATA-MOBILITY";
		args[1] = xml;
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	/**
	 * Asks the native side to pause or resume its subscriptions, only once forms exist.
	 */
	public void forms_event_pause_subscriptions(boolean pause) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "PHONE/PAUSE-SUBSCRIPTIONS";
			args[1] = pause ? "1" : "0";
			enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
		}
	}

	/**
	 * Forwards a command string decoded by handleCommand.
	 */
	public void forms_event_commands(String cmds) {
		Object[] args = new Object[2];
		args[0] = "PHONE/COMMANDS";
		args[1] = cmds;
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	private void hmsSetReceiveNotifyMsg(boolean on) {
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
	
	/**
	 * Sends the FCM or GCM token if there is one, otherwise the HMS token, each behind its own
	 * fixed four-character tag. The event is dropped while forms do not exist.
	 */
	public void forms_event_push_token(String token, String token_hms) {
		if (forms) {
			Object[] args = new Object[2];
			args[0] = "PHONE/PUSH-TOKEN";
			args[1] = (token != null) ? ("000f" + token) : ("0014" + token_hms);
			enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
		}
	}

	/**
	 * Forwards a push message body unchanged.
	 */
	public void forms_event_push_notification(String elm) {
		Object[] args = new Object[2];
		args[0] = "PHONE/PUSH-NOTIFICATION";
		args[1] = elm;
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	public void forms_event_expect_touches(boolean on) {
		Object[] args = new Object[2];
		args[0] = "PHONE/EXPECT-TOUCHES";
		args[1] = on ? "1" : "0";
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	public void forms_event_shown_locked(boolean on) {
		Object[] args = new Object[2];
		args[0] = "PHONE/SHOWN-LOCKED";
		args[1] = on ? "1" : "0";
		enqueueEvent(FormsConst.FORMS_EVENT_SET_PROPERTY, args);
	}

	/**
	 * Event slots: the camera id as text, the front flag, the value passed as maxPixels, the reply
	 * reference, and a label such as "Webcam1 (front)".
	 */
	public void forms_event_webcam_added(int camera, boolean front, int maxPixels, String reply) {
		Object[] args = new Object[5];
		args[0] = String.valueOf(camera);
		args[1] = front;
		args[2] = maxPixels;
		args[3] = reply;
		args[4] = "Webcam" + String.valueOf(camera) + (front ? " (front)" : " (back)");
		enqueueEvent(FormsConst.FORMS_EVENT_WEBCAM_ADDED, args);
	}
	
	public void forms_event_webcam_query_result(String reply) {
		Object[] args = new Object[1];
		args[0] = reply;
		enqueueEvent(FormsConst.FORMS_EVENT_WEBCAM_QUERY_RESULT, args);
	}
	
	/**
	 * Reports a camera that failed to start, with the command id it was started for.
	 */
	public void forms_event_webcam_failed(int camera, String objCmdID) {
		Object[] args = new Object[2];
		args[0] = String.valueOf(camera);
		args[1] = objCmdID;
		enqueueEvent(FormsConst.FORMS_EVENT_WEBCAM_FAILED, args);
	}

	/**
	 * Reports a Telecom request that could not be carried out, such as an unknown UUID.
	 */
	public void forms_event_cx_call_error(String callUuid, int error) {
		Object[] args = new Object[2];
		args[0] = callUuid;
		args[1] = error;
		enqueueEvent(FormsConst.FORMS_EVENT_CX_CALL_ERROR, args);
	}

	/**
	 * Trace lines travel as FORMS_EVENT_TRACE events and are dropped before forms_create.
	 */
	public void trc(String trc) {
		if (forms) {
			Object[] args = new Object[1];
			args[0] = trc;
			enqueueEvent(FormsConst.FORMS_EVENT_TRACE, args);
		}
	}

	public boolean calls_to_display() {
		if (pendingShowIfLocked.size() != 0) return true;
		return false;
	}

	/**
	 * True while RECORD_AUDIO is not granted on API 23+, or while the activity reports a
	 * permission request in progress.
	 */
	public static boolean requesting_permission(Context context) {
		if ((Build.VERSION.SDK_INT >= 23) && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			// not granted
			return true;
		}
		return PhoneAndroidActivity.requestingPermissions;
	}

	/**
	 * True when any tracked call is not released or a permission request is pending; callers then
	 * skip bringing up the call activity.
	 */
	public static boolean reported_calls(Context context) {
		synchronized(cxCallData)
		{
			int i;
			// find call that is not released
			for (i = 0; i < cxCallData.size() && cxCallData.get(i).released; i++);
			if (i < cxCallData.size()) return true;
		}
		return requesting_permission(context);
	}

	/**
	 * Calls announced by push that the native side has not claimed and that are not released.
	 */
	public static boolean unclaimed_calls(Context context) {
		synchronized(cxCallData)
		{
			int i;
			// find call that is neither claimed nor released
			for (i = 0; i < cxCallData.size() && (cxCallData.get(i).claimed || cxCallData.get(i).released); i++);
			return (i < cxCallData.size());
		}
	}

	/**
	 * Calls claimed by the native side that are still unreleased.
	 */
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

	/**
	 * Removes every pending and presented local notification whose reference starts with ref, and
	 * cancels the presented ones on screen. i-- re-examines the index that the removal shifted
	 * into.
	 */
	private void removeLocalNotification(String ref) {
		for (int i = 0; i < pendingLocalNotifications.size(); i++)
		{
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
				notificationManager.cancel(presentedLocalNotifications.get(i).id);
				presentedLocalNotifications.remove(i);
				i--;
			}
		}
	}

	/**
	 * NotificationManager.cancelAll also removes the status notification, so foreground is left
	 * first and the status notification posted again.
	 */
	private void cancelAllLocalNotifications() {
		stopForegroundCompat(NOTIF_ID);
		notificationManager.cancelAll();
		notifyWrapper(NOTIF_ID, notif);
	}

	/**
	 * Forgets all local notifications, clears them from the screen and returns to foreground with
	 * the status notification.
	 */
	public void removeAllLocalNotifications() {
		pendingLocalNotifications.clear();
		presentedLocalNotifications.clear();
		cancelAllLocalNotifications();
		startForegroundCompat(NOTIF_ID, notif);
	}

	/**
	 * True when GSM carries all calls, or when GSM is for calls outside WLAN and there is no
	 * network or it is not Wi-Fi-like.
	 */
	public boolean no_media_call_mode() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		return (gsm_use == FormsConst.FORMS_GSM_USE_ANY_CALLS || (gsm_use == FormsConst.FORMS_GSM_USE_OUTSIDE_WLAN && (ni == null || (ni.getType() != ConnectivityManager.TYPE_WIFI && ni.getType() != ConnectivityManager.TYPE_WIMAX && ni.getType() != ConnectivityManager.TYPE_BLUETOOTH && ni.getType() != ConnectivityManager.TYPE_ETHERNET))));
	}

	/**
	 * While registered, tells the PBX through a data-mobility XML no-media-call element with an
	 * "on" flag whether calls currently avoid media.
	 */
	public void update_no_media_call() {
		if (registrationStateUp) {
			// produce data mobility xml for No-Media-Call indication:
			StringBuilder str = new StringBuilder(1024);
			XmlIo xml_io = new XmlIo();
			// 65535: tag without parent
			int b = xml_io.add_tag(XmlIo.XML_ROOT_TAG, "no-media-call");
			xml_io.add_attrib_bool(b, "on", no_media_call_mode());
			xml_io.encode_to_string(0, str);
			forms_event_pbx_pridebex_data_mobility(str.toString());
		}
	}

	/**
	 * From API 9 it reads the camera info, and an unknown id gives false; facing 1 is
	 * CameraInfo.CAMERA_FACING_FRONT. Older platforms treat id 1 as the front camera.
	 */
	private boolean cameraFacingFront(int camera) {
		if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			android.hardware.Camera.CameraInfo caminfo = new android.hardware.Camera.CameraInfo();
			// An id that no camera has is not a front camera; starting it then fails.
			try {
				android.hardware.Camera.getCameraInfo(camera, caminfo);
			} catch (RuntimeException e) {
				return false;
			}
			return (caminfo.facing == 1);
		}
		else
		{
			return (camera == 1);
		}
	}
	
	/**
	 * Stops and forgets an active camera. It does nothing while locked or paused, or for a blanked
	 * front camera, so the camera's entry stays as it is in those states.
	 */
	private void stopCamera(int id) {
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

	/**
	 * Starts a camera that is not yet active and returns ActiveCamera.start's result. It returns
	 * true without starting while locked or paused, for a blanked front camera, or when the camera
	 * is already active. A front camera's output is blanked from the start when the proximity
	 * sensor reads near.
	 */
	private boolean startCamera(int id, int width, int height, boolean hdVideo) {
		if (shown_locked || camerasPaused || (camerasBlanked && cameraFacingFront(id))) return true;
		int i;
		for (i = 0; i < activeCameras.size() && activeCameras.get(i).id != id; i++);
		if (i >= activeCameras.size())
		{
			ActiveCamera activeCamera = new ActiveCamera();
			activeCamera.id = id;
			if (cameraFacingFront(id)) activeCamera.blankOutVideo(proximityNearby);
			activeCameras.add(activeCamera);
			return activeCamera.start(mHandler, width, height, hdVideo);
		}
		return true;
	}

	/**
	 * Stops every used camera before setting camerasPaused, since stopCamera does nothing once the
	 * flag is set, and cancels a pending resume.
	 */
	public void pauseCameras() {
		if (!camerasPaused)
		{
			for (int i = 0; i < usedCameras.size(); i++) stopCamera(usedCameras.get(i).id);
			camerasPaused = true;
			mHandler.removeCallbacks(resumeCamerasRunnable);
		}
	}

	/**
	 * Clears the flag and restarts the used cameras 2 s later; calls while not paused do nothing.
	 */
	public void resumeCameras() {
		if (camerasPaused)
		{
			camerasPaused = false;
			mHandler.removeCallbacks(resumeCamerasRunnable);
			mHandler.postDelayed(resumeCamerasRunnable, 2000);
		}
	}

	/**
	 * Always reports proximity to the native side. On a change, front camera output is blanked or
	 * unblanked at once, while stopping or restarting front cameras waits 2 s and is posted only
	 * when the blanked state must change. Removing the pending run first means a quick near-far
	 * bounce stops nothing.
	 */
	public void onProximityChange(boolean nearby) {
		forms_event_earpiece_proximity(nearby);
		if (nearby != proximityNearby)
		{
			proximityNearby = nearby;
			for (int i = 0; i < activeCameras.size(); i++) if (cameraFacingFront(activeCameras.get(i).id)) activeCameras.get(i).blankOutVideo(nearby);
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

	/**
	 * Stops a transcoding session and drops it from the list.
	 */
	public void deleteTranscodingSession(TranscodingSession session) {
		session.stop();
		transcodingSessions.remove(session);
	}
	
	/**
	 * Feeds one frame to the transcoding session with this sessionID, creating and starting the
	 * session on first use. A frame of length 0 ends the session instead and is answered with an
	 * 11-slot VIDEO_TRANSCODE event holding the sessionID, zeros and no data.
	 */
	public void forms_video_transcode(int obj_id, int sessionID, int timestamp, int duration, int sequenceDiff, byte[] frame, int offset, int length, int width, int height, int stride, int flags, int from, int to) {
		int i;
		for (i = 0; i < transcodingSessions.size() && transcodingSessions.get(i).sessionID != sessionID; i++);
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
			enqueueEvent(FormsConst.FORMS_EVENT_VIDEO_TRANSCODE, args);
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
				transcodingSession = new TranscodingSession();
				transcodingSession.sessionID = sessionID;
				transcodingSessions.add(transcodingSession);
				transcodingSession.start(mHandler);
			}
			transcodingSession.transcode(timestamp, duration, sequenceDiff, frame, offset, length, width, height, stride, flags, from, to);
		}
	}

	/**
	 * Fills a builder for a local or push notification. A sound that resolves to no ringtone falls
	 * back: phone calls to the default ringtone chain, others to the default notification sound.
	 * Tapping opens the activity with the reference. With accept and reject texts, dismissing
	 * rejects and two actions are added; otherwise a single button action may be added.
	 */
	private static void prepareLocalNotification(Context context, android.app.Notification.Builder notificationBuilder, PendingLocalNotification n, int type, String title, String message, String iconFile, String largeIconFile, String soundFile, String button, String accept, String reject) {
		android.net.Uri soundUri = null;
		if (soundFile != null && !soundFile.equals(""))
		{
			soundUri = android.net.Uri.parse(soundFile);
			if (RingtoneManager.getRingtone(context, soundUri) == null) {
				if (type == FormsConst.FORMS_LOCAL_NOTIFICATION_TYPE_PHONE_CALL) {
					// falling back to the default ringtone:
					try
					{
						soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
					}
					catch (SecurityException se) {}
					catch (NullPointerException npe) {}
					if (soundUri == null)
					{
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
		// Setting the intent's own URI as its data makes intents with different references differ
		// for PendingIntent matching, which ignores extras.
		Intent notifIntent = new Intent(context, PhoneAndroidActivity.class);
		notifIntent.putExtra("NotificationRef", n.ref);
		notifIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
		PendingIntent notifPendingIntent = PendingIntent.getActivity(context, n.id, notifIntent, PendingIntent.FLAG_ONE_SHOT);
		notificationBuilder.setContentIntent(notifPendingIntent);

		// From API 26, local notifications use the events channel created in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
	        String channelId = context.getString(R.string.app_name) + " events";
			notificationBuilder.setChannelId(channelId);
		}
		
		// Swiping away a notification that offers accept and reject sends the reject action to
		// this service.
		if (accept != null && !accept.equals(""))
		{
			Intent deleteIntent = new Intent("android.intent.action.MAIN").setClass(context, PhoneAndroidService.class);
			deleteIntent.putExtra("NotificationRef", n.ref);
			deleteIntent.putExtra("NotificationAction", FormsConst.FORMS_EVENT_LOCAL_NOTIFICATION_REJECT);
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
				acceptIntent.putExtra("NotificationAction", FormsConst.FORMS_EVENT_LOCAL_NOTIFICATION_ACCEPT);
				acceptIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				Intent rejectIntent = new Intent("android.intent.action.MAIN").setClass(context, PhoneAndroidService.class);
				rejectIntent.putExtra("NotificationRef", n.ref);
				rejectIntent.putExtra("NotificationAction", FormsConst.FORMS_EVENT_LOCAL_NOTIFICATION_REJECT);
				rejectIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				// Reject uses request code n.id and accept n.id | 1, so the two PendingIntents
				// stay distinct; with even ids, the odd code is never another notification's id.
				notificationBuilder.addAction((type == FormsConst.FORMS_LOCAL_NOTIFICATION_TYPE_PHONE_CALL) ? com.pridebex.clientandroid13r2.R.drawable.ic_hangup : com.pridebex.clientandroid13r2.R.drawable.ic_close, reject, PendingIntent.getService(context, n.id, rejectIntent, PendingIntent.FLAG_ONE_SHOT));
				notificationBuilder.addAction((type == FormsConst.FORMS_LOCAL_NOTIFICATION_TYPE_PHONE_CALL) ? com.pridebex.clientandroid13r2.R.drawable.ic_hookoff : com.pridebex.clientandroid13r2.R.drawable.ic_check, accept, PendingIntent.getService(context, n.id | 1, acceptIntent, PendingIntent.FLAG_ONE_SHOT));
			}
			else if (button != null && !button.equals(""))
			{
				Intent buttonIntent = new Intent("android.intent.action.MAIN").setClass(context, PhoneAndroidService.class);
				buttonIntent.putExtra("NotificationRef", n.ref);
				buttonIntent.putExtra("NotificationAction", FormsConst.FORMS_EVENT_LOCAL_NOTIFICATION_CLICKED);
				buttonIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
				notificationBuilder.addAction((type == FormsConst.FORMS_LOCAL_NOTIFICATION_TYPE_PHONE_CALL) ? com.pridebex.clientandroid13r2.R.drawable.ic_hangup : (type == FormsConst.FORMS_LOCAL_NOTIFICATION_TYPE_CHAT_MESSAGE) ? com.pridebex.clientandroid13r2.R.drawable.ic_message : com.pridebex.clientandroid13r2.R.drawable.ic_check, button, PendingIntent.getService(context, n.id, buttonIntent, PendingIntent.FLAG_ONE_SHOT));
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			notificationBuilder.setCategory((type == FormsConst.FORMS_LOCAL_NOTIFICATION_TYPE_PHONE_CALL) ? android.app.Notification.CATEGORY_CALL : (type == FormsConst.FORMS_LOCAL_NOTIFICATION_TYPE_CHAT_MESSAGE) ? android.app.Notification.CATEGORY_MESSAGE : android.app.Notification.CATEGORY_EVENT);
			notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
		}
	}
    public void forms_set_focus(int id, String url, String startParams) {
    }
    public void forms_set_resize(int id, String appUrl, int width, int height) {
   }
    public void forms_app_window_opened(int id, String url, String startParams) {
    }
    public void forms_set_autostart(int id, boolean autostart) {
    }
    public void forms_set_offline(int id, int interval_milli_secs) {
    }
    public void forms_set_docking(int id, int mode) {
    }
    public void forms_set_hotkey(int id, int code, String modifiers) {
    }
    public void forms_set_desktop_notifications(int id, boolean push) {
    }
    public void forms_start_external_app(int id, String url, String startParams) {
    }
    /**
     * Applies a named property from the native side. Boolean keys read an empty value or "0" as
     * false, most numeric keys read an empty value as 0, and unknown keys are ignored.
     */
    public void forms_set_forms_property(int id, String key, String valueStr) {
        int value = 0;

        if (key.equals("FORMS/ORIENTATION-ADAPTATION-OFF")) {
            orientation_adaptation_off = !valueStr.equals("") && !valueStr.equals("0");
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_orientation_adaptation();
        } else if (key.equals("FORMS/DISPLAY-ON-IF-CHARGING")) {
            display_on_if_charging = !valueStr.equals("") ? Integer.parseInt(valueStr) : 0;
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_display_on_if_charging();
        } else if (key.equals("FORMS/NEW-CONTACT-NAME")) {
            new_contact_name = valueStr;
        } else if (key.equals("FORMS/NEW-CONTACT-H323")) {
            new_contact_h323 = valueStr;
        } else if (key.equals("FORMS/NEW-CONTACT-E164")) {
            new_contact_e164 = valueStr;
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_new_contact();
        } else if (key.equals("CPU/LOG-BROWSER")) {
            log_browser = !valueStr.equals("") && !valueStr.equals("0");
            // Lets the activity's WebView be debugged from API 19 when browser logging is on.
            if (Build.VERSION.SDK_INT >= 19) WebView.setWebContentsDebuggingEnabled(log_browser);
            if (PhoneAndroidActivity.instance() != null) {
                PhoneAndroidActivity.instance().log_browser = log_browser;
            }
        }else if (key.equals("CPU/SAVE-LOG")) {
            boolean save_log_val = !valueStr.equals("") && !valueStr.equals("0");
            save_log(save_log_val);
        } else if (key.equals("CPU/EMAIL-LOGS")) {
            email_logs();
            // Also copies the internal appproxy directory to external storage.
            copyToExternal("appproxy");
        } else if (key.equals("CPU/AUTOSTART")) {
            cpu_autostart = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
        } else if (key.equals("ANDROID/DIALER-CLAIM")) {
            // A change of dialer claim refreshes the dial intent only if its enabled state flips.
            // Manual claim clears this app's preferred-activity defaults so that the system asks
            // again.
            boolean prev_enable_dial_intent = enable_dial_intent();
            dialer_claim = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
            if (enable_dial_intent() ^ prev_enable_dial_intent)
                update_dial_intent_enabled();
            if (dialer_claim == FormsConst.FORMS_DIALER_CLAIM_MANUAL) {
                try {
                    getPackageManager().clearPackagePreferredActivities(getPackageName());
                } catch (SecurityException e) {
                    // ignore
                }
            }
        } else if (key.equals("ANDROID/GSM-USE")) {
            gsm_use = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
            update_no_media_call();
        } else if (key.equals("FORMS/GSM-CALL-METHOD")) {
            gsm_call_method = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
        } else if (key.equals("FORMS/MOBILITY-DEVICE-ID")) {
            mobility_device_id = valueStr;
        } else if (key.equals("FORMS/MOBILITY-PHONE-NUMBER")) {
            mobility_phone_number = valueStr;
        } else if (key.equals("ANDROID/DOCKING-SWITCHES-HOOK")) {
            docking_switches_hook = !valueStr.equals("") && !valueStr.equals("0");
        } else if (key.equals("ANDROID/BLUETOOTH-HEADSET-MODE")) {
            bluetooth_headset_mode  = !valueStr.equals("") ? Integer.parseInt(valueStr) : 0;
        } else if (key.equals("CPU/SHUTDOWN")) {
            // Unlike the other boolean keys, an empty value counts as true here; only "0" is
            // false.
            cpu_shutdown = !valueStr.equals("0");
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_cpu_shutdown();
        } else if (key.equals("CPU/PUSH-NOTIFICATIONS")) {
            int button_state = valueStr.equals("") ? 0 : Integer.valueOf(valueStr);
            // Push mode counts as on for both the ON and ACTIVE button states.
            push_notifications = button_state == FormsConst.FORMS_PUSH_NOTIFICATIONS_ON || button_state == FormsConst.FORMS_PUSH_NOTIFICATIONS_ACTIVE;
        } else if (key.equals("PHONE/DIAL-LOCATION")) {
            dial_location = valueStr;
            // All dial-location fields are reset before parsing, so parts missing from the new
            // value become empty and the internal length returns to 3.
            dial_location_country_code        = (dial_location_area_code        = (dial_location_national_prefix = (dial_location_subscriber_numbers = (dial_location_international_prefix = ""))));
            dial_location_internal_length = 3;
            // Parses space-separated name/value pairs with case-insensitive names. "cc 49 ac 89
            // ntp 0 itp 00 pbx 100,200 len 4" sets country code 49, area code 89, national prefix
            // 0, international prefix 00, subscriber numbers 100,200 and internal length 4.
            // Unknown names are skipped together with their value, and a trailing name without a
            // value is ignored.
            int i;
            for (i = 0; i < dial_location.length() && dial_location.charAt(i) == ' '; i++);
            while (i < dial_location.length()) {
                int j = i;
                while (++i < dial_location.length() && dial_location.charAt(i) != ' ')
                    ;
                String arg_name = dial_location.substring(j, i);
                while (i < dial_location.length() && dial_location.charAt(i) == ' ')
                    i++;
                if (i < dial_location.length()) {
                    j = i;
                    while (++i < dial_location.length() && dial_location.charAt(i) != ' ')
                        ;
                    String arg_value = dial_location.substring(j, i);
                    if (arg_name.equalsIgnoreCase("cc")) {
                        dial_location_country_code = arg_value;
                    } else if (arg_name.equalsIgnoreCase("ac")) {
                        dial_location_area_code = arg_value;
                    } else if (arg_name.equalsIgnoreCase("ntp")) {
                        dial_location_national_prefix = arg_value;
                    } else if (arg_name.equalsIgnoreCase("itp")) {
                        dial_location_international_prefix = arg_value;
                    } else if (arg_name.equalsIgnoreCase("pbx")) {
                        dial_location_subscriber_numbers = arg_value;
                    } else if (arg_name.equalsIgnoreCase("len")) {
                        dial_location_internal_length = Integer.parseInt(arg_value);
                        if (dial_location_internal_length < 3)
                            dial_location_internal_length = 3;
                    }
                    while (i < dial_location.length() && dial_location.charAt(i) == ' ')
                        i++;
                }
            }

        } else if (key.equals("PHONE/ACTIVE-USER-REGSTATE")) {
            registrationStateValue = Integer.valueOf(valueStr);
            registrationState(registrationStateValue);
            // When registration comes up while push-announced calls are still unclaimed, the
            // native side gets 3 s to claim them before the sweep.
            if (Integer.valueOf(valueStr) == 1) {
                if (unclaimed_calls(this)) {
                    mHandler.removeCallbacks(clear_unclaimed_calls_runnable);
                    mHandler.postDelayed(clear_unclaimed_calls_runnable, 3000);
                }
            }
            update_notif();
        } else if (key.equals("PHONE/DIAL-GSM")) {
            int i;
            // The value is "number;pbx-number", split at the first ';'. The scan has no end check,
            // so the ';' must be present.
            for (i = 0; valueStr.charAt(i) != ';'; i++)
                ;
            dialGSM(valueStr.substring(0, i), valueStr.substring(i + 1, valueStr.length()));
        } else if (key.equals("PHONE/DIAL-DIRECT-GSM")) {
            dialDirectGSM(valueStr);
        } else if (key.equals("FORMS/CERTIFICATE")) {
            cert_string = valueStr;
        } else if ((key.equals("FORMS/SHOW-IF-LOCKED") || key.equals("FORMS/HIDE-IF-LOCKED"))) {
            // SHOW replaces the first entry that starts with the value, or appends the value;
            // then, like HIDE, it removes every later entry starting with the value. With
            // ["call1-a", "x", "call1-b"], SHOW "call1" leaves ["call1", "x"] and HIDE "call1"
            // leaves ["x"].
            int i = 0;
            if (key.equals("FORMS/SHOW-IF-LOCKED")) {
                for (; i < pendingShowIfLocked.size(); i++) {
                    String ref = pendingShowIfLocked.get(i);
                    if (ref != null && ref.startsWith(valueStr))
                        break; }
            if (i < pendingShowIfLocked.size())
                    pendingShowIfLocked.set(i, valueStr);
                else
                    pendingShowIfLocked.add(valueStr);
                i++;
            }
            while (i < pendingShowIfLocked.size()) {
                String ref = pendingShowIfLocked.get(i);
                if (ref != null && ref.startsWith(valueStr))
                    pendingShowIfLocked.remove(i);
                else
                    i++;
            }
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().update_calls_to_display();
        } else if (key.equals("FORMS/SHOW-UNLOCK")) {
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().check_restricted_use();
        } else if (key.equals("FORMS/START-AUTOSTART-SETTINGS-APP")) {
             // The phone account is registered first when the native Telecom path is available.
             if (cxSupportedNatively())
                register_phone_account(this, false);
            autostartSettingsApp.start(valueStr);
        }  else if (key.equals("FORMS/STATUS-BAR-APPEARANCE")) {
            if (PhoneAndroidActivity.instance() != null) {
                // The same value supplies the hidden and black-text flags and, after OR-ing
                // 0xff000000 to force full opacity, the colour.
                value = valueStr.equals("") ? 0 : Integer.valueOf(valueStr);
                PhoneAndroidActivity.instance().setStatusBarAppearance((value & FormsConst.FORMS_STATUS_BAR_APPEARANCE_HIDDEN) != 0, (value & FormsConst.FORMS_STATUS_BAR_APPEARANCE_BLACK_TEXT) != 0, value | 0xff000000 /* opaque */);
            }
        }
    }

    /**
     * Sets the badge for ref using the same prefix pattern as SHOW-IF-LOCKED. A non-zero count or
     * non-empty text replaces the first entry whose ref starts with ref, or appends one, and all
     * further matching entries are removed. A zero count with empty text removes every match, and
     * the notification is refreshed afterwards.
     */
    public void forms_set_badge_count(int id, String ref, int count, String text) {
        int j = 0;

        if (count != 0 || (text != null && !text.equals(""))) {
            for (; j < pendingBadgeCounts.size(); j++) {
                String nref = pendingBadgeCounts.get(j).ref;
                if (nref != null && nref.startsWith(ref))
                    break;
            }
            if (j < pendingBadgeCounts.size()) {
                pendingBadgeCounts.get(j).ref = ref;
                pendingBadgeCounts.get(j).count = count;
                pendingBadgeCounts.get(j).text = text;
            } else {
                BadgeCount badgeCount = new BadgeCount();
                badgeCount.ref = ref;
                badgeCount.count = count;
                badgeCount.text = text;
                pendingBadgeCounts.add(badgeCount);
            }
            j++;
        }
        while (j < pendingBadgeCounts.size()) {
            String nref = pendingBadgeCounts.get(j).ref;
            if (nref != null && nref.startsWith(ref))
                pendingBadgeCounts.remove(j);
            else
                j++;
        }

        update_notif();
    }

    /**
     * Shows a local notification unless one whose reference starts with reference is already
     * pending. The new entry gets the next even id and goes into both lists. It is posted at once,
     * or, when there is a large image, handed to loadIconNotify to post.
     */
    public void forms_add_local_notification(int id, String reference, int type, String title, String body, String small_image, String large_image, String sound_reference, String action_button, String action_answer, String action_reject) {
        int i = 0;
        for (; i < pendingLocalNotifications.size() && !pendingLocalNotifications.get(i).ref.startsWith(reference); i++);
        if (i == pendingLocalNotifications.size()){
            PendingLocalNotification pendingLocalNotification = new PendingLocalNotification();
            // Ids advance by 2 and never fall below 4.
            pendingLocalNotification.id = next_notif_id;
            next_notif_id += 2;
            if (next_notif_id < 4)
                next_notif_id = 4;
            pendingLocalNotification.ref = reference;
            pendingLocalNotifications.add(pendingLocalNotification);
            presentedLocalNotifications.add(pendingLocalNotification);
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            prepareLocalNotification(this, notificationBuilder, pendingLocalNotification, type, title, body, small_image, large_image, sound_reference, action_button, action_answer, action_reject);
            if (large_image != null && !large_image.equals(""))
                pendingLocalNotification.loadIconNotify(notificationManager, notificationBuilder, large_image);
            else
                notificationManager.notify(pendingLocalNotification.id, notificationBuilder.getNotification());
        }
    }

    /**
     * When the last pending notification goes, everything is cancelled and the status notification
     * brought back in foreground.
     */
    public void forms_remove_local_notification(int id, String ref) {
        removeLocalNotification(ref);
        if (pendingLocalNotifications.size() == 0) {
            cancelAllLocalNotifications();
            startForegroundCompat(NOTIF_ID, notif);
        }
    }

    /**
     * Reports cameras as WEBCAM_ADDED events, front cameras first, then a query result with ref.
     * Without camera permission only the query result is sent. Before API 9, two cameras are
     * assumed: id 1 front and id 0 back. The camera's orientation fills the event's maxPixels
     * slot.
     */
    public void forms_detect_webcams(int id, String ref) {
        if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        forms_event_webcam_added(cameraId, true, cameraInfo.orientation, ref);
                }
                for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
                        forms_event_webcam_added(cameraId, false, cameraInfo.orientation, ref);
               }
            } else {
                forms_event_webcam_added(1, true, 0, ref);
                forms_event_webcam_added(0, false, 0, ref);
            }

        }
        forms_event_webcam_query_result(ref);
    }

    /**
     * Records or updates the requested camera's settings, then stops and starts it so that the new
     * settings apply; an empty id means camera 0. A failed start reports WEBCAM_FAILED with param.
     */
    public void forms_start_webcam(int id, String camera_id, String param, int width, int height, boolean hdVideo) {
        int cameraId = camera_id.equals("") ? 0 : Integer.valueOf(camera_id);
        int j = 0;
        for (; j < usedCameras.size() && usedCameras.get(j).id != cameraId; j++)
            ;
        if (j == usedCameras.size()) {
            UsedCamera usedCamera = new UsedCamera();
            usedCamera.id = cameraId;
            usedCameras.add(usedCamera);
        }
        usedCameras.get(j).context = param;
        usedCameras.get(j).preferredWidth = width;
        usedCameras.get(j).preferredHeight = height;
        usedCameras.get(j).hdVideo = hdVideo;
        stopCamera(cameraId);
        if (!startCamera(cameraId, width, height, hdVideo)) {
            forms_event_webcam_failed(cameraId, param);
        }
    }
    /**
     * Forgets the camera request and stops the camera. As in stopCamera, the stop is skipped while
     * locked, paused or blanked.
     */
    public void forms_stop_webcam(int id, String camera_id) {
        int cameraId = camera_id.equals("") ? 0 : Integer.valueOf(camera_id);
        int j =  0;
        for (; j < usedCameras.size() && usedCameras.get(j).id != cameraId; j++);
        if (j < usedCameras.size())
            usedCameras.remove(j);
        stopCamera(cameraId);
    }

    /**
     * Asks an active camera for a full intra frame; unknown or inactive ids are ignored.
     */
    public void forms_webcam_full_intra_request(int id, String camera_id) {
        int cameraId = camera_id.equals("") ? 0 : Integer.valueOf(camera_id);
        int j = 0;
        for (; j < activeCameras.size() && activeCameras.get(j).id != cameraId; j++)
            ;
        if (j < activeCameras.size()) {
            ActiveCamera activeCamera = activeCameras.get(j);
            activeCamera.requestFullIntra();
        }
    }
    public void forms_keyboard_event(int id, int code, boolean down) {
    }
    public void forms_mouse_event(int id, int x, int y, boolean right, boolean down) {
    }
    public void forms_mouse_wheel_event(int id, boolean up) {
    }
    /**
     * Ends a search or lookup with a JSON object whose mt is LookupResult or SearchResult, sent
     * with the request reference.
     */
    public void forms_event_contacts_search_result(int eventNumber, String param) {
        StringBuilder str = new StringBuilder(1024);
        JsonIo json_io = new JsonIo();
        int json_io_root = json_io.add_object(JsonIo.JSON_ID_ROOT, null);
        json_io.add_string(json_io_root, "mt", eventNumber == FormsConst.FORMS_EVENT_CONTACTS_LOOKUP ? "LookupResult" : "SearchResult");
        json_io.encode(str);
        enqueueEvent(eventNumber, new Object[]{param, str.toString()});
    }
    /**
     * Queues a name search. Processing starts only when the last round ended below the chunk cap,
     * that is, when no round is waiting to be continued after CONTACTS_SEARCH_MORE.
     */
    public void forms_contacts_search(int id, String param, String pattern) {
        ContactsSearchData data = new ContactsSearchData();
        data.resultEvent = FormsConst.FORMS_EVENT_CONTACTS_SEARCH;
        data.state = contactsSearchStateIdle;
        data.ref = param;
        data.pattern = pattern;
        contactsSearchQueue.add(data);
        if (contactsSearchResults < contactsSearchChunkSize)
            forms_contacts_search_more(id);
    }
    /**
     * Queues a reverse lookup of a number. It starts in the Plus state, so several written forms
     * of the number are tried in turn.
     */
    public void forms_contacts_lookup(int id, String param, String number, String prefixIntl, String prefixNtl, String prefixSubs, String areaCode, String countryCode) {
        ContactsSearchData data = new ContactsSearchData();
        data.resultEvent = FormsConst.FORMS_EVENT_CONTACTS_LOOKUP;
        data.state = contactsSearchStatePlus;
        data.ref = param;
        data.number = number;
        data.prefixNtl = prefixNtl;
        data.prefixIntl = prefixIntl;
        data.prefixSubs = prefixSubs;
        data.areaCode = areaCode;
        data.countryCode = countryCode;
        contactsSearchQueue.add(data);
        if (contactsSearchResults < contactsSearchChunkSize)
            forms_contacts_search_more(id);
    }
    /**
     * Called when the native web server is up. It stores the server's URLs, sends the push token
     * and lets the activity load the page. If any push-announced call is still unclaimed, it
     * queues WAKE_PHONE.
     */
    public void forms_webserver_started(int id, String url_to_load, String user_agent, String webserver_url, String start_fix_cert_url) {
        this.start_fix_cert_url = start_fix_cert_url;
        this.webserver_url = webserver_url;
        this.user_agent = user_agent;
        this.webserver_started = true;
        if (!fcmTokenSet) {
            fcmGetToken();
        }
        if (!hmsTokenSet)
            hmsGetToken();
        if ((fcmTokenSet || hmsTokenSet) && (fcmToken != null || gcmToken != null || hmsToken != null)) {
            trc("handleCommand " + (fcmToken != null? "FcmToken \"" + fcmToken : gcmToken != null? "GcmToken \"" + gcmToken : "HmsToken \"" + hmsToken) + "\"");
            forms_event_push_token(fcmToken != null? fcmToken : gcmToken, hmsToken);
        }
        this.url_to_load = url_to_load;
        if (PhoneAndroidActivity.instance() != null)
            PhoneAndroidActivity.instance().on_webserver_started();
        else {
            trc("on_webserver_started waiting...");
        }
        boolean pending = false;
        synchronized (cxCallData) {
            int i = 0;
            for(; i < cxCallData.size() && (cxCallData.get(i).claimed || cxCallData.get(i).released); i++);
            if (i < cxCallData.size())
                pending = true;
        }
        if (pending) {
            enqueueEvent(FormsConst.FORMS_EVENT_WAKE_PHONE, new Object[1]);
        }
    }

    /**
     * Emits up to contactsSearchChunkSize contact results, working through the queue head by head.
     * Each head gets one or more ContactsContract queries, and every row becomes a JSON info
     * event. When a query is exhausted in the Idle state, the end event is sent and the head
     * removed. A failed query, which leaves the cursor null, ends its request at once.
     */
    public void forms_contacts_search_more(int obj_id) {
        // Each call counts its own results from 0, whether the previous call stopped at the cap
        // or emptied the queue.
        contactsSearchResults = 0;
        while(contactsSearchResults < contactsSearchChunkSize && (contactsSearchCursor != null || contactsSearchQueue.size() != 0)) {
            if(contactsSearchCursor == null) {
                String columns [];
                Uri uri = null;
                String sel = null;
                String selArgs[] = null;
                String sort = null;
                ContactsSearchData d = contactsSearchQueue.get(0);
                // test for sdk version 5 or higher
                if(Integer.parseInt(Build.VERSION.SDK) >= 5) {
                    columns = new String[]{"_id" };
                    // In a lookup, each query starts from the original number and the state picks
                    // the rewrite. With national prefix 0, international prefix 00, country code
                    // 49 and number 0891234, the queries are +49891234 (Plus to Intl), 0049891234
                    // (Intl to Ntl) and 0891234 (Ntl to Idle). After the last one the lookup ends.
                    if (d.resultEvent == FormsConst.FORMS_EVENT_CONTACTS_LOOKUP) {
                        String pattern = d.number;
                        String prefixNtl;
                        String prefixIntl;
                        // The international and national prefixes with the subscriber prefix
                        // removed, or null when they do not start with it; the Intl and Ntl forms
                        // use them.
                        if(d.prefixIntl != null && d.prefixIntl.length() != 0 && (d.prefixSubs == null || d.prefixIntl.startsWith(d.prefixSubs))) {
                            if(d.prefixSubs == null)
                                prefixIntl = d.prefixIntl;
                            else
                                prefixIntl = d.prefixIntl.substring(d.prefixSubs.length());
                        }
                        else
                            prefixIntl = null;
                        if(d.prefixNtl != null && d.prefixNtl.length() != 0 && (d.prefixSubs == null || d.prefixNtl.startsWith(d.prefixSubs))) {
                            if(d.prefixSubs == null)
                                prefixNtl = d.prefixNtl;
                            else
                                prefixNtl = d.prefixNtl.substring(d.prefixSubs.length());
                        }
                        else
                            prefixNtl = null;

                        // d.state selects the next number format to look up (1 = initial),
                        // 0 means no further format is left to try
                        if(d.state == contactsSearchStatePlus && d.prefixIntl != null && d.prefixIntl.length() != 0 && pattern.startsWith(d.prefixIntl)) {
                            // replace intl prefix with "+" and try again
                            pattern = "+" + pattern.substring(d.prefixIntl.length());
                            d.state = contactsSearchStateIntl;
                        }
                        else if(d.state == contactsSearchStatePlus && d.prefixNtl != null && d.prefixNtl.length() != 0 && pattern.startsWith(d.prefixNtl) && d.countryCode != null && d.countryCode.length() != 0) {
                            // replace ntl prefix with "+" + country code and try again
                            pattern = "+" + d.countryCode + pattern.substring(d.prefixNtl.length());
                            d.state = contactsSearchStateIntl;
                        }
                        else if(d.state == contactsSearchStatePlus && d.prefixSubs != null && d.prefixSubs.length() != 0 && pattern.startsWith(d.prefixSubs) && d.countryCode != null && d.countryCode.length() != 0 && d.areaCode != null && d.areaCode.length() != 0) {
                            // replace subs prefix with "+" + country code + area code and try again
                            pattern = "+" + d.countryCode + d.areaCode + pattern.substring(d.prefixSubs.length());
                            d.state = contactsSearchStateIntl;
                        }

                        else if(d.state == contactsSearchStateIntl && prefixIntl != null && d.prefixIntl != null && d.prefixIntl.length() != 0 && pattern.startsWith(d.prefixIntl)) {
                            // replace intl prefix with intl prefix without subs prefix and try again
                            pattern = prefixIntl + pattern.substring(d.prefixIntl.length());
                            d.state = contactsSearchStateIdle;
                        }
                        else if(d.state == contactsSearchStateIntl && prefixIntl != null && d.prefixNtl != null && d.prefixNtl.length() != 0 && pattern.startsWith(d.prefixNtl) && d.countryCode != null && d.countryCode.length() != 0) {
                            // replace ntl prefix with intl prefix + country code and try again
                            pattern = prefixIntl + d.countryCode + pattern.substring(d.prefixNtl.length());
                            d.state = contactsSearchStateNtl;
                        }
                        else if(d.state == contactsSearchStateIntl && prefixIntl != null && d.prefixSubs != null && d.prefixSubs.length() != 0 && pattern.startsWith(d.prefixSubs) && d.countryCode != null && d.countryCode.length() != 0 && d.areaCode != null && d.areaCode.length() != 0) {
                            // replace subs prefix with intl prefix + country code + area code and try again
                            pattern = prefixIntl + d.countryCode + d.areaCode + pattern.substring(d.prefixSubs.length());
                            d.state = contactsSearchStateNtl;
                        }

                        else if(d.state == contactsSearchStateNtl && prefixNtl != null && d.prefixNtl != null && d.prefixNtl.length() != 0 && pattern.startsWith(d.prefixNtl)) {
                            // replace ntl prefix with ntl prefix without subs prefix and try again
                            pattern = prefixNtl + pattern.substring(d.prefixNtl.length());
                            d.state = contactsSearchStateIdle;
                        }
                        else if(d.state == contactsSearchStateNtl && prefixNtl != null && d.prefixSubs != null && d.prefixSubs.length() != 0 && pattern.startsWith(d.prefixSubs) && d.areaCode != null && d.areaCode.length() != 0) {
                            // replace subs prefix with ntl prefix + area code and try again
                            pattern = prefixNtl + d.areaCode + pattern.substring(d.prefixSubs.length());
                            d.state = contactsSearchStateSubs;
                        }
                        else
                            d.state = contactsSearchStateIdle;
                        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pattern));
                    }
                    else {
                        // A search matches contacts with a phone number whose display name starts
                        // with the pattern or has a word starting with it, sorted by localised
                        // name. "*" matches all contacts, and single quotes are doubled for the
                        // SQL literal.
                        CharSequence pattern = d.pattern;
                        uri = ContactsContract.Contacts.CONTENT_URI;
                        sel = "has_phone_number = '1'";
                        if (pattern.toString().equals("*"))
                            pattern = "";
                        if (pattern.toString().contains("'"))
                            pattern = pattern.toString().replaceAll("'", "''");
                        sel += " and (display_name like '" + pattern + "%' or display_name like '% " + pattern + "%')";
                        sort = "display_name COLLATE LOCALIZED ASC";
                    }
                    // Any query failure leaves the cursor null, which ends the request below.
                    try {
                        contactsSearchCursor = getContentResolver().query(uri, columns, sel, selArgs, sort);
                    } catch (IllegalArgumentException e) {
                    } catch (SecurityException e) {
                    } catch (RuntimeException e) {
                    }
                }
            }
            if(contactsSearchCursor != null) {
                // Builds one result: mt LookupInfo or SearchInfo, display name, fixed relevance
                // 2000, type contact, adjust true and a photo URL. A contact object holds name,
                // company, position, website, postal address, number arrays by type, e-mail
                // addresses and SIP addresses.
                if(contactsSearchCursor.moveToNext()) {
                    String contactId = contactsSearchCursor.getString(contactsSearchCursor.getColumnIndex("_id"));
                    StringBuilder sb = new StringBuilder(1024);
                    JsonIo json_io = new JsonIo();
                    int base = json_io.add_object(JsonIo.JSON_ID_ROOT, null);
                    json_io.add_string(base, "mt", contactsSearchQueue.get(0).resultEvent == FormsConst.FORMS_EVENT_CONTACTS_LOOKUP ? "LookupInfo" : "SearchInfo");
                    Uri name = ContactsContract.Data.CONTENT_URI;
                    String[] nameProjection = {"data2", "data3", "data1"};
                    String nameSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/name'";
                    String[] nameSelectionArgs = {contactId};
                    Cursor nameCursor = getContentResolver().query(name, nameProjection, nameSelection, nameSelectionArgs, null);
                    String givenName = null;
                    String familyName = null;
                    String displayName = null;
                    if (nameCursor.moveToNext()) {
                        displayName = nameCursor.getString(nameCursor.getColumnIndex("data1"));
                        givenName = nameCursor.getString(nameCursor.getColumnIndex("data2"));
                        familyName = nameCursor.getString(nameCursor.getColumnIndex("data3"));
                    }
                    nameCursor.close();
                    if(givenName == null)
                        givenName = "";
                    if(familyName == null)
                        familyName = "";
                    // When the structured name has no display name, the given and family names are
                    // joined, with a space only if both are present.
                    if(displayName == null || displayName.length() == 0)
                        displayName = givenName + (givenName.length() != 0 && familyName.length() != 0 ? " " : "") + familyName;
                    json_io.add_string(base, "dn", displayName);
                    json_io.add_unsigned(base, "relevance", 2000);
                    json_io.add_string(base, "type", "contact");
                    json_io.add_bool(base, "adjust", true);
                    Uri personurl = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                    Uri photo = Uri.withAppendedPath(personurl, "photo");
                    // The photo URL names the contact id, e.g. /contactsphoto42.png, which
                    // webserver_get_next later resolves back to that contact's photo.
                    if (photo != null)
                        json_io.add_string(base, "photourl", webserver_url + "/contactsphoto" + contactId + ".png");
                    int contact = json_io.add_object(base, "contact");
                    name = ContactsContract.Data.CONTENT_URI;
                    String[] nameProjection2 = {"data2", "data3"};
                    String nameSelection2 = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/name'";
                    String[] nameSelectionArgs2 = {contactId};
                    Cursor nameCursor2 = getContentResolver().query(name, nameProjection2, nameSelection2, nameSelectionArgs2, null);
                    if (nameCursor2.moveToNext()) {
                        json_io.add_string(contact, "givenname", nameCursor2.getString(nameCursor2.getColumnIndex("data2")));
                        json_io.add_string(contact, "sn", nameCursor2.getString(nameCursor2.getColumnIndex("data3")));
                    }
                    nameCursor2.close();
                    name = ContactsContract.Data.CONTENT_URI;
                    String[] orgProjection = {"data1", "data4"};
                    String orgSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/organization'";
                    String[] orgSelectionArgs = {contactId};
                    Cursor orgCursor = getContentResolver().query(name, orgProjection, orgSelection, orgSelectionArgs, null);
                    if (orgCursor.moveToNext()) {
                        json_io.add_string(contact, "company", orgCursor.getString(orgCursor.getColumnIndex("data1")));
                        json_io.add_string(contact, "position", orgCursor.getString(orgCursor.getColumnIndex("data4")));
                    }
                    orgCursor.close();
                    name = ContactsContract.Data.CONTENT_URI;
                    String[] websiteProjection = {"data1"};
                    String websiteSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/website' AND data2 = " + 5;
                    String[] websiteSelectionArgs = {contactId};
                    Cursor websiteCursor = getContentResolver().query(name, websiteProjection, websiteSelection, websiteSelectionArgs, null);
                    if (websiteCursor.moveToNext())
                        json_io.add_string(contact, "url", websiteCursor.getString(websiteCursor.getColumnIndex("data1")));
                    websiteCursor.close();
                    name = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
                    String[] addressProjection = {"data4", "data7", "data10", "data9"};
                    String addressSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/postal-address_v2' AND data2 = " + 2;
                    String[] addressSelectionArgs = {contactId};
                    Cursor addressCursor = getContentResolver().query(name, addressProjection, addressSelection, addressSelectionArgs, null);
                    if (addressCursor.moveToNext()) {
                        json_io.add_string(contact, "street", addressCursor.getString(addressCursor.getColumnIndex("data4")));
                        json_io.add_string(contact, "city", addressCursor.getString(addressCursor.getColumnIndex("data7")));
                        json_io.add_string(contact, "country", addressCursor.getString(addressCursor.getColumnIndex("data10")));
                        json_io.add_string(contact, "postalcode", addressCursor.getString(addressCursor.getColumnIndex("data9")));
                    }
                    addressCursor.close();
                    int base_telephone = JsonIo.JSON_ID_NONE;
                    int base_mobile = JsonIo.JSON_ID_NONE;
                    int base_fax = JsonIo.JSON_ID_NONE;
                    name = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    String[] phoneProjection = {"data2", "data1"};
                    String phoneSelection = "contact_id = ?";
                    String[] phoneSelectionArgs = {contactId};
                    Cursor phoneCursor = getContentResolver().query(name, phoneProjection, phoneSelection, phoneSelectionArgs, null);
                    int columnIndexPhoneType = phoneCursor.getColumnIndex("data2");
                    int columnIndexPhoneNumber = phoneCursor.getColumnIndex("data1");
                    while (phoneCursor.moveToNext()) {
                        // phone types: 1 home, 3 work, 11 isdn / 2 mobile, 9 car, 17 work mobile / 4 fax work, 5 fax home, 13 other fax
                        switch (phoneCursor.getInt(columnIndexPhoneType)) {
                            case 1:
                            case 3:
                            case 11:
                                if (base_telephone == JsonIo.JSON_ID_NONE)
                                    base_telephone = json_io.add_array(contact, "telephonenumber");
                                json_io.add_string(base_telephone, null, phoneCursor.getString(columnIndexPhoneNumber));
                                break;
                            case 2:
                            case 9:
                            case 17:
                                if (base_mobile == JsonIo.JSON_ID_NONE)
                                    base_mobile = json_io.add_array(contact, "mobile");
                                json_io.add_string(base_mobile, null, phoneCursor.getString(columnIndexPhoneNumber));
                                break;
                            case 4:
                            case 5:
                            case 13:
                                if (base_fax == JsonIo.JSON_ID_NONE)
                                    base_fax = json_io.add_array(contact, "facsimiletelephonenumber");
                                json_io.add_string(base_fax, null, phoneCursor.getString(columnIndexPhoneNumber));
                                break;
                            default:
                                break;
                        }
                    }
                    phoneCursor.close();
                    int base_email = JsonIo.JSON_ID_NONE;
                    name = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                    String[] emailProjection = {"data2", "data1"};
                    String emailSelection = "contact_id = ?";
                    String[] emailSelectionArgs = {contactId};
                    Cursor emailCursor = getContentResolver().query(name, emailProjection, emailSelection, emailSelectionArgs, null);
                    int columnIndexEmailData = emailCursor.getColumnIndex("data1");
                    while (emailCursor.moveToNext()) {
                        if (base_email == JsonIo.JSON_ID_NONE)
                            base_email = json_io.add_array(contact, "email");
                        json_io.add_string(base_email, null, emailCursor.getString(columnIndexEmailData));
                    }
                    emailCursor.close();
                    int base_sip = JsonIo.JSON_ID_NONE;
                    name = ContactsContract.Data.CONTENT_URI;
                    String[] sipProjection = {"data1"};
                    String sipSelection = "contact_id =  ? AND mimetype = 'vnd.android.cursor.item/im' AND lower(data6) = 'sip'";
                    String[] sipSelectionArgs = {contactId};
                    Cursor sipCursor = getContentResolver().query(name, sipProjection, sipSelection, sipSelectionArgs, null);
                    int columnIndexSipData = sipCursor.getColumnIndex("data1");
                    while (sipCursor.moveToNext()) {
                        if (base_sip == JsonIo.JSON_ID_NONE)
                            base_sip = json_io.add_array(contact, "sip");
                        json_io.add_string(base_sip, null, sipCursor.getString(columnIndexSipData));
                    }
                    sipCursor.close();
                    // From API 9, dedicated SIP address rows join the same sip array as the SIP IM
                    // entries.
                    if (Build.VERSION.SDK_INT >= 9) {
                        sipSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/sip_address'";
                        String[] sipProjection2 = {"data1"};
                        sipCursor = getContentResolver().query(name, sipProjection2, sipSelection, new String[] { contactId }, null);
                        columnIndexSipData = sipCursor.getColumnIndex("data1");
                        while (sipCursor.moveToNext()) {
                            if (base_sip == JsonIo.JSON_ID_NONE)
                                base_sip = json_io.add_array(contact, "sip");
                            json_io.add_string(base_sip, null, sipCursor.getString(columnIndexSipData));
                        }
                        sipCursor.close();
                    }
                    json_io.encode(sb);
                    Object[] args = new Object[2];
                    args[0] = contactsSearchQueue.get(0).ref;
                    args[1] = sb.toString();
                    enqueueEvent(contactsSearchQueue.get(0).resultEvent, args);
                    contactsSearchResults++;
                }
                else {
                    // An exhausted query ends the request only in the Idle state. In other states
                    // the head stays, and the next pass issues the next lookup form.
                    contactsSearchCursor.close();
                    contactsSearchCursor = null;
                    if(contactsSearchQueue.get(0).state == contactsSearchStateIdle) {
                        forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
                        contactsSearchQueue.remove(0);
                    }
                }
            }
            else {
                forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
                contactsSearchQueue.remove(0);
            }
        }
        // Stopping exactly at the cap asks the native side for another round; the open cursor and
        // the queue carry over to it.
        if(contactsSearchResults == contactsSearchChunkSize) {
            Object[] args = new Object[1];
            enqueueEvent(FormsConst.FORMS_EVENT_CONTACTS_SEARCH_MORE, args);
        }
    }

    /**
     * Sends the next chunk of the queue head's resource as a WEBSERVER_GET event with context,
     * finished flag, offset, length and the whole byte array. Data is loaded with the first chunk:
     * for /contactsphoto<id> names, the id between position 14 (just past "/contactsphoto") and
     * the first dot selects the contact photo. Other names, or a contact without a photo, give one
     * finished chunk of length 0. A 150000-byte photo goes out as 64000, 64000 and 22000 bytes,
     * with the last chunk marked finished.
     */
    public void webserver_get_next() {
        if(webserverGetData == null) {
            String file = webserverGetQueue.get(0).resourceName;
            if (file.startsWith("/contactsphoto")) {
                int e = file.indexOf('.', 14);
                if(e == -1)
                    e = file.length();
                String contactId = file.substring(14, e);
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                Uri photoUri = Uri.withAppendedPath(contactUri, "photo");
                Cursor cursor = this.getContentResolver().query(photoUri, new String[] {"data15"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        webserverGetData = cursor.getBlob(0);
                    cursor.close();
                }
            }
            webserverGetPos = 0;
        }
        int length = webserverGetData != null ? webserverGetData.length - webserverGetPos : 0;
        boolean finished = length <= webserverGetChunkSize;
        if(!finished)
            length = webserverGetChunkSize;
        Object[] args = new Object[5];
        args[0] = webserverGetQueue.get(0).context;
        args[1] = Boolean.valueOf(finished);
        args[2] = Integer.valueOf(webserverGetPos);
        args[3] = Integer.valueOf(length);
        args[4] = webserverGetData;
        enqueueEvent(FormsConst.FORMS_EVENT_WEBSERVER_GET, args);
        webserverGetPos += length;
    }

    /**
     * Queues a resource request. Sending starts only if nothing is in progress; otherwise the
     * request waits for the acknowledgements of earlier requests.
     */
    public void forms_webserver_get(int obj_id, String context, String resourceName) {
        WebserverGetData data = new WebserverGetData();
        data.context = context;
        data.resourceName = resourceName;
        webserverGetQueue.add(data);
        if(webserverGetQueue.size() == 1)
            webserver_get_next();
    }

    /**
     * Acknowledges a sent chunk. Once the whole resource, or no data, has gone, the head is
     * dropped, and the next chunk or request follows.
     */
    public void forms_webserver_get_sent(int obj_id, String context) {
        if(webserverGetData == null || webserverGetPos == webserverGetData.length) {
            webserverGetData = null;
            webserverGetQueue.remove(0);
        }
        if(webserverGetQueue.size() != 0)
            webserver_get_next();
    }

    /**
     * From API 23, registers or refreshes the self-managed phone account, always for tel: and also
     * for sip: when forceSIP is set or any tracked call is not disconnected. Re-registering after
     * the last call ends therefore drops sip again. From API 24, self-managed calls are logged to
     * the call log. The handle is kept in cxAccountHandle, and security or unsupported-operation
     * errors are only logged.
     */
    public static void register_phone_account(final Context context, boolean forceSIP) {
        // PhoneAccount
        if(Build.VERSION.SDK_INT >= 23) {
            TelecomManager telecomManager;
            telecomManager = (android.telecom.TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                ComponentName connectionService = new ComponentName(context.getApplicationContext(), MyConnectionService.class);
                PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(connectionService, context.getString(R.string.app_name));
                try {
                    telecomManager.getPhoneAccount(phoneAccountHandle);
                    Bundle extras = new Bundle();
                    extras.putBoolean("android.telecom.extra.LOG_SELF_MANAGED_CALLS", true);
                    PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, context.getString(R.string.app_name)).addSupportedUriScheme(PhoneAccount.SCHEME_TEL).setIcon(Icon.createWithResource(context, R.drawable.icon)).setShortDescription(context.getString(R.string.app_name));
                    if(!forceSIP) {
                        int count = 0;
                        synchronized (cxCallData) {
                            for(count = 0; count < cxCallData.size() && cxCallData.get(count).disconnected; count++);
                            if(count < cxCallData.size())
                                forceSIP = true;
                        }
                    }
                    if(forceSIP)
                        builder.addSupportedUriScheme("sip");
                    if(Build.VERSION.SDK_INT >= 24)
                        builder.setExtras(extras);
                    builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);
                    PhoneAccount phoneAccount = builder.build();
                    telecomManager.registerPhoneAccount(phoneAccount);
                    cxAccountHandle = phoneAccount.getAccountHandle();
                }
                catch(SecurityException e) {
                    Log.e(context.getString(R.string.app_name), "registerPhoneAccount" , e);
                }
                catch(UnsupportedOperationException e) {
                    Log.e(context.getString(R.string.app_name), "registerPhoneAccount" , e);
                }
            }
        }
    }

    /**
     * Registers the account, then checks whether Telecom lists it as call-capable. If not, it
     * opens the system's enable-account screen when that screen resolves, else the generic
     * phone-account settings, for a result in the activity. If the account is already enabled, it
     * asks for the overlay permission instead. Any failure to start, including a missing activity,
     * is ignored.
     */
    public void requestEnablePhoneAccount() {
        final List<Intent> callingAccountsApps = Arrays.asList(
                new Intent().setComponent(new ComponentName(
                        "com.android.server.telecom",
                        "com.android.server.telecom.settings.EnableAccountPreferenceActivity"))
        );
        if(cxSupportedNatively() && Build.VERSION.SDK_INT >= 21) {
            TelecomManager telecomManager;
            telecomManager = (android.telecom.TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                register_phone_account(this, false);
                if(cxAccountHandle != null) {
                    try {
                        Intent intent = null;
                        int i;
                        List<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();
                        for (i = 0; i < accounts.size(); i++)
                            if(accounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) && accounts.get(i).getId().equals(cxAccountHandle.getId()))
                                break;
                        if(i == accounts.size()) {
                            for (i = 0; i < callingAccountsApps.size(); i++) {
                                PackageManager packageManager = this.getPackageManager();
                                intent = callingAccountsApps.get(i);
                                List<ResolveInfo> handlers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (handlers != null && handlers.size() != 0)
                                    break;
                            }
                            if(i == callingAccountsApps.size())
                                intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
                        }
                        if(intent != null) {
                            try {
                                PhoneAndroidActivity.instance().startActivityForResult(intent, PhoneAndroidActivity.ACTIVITY_RESULT_ENABLE_PHONE_ACCOUNT);
                            }
                            catch(Exception e) {
                            }
                        } else {
                            requestOverlayingPermission();
                        }
                    }
                    catch(SecurityException e) {
                    }
                }
            }
        }
    }
    /**
     * From API 29, if drawing over other apps is not allowed, opens that setting for this package
     * through the activity.
     */
    public void requestOverlayingPermission() {
        if(Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
            try {
                PhoneAndroidActivity.instance().startActivityForResult(intent, PhoneAndroidActivity.ACTIVITY_RESULT_OVERLAYING_PERMISSION);
            }
            catch(Exception e) {
            }
        }
    }

    /**
     * Turns the Telecom path on or off: on registers the account when it is natively supported,
     * off unregisters it and clears the handle. The ringtone and video options are stored either
     * way.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_use(int id, boolean use, String ringtone, boolean supportsVideo, int maximumConnections, int maximumConnectionsPerAccount) {

        cxUseRingtone = ringtone;
        cxSupportsVideo = supportsVideo;

        if (use) {
            if (cxSupportedNatively()) {
                PhoneAndroidService.register_phone_account(this, false);
            }
        }
        else {
            if (cxAccountHandle != null) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    TelecomManager tm = (TelecomManager)(getSystemService(Context.TELECOM_SERVICE));
                    tm.unregisterPhoneAccount(cxAccountHandle);
                    cxAccountHandle = null;
                }
            }
        }

    }

    /**
     * Native report of an incoming call. A released record with the same UUID is dropped so that
     * the UUID can be reused. An unknown call is recorded as claimed and handed to Telecom when
     * the account is enabled; otherwise the native UI is asked to show it. A call already
     * announced by push becomes claimed, its connection is updated, and the show-UI, accept and
     * reject actions stored while it was unclaimed are replayed.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_report_new_incoming_call(int id, String uuid, String number, String name, String transfer, String called, int cxCapabilities) {

        long now = System.currentTimeMillis();

        int i;
        boolean newIncomingCall = false;
        boolean perform_show_incoming_call_ui = false;
        boolean show_incoming_call_ui = false;
        boolean accept = false;
        boolean reject = false;

        obsoleteCxCalls(now);

        synchronized (cxCallData) {
            // check if a new call has already been released
            for (i = 0; (i < cxCallData.size()) && !((cxCallData.get(i).released) && cxCallData.get(i).uuid.equals(uuid)); i++) {
            }
            if (i < cxCallData.size()) {
                cxCallData.remove(i);
            }

            for (i = 0; (i < cxCallData.size()) && !(cxCallData.get(i).uuid.equals(uuid)); i++) {
            }
            if (i == cxCallData.size()) {
                CxCallData callData = new CxCallData();
                callData.create_time = now;
                callData.uuid = uuid;
                callData.incoming = true;
                callData.claimed = true;
                cxCallData.add(callData);
                newIncomingCall = true;
            }
            else {
                cxCallData.get(i).claimed = true;
                perform_show_incoming_call_ui = cxCallData.get(i).perform_show_incoming_call_ui;
                cxCallData.get(i).perform_show_incoming_call_ui = false;
                show_incoming_call_ui = cxCallData.get(i).show_incoming_call_ui;
                accept = cxCallData.get(i).accept;
                reject = cxCallData.get(i).reject;
            }
        }

        trc("cxReportNewIncomingCall " + uuid + " " + String.valueOf(newIncomingCall) + " " + String.valueOf(perform_show_incoming_call_ui) + " " + String.valueOf(show_incoming_call_ui));

        if (newIncomingCall) {
            if (cxAccountHandle != null) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {

                    Bundle extras = new Bundle();
                    extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
                    extras.putString(MyConnectionService.EXTRA_UUID, uuid);
                    // The display name is "name (app name)", else "number (app name)", else "(app
                    // name)".
                    extras.putString(MyConnectionService.EXTRA_NAME, ((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")");
                    if ((transfer != null) && (transfer.length() != 0)) {
                        extras.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, transfer);
                    }
                    if ((called != null) && (called.length() != 0)) {
                        extras.putString(Connection.EXTRA_CHILD_ADDRESS, called);
                    }
                    extras.putBoolean(MyConnectionService.EXTRA_SUPPORTS_HOLD, (cxCapabilities & FormsConst.FORMS_CX_CALL_UPDATE_SUPPORTS_HOLDING) != 0);
                    if (number != null) {
                        // Addresses with '@' or non-dialable characters use the sip scheme; all
                        // others use tel.
                        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(number.contains("@") ? "sip" : (PhoneAndroidService.number_is_h323(number) ? "sip" : "tel"), number, null));
                    }

                    TelecomManager tm = (TelecomManager)(getSystemService(Context.TELECOM_SERVICE));

                    try {
                        List<PhoneAccountHandle> enabledAccounts = tm.getCallCapablePhoneAccounts();

                        for (i = 0; (i < enabledAccounts.size())
                                && !(enabledAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName())
                                && enabledAccounts.get(i).getId().equals(cxAccountHandle.getId())); i++) {
                        }

                        if (i < enabledAccounts.size()) {

                            // Re-registering with SIP first lets Telecom accept a sip: address for
                            // this call.
                            PhoneAndroidService.register_phone_account(this, true);

                            // On the lock screen, the app's task is moved to the back before the
                            // call is added.
                            if ((shown_locked) && (PhoneAndroidActivity.instance() != null)) {
                                PhoneAndroidActivity.instance().moveTaskToBack(true);
                            }
                            tm.addNewIncomingCall(cxAccountHandle, extras);
                        }
                        else {
                            // 25: show incoming call UI
                            enqueueEvent(FormsConst.FORMS_EVENT_CX_SHOW_INCOMING_CALL_UI, new Object[] { uuid });
                            performShowIncomingCallUi(uuid, number, name);
                        }
                    }
                    catch(SecurityException x) {
                        enqueueEvent(FormsConst.FORMS_EVENT_CX_SHOW_INCOMING_CALL_UI, new Object[] { uuid });
                        performShowIncomingCallUi(uuid, number, name);
                    }

                }
                else {
                    enqueueEvent(FormsConst.FORMS_EVENT_CX_SHOW_INCOMING_CALL_UI, new Object[] { uuid });
                    performShowIncomingCallUi(uuid, number, name);
                }
            }
            else {
                enqueueEvent(FormsConst.FORMS_EVENT_CX_SHOW_INCOMING_CALL_UI, new Object[] { uuid });
                performShowIncomingCallUi(uuid, number, name);
            }
        }
        else {

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                MyConnection connection = MyConnectionService.findConnection(uuid);
                if (connection != null) {
                    connection.claimed = true;
                }
            }

            // Claimed calls get the latest caller details, as with a call update.
            forms_cx_report_call_updated(id, uuid, number, name, transfer, called, cxCapabilities);
            if (perform_show_incoming_call_ui) {
                performShowIncomingCallUi(uuid, number, name);
            }
            if (perform_show_incoming_call_ui || show_incoming_call_ui) {
                enqueueEvent(FormsConst.FORMS_EVENT_CX_SHOW_INCOMING_CALL_UI, new Object[] { uuid });
            }
            if (accept) {
                enqueueEvent(FormsConst.FORMS_EVENT_CX_ANSWER_CALL_ACTION, new Object[] { uuid });
            }
            if (reject) {
                enqueueEvent(FormsConst.FORMS_EVENT_CX_END_CALL_ACTION, new Object[] { uuid, 0 });
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_report_outgoing_call_connecting(int id, String uuid) {
        if (cxAccountHandle != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                MyConnection connection = MyConnectionService.findConnection(uuid);
                if (connection != null) {
                    connection.setDialing();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_report_outgoing_call_connected(int id, String uuid) {
        if (cxAccountHandle != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                MyConnection connection = MyConnectionService.findConnection(uuid);
                if (connection != null) {
                    connection.setActive();
                }
            }
        }
    }

    /**
     * Refreshes a Telecom connection. Both hold capabilities are cleared and set again only when
     * FORMS_CX_CALL_UPDATE_SUPPORTS_HOLDING is present. The address, display name, status hints
     * and forwarded and called extras are updated too.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_report_call_updated(int id, String uuid, String number, String name, String transfer, String called, int cxCapabilities) {
        if (cxAccountHandle != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                MyConnection connection = MyConnectionService.findConnection(uuid);
                if (connection != null) {
                    connection.setConnectionCapabilities(connection.getConnectionCapabilities() & ~(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD) | (((cxCapabilities & FormsConst.FORMS_CX_CALL_UPDATE_SUPPORTS_HOLDING) != 0) ? (Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD) : 0));
                    if (number != null) {
                        connection.setAddress(Uri.fromParts(number.contains("@") ? "sip" : (PhoneAndroidService.number_is_h323(number) ? "sip" : "tel"), number, null), TelecomManager.PRESENTATION_ALLOWED);
                    }
                    connection.setCallerDisplayName(((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")", TelecomManager.PRESENTATION_ALLOWED);
                    Icon icon = Icon.createWithResource(this, R.drawable.icon);
                    StatusHints statusHints = new StatusHints(((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")", icon, null);
                    connection.setStatusHints(statusHints);
                    Bundle extra = connection.getExtras();
                    if ((transfer != null) && (transfer.length() != 0)) {
                        extra.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, transfer);
                    }
                    if ((called != null) && (called.length() != 0)) {
                        extra.putString(Connection.EXTRA_CHILD_ADDRESS, called);
                    }
                    connection.setExtras(extra);
                }
            }
        }
    }

    /**
     * Appends the next localized text; the order of calls defines the FORMS_TXT_* index.
     */
    public void forms_add_localized_text(int id, String localized_text) {
        localized_texts.add(localized_text);
    }

    /**
     * Overwrites texts in order, one per call. After a full pass the index wraps to 0 and, if the
     * activity exists, the status notification is refreshed.
     */
    public void forms_change_localized_text(int id, String localized_text) {
        localized_texts.set(change_localized_texts_index, localized_text);
        change_localized_texts_index++;
        if (change_localized_texts_index == localized_texts.size()) {
            change_localized_texts_index = 0;
            if (PhoneAndroidActivity.instance() != null) {
                update_notif();
            }
        }
    }

    /**
     * Disconnects every released call that is at least 2 s old and not yet disconnected, one per
     * pass so that Telecom work runs outside the lock. The cause comes from the connection:
     * connected gives REMOTE, an unanswered incoming call MISSED, and anything else LOCAL. Each
     * pass re-registers the account and refreshes the forms state.
     */
    private void clearReleasedConnections() {

        long now = System.currentTimeMillis();
        boolean remaining;

        do {
            String uuid = null;

            synchronized (cxCallData) {
                int i;
                for (i = 0; (i < cxCallData.size()) && !(cxCallData.get(i).released && !cxCallData.get(i).disconnected && (now - cxCallData.get(i).create_time >= 2000L)); i++) {
                }
                if (i < cxCallData.size()) {
                    uuid = cxCallData.get(i).uuid;
                    cxCallData.get(i).disconnected = true;
                    int disconnect_cause = cxCallData.get(i).disconnect_cause;
                }
            }

            if (uuid != null) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    MyConnection connection = MyConnectionService.findConnection(uuid);

                    if (connection != null) {
                        trc("Clear released connections cxReportCallEnded " + uuid);
                        if (connection.id != 0) {
                            notificationManager.cancel(connection.id);
                        }
                        connection.setDisconnected(new DisconnectCause(connection.connected ? DisconnectCause.REMOTE : (connection.incoming ? DisconnectCause.MISSED : DisconnectCause.LOCAL)));
                        connection.destroy();
                    }
                }
                register_phone_account(this, false);
                update_forms_state();
            }
            remaining = (uuid != null);

        } while (remaining);
    }

    // while more than two released calls are kept, drop the oldest one released more than 30 s ago
    private static void obsoleteCxCalls(long now) {

        // Example: released records aged 40 s, 35 s and 5 s give count 3 and oldest 40 s, so the
        // 40 s record goes; with two left, the loop stops.
        synchronized (cxCallData) {
            boolean looping;

            do {
                int count = 0;
                long oldest_time = 0;
                int oldest_call = 0;
                for (int i = 0; i < cxCallData.size(); i++) {
                    if (cxCallData.get(i).released) {
                        count++;
                        if (now - cxCallData.get(i).release_time > oldest_time) {
                            oldest_call = i;
                            oldest_time = now - cxCallData.get(i).release_time;
                        }
                    }
                }
                looping = (count > 2) && (oldest_time > 30000);
                if (looping) {
                    cxCallData.remove(oldest_call);
                }
            } while (looping);

        }
    }

    /**
     * Native report that a call ended. The reason maps to a Telecom cause, and other values map to
     * LOCAL. The record is released only once. For a call at least 2 s old, or an unknown UUID,
     * the Telecom connection is disconnected at once; for a younger call, later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_report_call_ended(int id, String uuid, int cxEndCause) {

        int cause;

        switch (cxEndCause) {
            case FormsConst.FORMS_CX_CALL_ENDED_REASON_FAILED: {
                cause = DisconnectCause.ERROR;
                break;
            }
            case FormsConst.FORMS_CX_CALL_ENDED_REASON_REMOTE_ENDED: {
                cause = DisconnectCause.REMOTE;
                break;
            }
            case FormsConst.FORMS_CX_CALL_ENDED_REASON_UNANSWERED: {
                cause = DisconnectCause.MISSED;
                break;
            }
            case FormsConst.FORMS_CX_CALL_ENDED_REASON_ANSWERED_ELSEWHERE: {
                cause = DisconnectCause.ANSWERED_ELSEWHERE;
                break;
            }
            case FormsConst.FORMS_CX_CALL_ENDED_REASON_DECLINED_ELSEWHERE: {
                cause = DisconnectCause.REJECTED;
                break;
            }
            default: {
                cause = DisconnectCause.LOCAL;
            }
        }

        long now = System.currentTimeMillis();

        // Unknown UUIDs keep this 2000 ms default and take the immediate path. A call 600 ms old
        // is handled after 2500 - 600 = 1900 ms, when it is 2.5 s old and past
        // clearReleasedConnections' 2 s threshold.
        long time_since_create = 2000L;
        synchronized (cxCallData) {
            int i;
            for (i = 0; (i < cxCallData.size()) && !cxCallData.get(i).uuid.equals(uuid); i++) {
            }
            if (i < cxCallData.size()) {
                time_since_create = now - cxCallData.get(i).create_time;
                if (!cxCallData.get(i).released) {
                    cxCallData.get(i).released = true;
                    cxCallData.get(i).release_time = now;
                    cxCallData.get(i).disconnect_cause = cause;
                }
                if (time_since_create >= 2000L) {
                    cxCallData.get(i).disconnected = true;
                }
            }
        }
        if (time_since_create < 2000L) {
            // calls younger than 2 s are disconnected later by clearReleasedConnections
            mHandler.postDelayed(cx_report_call_ended_runnable, 2500L - time_since_create);
        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                MyConnection connection = MyConnectionService.findConnection(uuid);

                if (connection != null) {
                    trc("cxReportCallEnded immediately " + uuid + " " + String.valueOf(cause));
                    if (connection.id != 0) {
                        notificationManager.cancel(connection.id);
                    }
                    connection.setDisconnected(new DisconnectCause(cause));
                    connection.destroy();
                }
            }
            register_phone_account(this, false);
            update_forms_state();
        }
    }

    /**
     * Native request to start an outgoing call; the record is created as claimed. If
     * MyConnectionService.proceedOutgoingCall yields a connection, the native side starts the
     * call. Otherwise, with an enabled account, Telecom places it with the UUID and display name,
     * which are also kept in cxPlaceCallUUID and cxPlaceCallName. In every other case, including a
     * SecurityException, the native side starts the call itself.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_request_start_call(int id, String uuid, String number, String name, boolean video) {

        if (number == null) {
            number = "";
        }

        boolean perform_start_call = false;

        long now = System.currentTimeMillis();

        obsoleteCxCalls(now);

        int i;
        synchronized (cxCallData) {
            for (i = 0; (i < cxCallData.size()) && !cxCallData.get(i).uuid.equals(uuid); i++) {
            }
            if (i == cxCallData.size()) {
                CxCallData callData = new CxCallData();
                callData.create_time = now;
                callData.uuid = uuid;
                callData.incoming = false;
                callData.claimed = true;
                cxCallData.add(callData);
            }
        }

        if (cxAccountHandle != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                Uri address = Uri.fromParts(number.contains("@") ? "sip" : (PhoneAndroidService.number_is_h323(number) ? "sip" : "tel"), number, null);

                MyConnection connection = MyConnectionService.proceedOutgoingCall(address, uuid);
                if (connection != null) {
                    perform_start_call = true;
                }
                else {
                    try {
                        List<PhoneAccountHandle> enabledAccounts = tm.getCallCapablePhoneAccounts();
                        for (i = 0; (i < enabledAccounts.size())
                                && !(enabledAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName())
                                && enabledAccounts.get(i).getId().equals(cxAccountHandle.getId())); i++) {
                        }

                        if (i < enabledAccounts.size()) {
                            PhoneAndroidService.register_phone_account(this, true);

                            Bundle outgoingCallExtras = new Bundle();
                            cxPlaceCallUUID = uuid;
                            outgoingCallExtras.putString(MyConnectionService.EXTRA_UUID, cxPlaceCallUUID);
                            cxPlaceCallName = ((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")";
                            outgoingCallExtras.putString(MyConnectionService.EXTRA_NAME, cxPlaceCallName);
                            Bundle extras = new Bundle();
                            extras.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoingCallExtras);
                            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
                            tm.placeCall(address, extras);
                        }
                        else {
                            perform_start_call = true;
                        }
                    }
                    catch(SecurityException x) {
                        cxPlaceCallUUID = null;
                        cxPlaceCallName = null;
                        perform_start_call = true;
                    }

                }

            }
            else {
                perform_start_call = true;
            }
        }
        else {
            perform_start_call = true;
        }

        // performStartCallAction queues the native start and brings the call activity up.
        if (perform_start_call) {
            performStartCallAction(uuid, number, name, video, false);
        }

    }

    /**
     * Native request to end a call. The record is released with LOCAL if it is not released yet,
     * marked disconnected, and the Telecom connection destroyed; an unknown connection is reported
     * back as UNKNOWN_UUID. The account is re-registered, so sip support drops once no calls
     * remain.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_request_end_call(int id, String uuid) {
        long now = System.currentTimeMillis();
        synchronized (cxCallData) {
            int i;
            for (i = 0; (i < cxCallData.size()) && !cxCallData.get(i).uuid.equals(uuid); i++) {
            }
            if (i < cxCallData.size()) {
                if (!cxCallData.get(i).released) {
                    cxCallData.get(i).released = true;
                    cxCallData.get(i).release_time = now;
                    cxCallData.get(i).disconnect_cause = DisconnectCause.LOCAL;
                }
                cxCallData.get(i).disconnected = true;
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            MyConnection connection = MyConnectionService.findConnection(uuid);
            if (connection != null) {
                trc("cxRequestEndCall " + uuid);
                if (connection.id != 0) {
                    notificationManager.cancel(connection.id);
                }
                connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                connection.destroy();
            }
            else {
                trc("cxRequestEndCall failed");
                forms_event_cx_call_error(uuid, FormsConst.FORMS_CX_CALL_ERROR_UNKNOWN_UUID);
            }
        }
        register_phone_account(this, false);
        update_forms_state();
    }

    /**
     * Holds or resumes the Telecom connection; an unknown UUID is reported as an error.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_request_set_held_call(int id, String uuid, boolean held) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            MyConnection connection = MyConnectionService.findConnection(uuid);
            if (connection != null) {
                if (held) {
                    connection.setOnHold();
                }
                else {
                    connection.setActive();
                }
            }
            else {
                trc("cxRequestSetHeldCall failed");
                forms_event_cx_call_error(uuid, FormsConst.FORMS_CX_CALL_ERROR_UNKNOWN_UUID);
            }
        }
    }

    public void forms_cx_request_set_muted_call(int id, String uuid, boolean muted) {
    }

    public void forms_cx_request_set_group_call(int id, String uuid, String with) {
    }

    public void forms_cx_request_play_dtmf(int id, String uuid, String dtmf) {
    }

    /**
     * True between the end of onCreate and the start of onDestroy.
     */
    public static boolean isReady() {
        return instance != null;
    }

    /**
     * Throws while the service does not exist, so code that can run without it checks isReady
     * first.
     */
    public static PhoneAndroidService instance() {
        if (!isReady()) {
            throw new RuntimeException("PhoneAndroidService not created yet");
        }
        return instance;
    }

    /**
     * Handles connectivity broadcasts once forms exist and a network is active. CONNECTED and
     * DISCONNECTED update connectivityUp and tell the native side whether the network is
     * Wi-Fi-like. Other states change nothing but the no-media-call report. The status
     * notification refreshes only when connectivityUp flips.
     */
    public void connectivityChanged() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if ((info != null) && forms) {
            boolean prevConnectivityUp = connectivityUp;
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                connectivityUp = true;
                connectivity(true, (info.getType() == ConnectivityManager.TYPE_WIFI) || (info.getType() == ConnectivityManager.TYPE_WIMAX) || (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) || (info.getType() == ConnectivityManager.TYPE_ETHERNET));
            }
            else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                connectivityUp = false;
                connectivity(false, (info.getType() == ConnectivityManager.TYPE_WIFI) || (info.getType() == ConnectivityManager.TYPE_WIMAX) || (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) || (info.getType() == ConnectivityManager.TYPE_ETHERNET));
            }
            if ((connectivityUp != prevConnectivityUp) && forms) {
                update_notif();
            }
            update_no_media_call();
        }
    }

    /**
     * Polls Wi-Fi once per second and reports a change of SSID, supplicant state, signal level or
     * IP address through wifiInfoChange, passing the raw RSSI. If the lookup fails, the poll is
     * skipped.
     */
    private void pollWifiInfo() {
        WifiInfo info = null;
        try {
            info = wifiManager.getConnectionInfo();
        }
        catch(RuntimeException x) { }
        if (info != null) {

            int level = 0;
            int rssi = info.getRssi();

            if (rssi < RSSI_BASE) {
                level = IC_LEVEL_RSSI_0;
            }
            else if (rssi >= RSSI_BASE + IC_LEVEL_RSSI_COUNT * RSSI_STEP) {
                level = IC_LEVEL_RSSI_0 + IC_LEVEL_RSSI_COUNT - 1;
            }
            else {
                level = IC_LEVEL_RSSI_0 + ((rssi - RSSI_BASE) / RSSI_STEP);
            }

            // keep the previous level while rssi stays near it
            int prev = wifiRssiLevel * RSSI_STEP + RSSI_BASE + 1;
            if ((rssi >= prev - RSSI_STEP) && (rssi < prev + RSSI_STEP)) {
                level = wifiRssiLevel;
            }

            String ssid = info.getSSID();
            if (ssid == null) {
                ssid = "";
            }

            if (!ssid.equals(wifiSSID) || (info.getSupplicantState() != wifiSupplicantState) || (level != wifiRssiLevel) || (info.getIpAddress() != wifiIpAddress)) {

                wifiSSID = ssid;
                wifiSupplicantState = info.getSupplicantState();
                wifiRssiLevel = level;
                wifiIpAddress = info.getIpAddress();

                wifiInfoChange(wifiSSID, wifiSupplicantState.toString(), rssi, wifiIpAddress);
            }

        }
    }

    /**
     * The dialer claim applies only while registered, not in NONE mode, not during a GSM dial, and
     * in WLAN mode only on a Wi-Fi-like network.
     */
    public boolean enable_dial_intent() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return registrationStateUp && (dialer_claim != FormsConst.FORMS_DIALER_CLAIM_NONE) && ( ( dialer_claim != FormsConst.FORMS_DIALER_CLAIM_IN_WLAN ) || ( ( info != null ) && ( ( info.getType() == ConnectivityManager.TYPE_WIFI ) || ( info.getType() == ConnectivityManager.TYPE_WIMAX ) || ( info.getType() == ConnectivityManager.TYPE_BLUETOOTH ) || ( info.getType() == ConnectivityManager.TYPE_ETHERNET ) ) ) ) && !dialingGSM;
    }

    /**
     * DONT_KILL_APP keeps the process alive while the component state changes.
     */
    public void update_dial_intent_enabled() {
        getPackageManager().setComponentEnabledSetting(dial_intent_activity_component, enable_dial_intent() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

	
	/**
	 * Only state 1 counts as registered. The dial intent component is updated if that flips its
	 * decision, and then the activity and the no-media-call report follow.
	 */
	public void registrationState(int state)
	{
		boolean prev_enable_dial_intent;
		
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

	/**
	 * Ringing vibrates unless a cellular call is off-hook or the ringer is silent. Otherwise it
	 * vibrates in vibrate mode, at zero ring volume, with the old per-ringer vibrate setting on
	 * before API 23, or with the system vibrate-when-ringing setting.
	 */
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

	/**
	 * Vibrates only during call presentation. Vibrate mode repeats 500 ms off and 500 ms on,
	 * normal mode repeats 3000 ms off and 1000 ms on; repeat index 2 loops over that off/on pair
	 * after the first buzz. Every other case cancels vibration.
	 */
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

	/**
	 * Switches the activity used for calls and points the status notification's tap at it.
	 */
	public void setCallPresentationActivity(Class<? extends Activity> callPresentationActivity)
	{
		this.callPresentationActivity = callPresentationActivity;
		Intent notifIntent = new Intent(this, this.callPresentationActivity);
		notifIntent.putExtra("NotificationRef", NOTIF_REF);
		notifIntent.setData(Uri.parse(notifIntent.toUri(Intent.URI_INTENT_SCHEME)));
		notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
		notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
	}

	/**
	 * Start of call presentation. clearPhoneModes runs first, and if a presentation was already
	 * on, it posts the end runnable; the removeCallbacks at the end cancels that again, so the
	 * extended window stays open. The activity is started only when the keyguard is not
	 * restricting input.
	 */
	public void onCallPresentationStart()
	{
		updateScreenWasOn();
		mHandler.post(update_expect_touches_runnable);
		clearPhoneModes();
		callPresentation = true;
		callPresentationExtended = true;
		update_forms_state();
		updateVibrator();

		KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if(!myKM.inKeyguardRestrictedInputMode())
		{
			startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
		}

		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onCallPresentationStart();
		
		mHandler.removeCallbacks(call_presentation_end_runnable);
	}
	
	/**
	 * End of presentation: the extended flag stays set for 1 s, and the call activity comes up
	 * unless locked.
	 */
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
	
	/**
	 * Communication is up: the screen is snapshot, the activity brought up unless locked, and
	 * state and notification refreshed. From API 21, MyConnectionService is told through
	 * setIncomingCallsActive.
	 */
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
	
	/**
	 * Brings the call activity up with the new-task, single-top and no-user-action flags.
	 */
	public void doStartActivity()
	{
		startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
	}
	
	/**
	 * Each audio mode start clears the other modes through clearPhoneModes before setting its own
	 * flag.
	 */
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
	 * Clears presentation, keeping the 1 s extended window, and all audio modes, then refreshes
	 * state and vibration.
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

	/**
	 * Idempotent: the wake lock is acquired once per video session and released only if it is
	 * held.
	 */
	public void onVideoStart()
	{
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
	
	/**
	 * Marks an upload as running and lets the activity show it.
	 */
	public void onUploadStart()
	{
		uploadStart = true;
		if(PhoneAndroidActivity.instance() != null)
			PhoneAndroidActivity.instance().onUploadChange();
	}

	/**
	 * A completed upload refreshes the status notification when forms exist.
	 */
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

	// only posts the notification when text, icon or number differ from the last one posted
	private synchronized void notifyWrapper(int id, Notification notification)
	{
		// Nothing is posted while instance is null, that is, before onCreate finishes or after
		// onDestroy has begun. The change check reads notif and notificationText rather than the
		// passed notification.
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

	/**
	 * Native answer to a shutdown request; it cancels the 2 s fallback. With an upload pending,
	 * the call activity comes up and the status notification shows no registration with full alert
	 * defaults. Otherwise the service stops.
	 */
	public void onResetNotify(boolean upload_pending)
	{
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
			notif.icon = status_icons[IC_LEVEL_NO_REG];
			notif.number = 0;
			notificationText = "";
			notifSetLatestEventInfo(this, notificationTitle,
					notificationText, notifContentIntent);
			notifyWrapper(NOTIF_ID, notif);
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
	
	/**
	 * Reacts to plugging in once. Touches are no longer expected, and with dock hook switching or
	 * display-on-if-charging the call activity comes up, unless locked or a call or permission
	 * request is pending.
	 */
	public void onPowerConnected()
	{
		if(!powerPlugged)
		{
			powerPlugged = true;
			update_expect_touches(false);
			if(!shown_locked && (docking_switches_hook || display_on_if_charging != FormsConst.FORMS_DISPLAY_ON_IF_CHARGING_NO) && !reported_calls(this))
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
	  		if(PhoneAndroidActivity.instance() != null)
	  			PhoneAndroidActivity.instance().onPowerConnected();
		}
	}

	/**
	 * Reads the sticky battery broadcast without a receiver; any non-zero EXTRA_PLUGGED counts as
	 * plugged. A change posts onPowerConnectedRunnable.
	 */
	private void pollBattery()
	{
		boolean plugged;
		try
		{
			Intent batteryStatus = registerReceiver(null, batteryChangedFilter);
			plugged = batteryStatus != null && batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != 0;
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
	
	/**
	 * Reacts to unplugging once; touches become expected again if the screen was off at the last
	 * snapshot.
	 */
	public void onPowerDisconnected()
	{
		trc("onPowerDisconnected " + String.valueOf(powerPlugged));
		if(powerPlugged)
		{
			powerPlugged = false;
			update_expect_touches(!screenWasOnState);
			if(!shown_locked && (docking_switches_hook || display_on_if_charging != FormsConst.FORMS_DISPLAY_ON_IF_CHARGING_NO) && !reported_calls(this))
				startActivity(new Intent().setClass(this, callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
	  		if(PhoneAndroidActivity.instance() != null)
	  			PhoneAndroidActivity.instance().onPowerDisconnected();
		}
	}

	/**
	 * Recomputes headset presence. The base value is the broadcast flag or A2DP audio. From API 11
	 * the profile proxies replace it, giving true when either lists a connected device; a
	 * SecurityException keeps the base value. Only a change is reported: to the activity, or,
	 * without an activity, from API 11 straight to the native side.
	 */
	public void onHeadsetChange()
	{
		headsetPresent = headsetConnected || audioManager.isBluetoothA2dpOn();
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

	/**
	 * Connecting or connected counts as present; onHeadsetChange then decides.
	 */
	public void onBluetoothStateChange(int state)
	{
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

	/**
	 * Reads SCO audio changes as headset hook presses, unless the Telecom account is enabled. An
	 * audio drop after connected, in default mode or in toggling mode outside the toggle window,
	 * with the activity present, means pickup during presentation, a deferred hangup in the
	 * extended window, and hangup otherwise. In toggling mode, audio coming up opens a 2 s window
	 * in which a drop restarts SCO.
	 */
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

		// Reset here, so a deferred hangup only survives until the next audio change.
		bluetoothHeadsetHangup = false;
		if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED
		&& prev_state == BluetoothHeadset.STATE_AUDIO_CONNECTED
		&& (
				bluetooth_headset_mode == FormsConst.FORMS_BLUETOOTH_HEADSET_MODE_DEFAULT
				|| bluetooth_headset_mode == FormsConst.FORMS_BLUETOOTH_HEADSET_MODE_TOGGLING && !bluetooth_audio_toggling
				)
				&& PhoneAndroidActivity.instance() != null
				)
			if(callPresentation)
				PhoneAndroidActivity.instance().onHeadsetPickup();
		else if(callPresentationExtended)
			bluetoothHeadsetHangup = true;
		else
			PhoneAndroidActivity.instance().onHeadsetHangup();

		if(bluetooth_headset_mode == FormsConst.FORMS_BLUETOOTH_HEADSET_MODE_TOGGLING)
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

	/**
	 * Passes a headset vendor command on to the activity.
	 */
	public void onBluetoothVendorEvent(Parcelable device, String command, int type, Parcelable arg)
	{
		if(PhoneAndroidActivity.instance() != null)
		{
			PhoneAndroidActivity.instance().onHeadsetVendorEvent(command);
		}
	}

	/**
	 * Sends PHONE/EXPECT-TOUCHES only on a change, and always re-checks the lock state.
	 */
	public void update_expect_touches(boolean new_expect_touches)
	{
		if(expect_touches ^ new_expect_touches)
		{
			expect_touches = new_expect_touches;
			forms_event_expect_touches(expect_touches);
		}
		update_shown_locked();
	}
	
	/**
	 * Follows the keyguard: a mismatch flips shown_locked and reports it. On unlock every used
	 * camera is started again, since startCamera refused while locked.
	 */
	public void update_shown_locked()
	{
		KeyguardManager myKM = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
 		if(myKM.inKeyguardRestrictedInputMode() ^ shown_locked)
 		{
			shown_locked = !shown_locked;
			forms_event_shown_locked(shown_locked);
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

	/**
	 * The user unlocked: touches are no longer expected, and a call waiting for display brings up
	 * the call activity unless a permission request is open.
	 */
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

	/**
	 * Takes the screen snapshot used by the expect-touches decision.
	 */
	private void updateScreenWasOn()
	{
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

	/**
	 * Schedules a RESET_ALARM broadcast to AlarmReceiver 1 s from now, waking the device if
	 * needed.
	 */
	public void scheduleResetAlarm()
	{
		Intent myIntent = new Intent("com.pridebex.clientandroid.RESET_ALARM");
		ComponentName componentName = new ComponentName (this, AlarmReceiver.class);
		myIntent.setComponent(componentName);
		PendingIntent pi = PendingIntent.getBroadcast (getBaseContext(), 0, myIntent, 0);

		long timeout = SystemClock.elapsedRealtime() + 1000;

		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout, pi);
	}

	/**
	 * Marks a dialer choice as in progress for 3 s.
	 */
	public void choosingDialerNow()
	{
		choosingDialer = true;
		mHandler.postDelayed(choosing_dialer_runnable, 3000);
	}

	/**
	 * Places a cellular call through the CALL intent. dialingGSM is raised first, so the dial
	 * intent component is withdrawn during the call; the flag clears after 10 s or when the
	 * cellular state leaves idle. A SecurityException, which the CALL action throws without call
	 * permission, is ignored.
	 */
	public void dialDirectGSM(String numberString)
	{
		boolean prev_enable_dial_intent;
		prev_enable_dial_intent = enable_dial_intent();
		dialingGSM = true;
		if(enable_dial_intent() != prev_enable_dial_intent)
			update_dial_intent_enabled();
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
	
	/**
	 * Places a PBX call over GSM when the activity exists, the number is non-empty and no GSM dial
	 * is running. With callback, while registered, it asks the PBX by a data-mobility callback
	 * element with the PBX number and device id; otherwise it dials the mobility number, a ','
	 * pause and the PBX number. Call-through needs a mobility number: while registered it
	 * announces callthru and dials the mobility number, otherwise it dials the same pause string.
	 * Other methods dial the number directly.
	 */
	public void dialGSM(String numberString, String numberStringPBX)
	{
		if(PhoneAndroidActivity.instance() != null && !numberString.equals("") && !dialingGSM)
		{
			// 2: callback
			if(gsm_call_method == FormsConst.FORMS_GSM_CALL_METHOD_CALLBACK)
			{
				if(registrationStateUp)
				{
					StringBuilder xmlOutput = new StringBuilder(1024);
					XmlIo xml_io = new XmlIo();
					int tagId = xml_io.add_tag(XmlIo.XML_ROOT_TAG, "callback");
					xml_io.add_attrib(tagId, "num", numberStringPBX);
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
			else if(gsm_call_method == FormsConst.FORMS_GSM_CALL_METHOD_CALLTHROUGH && mobility_phone_number != null && !mobility_phone_number.equals(""))
			{
				if(registrationStateUp)
				{
					StringBuilder xmlOutput = new StringBuilder(1024);
					XmlIo xml_io = new XmlIo();
					int tagId = xml_io.add_tag(XmlIo.XML_ROOT_TAG, "callthru");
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

    /**
     * Brings the call activity up; performStartCallAction posts it at 100 ms and again at 800 ms.
     */
    private Runnable performStartCallActionRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent()
                    .setClass(PhoneAndroidService.instance(), callPresentationActivity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
    };
    /**
     * Argument arrays reused by the reflective foreground calls.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /* media scan */
    public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {

        MediaScannerConnection mediaScanner;
        String scanPath;

        public MyMediaConnectorClient(String path) {
            scanPath=path;
        }
        public void setScanner(MediaScannerConnection scanner) {
            mediaScanner = scanner;
        }

        @Override
        public void onMediaScannerConnected() {
            try{
                mediaScanner.scanFile(scanPath, null);
            } catch (IllegalStateException e) {
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mediaScanner.disconnect();
        }
    }

    /**
     * Normalises a number to + form using the dial location. Separators are stripped, an
     * international prefix becomes +, and a national prefix becomes + plus the country code. With
     * cc 49, ntp 0 and itp 00, "089 1234" gives "+49891234" and "0044 20" gives "+4420". Country
     * code 39 keeps the national prefix. An empty national prefix prefixes every non-international
     * number.
     */
    public String contactNumber(String number) {
        String str = PhoneNumberUtils.stripSeparators(number);
        if (!str.startsWith("+")
                && dial_location_country_code != null && dial_location_country_code.length() != 0
                && dial_location_national_prefix != null && dial_location_international_prefix != null) {
            if (dial_location_international_prefix.length() != 0 && str.startsWith(dial_location_international_prefix)) {
                str = "+" + str.substring(dial_location_international_prefix.length());
            } else if (str.startsWith(dial_location_national_prefix)) {
                if (dial_location_country_code.equals("39")) // Italy keeps the national prefix
                    str = "+" + dial_location_country_code + str;
                else
                    str = "+" + dial_location_country_code + str.substring(dial_location_national_prefix.length());
            }
        }
        return str;
    }

    /**
     * True when a + form number starts with one of the comma-separated subscriber numbers in any
     * written form. International-prefixed entries get + instead of the prefix; national-prefixed
     * entries get + and the country code, with the prefix kept or dropped. Bare entries get +
     * country code and area code, optionally with the national prefix; + entries are compared as
     * they are. With cc 49, ac 89 and pbx 1234, "+4989123456" matches.
     */
    public boolean callIsInternal(String number) {
        if (dial_location_country_code != null && dial_location_country_code.length() != 0
                && dial_location_national_prefix != null && dial_location_international_prefix != null
                && dial_location_subscriber_numbers != null && dial_location_subscriber_numbers.length() != 0) {
            String[] numbers = dial_location_subscriber_numbers.split("\\,");
            for (int i = 0; i < numbers.length; i++) {
                if (dial_location_international_prefix.length() != 0 && numbers[i].startsWith(dial_location_international_prefix)) {
                    if (number.startsWith("+" + numbers[i].substring(dial_location_international_prefix.length())))
                        return true;
                } else if (dial_location_national_prefix.length() != 0 && numbers[i].startsWith(dial_location_national_prefix)) {
                    if (number.startsWith("+" + dial_location_country_code + numbers[i])
                            || number.startsWith("+" + dial_location_country_code + numbers[i].substring(dial_location_national_prefix.length())))
                        return true;
                } else if (!numbers[i].startsWith("+") && (dial_location_country_code.length() != 0 || dial_location_area_code.length() != 0)) {
                    if (number.startsWith("+" + dial_location_country_code + (dial_location_area_code != null ? dial_location_area_code : "") + numbers[i])
                            || number.startsWith("+" + dial_location_country_code + dial_location_national_prefix + (dial_location_area_code != null ? dial_location_area_code : "") + numbers[i])
                            )
                        return true;
                } else {
                    if (number.startsWith(numbers[i]))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Routes a contact call. Emergency numbers and three-digit N11 codes under NANP formatting go
     * to GSM. Other numbers are normalised and go over VoIP when a non-direct GSM method is set
     * while registered, or when the GSM-use mode allows it: not in ANY mode, in EXTERNAL mode only
     * for internal or short numbers, in OUTSIDE_WLAN mode only on Wi-Fi-like networks, and with
     * registration needed unless the mode is NONE. Anything else dials GSM with the original
     * number.
     */
    public void dialContact(String phoneNumber, String name, int video) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // emergency numbers and NANP N11 short codes always go to GSM
        if (!PhoneNumberUtils.isEmergencyNumber(phoneNumber) && (phoneNumber.length() != 3
                || PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) != PhoneNumberUtils.FORMAT_NANP
                || phoneNumber.charAt(1) != '1' || phoneNumber.charAt(2) != '1')) {
            String number = contactNumber(phoneNumber);
            if (gsm_call_method != FormsConst.FORMS_GSM_CALL_METHOD_DIRECT && registrationStateUp || gsm_use != FormsConst.FORMS_GSM_USE_ANY_CALLS
                    && (gsm_use != FormsConst.FORMS_GSM_USE_EXTERNAL_CALLS || phoneNumber.length() <= dial_location_internal_length || callIsInternal(number))
                    && (gsm_use != FormsConst.FORMS_GSM_USE_OUTSIDE_WLAN || networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX
                    || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH
                    || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET))
                    && (gsm_use == FormsConst.FORMS_GSM_USE_NONE || registrationStateUp)) {
                // Numbers in + form go through dialNormalizedNumber; others go straight to the
                // activity.
                if (number.startsWith("+")) {
                    transferToNormalizedNumber = false;
                    dialNormalizedNumber(number, name, video);
                } else if (PhoneAndroidActivity.instance() != null) {
                    PhoneAndroidActivity.instance().dialNumber(number, name, video);
                }
            } else {
                dialDirectGSM(phoneNumber);
            }
        } else {
            dialDirectGSM(phoneNumber);
        }
    }

    /**
     * Transfers to a contact number, through the normalised path when the number reaches + form.
     */
    public void transferToContact(String phoneNumber) {
        String number = contactNumber(phoneNumber);
        if (number.startsWith("+")) {
            transferToNormalizedNumber = true;
            dialNormalizedNumber(number, "", 0);
        } else if (PhoneAndroidActivity.instance() != null) {
            PhoneAndroidActivity.instance().transferToNumber(number);
        }
    }

    /**
     * Normalised numbers take the same path as any other number.
     */
    public void dialNormalizedNumber(String number, String name, int video) {
        dialNumber(number, name, video);
    }

    public void dialNumber(String number, String name, int video) {
        if (PhoneAndroidActivity.instance() != null) {
            if (transferToNormalizedNumber) {
                PhoneAndroidActivity.instance().transferToNumber(number);
            } else {
                PhoneAndroidActivity.instance().dialNumber(number, name, video);
            }
        }
    }

    /**
     * Queues the native start action and, unless locked, brings the call activity up twice.
     */
    public void performStartCallAction(String uuid, String phoneNumber, String callerDisplay, boolean video, boolean speakerphone)
    {
        enqueueEvent(FormsConst.FORMS_EVENT_CX_START_CALL_ACTION, new Object [] { uuid, phoneNumber, callerDisplay, video });
        if (!shown_locked)
        {
            mHandler.postDelayed(performStartCallActionRunnable, 100);
            mHandler.postDelayed(performStartCallActionRunnable, 800);
        }
    }

    /**
     * Shows the incoming UI for a call. An unknown call, or one without a connection while a
     * cellular call is off-hook, is ended with code 2. With a connection, a claimed call is shown
     * now, and an unclaimed one stores the request for forms_cx_report_new_incoming_call to
     * replay. The app comes to the front unless Telecom's own UI is showing. It always returns 0.
     */
    public int performShowIncomingCallUi(String uuid, String phoneNumber, String name) {
        MyConnection connection = MyConnectionService.findConnection(uuid);
        boolean failed, active = false;
        synchronized (cxCallData) {
            int idx = 0;
            while (idx < cxCallData.size() && !cxCallData.get(idx).uuid.equals(uuid))
                idx++;
            if (idx < cxCallData.size()) {
                if (connection != null) {
                    if (cxCallData.get(idx).claimed)
                        active = true;
                    else
                        cxCallData.get(idx).show_incoming_call_ui = true;
                }
                failed = false;
            } else
                failed = true;
        }
        trc("cxShowIncomingCallUi " + uuid + " " + failed + " " + (connection != null) + " " + (ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK) + " " + active);
        if (active)
            connection.claimed = true;
        if (failed || (connection == null && ExternalCallState == TelephonyManager.CALL_STATE_OFFHOOK)) {
            performEndCallAction(this, uuid, 2, 0);
        } else {
            if (!MyConnectionService.isShowingIncomingCallUi())
                bringApplicationToFront();
            if (active)
                enqueueEvent(FormsConst.FORMS_EVENT_CX_SHOW_INCOMING_CALL_UI, new Object [] { uuid });
        }
        return 0;
    }

    public void performSilenceCallAction(String callUuid, int silenceState) {
    }

    /**
     * Answer action for a call. It is ignored for a released call, stored for an unclaimed one and
     * replayed when that call is claimed, and sent to the native side for claimed or unknown
     * calls.
     */
    public void performAnswerCallAction(String callUuid) {
        boolean accept;
        synchronized (cxCallData) {
            int idx = 0;
            while (idx < cxCallData.size() && !cxCallData.get(idx).uuid.equals(callUuid))
                idx++;
            if (idx < cxCallData.size()) {
                if (cxCallData.get(idx).released)
                    accept = false;
                else if (cxCallData.get(idx).claimed)
                    accept = true;
                else {
                    cxCallData.get(idx).accept = true;
                    accept = false;
                }
            } else
                accept = true;
        }
        if (accept)
            enqueueEvent(FormsConst.FORMS_EVENT_CX_ANSWER_CALL_ACTION, new Object [] { callUuid });
    }

    /**
     * End action that works without the service. A claimed call is released with the given cause
     * and disconnected; if the service runs, the native side is told, the account re-registered
     * and state refreshed. Unknown UUIDs are reported the same way. An unclaimed call only stores
     * a reject for replay. A non-zero dismissId cancels that notification.
     */
    public static void performEndCallAction(Context context, String uuid, int callDisconnectCode, int dismissId)
    {
        long release_time = System.currentTimeMillis();
        boolean once_claimed;
        synchronized (cxCallData) {
            int i = 0;
            while (i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid))
                i++;
            if (i < cxCallData.size()) {
                if (cxCallData.get(i).claimed) {
                    if(!cxCallData.get(i).released) {
                        cxCallData.get(i).released = true;
                        cxCallData.get(i).release_time = release_time;
                        cxCallData.get(i).disconnect_cause = callDisconnectCode;
                    }
                    cxCallData.get(i).disconnected = true;
                    once_claimed = true;
                }
                else {
                    cxCallData.get(i).reject = true;
                    once_claimed = false;
                }
            }
            else
                once_claimed = true;
        }

        if (isReady() && once_claimed) {
            enqueueEvent(FormsConst.FORMS_EVENT_CX_END_CALL_ACTION, new Object [] { uuid, 0 });
            register_phone_account(context, false);
            instance().update_forms_state();
        }

        if (dismissId != 0)
            ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).cancel(dismissId);
    }

    /**
     * Hold action forwarded to the native side.
     */
    public void performSetHeldCallAction(String uuid, boolean onHold) {
        enqueueEvent(FormsConst.FORMS_EVENT_CX_SET_HELD_CALL_ACTION, new Object [] { uuid, onHold });
    }

    /**
     * One DTMF digit forwarded as a string.
     */
    public void performPlayDTMFCallAction(String uuid, char digit) {
        enqueueEvent(FormsConst.FORMS_EVENT_CX_PLAY_DTMF_CALL_ACTION, new Object [] { uuid, String.valueOf(digit) });
    }

    /**
     * Applies an audio route only while the activity is not active, then asks the native side to
     * restart audio processing.
     */
    public void performAudioRouteChanged(String uuid, boolean speakerPhone) {
        if (!activityStateActive) {
            audioManager.setSpeakerphoneOn(speakerPhone);
            requestRestartDsp();
        }
    }

    /**
     * Invocation failures are ignored.
     */
    void invokeMethod(Method method, Object [] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {

        } catch (IllegalAccessException e) {

        }
    }

    /**
     * Enters foreground: from API 29 with the camera and microphone types, otherwise by
     * reflection, or below API 5 with setForeground and a plain notify.
     */
    void startForegroundCompat(int idc, Notification notification) {
        if (Integer.parseInt(Build.VERSION.SDK) >= 29) {
            startForeground(idc, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        }
        else if (mStartForeground == null) {
            if (mSetForeground != null) {
                mSetForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
            }
            notifyWrapper(idc, notification);
        }
        else {
            mStartForegroundArgs[0] = Integer.valueOf(idc);
            mStartForegroundArgs[1] = notification;
            invokeMethod(mStartForeground, mStartForegroundArgs);
        }
    }

    /**
     * Leaves foreground and removes the notification; on old platforms it cancels the notification
     * and clears setForeground.
     */
    void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        }
        else {
            notificationManager.cancel(id);
            if (mSetForeground != null) {
                mSetForegroundArgs[0] = Boolean.FALSE;
                invokeMethod(mSetForeground, mSetForegroundArgs);
            }
        }
    }

    public void scanFile(String path) {
        MyMediaConnectorClient client = new MyMediaConnectorClient(path);
        MediaScannerConnection scanner = new MediaScannerConnection(this, client);
        client.setScanner(scanner);
        scanner.connect();
    }

    /**
     * Writes a "--------- version <name>" line to a log stream.
     */
    public void writeVersionName(Context context, FileOutputStream log) {
        PackageInfo pInfo = null;
        try {
           pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        byte[] version = (new StringBuilder("--------- ")).append("version ").append(pInfo.versionName).append("\n").toString().getBytes();
        try {
            log.write(version, 0, version.length);
        } catch (IOException e) {
        }
    }

    /**
     * Copies Android DropBox entries into a log through reflection on the "dropbox" service.
     * Entries newer than now minus origin, or minus ten minutes, are listed per tag with an RFC
     * 3339 time, flag letters and tag, and non-empty text entries also get their body. Returns the
     * text of the last truncated entry, or null. Reflection failures end quietly, and a failing
     * call writes "access denied".
     */
    public static String readDropBox(Context context, FileOutputStream log, int truncate, String[] vboxkey, long origin) {
        byte[] buffer = new byte[1024];
        String boxret = null;
        try {
            Object dropBoxMan = context.getSystemService("dropbox");
            Method dbIsTagEnabled = dropBoxMan.getClass().getMethod("isTagEnabled", String.class);
            Method getNextEntry = dropBoxMan.getClass().getMethod("getNextEntry", String.class, Long.TYPE);
            if(getNextEntry != null) {
                Time tm = new Time();
                tm.setToNow();
                long since = tm.toMillis(false);
                if(origin != ((long)0)) {
                    since -= origin;
                } else {
                    since -= DROPBOX_READ_HISTORY_MS;
                }

                // A look-back that reaches before the epoch is clamped to 0.
                if(since < 0L) {
                    since = 0L;
                }
                List<String> tags = new ArrayList<>();
                if(vboxkey == null || vboxkey.length == 0)
                    tags.addAll(Arrays.asList(DROPBOX_READ_SYSTEM_TAGS));
                else
                    tags.addAll(Arrays.asList(vboxkey));
                for (String tag : tags) {
                    if((Boolean)dbIsTagEnabled.invoke(dropBoxMan, tag)) {
                        byte[] type = (new String((new StringBuilder("--------- ")).append("beginning of DropBox ").append(tag).append("\n").toString())).getBytes();
                        log.write(type, 0, type.length);
                        Object dbEntry = getNextEntry.invoke(dropBoxMan, tag, since);
                        if(dbEntry == null) {
                            type = (new String("empty\n")).getBytes();
                            log.write(type, 0, type.length);
                            continue;
                        }
                        Class<?> dbEntryClass = dbEntry.getClass();
                        Method getTimeMillis = dbEntryClass.getMethod("getTimeMillis");
                        Method getTag = dbEntryClass.getMethod("getTag");
                        Method getFlags = dbEntryClass.getMethod("getFlags");
                        Method getInputStream = dbEntryClass.getMethod("getInputStream");
                        dbEntryClass.getMethod("getText", new Class[]{Integer.TYPE});
                        Method close = dbEntryClass.getMethod("close");

                        while(dbEntry != null) {
                            long timeMillis = ((Long)getTimeMillis.invoke(dbEntry, new Object[0])).longValue();
                            tm.set(timeMillis);
                            int flags = ((Integer)getFlags.invoke(dbEntry, new Object[0])).intValue();
                            String tagEntry = (String)getTag.invoke(dbEntry, new Object[0]);
                            // The letters follow DropBoxManager flags: A for IS_TEXT (2), Z for
                            // IS_GZIPPED (4), D for IS_EMPTY (1).
                            byte[] tagstring = (new String(tm.format3339(false) + ((flags & 2) != 0?"A":"") + ((flags & 4) != 0?"Z":"") + ((flags & 1) != 0?"D":"") + (tagEntry != null?" " + tagEntry:"") + "\n")).getBytes();
                            log.write(tagstring, 0, tagstring.length);
                            if((flags & 2) != 0 && (flags & 1) == 0) {
                                InputStream in = (InputStream)getInputStream.invoke(dbEntry, new Object[0]);
                                if(in != null) {
                                    int total = 0;
                                    boolean lastLineCompleted = false;
                                    int l = in.read(buffer);

                                    // A truncate value of 0 copies the whole body.
                                    if (truncate == 0) {
                                        for (; l >= 0; l = in.read(buffer)) {
                                            log.write(buffer, 0, l);
                                        }
                                    } else {
                                        // only the text of the last truncated entry is returned
                                        boxret = null;
                                        // Reads continue until truncate bytes are written, then
                                        // the write stops after the next newline, scanning each
                                        // further buffer from its start. With truncate 8192 and 1
                                        // KB reads, eight full reads reach 8192, and the ninth is
                                        // cut after its first newline.
                                        while (l >= 0 && !lastLineCompleted) {
                                            if(l > truncate - total) {
                                                // cut after the first line end past the truncation point
                                                int i;
                                                for(i = truncate - total; i < l && buffer[i] != 10; ++i) {
                                                    ;
                                                }

                                                if(i < l) {
                                                    l = i + 1;
                                                    lastLineCompleted = true;
                                                }

                                                total = truncate;
                                            } else {
                                                total += l;
                                            }

                                            log.write(buffer, 0, l);
                                            if(boxret == null) {
                                                boxret = new String(buffer, 0, l);
                                            } else {
                                                boxret = boxret + new String(buffer, 0, l);
                                            }
                                            if (!lastLineCompleted) {
                                                l = in.read(buffer);
                                            }
                                        }
                                    }
                                }
                            }
                            close.invoke(dbEntry, new Object[0]);
                            // The next entry is the first one after this entry's timestamp.
                            dbEntry = getNextEntry.invoke(dropBoxMan, tag, Long.valueOf(timeMillis));
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            return boxret;
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            try {
                byte[] denied = (new String("access denied\n")).getBytes();
                log.write(denied, 0, denied.length);
                return boxret;
            } catch (IOException e2) {
                return boxret;
            }
        } catch (IOException e) {
            return boxret;
        }
        return boxret;
    }

    /**
     * Stops any running logcat copy through its flag, showing a toast when turning off, then
     * starts a new copier if on is set.
     */
    public void save_log(boolean on) {
        if (logcatThread != null)
        {
            logcatThread.save_log_exit = true;
            logcatThread = null;
            if (!on) {
                String str = String.format("Log saved", appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + 0 + LOGCAT_FILE_EXT);
                if (PhoneAndroidActivity.instance() != null)
                    PhoneAndroidActivity.instance().show_toast(str);
            }
        }
        if (on) {
            logcatThread = new LogcatThread();
            logcatThread.start();
        }

    }

    public void email_logs () {
        PackageInfo packageinfo = null;
        try {
            packageinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "Traces for build " + packageinfo.versionName + ". Details of incident: ");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        File f = new File(appExternalDirectory + "/" + CONFIG_FILE_NAME);
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        f = new File(appExternalDirectory + "/" + LOGCAT_FILE_TEMPLATE + LOGCAT_FILE_EXT);
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        for (int i = 0; i < LOGCAT_FILE_COUNT; i++) {
            f = new File(appExternalDirectory + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i) + LOGCAT_FILE_EXT);
            if (f.exists() && f.canRead()) {
                uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
            }
        }
        f = new File(appExternalDirectory + "/" + EXCEPTIONS_FILE_NAME);
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        f = new File(appExternalDirectory + "/" + STARTLOG_FILE_NAME);
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        for (int i = 0; i < CRASHLOG_FILE_COUNT; i++) {
            f = new File(appExternalDirectory + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i) + CRASHLOG_FILE_EXT);
            if (f.exists() && f.canRead()) {
                uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
            }
        }
        for (int i = 0; i < 4; i++) {
            f = new File(appExternalDirectory + "/log/LOG0." + String.valueOf(i) + ".txt");
            if (f.exists() && f.canRead()) {
                uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, "Send e-mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void initFromExternal (String filename) {
        File fin = new File(appExternalDirectory + "/" + filename);
        File fout = new File(this.getFilesDir() + "/" + filename);
        if (fin.exists()) {
            try {
                byte[] buf = new byte[1024];
                FileInputStream fis = new FileInputStream(fin);
                FileOutputStream fos = new FileOutputStream(fout);
                int l = fis.read(buf);
                while (l > 0) {
                    fos.write(buf, 0, l);
                    l = fis.read(buf);
                }
                fis.close();
                fos.flush();
                fos.close();
                if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
                    fout.setReadable(true, true);
                    fout.setWritable(true, true);
                }
            } catch (FileNotFoundException e1) {
            } catch (IOException e1) {
            }
        }
    }

    public void deleteExternal (String name) {
        File f = new File(appExternalDirectory + "/" + name);
        if (f.isDirectory()) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                deleteExternal(name + "/" + children[i]);
            }
        }
        f.delete();
    }

    public void copyToExternal (String filename) {
        if (appExternalDirectory != null) {
            File fin = new File(this.getFilesDir() + "/" + filename);
            if (fin.exists()) {
                if (fin.isDirectory()) {
                    File fout = new File(appExternalDirectory + "/" + filename);
                    if (fout.exists()) {
                        deleteExternal(filename);
                    }
                    fout.mkdirs();
                    String[] children = fin.list();
                    for (int i = 0; i < children.length; i++) {
                        copyToExternal(filename + "/" + children[i]);
                    }
                } else {
                    try {
                        File fout = new File(appExternalDirectory + "/" + filename);
                        byte[] buf = new byte[1024];
                        FileInputStream fis = new FileInputStream(fin);
                        FileOutputStream fos = new FileOutputStream(fout);
                        int l = fis.read(buf);
                        while (l > 0) {
                            fos.write(buf, 0, l);
                            l = fis.read(buf);
                        }
                        fis.close();
                        fos.flush();
                        fos.close();
                        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
                            fout.setReadable(true, false);
                            fout.setWritable(true, false);
                        }
                        scanFile(fout.getPath());
                    } catch (FileNotFoundException e1) {
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    /* searches the file for mark (KMP) and returns up to len bytes following it */
    public static byte[] lookup_in_file (File fin, String mark, int len) {
        byte[] ret = null;
        int fpos = 0, mpos = 0, buflen, i, j;
        if (fin.exists()) {
            try {
                int [] table = new int[mark.length()];
                for (i = 1, j = 0, table[0] = -1; i < mark.length(); j++, i++) {
                    if (mark.charAt(i) == mark.charAt(j)) {
                        table[i] = table[j];
                    } else {
                        table[i] = j;
                    }
                    while (j != -1 && mark.charAt(i) != mark.charAt(j)) {
                        j = table[j];
                    }
                }
                byte[] buf = new byte[1024];
                FileInputStream fis = new FileInputStream(fin);
                do {
                    buflen = fis.read(buf);
                    i = 0;
                    while (i < buflen && mpos < mark.length()) {
                        if (buf[i] == mark.charAt(mpos)) {
                            mpos++;
                            i++;
                        } else {
                            mpos = table[mpos];
                            if (mpos == -1) {
                                mpos = 0;
                                i++;
                            }
                        }
                    }
                    fpos += i;
                } while (buflen > 0 && mpos < mark.length());
                if (mpos >= mark.length()) {
                    j = (int) fin.length() - fpos;
                    if (j > len) j = len;
                    ret = new byte[j];
                    if (buflen - i >= j) {
                        System.arraycopy(buf, i, ret, 0, j);
                    } else {
                        System.arraycopy(buf, i, ret, 0, buflen - i);
                        fis.read(ret, buflen - i, j - (buflen - i));
                    }
                }
                fis.close();
            } catch (FileNotFoundException e1) {
            } catch (IOException e1) {
            }
        }
        return ret;
    }


    public static int read_dialer_claim (Context con) {
        return 0;
    }



    public static int read_cpu_autostart (Context con) {
        return FormsConst.FORMS_AUTOSTART_ALWAYS;
    }

    public static boolean boot_autostart (Context con) {
        boolean ret = false;
        ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        int autostart = read_cpu_autostart(con);
        if (autostart == FormsConst.FORMS_AUTOSTART_ALWAYS) {
            ret = true;
        } else if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (autostart == FormsConst.FORMS_AUTOSTART_MOBILE_DATA_WLAN) {
                ret = true;
            } else if (autostart == FormsConst.FORMS_AUTOSTART_WLAN &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX
                            || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean connectivity_autostart (Context con) {
        boolean ret = false;
        ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        int autostart = read_cpu_autostart(con);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (autostart == FormsConst.FORMS_AUTOSTART_MOBILE_DATA_WLAN) {
                ret = true;
            } else if (autostart == FormsConst.FORMS_AUTOSTART_WLAN &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX
                            || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean push_autostart (Context con) {
        boolean ret = false;
        File f = new File(con.getFilesDir() + "/" + CONFIG_FILE_NAME);
        int l = (int)f.length();
        byte [] buf = new byte [l];
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf);
            fis.close();
        } catch (FileNotFoundException e1) {
        } catch (IOException e1) {
        }
        String data = new String(buf);
        JsonIo jio = new JsonIo();
        jio.decode(data);
        int obj = jio.get_object(JsonIo.JSON_ID_ROOT, null);
        int objs = jio.get_object(obj, "noPushAutostart");
        String text = null;
        if (objs != JsonIo.JSON_ID_NONE) {
            text = jio.get_value(objs, 0, "value");
        }
        if (text == null || !text.equals("true")) ret = true;
        return ret;
    }

    public static boolean phone_account_enabled (Context con) {
        boolean ret = false;
        File f = new File(con.getFilesDir() + "/" + CONFIG_FILE_NAME);
        int l = (int)f.length();
        byte [] buf = new byte [l];
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf);
            fis.close();
        } catch (FileNotFoundException e1) {
        } catch (IOException e1) {
        }
        String data = new String(buf);
        JsonIo jio = new JsonIo();
        jio.decode(data);
        int obj = jio.get_object(JsonIo.JSON_ID_ROOT, null);
        String text = jio.get_value(obj, 0, "phoneAccountEnabled");

        if (text != null && text.equals("true")) ret = true;
        return ret;
    }

    public static String push_password (Context con) {
        String ret = null;
        File f = new File(con.getFilesDir() + "/" + CONFIG_FILE_NAME);
        int l = (int)f.length();
        byte [] buf = new byte [l];
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf);
            fis.close();
        } catch (FileNotFoundException e1) {
            Log.e(con.getString(R.string.app_name), "no password", e1);
            return ret;
        } catch (IOException e1) {
            Log.e(con.getString(R.string.app_name), "no password", e1);
            return ret;
        }
        String data = new String(buf);
        JsonIo jio = new JsonIo();
        jio.decode(data);
        int obj = jio.get_object(JsonIo.JSON_ID_ROOT, null);
        ret = jio.get_string(obj, "pushPassword");
        if (ret == null) Log.e(con.getString(R.string.app_name), "no password");
        return ret;
    }


    public void forms_event_phonelist_import (Cursor cursor, boolean next) {
        for (int i = 0; i < phonelist_import_chunk_size && next; next = phonelist_cursor.moveToNext(), i++) {
            Object [] objs = new Object[]{0, 0, 0, null, 0, null, false};
            int t = phonelist_cursor.getInt(phonelist_type_column);
            objs[1] = (t == CallLog.Calls.MISSED_TYPE) ? FormsConst.FORMS_PHONELIST_INBOUND_MISSED : (t == CallLog.Calls.INCOMING_TYPE) ? FormsConst.FORMS_PHONELIST_INBOUND_CONNECTED : FormsConst.FORMS_PHONELIST_OUTBOUND_CONNECTED;
            objs[2] = (int) (phonelist_cursor.getLong(phonelist_date_column) / 1000);
            String number = phonelist_cursor.getString(phonelist_number_column);
            objs[3] = (number != null) ? contactNumber(number) : "";
            objs[4] = (int)phonelist_cursor.getLong(phonelist_duration_column);
            objs[5] = phonelist_cursor.getString(phonelist_cached_name_column);
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 14) {
                objs[6] = phonelist_cursor.getInt(phonelist_is_read_column) == 0;
            } else {
                objs[6] = phonelist_cursor.getInt(phonelist_is_new_column) != 0;
            }

            enqueueEvent(FormsConst.FORMS_EVENT_PHONELIST_IMPORT, objs);
        }
        Object [] objs = new Object[]{0, next ? 1 : 0};
        enqueueEvent(FormsConst.FORMS_EVENT_PHONELIST_MORE, objs);
        if (!next) {
            phonelist_cursor.close();
            phonelist_cursor = null;
        }

    }




    public void forms_phonelist_import (int hNative, boolean first) {
            if (first) {
                if (phonelist_cursor != null) phonelist_cursor.close();
                phonelist_cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.NEW, CallLog.Calls.IS_READ}, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                phonelist_number_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NUMBER);
                phonelist_date_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DATE);
                phonelist_duration_column = phonelist_cursor.getColumnIndex(CallLog.Calls.DURATION);
                phonelist_type_column = phonelist_cursor.getColumnIndex(CallLog.Calls.TYPE);
                phonelist_cached_name_column = phonelist_cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                phonelist_is_new_column = phonelist_cursor.getColumnIndex(CallLog.Calls.NEW);
                phonelist_is_read_column = phonelist_cursor.getColumnIndex(CallLog.Calls.IS_READ);
                Object [] objs = new Object[]{0, -1};
                enqueueEvent(FormsConst.FORMS_EVENT_PHONELIST_MORE, objs);
            } else {
                // A batch ends on the first row of the next one, so only the first batch moves on.
                forms_event_phonelist_import(phonelist_cursor, phonelist_cursor.isBeforeFirst() ? phonelist_cursor.moveToNext() : !phonelist_cursor.isAfterLast());
            }
    }

    public void forms_phonelist_export (int hNative, int type, int when, String number, int duration, String fullname, boolean seen) {
    }

    public void forms_phonelist_loop (int hNative) {
        Object [] objs = new Object[]{0};
        enqueueEvent(FormsConst.FORMS_EVENT_PHONELIST_LOOPED, objs);
    }

    public void forms_phonelist_delete(int hNative, int type, int when, String number) {
    }


    public void forms_phonelist_delete_list(int hNative, int type, int when, String number, int mask) {
    }


    public String getContactDisplayNameByNumber(String number) {
        String name = null;
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            ContentResolver cr = getContentResolver();
            try {
                cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        null, null, null);
            }  catch (IllegalArgumentException e) {
            }catch (SecurityException e) {
            } catch (RuntimeException e) {
            }

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (name == null && dial_location_country_code != null && dial_location_country_code.length() != 0
                    && dial_location_national_prefix != null && dial_location_international_prefix != null) {
                /* no name without international country code; try to add international prefix */
                if (number.startsWith("+")) {
                    if (dial_location_international_prefix.length() != 0) {
                        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(dial_location_international_prefix + number.substring(1)));
                        cursor = null;
                        try {
                            cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                                    null, null, null);
                        }  catch (IllegalArgumentException e) {
                        } catch (SecurityException e) {
                        } catch (RuntimeException e) {
                        }
                        try {
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToNext();
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    if (name == null && number.startsWith("+" + dial_location_country_code)) {
                        /* try to add national prefix if not already present */
                        number = number.substring(dial_location_country_code.length() + 1).startsWith(dial_location_national_prefix) ?
                                number.substring(dial_location_country_code.length() + 1) :
                                dial_location_national_prefix + number.substring(dial_location_country_code.length() + 1);
                        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(number));
                        cursor = null;
                        try {
                            cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                                    null, null, null);
                        }  catch (IllegalArgumentException e) {
                        } catch (SecurityException e) {
                        } catch (RuntimeException e) {
                        }
                        try {
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToNext();
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                }
            }
        }
        return name;
    }

    public static void cancelOutgoingCall (Uri address) {
        if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 21) {
            MyConnectionService.cancelOutgoingCall(address);
        }
    }

    public static boolean isShowingIncomingCallUi () {
        return Build.VERSION.SDK_INT >= 21 && cxAccountHandle != null && MyConnectionService.isShowingIncomingCallUi();
    }

    /* combines two hex digits into one byte */
    public static byte hex_to_byte (char h, char l) {
        return (byte)
                ((((h >= '0' && h <= '9') ? h - '0' : ((h >= 'a' && h <= 'z') ? h - 'a' + 10: h - 'A' + 10)) << 4) |
                        ((l >= '0' && l <= '9') ? l - '0' : ((l >= 'a' && l <= 'z') ? l - 'a' + 10: l - 'A' + 10)));
    }

    public static boolean onMessageReceived(Context context, Intent data) {
        // decode text message
        String payloadData = data.getStringExtra("payloadData");
        if (payloadData == null) {
            Log.e(context.getString(R.string.app_name), "onMessageReceived no payload data");
            return true;
        }

        final JsonIo payloadDataJson = new JsonIo();
        if (!payloadDataJson.decode(payloadData)) {
            Log.e(context.getString(R.string.app_name), "onMessageReceived payload data not json");
            return true;
        }
        int root = payloadDataJson.get_object(JsonIo.JSON_ID_ROOT, null);
        String type = payloadDataJson.get_string(root, "type");
        String salt = payloadDataJson.get_string(root, "salt");
        String payload = payloadDataJson.get_string(root, "data");
        if (type == null || salt == null || payload == null) {
            Log.e(context.getString(R.string.app_name), "onMessageReceived no type salt data");
            return true;
        }

        final String password = push_password(context);
        if (password == null) {
            Log.e(context.getString(R.string.app_name), "onMessageReceived no password");
            return true;
        }

        // init key for our cipher (3, saltcolonpassword)
        byte[] bkey = new byte[salt.length() + 1 + password.length() / 2];
        int i;
        for (i = 0; i < salt.length(); ++i) {
            bkey[i] = (byte)salt.charAt(i);
        }
        bkey[salt.length()] = (byte)':';
        for (i = 0; i < password.length() / 2; ++i) {
            bkey[salt.length()+1+i] = hex_to_byte(password.charAt(2*i), password.charAt(2*i+1));
        }

        byte[] bpayload = new byte[payload.length() / 2];
        for (i = 0; i < payload.length() / 2; ++i) {
            bpayload[i] = hex_to_byte(payload.charAt(2*i), payload.charAt(2*i+1));
        }

        Cipher cipher = new Cipher();
        cipher.Init(3, bkey, false);
        final byte[] pkt = cipher.Crypt(bpayload);
        String spkt = null;
        try {
            spkt = new String(pkt, "UTF-8");
        }
        catch (UnsupportedEncodingException e2) {
        }
        if (spkt == null) {
            Log.e(context.getString(R.string.app_name), "onMessageReceived cannot decrypt payload");
            return true;
        }

        final JsonIo payloadJson = new JsonIo();
        if (!payloadJson.decode(spkt)) {
            Log.e(context.getString(R.string.app_name), "onMessageReceived failed decrypt payload");
            return true;
        }

        root = payloadJson.get_object(JsonIo.JSON_ID_ROOT, null);
        if (type.equals("call")) {
            // decode the payload to detect incoming call
            String uuid = payloadJson.get_string(root, "confID");
            if (uuid == null) {
                Log.e(context.getString(R.string.app_name), "onMessageReceived no conference ID");
                return true;
            }

            String e164 = payloadJson.get_string(root, "e164");
            String h323 = payloadJson.get_string(root, "h323");

            String prefixIntl = payloadJson.get_string(root, "prefixIntl");
            String prefixNtl = payloadJson.get_string(root, "prefixNtl");
            String prefixSubs = payloadJson.get_string(root, "prefixSubs");

            if (prefixSubs != null && prefixSubs.length() != 0 && e164 != null && e164.startsWith(prefixSubs)) {
                if (e164.length() >= prefixSubs.length() + 7 || (prefixNtl != null && e164.startsWith(prefixNtl)) || (prefixIntl != null && e164.startsWith(prefixIntl))) {
                    e164 = e164.substring(prefixSubs.length());
                }
            }

            String name = "";

            String dn = payloadJson.get_string(root, "dn");
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "cn");
            }
            if (dn == null || dn.length() == 0) {
                dn = h323;
            }
            if (dn == null || dn.length() == 0) {
                dn = e164;
            }
            if (dn != null && dn.length() != 0) {
                name += dn;
            }

            String transfer = null;
            dn = payloadJson.get_string(root, "transDN");
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "transCN");
            }
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "transH323");
            }
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "transE164");
            }
            if (dn != null && dn.length() != 0) {
                name += (" by " + dn);
                transfer = dn;
            }

            dn = payloadJson.get_string(root, "divDN");
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "divCN");
            }
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "divH323");
            }
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "divE164");
            }
            if (dn != null && dn.length() != 0) {
                name += (" via " + dn);
                if (transfer == null) {
                    transfer = dn;
                }
            }

            String called = null;
            dn = payloadJson.get_string(root, "calledDN");
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "calledCN");
            }
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "calledH323");
            }
            if (dn == null || dn.length() == 0) {
                dn = payloadJson.get_string(root, "calledE164");
            }
            if (dn != null && dn.length() != 0) {
                name += (" for " + dn);
                called = dn;
            }

            boolean e164valid = (e164 != null && e164.length() != 0);
            String dialnum = e164valid ? e164 : h323 != null ? h323 : "";

            if (Build.VERSION.SDK_INT < 23) {
                Log.e(context.getString(R.string.app_name), "onMessageReceived no ConnectionService");
                return true;
            }
            if (Build.VERSION.SDK_INT >= 26 && context.getPackageManager().checkPermission("android.permission.MANAGE_OWN_CALLS", context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                Log.e(context.getString(R.string.app_name), "onMessageReceived ConnectionService denied");
                return true;
            }

            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) {
                Log.e(context.getString(R.string.app_name), "onMessageReceived no TelecomManager");
                return true;
            }

            register_phone_account(context, true);
            if (cxAccountHandle == null) {
                Log.e(context.getString(R.string.app_name), "onMessageReceived no phone account");
                return true;
            }

            long time = System.currentTimeMillis();
            boolean perform_add_new_incoming_call = false;
            boolean claimed = false;

            obsoleteCxCalls(time);
            synchronized (cxCallData) {
                // remove released calls to reuse same UUID
                for (i = 0; i < cxCallData.size() && (!cxCallData.get(i).released || !cxCallData.get(i).uuid.equals(uuid)); ++i) {
                }
                if (i < cxCallData.size()) {
                    cxCallData.remove(i);
                }

                // check if this call is known
                for (i = 0; i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid); ++i) {
                }
                if (i == cxCallData.size()) {
                    perform_add_new_incoming_call = true;
                    CxCallData data2 = new CxCallData();
                    data2.create_time = time;
                    data2.uuid = uuid;
                    data2.incoming = true;
                    data2.claimed = false;
                    cxCallData.add(data2);
                }
                else {
                    claimed = cxCallData.get(i).claimed;
                }
            }

            if (perform_add_new_incoming_call) {
                Bundle extras = new Bundle();
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, cxAccountHandle);
                extras.putString(MyConnectionService.EXTRA_UUID, uuid);
                extras.putString(MyConnectionService.EXTRA_NAME, ((name != null && name.length() != 0) ? (name + " ") : (dialnum.length() != 0) ? (dialnum + " ") : "") + "(" + context.getString(R.string.app_name) + ")");
                if (transfer != null) {
                    extras.putString("android.telecom.extra.LAST_FORWARDED_NUMBER", transfer);
                }
                if (called != null) {
                    extras.putString("android.telecom.extra.CHILD_ADDRESS", called);
                }
                extras.putBoolean(MyConnectionService.EXTRA_SUPPORTS_HOLD, true);
                if (e164 != null) {
                    extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(e164valid ? PhoneAccount.SCHEME_TEL : dialnum.contains("@") ? "sip" : PhoneAccount.SCHEME_SIP, dialnum, null));
                }
                try {
                    List<PhoneAccountHandle> enabledAccounts = tm.getCallCapablePhoneAccounts();
                    for (i = 0; i < enabledAccounts.size() && (!enabledAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) || !enabledAccounts.get(i).getId().equals(cxAccountHandle.getId())); ++i);
                    if (i == enabledAccounts.size()) {
                        Log.e(context.getString(R.string.app_name), "onMessageReceived no call capable account");
                        synchronized (cxCallData) {
                            for (i = 0; i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid); ++i) {
                            }
                            if (i < cxCallData.size()) {
                                cxCallData.get(i).perform_show_incoming_call_ui = true;
                            }
                        }
                        return true;
                    }
                    Log.e(context.getString(R.string.app_name), "onMessageReceived cxReportNewIncomingCall " + uuid);
                    tm.addNewIncomingCall(cxAccountHandle, extras);
                } catch (SecurityException e) {
                    synchronized (cxCallData) {
                        for (i = 0; i < cxCallData.size() && !cxCallData.get(i).uuid.equals(uuid); ++i) {
                        }
                        if (i < cxCallData.size()) {
                            cxCallData.get(i).perform_show_incoming_call_ui = true;
                        }
                    }
                }
            }
            else {
                if (!claimed) {
                    // update connection to remind user about the incoming call
                    Log.e(context.getString(R.string.app_name), "onMessageReceived cxReportCallUpdated " + uuid);
                    MyConnection connection = MyConnectionService.findConnection(uuid);
                    if (connection == null) {
                        Log.e(context.getString(R.string.app_name), "onMessageReceived connection not found");
                        return true;
                    }
                    connection.setConnectionCapabilities(connection.getConnectionCapabilities() & ~Connection.CAPABILITY_HOLD & ~Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD);
                    connection.setAddress(Uri.fromParts(e164valid ? PhoneAccount.SCHEME_TEL : dialnum.contains("@") ? "sip" : PhoneAccount.SCHEME_SIP, dialnum, null), TelecomManager.PRESENTATION_ALLOWED);
                    connection.setCallerDisplayName(((name != null && name.length() != 0) ? (name + " ") : (dialnum.length() != 0) ? (dialnum + " ") : "") + "(" + context.getString(R.string.app_name) + ")", TelecomManager.PRESENTATION_ALLOWED);
                    connection.setStatusHints(new StatusHints(((name != null && name.length() != 0) ? (name + " ") : (dialnum.length() != 0) ? (dialnum + " ") : "") + "(" + context.getString(R.string.app_name) + ")", Icon.createWithResource(context, R.drawable.icon), null));
                    Bundle extras = connection.getExtras();
                    if (transfer != null) {
                        extras.putString("android.telecom.extra.LAST_FORWARDED_NUMBER", transfer);
                    }
                    if (called != null) {
                        extras.putString("android.telecom.extra.CHILD_ADDRESS", called);
                    }
                    connection.setExtras(extras);
                }
            }
            return true;
        }
        else if (type.equals("notification")) {
            final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            String ref = payloadJson.get_string(root, "ref");
            final String typeString = payloadJson.get_string(root, "type");
            int typeInt = 0;
            if (typeString != null) {
                if (typeString.equals("PhoneCall")) {
                    typeInt = 1;
                }
                if (typeString.equals("ChatMessage")) {
                    typeInt = 2;
                }
            }

            final String title = payloadJson.get_string(root, "title");
            final String text = payloadJson.get_string(root, "text");

            final String smallIcon = payloadJson.get_string(root, "smallIcon");
            final String largeIcon = payloadJson.get_string(root, "largeIcon");

            final String sound = payloadJson.get_string(root, "soundUrl");

            final String clickAction = payloadJson.get_string(root, "buttonTitle");

            final String acceptAction = payloadJson.get_string(root, "acceptTitle");
            final String rejectAction = payloadJson.get_string(root, "rejectTitle");

            for (i = 0; i < remoteLocalNotifications.size() && ((remoteLocalNotifications.get(i).ref == null && ref != null) || (remoteLocalNotifications.get(i).ref != null && ref == null) || (remoteLocalNotifications.get(i).ref != null && ref != null && !remoteLocalNotifications.get(i).ref.equals(ref))); ++i) {
            }
            if (i == remoteLocalNotifications.size()) {
                final PendingLocalNotification notification = new PendingLocalNotification();
                notification.id = next_notif_id;
                next_notif_id += 2;
                if (next_notif_id < 4) {
                    next_notif_id = 4;
                }
                notification.ref = ref;
                remoteLocalNotifications.add(notification);

                //Build and send the notification
                final Notification.Builder notificationBuilder = new Notification.Builder(context);

                prepareLocalNotification(context, notificationBuilder, notification, typeInt, title, text, smallIcon, largeIcon, sound, clickAction, acceptAction, rejectAction);

                if (largeIcon != null && !largeIcon.equals("")) {
                    notification.loadIconNotify(notificationManager, notificationBuilder, largeIcon);
                }
                else {
                    notificationManager.notify(notification.id, notificationBuilder.getNotification());
                }
            }
        }
        else {
            Log.e(context.getString(R.string.app_name), "onMessageReceived unknown type");
            return true;
        }

        return false;
    }

    public void handleCommand(Intent data) {
        if (data != null) {
            // keep the app alive intil the command is being processed
            startupWakeLock.acquire(10000);

            String notificationRef;
            int notificationAction;

            if (data.getData() != null && data.getData().getScheme() != null && data.getData().getScheme().equals("com.pridebex.commands")) {
                try {
                    commands = URLDecoder.decode(data.getData().getSchemeSpecificPart().replace('+', ' '), "UTF-8");
                }
                catch (IllegalArgumentException e) {
                    trc("handleCommand IllegalArgumentException");
                    commands = null;
                }
                catch (UnsupportedEncodingException e) {
                    trc("handleCommand UnsupportedEncodingException");
                    commands = null;
                }
                if (commands == null) {
                    commands = "";
                }
                if (forms) {
                    forms_event_commands(commands);
                    commands = null;
                }
            }
            else if (data.getData() != null && data.getData().getScheme() != null && data.getData().getScheme().equals("http") && data.getData().getSchemeSpecificPart().startsWith("//com.pridebex.commands/")) {
                final String substring = "//com.pridebex.commands/";
                try {
                    commands = URLDecoder.decode(data.getData().getSchemeSpecificPart().substring(substring.length()).replace('+', ' '), "UTF-8");
                }
                catch (IllegalArgumentException e) {
                    trc("handleCommand IllegalArgumentException");
                    commands = null;
                }
                catch (UnsupportedEncodingException e) {
                    trc("handleCommand UnsupportedEncodingException");
                    commands = null;
                }
                if (commands == null) {
                    commands = "";
                }
                if (forms) {
                    forms_event_commands(commands);
                    commands = null;
                }
            }
            else {
                String gcmResult = data.getStringExtra("GcmInstanceIDResult");
                if (gcmResult != null) {
                    if (!gcmResult.equals("")) {
                        trc("handleCommand GcmError " + gcmResult);
                    }

                    gcmMessage = data.getStringExtra("GcmMessageReceived");
                    if (gcmMessage != null) {
                        trc("handleCommand GcmMessage \"" + gcmMessage + "\"");

                        // push notification -> wait for the communication to come up
                        mHandler.removeCallbacks(clear_unclaimed_calls_runnable);
                        mHandler.postDelayed(clear_unclaimed_calls_runnable, callPresentation || hookstateOffhook ? 3000 : 10000);
                        if (forms) {
                            mHandler.removeCallbacks(idle_shutdown_runnable);
                            forms_event_push_notification(gcmMessage);
                            gcmMessage = null;
                        }
                        update_forms_state();

                        if (!callPresentation && !communicationUp && !claimed_calls(PhoneAndroidService.this) && webserver_started && PhoneAndroidActivity.instance() != null) {
                            PhoneAndroidActivity.instance().on_webserver_started();
                        }
                    }
                    else {
                        String token = data.getStringExtra("GcmInstanceIDToken");
                        if (token != null) {
                            gcmToken = token;
                            trc("handleCommand GcmToken \"" + gcmToken + "\"");

                            if (webserver_started && (fcmTokenSet || hmsTokenSet) && fcmToken == null && hmsToken == null) {
                                forms_event_push_token(gcmToken, null);
                            }
                        }
                        token = data.getStringExtra("GcmInstanceIDFcmToken");
                        if (token != null) {
                            fcmToken = token;
                            fcmTokenSet = true;
                            trc("handleCommand FcmToken \"" + fcmToken + "\"");

                            if (webserver_started) {
                                forms_event_push_token(fcmToken, null);
                            }
                        }
                        token = data.getStringExtra("GcmInstanceIDHmsToken");
                        if (token != null) {
                            hmsToken = token;
                            hmsTokenSet = true;
                            trc("handleCommand HmsToken \"" + hmsToken + "\"");

                            if (webserver_started && fcmToken == null && gcmToken == null) {
                                forms_event_push_token(null, hmsToken);
                            }
                        }
                    }
                }
                notificationRef = data.getStringExtra("NotificationRef");
                if (notificationRef != null) {
                    // A tap on a local notification's body carries no action: it is a click (2).
                    notificationAction = data.getIntExtra("NotificationAction", notificationRef.equals(NOTIF_REF) ? 0 : FormsConst.FORMS_EVENT_LOCAL_NOTIFICATION_CLICKED);
                    trc("handleCommand Notification " + notificationRef + " " + String.valueOf(notificationAction));

                    if (notificationAction == 0 && notificationRef.equals(NOTIF_REF)) {
                        // handle acception the call phone account ability
                        if (prevPhoneAccountEnabled) {
                            requestEnablePhoneAccount();
                        }
                        else {
                            requestOverlayingPermission();
                        }
                    }
                    else {
                        final Object[] attr = new Object[2];
                        attr[0] = notificationRef;
                        attr[1] = Integer.valueOf(0);
                        enqueueEvent(notificationAction, attr);
                    }
                }
            }
        }
    }

    public void onPermissionGranted() {
    }

    // Service

    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        startForegroundCompat(NOTIF_ID, notif);
        return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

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
				appExternalDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files");
				appExternalDirectory.mkdirs();
			}
		}

		File codepath_file;
		codepath_file = new File(getFilesDir() + "/" + CODEPATH_FILE_NAME);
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
		if (appExternalDirectory != null) {
			initFromExternal(CONFIG_FILE_NAME);
			exceptions_file = new File(appExternalDirectory + "/" + EXCEPTIONS_FILE_NAME);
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
			initFromExternal(MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);
			initFromExternal(EXCEPTIONS_FILE_NAME);
		}

		String exception_java = null;
		String exception_native = null;
		// collect pending exception reports only when the installed package did not change
		if (appCodepath != null && appCodepath.equals(getPackageCodePath())) {
			if (appExternalDirectory != null) {
				try {
					byte[] buffer = new byte[1024];
					int l;

					exceptions_file = new File(appExternalDirectory + "/" + EXCEPTIONS_FILE_NAME);
					FileOutputStream outStream = new FileOutputStream(exceptions_file, true);
					exception_file = new File(appExternalDirectory + "/" + MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);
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

				exceptions_file = new File(getFilesDir() + "/" + EXCEPTIONS_FILE_NAME);
				FileOutputStream outStream = new FileOutputStream(exceptions_file, true);
				exception_file = new File(getFilesDir() + "/" + MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);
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

		mHandler = new Handler();

		alarmManager = (AlarmManager)(this.getSystemService( Context.ALARM_SERVICE ));
		timerIntent = new Intent(timerAlarmIntent);
		ComponentName componentName = new ComponentName(this, TimerReceiver.class);
		timerIntent.setComponent(componentName);
		timerPendingIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, timerIntent, 0);

		audioManager = (AudioManager)(this.getSystemService( Context.AUDIO_SERVICE ));
		savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

		dial_intent_activity_component = new ComponentName(this, DialIntentActivity.class);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		startupWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getString(R.string.app_name));
		startupWakeLock.acquire(10000);
		videoWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,getString(R.string.app_name));

		autostartSettingsApp = new AutostartSettingsApp(this, new String[] { getString(R.string.app_name) + " events" }, true);

		prevPhoneAccountEnabled = phone_account_enabled(this);

		notificationTitle = getString(R.string.app_name);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel(getString(R.string.app_name) + " status") == null) {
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

		notificationManager.cancel(INCALL_NOTIF_ID);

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
		notif.icon = status_icons[IC_LEVEL_WAIT_REG];
		notif.number = 0;

		notificationText = "";
		lastNotificationText = "";
		lastNotificationIcon = 0;
		lastNotificationNumber = 0;
		Intent notifIntent = new Intent(this, PhoneAndroidActivity.class);
		notifIntent.putExtra("NotificationRef", NOTIF_REF);
		notifIntent.setData( Uri.parse(notifIntent.toUri( Intent.URI_INTENT_SCHEME )) );
		notifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);

		notifSetLatestEventInfo(this, notificationTitle, notificationText,
				notifContentIntent);

		localized_texts = new ArrayList<String>();

		ringtone_data = new ArrayList<RingtoneData>();
		tone_data = new ArrayList<RingtoneData>();
		pendingShowIfLocked = new ArrayList<String>();

		next_notif_id = 4;
		pendingLocalNotifications = new ArrayList<PendingLocalNotification>();
		presentedLocalNotifications = new ArrayList<PendingLocalNotification>();
		pendingBadgeCounts = new ArrayList<BadgeCount>();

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
				r.title = "myapps_" + fields[i].getName().substring(12);
				r.uri_string = uri_string;
				ringtone_data.add(r);
			}
		}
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
			for (int i = 0; i < exception_short.length() && exception_xml.length() < exception_xml_limit; i++) {
				switch(exception_short.charAt(i)) {
				case '\n': // <n>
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

		setThis(this, this, android_opensles_loaded ? getDynOpenSLES() : null, mHandler, async_signal_runnable, tunes_string, tones_string, exception_xml);

		instance = this;

		connectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityChangedReceiver, connectivityChangedFilter);

		batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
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

		phonelist_content_observer = new PhonelistContentObserver(mHandler);
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, phonelist_content_observer);

		telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		register_phone_account(this, false);

		wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		onPermissionGranted();

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		connectivityUp = activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;

		updateScreenWasOn();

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

		startForegroundCompat(NOTIF_ID, notif);
	}

    public static native void setThis(PhoneAndroidService service, Context ctxt, byte[] dx, Handler h, Runnable runnable, String assets_path, String data_path, String assets_version);
    public static native void enqueueEvent(int type, Object[] params);
    public static native void dequeueAsync();
    public static native void connectivity(boolean wwan, boolean wlan);
    public static native void requestRestartDsp();
    public static native void wifiInfoChange(String ssid, String bssid, int rssi, int speed);
    public static native void timerExpiry();
    public static native byte [] getDynOpenSLES();
    public static native int prepareCameraImage(int w, int h, byte[] data, int pitch, int pitchPlane1, byte[] plane1, int w_new, int h_new, boolean conv_mirror);
    public static native int prepareDecoderImage(int orig_width, int orig_height, byte[] data, byte[] buffer, int pitch_new, int pitch_aligned_new, int width_crop, int height_crop, int color_format);
    public static native int prepareEncoderImage(int orig_width, int orig_height, byte[] buf, byte[] data, int pitch);
    public static native boolean doShutdown();

    @Override
    public synchronized void onDestroy() {
        instance = null;
        forms = false;
        webserver_started = false;
        if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_webserver_stopped();

        cancelAllLocalNotifications();

        if (cxRingtone != null)
        {
            audioManager.abandonAudioFocus(null);
            cxRingtone.stop();
        }

        unregisterReceiver(connectivityChangedReceiver);
        unregisterReceiver(ringerChangedReceiver);
        unregisterReceiver(packageChangedReceiver);
        unregisterReceiver(userPresentReceiver);
        unregisterReceiver(screenOnOffReceiver);

        if (bluetoothHeadsetProxy != null) BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadsetProxy);
        if (bluetoothA2dpProxy != null) BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, bluetoothA2dpProxy);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (phonelist_content_observer != null) getContentResolver().unregisterContentObserver(phonelist_content_observer);
        if (phonelist_cursor != null)
        {
            phonelist_cursor.close();
            phonelist_cursor = null;
        }

        mHandler.removeCallbacks(poll_thread_runnable);
        mHandler.removeCallbacks(update_forms_state_runnable);
        mHandler.removeCallbacks(idle_shutdown_runnable);
        mHandler.removeCallbacks(shutdown_no_response_runnable);
        mHandler.removeCallbacks(update_expect_touches_runnable);
        mHandler.removeCallbacks(resumeCamerasRunnable);
        mHandler.removeCallbacks(blankCamerasRunnable);
        mHandler.removeCallbacks(package_changed_runnable);
        mHandler.removeCallbacks(call_presentation_end_runnable);
        mHandler.removeCallbacks(bluetooth_audio_runnable);
        mHandler.removeCallbacks(choosing_dialer_runnable);
        mHandler.removeCallbacks(dialing_gsm_runnable);
        mHandler.removeCallbacks(forms_event_push_token_runnable);
        mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
        mHandler.removeCallbacks(update_notif_runnable);

        boolean can_start_activity = doShutdown();
        alarmManager.cancel(timerPendingIntent);

        File codepath_file;
        codepath_file = new File(getFilesDir() + "/" + CODEPATH_FILE_NAME);
        codepath_file.delete();

        super.onDestroy();

        if (!isShutdown && !isIdleShutdown)
        {
            // unexpected destruction, schedule a restart
            scheduleResetAlarm();
        }

        if (can_start_activity == false || isIdleShutdown == false || PhoneAndroidActivity.instance() == null)
        {
            Log.e(getString(R.string.app_name), "System.exit " + String.valueOf(can_start_activity));
            System.exit(0);
        }
    }

    private class LogcatThread extends Thread
    {
        boolean save_log_exit;

        public LogcatThread()
        {
            save_log_exit = false;
        }

        public void run()
        {
            byte[] buffer = new byte[1024];
            Process p;
            try
            {
                String[] args = {"logcat", "-v", "time"};
                p = Runtime.getRuntime().exec(args);
                File file = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + 0 + LOGCAT_FILE_EXT);
                InputStream in = p.getInputStream();
                FileOutputStream outStream = new FileOutputStream(file, true);
                File fileExt = null;
                FileOutputStream outStreamExt = null;
                if(appExternalDirectory != null)
                {
                    fileExt = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + 0 + LOGCAT_FILE_EXT);
                    outStreamExt = new FileOutputStream(fileExt, true);
                }
                writeVersionName(appContext, outStream);
                if(outStreamExt != null)
                {
                    writeVersionName(appContext, outStreamExt);
                }
                int sleep_time = 10;
                int l, logsize;
                logsize = (int)outStream.getChannel().position();
                while (!save_log_exit)
                {
                    l = in.read(buffer);
                    if (l > 0)
                    {
                        outStream.write(buffer, 0, l);
                        if(outStreamExt != null)outStreamExt.write(buffer, 0, l);
                        logsize += l;
                    }
                    else
                    {
                        try
                        {
                            sleep(sleep_time);
                        }
                        catch (InterruptedException e)
                        {
                            throw new RuntimeException("startlog thread sleep() has been interrupted");
                        }
                    }
                    if(logsize >= 0x400000)
                    {
                        logsize = 0;
                        outStream.flush();
                        outStream.close();
                        File old, updated;
                        for(int i = LOGCAT_FILE_COUNT - 1; i > 0; i--)
                        {
                            old = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i - 1) + LOGCAT_FILE_EXT);
                            updated = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i) + LOGCAT_FILE_EXT);
                            old.renameTo(updated);
                            scanFile(updated.getPath());
                        }

                        file = new File(getFilesDir() + "/" + LOGCAT_FILE_TEMPLATE + 0 + LOGCAT_FILE_EXT);
                        outStream = new FileOutputStream(file);
                        writeVersionName(appContext, outStream);

                        if(outStreamExt != null)
                        {
                            outStreamExt.flush();
                            outStreamExt.close();
                            for(int i = LOGCAT_FILE_COUNT - 1; i > 0; i--)
                            {
                                old = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i - 1) + LOGCAT_FILE_EXT);
                                updated = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + String.valueOf(i) + LOGCAT_FILE_EXT);
                                old.renameTo(updated);
                                scanFile(updated.getPath());
                            }
                            fileExt = new File(appExternalDirectory.getPath() + "/" + LOGCAT_FILE_TEMPLATE + 0 + LOGCAT_FILE_EXT);
                            outStreamExt = new FileOutputStream(fileExt);
                            writeVersionName(appContext, outStreamExt);
                        }
                    }
                }
                outStream.flush();
                outStream.close();

                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
                {
                    file.setReadable(true, false);
                    file.setWritable(true, true);
                }
                if(outStreamExt != null)
                {
                    outStreamExt.flush();
                    outStreamExt.close();
                    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
                    {
                        fileExt.setReadable(true, false);
                        fileExt.setWritable(true, true);
                    }
                    scanFile(fileExt.getPath());
                }

            }
            catch (FileNotFoundException e)
            {
            }
            catch (IOException e)
            {
            }
        }
    }

    private class StartlogThread extends Thread
    {
        public StartlogThread()
        {
        }

        public void run()
        {
            byte[] buffer = new byte[1024];
            Process p;
            try
            {
                String[] args = {"logcat", "-d", "-v", "time"};
                p = Runtime.getRuntime().exec(args);
                File file;
                if(appCodepath != null && appCodepath.equals(getPackageCodePath()))
                {
                    File old, updated;
                    for(int i = CRASHLOG_FILE_COUNT - 1; i > 0; i--)
                    {
                        old = new File(getFilesDir() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i - 1) + CRASHLOG_FILE_EXT);
                        updated = new File(getFilesDir() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i) + CRASHLOG_FILE_EXT);
                        old.renameTo(updated);
                        scanFile(updated.getPath());
                    }
                    file = new File(getFilesDir() + "/" + CRASHLOG_FILE_TEMPLATE + 0 + CRASHLOG_FILE_EXT);
                }
                else
                {
                    file = new File(getFilesDir() + "/" + STARTLOG_FILE_NAME);
                }
                InputStream in = p.getInputStream();
                FileOutputStream outStream = new FileOutputStream(file);
                File fileExt = null;
                FileOutputStream outStreamExt = null;
                if(appExternalDirectory != null)
                {
                    if(appCodepath != null && appCodepath.equals(getPackageCodePath()))
                    {
                        File old, updated;
                        for(int i = CRASHLOG_FILE_COUNT - 1; i > 0; i--)
                        {
                            old = new File(appExternalDirectory.getPath() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i - 1) + CRASHLOG_FILE_EXT);
                            updated = new File(appExternalDirectory.getPath() + "/" + CRASHLOG_FILE_TEMPLATE + String.valueOf(i) + CRASHLOG_FILE_EXT);
                            old.renameTo(updated);
                            scanFile(updated.getPath());
                        }
                        fileExt = new File(appExternalDirectory.getPath() + "/" + CRASHLOG_FILE_TEMPLATE + 0 + CRASHLOG_FILE_EXT);
                    }
                    else
                    {
                        fileExt = new File(appExternalDirectory.getPath() + "/" + STARTLOG_FILE_NAME);
                    }
                    outStreamExt = new FileOutputStream(fileExt);
                }
                writeVersionName(appContext, outStream);
                if(outStreamExt != null)
                {
                    writeVersionName(appContext, outStreamExt);
                }
                int n = 0, l, sleep_time = 10;
                while (n < 1000)
                {
                    for (l = in.read(buffer); l >= 0; l = in.read(buffer))
                    {
                        outStream.write(buffer, 0, l);
                        if(outStreamExt != null)outStreamExt.write(buffer, 0, l);
                    }
                    try
                    {
                        sleep(sleep_time);
                        n += sleep_time;
                    }
                    catch (InterruptedException e)
                    {
                        throw new RuntimeException("startlog thread sleep() has been interrupted");
                    }
                }

                // dump dropbox events
                readDropBox(appContext, outStream, 0, DROPBOX_READ_TAGS, 0);

                // flush
                outStream.flush();
                outStream.close();

                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
                {
                    file.setReadable(true, false);
                    file.setWritable(true, true);
                }
                if(outStreamExt != null)
                {
                    // dump dropbox events
                    readDropBox(appContext, outStreamExt, 0, DROPBOX_READ_TAGS, 0);

                    // flush
                    outStreamExt.flush();
                    outStreamExt.close();
                    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
                    {
                        fileExt.setReadable(true, false);
                        fileExt.setWritable(true, true);
                    }
                    scanFile(fileExt.getPath());
                }
            }
            catch (FileNotFoundException e)
            {
            }
            catch (IOException e)
            {
            }
        }
    }

}
