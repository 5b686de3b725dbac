package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.MyUncaughtExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {
    private static PhoneAndroidService instance;
    private static boolean android_opensles_loaded;

    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();

    private static PhoneAccountHandle cxAccountHandle;
    public static boolean choosingDialer;

    // Load the native libraries; the OpenSL ES one is optional
    static {
        // If the OpenSL ES library fails to load, android_opensles_loaded stays false. The JNI
        // library below has no such guard, so a failure there aborts class loading.
        if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
            try {
                System.loadLibrary("client_android_opensles");
                android_opensles_loaded = true;
            } catch (UnsatisfiedLinkError e) {}
        }
        System.loadLibrary("client_android-jni");
    }

    private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;
    private Handler mHandler;
    private TelephonyManager telephonyManager;
    public boolean connectivityUp;
    public boolean dialingGSM;
    public boolean communicationUp;
    public boolean expect_touches;
    public boolean screenWasOnState;
    public boolean powerPlugged;
    public boolean headsetPresent;
    public boolean callPresentation;
    private NotificationManager notificationManager;

    private Notification.Builder notifBuilder;
    private Notification notif;

    private AlarmManager alarmManager;
    private PendingIntent notifContentIntent;
    private String notificationTitle;
    private String notificationText;
    private PendingIntent timerPendingIntent;
    private BluetoothHeadset bluetoothHeadsetProxy;
    private BluetoothProfile.ServiceListener bluetoothHeadsetServiceListener;
    private BluetoothA2dp bluetoothA2dpProxy;
    private BluetoothProfile.ServiceListener bluetoothA2dpServiceListener;
    public AutostartSettingsApp autostartSettingsApp;
    public String gcmToken;
    public String fcmToken;
    public String hmsToken;
    public boolean hmsTokenSet;
    public boolean forms;
    public int registrationStateValue;
    public int ExternalCallState;
    public String ExternalCallNumber;
    public boolean shown_locked;
    public boolean push_notifications = true;

    public PhoneAndroidService() {
        // The handler is installed only if a MyUncaughtExceptionHandler is not already the
        // default, so creating a second service instance does not replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
        }
    }

    public void setTimer(long timerTimeout) {
        // The alarm is armed only when push notifications are off. With ELAPSED_REALTIME_WAKEUP,
        // timerTimeout is an absolute elapsedRealtime() value, and the alarm wakes the device.
        if (!push_notifications) alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timerTimeout, timerPendingIntent);
    }

    /**
     * Returns true if any character lies outside digits and the dial punctuation + - * / ( ) #
     * space and comma. For example, "+49 (7031) 730-0" gives false and "alice" gives true. An
     * empty string gives false.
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
     * Returns null if reading fails with an IOException. If no raw resource has that name,
     * getIdentifier returns 0 and openRawResource throws Resources.NotFoundException, which is not
     * caught here.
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

    public void bringApplicationToFront() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // On API 21+, every task of this app is moved to the front. On API 11 to 20, running
            // tasks are scanned and moved if their top activity belongs to this package. Below 11,
            // nothing happens.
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

    private void notifSetLatestEventInfo(Context context, CharSequence title, CharSequence text, PendingIntent intent) {
        if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
            notifBuilder.setContentTitle(title);
            notifBuilder.setContentText(text);
            notifBuilder.setContentIntent(intent);
            // The small icon is taken from the existing notif, so notif must be built before this
            // method is first called.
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
            // On the builder path, notif is replaced with a newly built notification, and callers
            // post this new object.
            notif = notifBuilder.getNotification();
        } else {
            try {
                // Below API 11 the setter is found by reflection. If it is missing or throws,
                // notif is left as it was.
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

    public void forms_create(int new_id) {
        // The forms flag makes this body run only once per service instance.
        if (!forms) {
            forms = true;
            // Registration state 1 is reported before polling starts, so the first poll sees it.
            registrationStateValue = 1;
            registrationState(registrationStateValue);
            mHandler.postDelayed(poll_thread_runnable, 1000);

            if (connectivityUp) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // The second argument is true for Wi-Fi, WiMAX, Bluetooth and Ethernet
                    // networks and false for mobile and other types. With no active network,
                    // nothing is reported.
                    connectivity(true, networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                                       networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
                                       networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH ||
                                       networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
                }
            }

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
                // Profile proxies arrive asynchronously through the listeners above. Each connect
                // or disconnect calls onHeadsetChange().
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothHeadsetServiceListener, BluetoothProfile.HEADSET);
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, bluetoothA2dpServiceListener, BluetoothProfile.A2DP);
            }
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) forms_event_headset_plugged(headsetPresent);

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            notificationText = "";
            notifSetLatestEventInfo(this, notificationTitle, notificationText, notifContentIntent);
            // Touches are expected only when the device is neither on power nor had its screen on.
            expect_touches = !powerPlugged && !screenWasOnState;
            forms_event_expect_touches(expect_touches);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            shown_locked = keyguardManager.inKeyguardRestrictedInputMode();
            forms_event_shown_locked(shown_locked);
            update_forms_state();

            // The notification is posted last, after notifSetLatestEventInfo has rebuilt notif
            // with the cleared text.
            notifyWrapper(1, notif);
        }
    }

    public static boolean active_calls(Context context) {
        synchronized (cxCallData) {
            int i;
            // A call counts as active until it is marked disconnected, whether or not it is
            // released.
            for (i = 0; i < cxCallData.size(); i++) if (!cxCallData.get(i).disconnected) break;
            return i < cxCallData.size();
        }
    }

    public void forms_event_push_token_delayed(String token, String token_hms) {
        // The arguments are ignored. Removing before posting collapses several calls that arrive
        // before the handler runs into a single pending run.
        mHandler.removeCallbacks(forms_event_push_token_runnable);
        mHandler.post(forms_event_push_token_runnable);
    }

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
            // deleteAAID runs on its own thread so the caller does not wait for it. Any exception
            // is only logged.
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

    private void hmsGetToken() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            // The token request runs on its own thread. An empty or null token leaves hmsToken and
            // hmsTokenSet unchanged.
            new Thread() {
                public void run() {
                    try {
                        String appId = "YOUR_HMS_APP_ID";
                        String token = HmsInstanceId.getInstance(instance()).getToken(appId, "HCM");
                        if (token != null && !token.isEmpty()) {
                            hmsToken = token;
                            hmsTokenSet = true;
                            // The log label and the pushed token both pick the first non-null
                            // token in the order fcm, gcm, hms.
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

    private Runnable poll_thread_runnable = new Runnable() {
        public void run() {
            pollWifiInfo();
            pollBattery();
            pollHeadset();
            // The runnable reschedules itself, so polling repeats every second once forms_create
            // has started it.
            mHandler.postDelayed(poll_thread_runnable, 1000);
        }
    };

    private Runnable choosing_dialer_runnable = new Runnable() {
         public void run() {
             choosingDialer = false;
         }
    };

    private Runnable dialing_gsm_runnable = new Runnable() {
         public void run() {
             boolean prev_enable_dial_intent = enable_dial_intent();
             dialingGSM = false;
             // The XOR compares enable_dial_intent() before and after clearing dialingGSM, so
             // update_dial_intent_enabled() runs only when the result actually changed.
             if (enable_dial_intent() ^ prev_enable_dial_intent) update_dial_intent_enabled();
         }
    };

    private Runnable performStartCallActionRunnable = new Runnable() {
        public void run() {
            // These flags start the presentation activity from the service context, reuse an
            // existing top instance and bring a running instance forward instead of creating
            // another.
            startActivity(new Intent()
                .setClass(instance(), callPresentationActivity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            String uuid;
            // Each pass flips "held" on the first unreleased call whose held flag differs from
            // whether the GSM line is off-hook. A flipped entry no longer matches, so the loop
            // ends once every unreleased call agrees with the GSM state. The lock is released
            // before calling out.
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
                    // Only calls with no live MyConnection get a hold action here. Calls that have
                    // a connection still get their held flag flipped, but nothing else happens to
                    // them.
                    if (MyConnectionService.findConnection(uuid) == null)
                        performSetHeldCallAction(uuid, state == TelephonyManager.CALL_STATE_OFFHOOK);
                }
            } while (uuid != null);

            // The GSM call state is mapped to an event name; states other than ringing and
            // off-hook are reported as idle. A null incoming number is sent as an empty string.
            enqueueEvent(1, new Object[] {
                state == TelephonyManager.CALL_STATE_RINGING ? "PHONE/EXTERNAL-CALL-RINGING" :
                state == TelephonyManager.CALL_STATE_OFFHOOK ? "PHONE/EXTERNAL-CALL-OFFHOOK" :
                "PHONE/EXTERNAL-CALL-IDLE",
                incomingNumber != null ? incomingNumber : ""
            });

            if (state != TelephonyManager.CALL_STATE_IDLE) {
                mHandler.removeCallbacks(dialing_gsm_runnable);
                // Any non-idle GSM state cancels the pending dialingGSM timeout and clears the
                // flag at once. The dial intent is updated only if that changes its enablement.
                boolean prev_enable_dial_intent = enable_dial_intent();
                dialingGSM = false;
                if (enable_dial_intent() ^ prev_enable_dial_intent) update_dial_intent_enabled();
            }

            // The latest GSM state and number are stored before the activity, if present, is told
            // about the change.
            ExternalCallState = state;
            ExternalCallNumber = incomingNumber;
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().doCallStateChanged(state, incomingNumber);
        }
    };

    private Object mSetForegroundArgs[] = new Object[1];
    private Object mStartForegroundArgs[] = new Object[2];
    private Object mStopForegroundArgs[] = new Object[1];

    private Runnable clear_unclaimed_calls_runnable = new Runnable() {
        public void run() {
            boolean cleared_unclaimed_calls = false;
            // The time is read once, so every call cleared in this run gets the same release_time.
            long now = System.currentTimeMillis();
            String uuid;
            // One unclaimed, unreleased call is marked released per pass, and the lock is held
            // only while scanning. The connection and account work is done outside the lock. Each
            // marked entry stops matching, so the loop ends.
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
                    // Telecom connections exist only on API 21+ with a registered phone account.
                    // Without both, the entry is marked but no connection is touched.
                    if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 21) {
                        trc("Clear unclaimed call cxReportCallEnded " + uuid + " " + String.valueOf(DisconnectCause.ANSWERED_ELSEWHERE));
                        MyConnection connection = MyConnectionService.findConnection(uuid);
                        if (connection != null) {
                            // A connection id of 0 is taken to mean there is no notification to
                            // cancel.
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

            // Phantom cleanup runs only if this run cleared at least one call and neither call
            // presentation nor communication is up. It then ends every call still not released,
            // one per pass. The loop stops only when a scan finds no unreleased entry.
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
}
