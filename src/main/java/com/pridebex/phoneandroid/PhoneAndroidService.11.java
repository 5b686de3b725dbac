package com.pridebex.phoneandroid;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import android.util.Log;
import com.pridebex.androidilib.Cipher;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.PendingLocalNotification;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {
    private static PhoneAccountHandle cxAccountHandle;
    private Notification notif;
    private NotificationManager notificationManager;
    private String commands;
    public String gcmToken;
    private boolean prevPhoneAccountEnabled;
    private PowerManager.WakeLock startupWakeLock;
    public String gcmMessage;
    public String fcmToken;
    public boolean fcmTokenSet;
    public String hmsToken;
    public boolean hmsTokenSet;
    public boolean communicationUp;
    public boolean callPresentation;
    public boolean hookstateOffhook;
    private static ArrayList<PendingLocalNotification> remoteLocalNotifications = new ArrayList<PendingLocalNotification>();

    public static int next_notif_id;
    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();
    private Handler mHandler;
    public boolean forms;
    public boolean webserver_started = false;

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
        int root = payloadDataJson.get_object(0xffff, null);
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

        root = payloadJson.get_object(0xffff, null);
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
                extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
                extras.putString("com.pridebex.phoneandroid.extra.NAME", ((name != null && name.length() != 0) ? (name + " ") : (dialnum.length() != 0) ? (dialnum + " ") : "") + "(" + context.getString(R.string.app_name) + ")");
                if (transfer != null) {
                    extras.putString("android.telecom.extra.LAST_FORWARDED_NUMBER", transfer);
                }
                if (called != null) {
                    extras.putString("android.telecom.extra.CHILD_ADDRESS", called);
                }
                extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", true);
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

                PrepareLocalNotification(context, notificationBuilder, notification, typeInt, title, text, smallIcon, largeIcon, sound, clickAction, acceptAction, rejectAction);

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
                    notificationAction = data.getIntExtra("NotificationAction", 0);
                    trc("handleCommand Notification " + notificationRef + " " + String.valueOf(notificationAction));

                    if (notificationAction == 0 && notificationRef.equals("00000000000000000000000000000001")) {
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
        startForegroundCompat(1, notif);
        return START_STICKY;
    }
}
