package com.pridebex.phoneandroid;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import com.pridebex.androidlib.MyConnectionService;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;
import java.util.List;

public class PhoneAndroidService extends Service {
    static private PhoneAccountHandle cxAccountHandle = null;
    static private String cxUseRingtone = null;
    public List<String> localized_texts;
    private static PhoneAndroidService instance = null;
    private Notification notif;
    private ArrayList<BadgeCount> pendingBadgeCounts;
    private String notificationTitle;
    private String notificationText;
    private PendingIntent notifContentIntent;
    private Handler mHandler;
    private Class<? extends Activity> callPresentationActivity = PhoneAndroidActivity.class;
    public boolean callPresentationExtended;
    private Ringtone cxRingtone;
    private boolean cxCheckRingtone;
    private boolean cxPlayRingtone;
    public boolean forms;
    public boolean communicationUp;

    /**
     * One runnable both starts and stops the ringtone, chosen by cxPlayRingtone, so start and stop
     * requests run in order on mHandler and cannot overlap.
     */
    private Runnable cx_start_stop_ringtone_runnable = new Runnable() {
        @Override
        public void run() {
            if (cxRingtone != null) {
                // On a stop request the audio focus taken when ringing started is given back
                // before the ringtone itself is stopped.
                if (!cxPlayRingtone) {
                    trc("cxStopRingtone runnable " + String.valueOf(cxRingtone.isPlaying()) + " " + String.valueOf(cxCheckRingtone));
                    audioManager.abandonAudioFocus(null);
                }
                try {
                    if (cxRingtone.isPlaying()) {
                        // A ringtone still playing is kept only while ringing is wanted and this
                        // run is the 1 s check after play(); otherwise it is stopped and, if
                        // ringing is wanted, replaced below.
                        if (!cxPlayRingtone || !cxCheckRingtone) {
                            cxRingtone.stop();
                        } else
                            return;
                    } else {
                        if (cxCheckRingtone) {
                            trc("cxStartRingtone runnable not playing");
                        }
                    }
                    // Dropping the reference forces a fresh Ringtone to be built below, also when
                    // the check found that the previous one had stopped by itself.
                    cxRingtone = null;
                    cxCheckRingtone = false;
                } catch (IllegalStateException ex) {
                    Log.e(getString(R.string.app_name), "cxStopRingtone runnable", ex);
                    // Ringtone state not ready yet; the same runnable is tried again after 1000
                    // ms.
                    mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
                    return;
                }
            }
            if (cxPlayRingtone) {
                trc("cxStartRingtone runnable " + String.valueOf(cxSupported()) + " " + String.valueOf(MyConnectionService.isShowingIncomingCallUi()) + " " + String.valueOf(audioManager.getMode()) + " " + (cxUseRingtone != null ? cxUseRingtone : "null"));
                // The app rings itself only while the system incoming call UI is not shown.
                if (cxSupported() && !MyConnectionService.isShowingIncomingCallUi()) {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    boolean external_call = false;
                    // Another call already holds the audio mode; routing is left as it is and the
                    // ringtone goes to the voice call stream instead.
                    if (audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) external_call = true;
                    if (!external_call) {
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
                    // A configured ringtone URI wins; null and "" both mean none is configured.
                    if (cxUseRingtone != null && !cxUseRingtone.equals("")) {
                        ringtoneUri = Uri.parse(cxUseRingtone);
                        cxRingtone = RingtoneManager.getRingtone(instance(), ringtoneUri);
                    }
                    // The fallback order is the user's actual default, then any valid ringtone,
                    // then the system default URI. Security and null pointer failures while
                    // reading the default count as no URI.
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
                            // A failure to set the stream type is ignored; the ringtone then plays
                            // on its own stream.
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
                        cxCheckRingtone = true;
                        // Removing pending callbacks first keeps at most one check queued. After
                        // 1000 ms it restarts the ringtone if it is not playing.
                        mHandler.removeCallbacks(cx_start_stop_ringtone_runnable);
                        mHandler.postDelayed(cx_start_stop_ringtone_runnable, 1000);
                    }
                }
            }
        }
    };

    private boolean newPlugged;
    private boolean prevPlugged;
    public boolean powerPlugged;
    public boolean headsetPresent;
    public boolean bluetoothHeadsetHangup;
    public ArrayList<String> pendingShowIfLocked;
    private boolean prevPhoneAccountEnabled;
    private boolean bluetooth_audio_toggling;
    public boolean shown_locked;

    private Runnable shutdown_no_response_runnable = new Runnable() {
        @Override
        public void run() {
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().finish();
            stopSelf();
        }
    };

