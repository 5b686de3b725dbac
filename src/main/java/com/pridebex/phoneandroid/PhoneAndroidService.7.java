package com.pridebex.phoneandroid;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {

    public int dialer_claim;
    public boolean forms;
    public boolean registrationStateUp;
    public boolean connectivityUp;
    public boolean shown_locked;

    public List<String> localized_texts;
    private int change_localized_texts_index;

    public boolean dialingGSM;

    public String cxPlaceCallUUID;
    public String cxPlaceCallName;

    private NotificationManager notificationManager;

    // CX call data
    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();

    private static String cxUseRingtone = null;

    private static boolean cxSupportsVideo = true;

    private Handler mHandler;

    private Runnable cx_report_call_ended_runnable = new Runnable() {
        public void run() {
            trc("cxReportCallEnded delayed");
            clearReleasedConnections();
        }
    };

    private static PhoneAccountHandle cxAccountHandle;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_use(int id, boolean use, String ringtone, boolean supportsVideo, int maximumConnections, int maximumConnectionsPerAccount) {

        // The ringtone and video settings are stored whether or not the account is used.
        cxUseRingtone = ringtone;
        cxSupportsVideo = supportsVideo;

        if (use) {
            if (cxSupportedNatively()) {
                PhoneAndroidService.register_phone_account(this, false);
            }
        }
        else {
            // The handle is dropped only after unregistering, which happens only on API 21 or
            // later.
            if (cxAccountHandle != null) {
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    TelecomManager tm = (TelecomManager)(getSystemService(Context.TELECOM_SERVICE));
                    tm.unregisterPhoneAccount(cxAccountHandle);
                    cxAccountHandle = null;
                }
            }
        }

    }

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
                // The entry already exists, so the flags stored on it are read under the lock and
                // acted on after the lock is left. The perform flag is cleared so the incoming UI
                // is started only once.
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
                    extras.putString("com.pridebex.phoneandroid.extra.UUID", uuid);
                    // The label is the name, else the number, followed by the app name in
                    // brackets. For example, name "x" gives "x (App)", only number "1" gives "1
                    // (App)", and neither gives "(App)".
                    extras.putString("com.pridebex.phoneandroid.extra.NAME", ((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")");
                    if ((transfer != null) && (transfer.length() != 0)) {
                        extras.putString(Connection.EXTRA_LAST_FORWARDED_NUMBER, transfer);
                    }
                    if ((called != null) && (called.length() != 0)) {
                        extras.putString(Connection.EXTRA_CHILD_ADDRESS, called);
                    }
                    // Bit value 4 of cxCapabilities marks hold support. The same bit is used when
                    // updating a call.
                    extras.putBoolean("com.pridebex.phoneandroid.extra.SUPPORTS_HOLD", (cxCapabilities & 4) != 0);
                    if (number != null) {
                        // Addresses containing "@" or judged H.323 use the sip scheme, and all
                        // others use tel. No address is set when number is null.
                        extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts(number.contains("@") ? "sip" : (PhoneAndroidService.number_is_h323(number) ? "sip" : "tel"), number, null));
                    }

                    TelecomManager tm = (TelecomManager)(getSystemService(Context.TELECOM_SERVICE));

                    try {
                        List<PhoneAccountHandle> enabledAccounts = tm.getCallCapablePhoneAccounts();

                        // Telecom is used only if the user has enabled an account owned by
                        // MyConnectionService with the same id as cxAccountHandle. Otherwise the
                        // app shows its own incoming call UI.
                        for (i = 0; (i < enabledAccounts.size())
                                && !(enabledAccounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName())
                                && enabledAccounts.get(i).getId().equals(cxAccountHandle.getId())); i++) {
                        }

                        if (i < enabledAccounts.size()) {

                            // The account is registered with true before a call is handed to
                            // telecom, and with false again after calls end.
                            PhoneAndroidService.register_phone_account(this, true);

                            // When shown over the lock screen, the activity is sent to the back
                            // before the call is handed to telecom.
                            if ((shown_locked) && (PhoneAndroidActivity.instance() != null)) {
                                PhoneAndroidActivity.instance().moveTaskToBack(true);
                            }
                            tm.addNewIncomingCall(cxAccountHandle, extras);
                        }
                        else {
                            // 25: show incoming call UI
                            enqueueEvent(25, new Object[] { uuid });
                            performShowIncomingCallUi(uuid, number, name);
                        }
                    }
                    catch(SecurityException x) {
                        enqueueEvent(25, new Object[] { uuid });
                        performShowIncomingCallUi(uuid, number, name);
                    }

                }
                else {
                    enqueueEvent(25, new Object[] { uuid });
                    performShowIncomingCallUi(uuid, number, name);
                }
            }
            else {
                enqueueEvent(25, new Object[] { uuid });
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

            forms_cx_report_call_updated(id, uuid, number, name, transfer, called, cxCapabilities);
            if (perform_show_incoming_call_ui) {
                performShowIncomingCallUi(uuid, number, name);
            }
            if (perform_show_incoming_call_ui || show_incoming_call_ui) {
                enqueueEvent(25, new Object[] { uuid });
            }
            if (accept) {
                enqueueEvent(18, new Object[] { uuid });
            }
            if (reject) {
                enqueueEvent(19, new Object[] { uuid, 0 });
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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_report_call_updated(int id, String uuid, String number, String name, String transfer, String called, int cxCapabilities) {
        if (cxAccountHandle != null) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                MyConnection connection = MyConnectionService.findConnection(uuid);
                if (connection != null) {
                    // Both hold flags are cleared, then both are set again only if bit 4 is
                    // present. All other capabilities are kept.
                    connection.setConnectionCapabilities(connection.getConnectionCapabilities() & ~(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD) | (((cxCapabilities & 4) != 0) ? (Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD) : 0));
                    if (number != null) {
                        connection.setAddress(Uri.fromParts(number.contains("@") ? "sip" : (PhoneAndroidService.number_is_h323(number) ? "sip" : "tel"), number, null), TelecomManager.PRESENTATION_ALLOWED);
                    }
                    connection.setCallerDisplayName(((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")", TelecomManager.PRESENTATION_ALLOWED);
                    Icon icon = Icon.createWithResource(this, R.drawable.icon);
                    StatusHints statusHints = new StatusHints(((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")", icon, null);
                    connection.setStatusHints(statusHints);
                    // The current extras are read, amended and written back, so keys set earlier
                    // stay in place.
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

    public void forms_add_localized_text(int id, String localized_text) {
        localized_texts.add(localized_text);
    }

    public void forms_change_localized_text(int id, String localized_text) {
        // This overwrites the texts in a cycle starting at index 0. With 3 texts, three calls
        // replace entries 0, 1 and 2, then the index wraps and the notification is refreshed. The
        // list must not be empty, or set() throws.
        localized_texts.set(change_localized_texts_index, localized_text);
        change_localized_texts_index++;
        if (change_localized_texts_index == localized_texts.size()) {
            change_localized_texts_index = 0;
            if (PhoneAndroidActivity.instance() != null) {
                update_notif();
            }
        }
    }

    private void clearReleasedConnections() {

        long now = System.currentTimeMillis();
        boolean remaining;

        do {
            String uuid = null;

            synchronized (cxCallData) {
                int i;
                // This picks the first entry that is released, not yet disconnected and at least 2
                // s old. Setting disconnected under the lock stops later passes from picking it
                // again. The loop ends when a pass finds none.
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
                            // The call's notification, if one was assigned, is cancelled before
                            // the connection is disconnected and destroyed.
                            notificationManager.cancel(connection.id);
                        }
                        // The cause comes from the connection itself: REMOTE if it was connected,
                        // MISSED for an unanswered incoming call, LOCAL otherwise.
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
                // One entry is removed per pass and the list is rescanned, so indexes stay valid.
                // The loop stops once two or fewer released entries remain or the oldest release
                // is 30 s old or newer.
                looping = (count > 2) && (oldest_time > 30000);
                if (looping) {
                    cxCallData.remove(oldest_call);
                }
            } while (looping);

        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_report_call_ended(int id, String uuid, int cxEndCause) {

        int cause;

        // Codes 1 to 5 map to specific causes. Any other value, including 0, maps to LOCAL.
        switch (cxEndCause) {
            case 1: {
                cause = DisconnectCause.ERROR;
                break;
            }
            case 2: {
                cause = DisconnectCause.REMOTE;
                break;
            }
            case 3: {
                cause = DisconnectCause.MISSED;
                break;
            }
            case 4: {
                cause = DisconnectCause.ANSWERED_ELSEWHERE;
                break;
            }
            case 5: {
                cause = DisconnectCause.REJECTED;
                break;
            }
            default: {
                cause = DisconnectCause.LOCAL;
            }
        }

        long now = System.currentTimeMillis();

        // The default of 2000 means an unknown uuid is treated as old enough, so its connection is
        // disconnected at once.
        long time_since_create = 2000L;
        synchronized (cxCallData) {
            int i;
            for (i = 0; (i < cxCallData.size()) && !cxCallData.get(i).uuid.equals(uuid); i++) {
            }
            if (i < cxCallData.size()) {
                time_since_create = now - cxCallData.get(i).create_time;
                // Only the first release is recorded. A later end report does not overwrite the
                // release time or cause.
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

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void forms_cx_request_start_call(int id, String uuid, String number, String name, boolean video) {

        // An empty string replaces null, so contains() and Uri.fromParts below have a value to
        // work on.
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

                // If a connection for this address and uuid already exists, the call is started
                // directly without placing a new telecom call.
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
                            // The uuid and label are kept in fields as well as in the extras. They
                            // are cleared when placing the call fails on permission.
                            cxPlaceCallUUID = uuid;
                            outgoingCallExtras.putString("com.pridebex.phoneandroid.extra.UUID", cxPlaceCallUUID);
                            cxPlaceCallName = ((name != null) && (name.length() != 0) ? name + " " : (number != null) && (number.length() != 0) ? number + " " : "") + "(" + getString(R.string.app_name) + ")";
                            outgoingCallExtras.putString("com.pridebex.phoneandroid.extra.NAME", cxPlaceCallName);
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

        // The call is started directly when there is no account, the API level is below 21, the
        // account is not enabled, or a SecurityException occurs.
        if (perform_start_call) {
            performStartCallAction(uuid, number, name, video, false);
        }

    }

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
                // Unlike a reported end, a local end request marks the entry disconnected at once,
                // whatever its age.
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
                // Without a connection for the uuid, an error event is reported back instead.
                forms_event_cx_call_error(uuid, 7);
            }
        }
        register_phone_account(this, false);
        update_forms_state();
    }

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
                forms_event_cx_call_error(uuid, 7);
            }
        }
    }

    public void forms_cx_request_set_muted_call(int id, String uuid, boolean muted) {
    }

    public void forms_cx_request_set_group_call(int id, String uuid, String with) {
    }

    public void forms_cx_request_play_dtmf(int id, String uuid, String dtmf) {
    }

    private static PhoneAndroidService instance;

    public static boolean isReady() {
        return instance != null;
    }

    public static PhoneAndroidService instance() {
        // Callers must check isReady() first, since this throws until the service has set the
        // instance.
        if (!isReady()) {
            throw new RuntimeException("PhoneAndroidService not created yet");
        }
        return instance;
    }

    public void connectivityChanged() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // Nothing happens without an active network or while forms is false. States other than
        // CONNECTED or DISCONNECTED leave connectivityUp unchanged but still refresh the media
        // call state.
        if ((info != null) && forms) {
            boolean prevConnectivityUp = connectivityUp;
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                connectivityUp = true;
                // The second argument is true for Wi-Fi, WiMAX, Bluetooth and Ethernet, and false
                // for any other network type.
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

    private WifiManager wifiManager;

    private String wifiSSID = "";
    private SupplicantState wifiSupplicantState = SupplicantState.UNINITIALIZED;
    private int wifiRssiLevel = 0;
    private int wifiIpAddress = 0;

    private void pollWifiInfo() {
        WifiInfo info = null;
        // Runtime errors from the Wi-Fi service are swallowed, and the poll then does nothing.
        try {
            info = wifiManager.getConnectionInfo();
        }
        catch(RuntimeException x) { }
        if (info != null) {

            int level = 0;
            int rssi = info.getRssi();

            if (rssi < -81) {
                level = 0;
            }
            else if (rssi >= -48) {
                level = 10;
            }
            else {
                // Each step is 3 dB above -81. For example, -60 gives (21)/3 = 7 and -49 gives
                // 32/3 = 10, which matches the >= -48 cap.
                level = 0 + ((rssi + 81) / 3);
            }

            // keep the previous level while rssi stays near it
            int prev = wifiRssiLevel * 3 - 81 + 1;
            // With the current level L, prev is L*3 - 80, and the level is kept while rssi is in
            // [prev-3, prev+3). For L=7, prev is -59, so any rssi from -62 to -57 keeps 7, and the
            // value does not flicker when rssi sits near a step.
            if ((rssi >= prev - 3) && (rssi < prev + 3)) {
                level = wifiRssiLevel;
            }

            String ssid = info.getSSID();
            // A null SSID is stored as empty so the equals() comparison above cannot fail.
            if (ssid == null) {
                ssid = "";
            }

            // The listener is notified only when the SSID, supplicant state, bucketed level or IP
            // changes, so small rssi moves inside one level are not reported.
            if (!ssid.equals(wifiSSID) || (info.getSupplicantState() != wifiSupplicantState) || (level != wifiRssiLevel) || (info.getIpAddress() != wifiIpAddress)) {

                wifiSSID = ssid;
                wifiSupplicantState = info.getSupplicantState();
                wifiRssiLevel = level;
                wifiIpAddress = info.getIpAddress();

                wifiInfoChange(wifiSSID, wifiSupplicantState.toString(), rssi, wifiIpAddress);
            }

        }
    }

    private ComponentName dial_intent_activity_component;

    public boolean enable_dial_intent() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // Dialing through the app is allowed only when registered, when dialer_claim is not 1, and
        // when no GSM call is being dialed. If dialer_claim is 4, the active network must also be
        // Wi-Fi, WiMAX, Bluetooth or Ethernet.
        return registrationStateUp && (dialer_claim != 1) && ( ( dialer_claim != 4 ) || ( ( info != null ) && ( ( info.getType() == ConnectivityManager.TYPE_WIFI ) || ( info.getType() == ConnectivityManager.TYPE_WIMAX ) || ( info.getType() == ConnectivityManager.TYPE_BLUETOOTH ) || ( info.getType() == ConnectivityManager.TYPE_ETHERNET ) ) ) ) && !dialingGSM;
    }

    public void update_dial_intent_enabled() {
        // DONT_KILL_APP keeps the process running while the component state changes.
        getPackageManager().setComponentEnabledSetting(dial_intent_activity_component, enable_dial_intent() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

}