    private Runnable update_notif_runnable = new Runnable() {
        @Override
        public void run() {
            boolean phoneAccountEnabled = false;
            // Once the account has been seen enabled, prevPhoneAccountEnabled stays true, so a
            // later disable shows the warning icon and text. The enabled event is sent on every
            // run that finds the account.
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
                            enqueueEvent(1, args);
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
            // Badge total, e.g. counts 2 and 3 give 5 and so status_icons[8].
            for (i = 0; i < pendingBadgeCounts.size(); i++) notif_number += pendingBadgeCounts.get(i).count;

            boolean requestOverlayingPermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(instance())) requestOverlayingPermission = true;

            // Warning conditions take precedence over the communication icon, which takes
            // precedence over the count icons. Counts above 5 share one icon and 0 uses
            // status_icons[2].
            if (prevPhoneAccountEnabled && !phoneAccountEnabled || requestOverlayingPermission || PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().unexpectedInCommunication) {
                notif.icon = status_icons[11];
            } else if (communicationUp) {
                notif.icon = status_icons[10];
            } else {
                if (notif_number > 5) notif.icon = status_icons[9];
                else if (notif_number >= 5) notif.icon = status_icons[8];
                else if (notif_number >= 4) notif.icon = status_icons[7];
                else if (notif_number >= 3) notif.icon = status_icons[6];
                else if (notif_number >= 2) notif.icon = status_icons[5];
                else if (notif_number >= 1) notif.icon = status_icons[4];
                else notif.icon = status_icons[2];
            }

            // localized_texts needs at least three entries. Here the order is account, then
            // unexpected communication, then overlay permission, each followed by a space.
            notificationText = prevPhoneAccountEnabled && !phoneAccountEnabled ? localized_texts.get(0) + " " :
                    PhoneAndroidActivity.instance() != null && PhoneAndroidActivity.instance().unexpectedInCommunication ? localized_texts.get(1) + " " :
                            requestOverlayingPermission ? localized_texts.get(2) + " " : "";

            // Texts are joined starting from the first non-empty one, skipping null and empty
            // ones, e.g. "a", "", "b" gives "a ,b".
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
            notifSetLatestEventInfo(instance(), notificationTitle, notificationText, notifContentIntent);

            boolean emptyNotif = true;
            for (i = 0; !communicationUp && i < pendingBadgeCounts.size(); i++) {
                if (pendingBadgeCounts.get(i).count != 0 || pendingBadgeCounts.get(i).text != null && pendingBadgeCounts.get(i).text.length() != 0) {
                    emptyNotif = false;
                    break;
                }
            }
            if (!emptyNotif) {
                notifyWrapper(1, notif);
            } else {
                notifyWrapper(1, notif);
            }
        }
    };

    private ArrayList<UsedCamera> usedCameras;

    private Runnable resumeCamerasRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < usedCameras.size(); i++) {
                // Every remembered camera is restarted with its stored size and HD setting.
                startCamera(usedCameras.get(i).id, usedCameras.get(i).preferredWidth, usedCameras.get(i).preferredHeight, usedCameras.get(i).hdVideo);
            }
        }
    };

    private boolean proximityNearby;
    private boolean camerasBlanked;

    private Runnable blankCamerasRunnable = new Runnable() {
        @Override
        public void run() {
            // Only front facing cameras are stopped while something is near the proximity sensor
            // and restarted when it moves away.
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

    private Runnable package_changed_runnable = new Runnable() {
        @Override
        public void run() {
            if (forms) update_notif();
        }
    };

    BroadcastReceiver packageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The update runs 100 ms after the broadcast, not inside onReceive.
            mHandler.postDelayed(package_changed_runnable, 100);
        }
    };

    private AudioManager audioManager;
    int ringerMode = AudioManager.RINGER_MODE_NORMAL;

    BroadcastReceiver ringerChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra is treated as normal ringer mode.
            ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
            updateVibrator();
        }
    };

    private Runnable cx_report_call_ended_runnable = new Runnable() {
        @Override
        public void run() {
            trc("cxReportCallEnded delayed");
            clearReleasedConnections();
        }
    };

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

    private Runnable onPowerConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            // prevPlugged flips toward newPlugged only on a real change, and onPowerConnected runs
            // only on the change to plugged.
            if (newPlugged ^ prevPlugged) {
                prevPlugged = !prevPlugged;
                trc("onPowerConnected " + String.valueOf(powerPlugged) + " " + String.valueOf(prevPlugged));
                if (prevPlugged) onPowerConnected();
            }
        }
    };

    private boolean prevHeadset = false;

    private Runnable onHeadsetChangeRunnable = new Runnable() {
        @Override
        public void run() {
            onHeadsetChange();
        }
    };

    private Runnable bluetooth_audio_runnable = new Runnable() {
        @Override
        public void run() {
            bluetooth_audio_toggling = false;
        }
    };

    private Runnable update_expect_touches_runnable = new Runnable() {
        @Override
        public void run() {
            // Touches are expected only when not on power and the screen was not on.
            update_expect_touches(!powerPlugged && !screenWasOnState);
        }
    };

    BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserPresent();
        }
    };

    public boolean screenIsOn;
    public boolean screenWasOnState;

    BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenIsOn = false;
                // While a show-if-locked request is pending, the screen-off handling is skipped.
                if (pendingShowIfLocked.size() == 0) {
                    updateScreenWasOn();
                    update_expect_touches(powerPlugged ? false : true);
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenIsOn = true;
                // On screen on, the call presentation is started only for calls not already
                // reported and not already shown over the lock screen.
                if (!shown_locked && calls_to_display() && !reported_calls(context)) {
                    // NEW_TASK is required to start an activity from a service context, and
                    // SINGLE_TOP reuses an instance already on top.
                    startActivity(new Intent().setClass(instance(), instance().callPresentationActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
                    if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().onScreenOnOff();
                }
            }
            // Forms state is refreshed for every screen broadcast, whichever branch ran.
            update_forms_state();
        }
    };

}
