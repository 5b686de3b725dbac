package com.pridebex.phoneandroid;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PhoneAndroidService extends Service {

    private static PhoneAndroidService instance;
    private static ArrayList<CxCallData> cxCallData = new ArrayList<>();
    public int ExternalCallState;
    private boolean activityStateActive;
    private AudioManager audioManager;
    private LogcatThread logcatThread;
    private Handler mHandler;
    private NotificationManager notificationManager;
    public boolean shown_locked;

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

    private boolean transferToNormalizedNumber;

    /* reflection handles for the foreground compat methods */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * These argument arrays are reused on every call, so each call fills all slots before
     * invoking.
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
                // An IllegalStateException from scanFile is ignored.
                mediaScanner.scanFile(scanPath, null);
            } catch (IllegalStateException e) {
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mediaScanner.disconnect();
        }
    }

    /* dialling */
    public String dial_location_country_code;
    public String dial_location_national_prefix;
    public String dial_location_international_prefix;
    public String dial_location_area_code;
    public String dial_location_subscriber_numbers;
    public int dial_location_internal_length = 3;
    public int gsm_use;
    public int gsm_call_method;
    public boolean registrationStateUp;
    public File appExternalDirectory;

    /**
     * With country code 49, national prefix 0 and international prefix 00, "00 44 20 1234" becomes
     * "+44201234" and "030 1234" becomes "+49301234". The number keeps no "+" when the country
     * code is empty or a prefix is null. An empty national prefix matches every number, so any
     * non-international number gets the country code prepended.
     */
    public String contactNumber(String number) {
        String str = PhoneNumberUtils.stripSeparators(number);
        if (!str.startsWith("+")
                && dial_location_country_code != null && dial_location_country_code.length() != 0
                && dial_location_national_prefix != null && dial_location_international_prefix != null) {
            if (dial_location_international_prefix.length() != 0 && str.startsWith(dial_location_international_prefix)) {
                str = "+" + str.substring(dial_location_international_prefix.length());
            } else if (str.startsWith(dial_location_national_prefix)) {
                // For example, "06 123" becomes "+3906123".
                if (dial_location_country_code.equals("39")) // Italy keeps the national prefix
                    str = "+" + dial_location_country_code + str;
                else
                    str = "+" + dial_location_country_code + str.substring(dial_location_national_prefix.length());
            }
        }
        return str;
    }

    /**
     * number is expected in the "+" form produced by contactNumber. Each comma-separated
     * subscriber entry is rewritten to that form before a prefix match. With country code 49,
     * national prefix 0 and entry 030123, both +49030123... and +4930123... count as internal.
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
                    // An entry without a prefix is tried both as country+area+entry and as
                    // country+national prefix+area+entry.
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

    public void dialContact(String phoneNumber, String name, int video) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // emergency numbers and NANP N11 short codes always go to GSM
        if (!PhoneNumberUtils.isEmergencyNumber(phoneNumber) && (phoneNumber.length() != 3
                || PhoneNumberUtils.getFormatTypeForLocale(Locale.getDefault()) != PhoneNumberUtils.FORMAT_NANP
                || phoneNumber.charAt(1) != '1' || phoneNumber.charAt(2) != '1')) {
            String number = contactNumber(phoneNumber);
            // && binds tighter than ||, so a set gsm_call_method with registration up always takes
            // the app's dial path. Otherwise gsm_use 3 always goes to dialDirectGSM. gsm_use 2
            // stays on the app only for numbers no longer than dial_location_internal_length or
            // internal ones. gsm_use 4 stays on the app only over Wi-Fi, WiMAX, Bluetooth or
            // Ethernet. Any non-zero gsm_use also needs registration up.
            if (gsm_call_method != 0 && registrationStateUp || gsm_use != 3
                    && (gsm_use != 2 || phoneNumber.length() <= dial_location_internal_length || callIsInternal(number))
                    && (gsm_use != 4 || networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    || networkInfo.getType() == ConnectivityManager.TYPE_WIMAX
                    || networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH
                    || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET))
                    && (gsm_use == 0 || registrationStateUp)) {
                if (number.startsWith("+")) {
                    // The flag outlives the call and is set by transferToContact, so it must be
                    // cleared here or this dial would turn into a transfer.
                    transferToNormalizedNumber = false;
                    dialNormalizedNumber(number, name, video);
                } else {
                    PhoneAndroidActivity.instance().dialNumber(number, name, video);
                }
            } else {
                dialDirectGSM(phoneNumber);
            }
        } else {
            dialDirectGSM(phoneNumber);
        }
    }

    public void transferToContact(String phoneNumber) {
        String number = contactNumber(phoneNumber);
        if (number.startsWith("+")) {
            transferToNormalizedNumber = true;
            dialNormalizedNumber(number, "", 0);
        } else {
            PhoneAndroidActivity.instance().transferToNumber(number);
        }
    }

    public void dialNormalizedNumber(String number, String name, int video) {
        dialNumber(number, name, video);
    }

    public void dialNumber(String number, String name, int video) {
        // Without an activity instance the number is dropped.
        if (PhoneAndroidActivity.instance() != null) {
            if (transferToNormalizedNumber) {
                PhoneAndroidActivity.instance().transferToNumber(number);
            } else {
                PhoneAndroidActivity.instance().dialNumber(number, name, video);
            }
        }
    }

    /**
     * The activity start is posted twice, at 100 and 800 ms, and SINGLE_TOP keeps the second from
     * stacking a new instance when the first is already on top. Nothing is started while
     * shown_locked is set, but the event is still queued.
     */
    public void performStartCallAction(String uuid, String phoneNumber, String callerDisplay, boolean video, boolean speakerphone)
    {
        enqueueEvent(17, new Object [] { uuid, phoneNumber, callerDisplay, video });
        if (!shown_locked)
        {
            mHandler.postDelayed(performStartCallActionRunnable, 100);
            mHandler.postDelayed(performStartCallActionRunnable, 800);
        }
    }

    /**
     * An unknown uuid, or no connection while the external call is off-hook, ends the call with
     * code 2. If the connection exists and the call is already claimed, the connection is marked
     * claimed and event 25 is queued. If it is not yet claimed, show_incoming_call_ui is recorded
     * instead. Always returns 0.
     */
    public int performShowIncomingCallUi(String uuid, String phoneNumber, String name) {
        MyConnection connection = MyConnectionService.findConnection(uuid);
        boolean failed, active = false;
        // The list is static and shared with the static performEndCallAction, so every search and
        // flag change happens under its lock. Events are queued only after the lock is released.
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
                enqueueEvent(25, new Object [] { uuid });
        }
        return 0;
    }

    public void performSilenceCallAction(String callUuid, int silenceState) {
    }

    /**
     * A released call is never answered. A claimed call, or an unknown uuid, queues the answer at
     * once. An unclaimed call only records accept.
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
            enqueueEvent(18, new Object [] { callUuid });
    }

    /**
     * A claimed call keeps the time and cause of its first release; later ends only set
     * disconnected again. An unclaimed call is just marked reject and queues no event. An unknown
     * uuid is handled like a claimed one, and the end event also needs isReady(). A dismissId of 0
     * cancels no notification.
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
            enqueueEvent(19, new Object [] { uuid, 0 });
            register_phone_account(context, false);
            instance().update_forms_state();
        }

        if (dismissId != 0)
            ((NotificationManager)context.getSystemService(NOTIFICATION_SERVICE)).cancel(dismissId);
    }

    public void performSetHeldCallAction(String uuid, boolean onHold) {
        enqueueEvent(20, new Object [] { uuid, onHold });
    }

    public void performPlayDTMFCallAction(String uuid, char digit) {
        enqueueEvent(23, new Object [] { uuid, String.valueOf(digit) });
    }

    public void performAudioRouteChanged(String uuid, boolean speakerPhone) {
        // The route is applied here only while the activity state is inactive.
        if (!activityStateActive) {
            audioManager.setSpeakerphoneOn(speakerPhone);
            requestRestartDsp();
        }
    }

    /**
     * Failures of the reflected call are dropped, and the caller is not told.
     */
    void invokeMethod(Method method, Object [] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {

        } catch (IllegalAccessException e) {

        }
    }

    void startForegroundCompat(int idc, Notification notification) {
        // From API 29 the typed startForeground declares camera and microphone use. Older releases
        // go through the reflected handles. When there is no startForeground handle, the
        // notification is posted directly after setForeground(true).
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

    void stopForegroundCompat(int id) {
        // The reflected stopForeground is passed true. Without it, the notification is cancelled
        // by id and setForeground(false) is called.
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
        // The scanner must be set before connect, since onMediaScannerConnected uses it.
        client.setScanner(scanner);
        scanner.connect();
    }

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

    public static String readDropBox(Context context, FileOutputStream log, int truncate, String[] vboxkey, long origin) {
        byte[] buffer = new byte[1024];
        String boxret = null;
        // Any exception below ends the read for all remaining tags and returns the text collected
        // so far. Only an InvocationTargetException also writes "access denied" to the log.
        try {
            Object dropBoxMan = context.getSystemService("dropbox");
            Method dbIsTagEnabled = dropBoxMan.getClass().getMethod("isTagEnabled", String.class);
            Method getNextEntry = dropBoxMan.getClass().getMethod("getNextEntry", String.class, Long.TYPE);
            if(getNextEntry != null) {
                Time tm = new Time();
                tm.setToNow();
                long since = tm.toMillis(false);
                // The window starts origin milliseconds before now, or 600000 ms (ten minutes)
                // when origin is 0. It is clamped at 0, so a large origin reads from the start of
                // the box.
                if(origin != ((long)0)) {
                    since -= origin;
                } else {
                    since -= 600000L;
                }

                if(since < 0L) {
                    since = 0L;
                }
                List<String> tags = new ArrayList<>();
                // A null or empty key list falls back to DROPBOX_READ_SYSTEM_TAGS.
                if(vboxkey == null || vboxkey.length == 0)
                    tags.addAll(Arrays.asList(DROPBOX_READ_SYSTEM_TAGS));
                else
                    tags.addAll(Arrays.asList(vboxkey));
                for (String tag : tags) {
                    // Disabled tags are skipped without any header; an enabled tag with no entry
                    // in the window gets "empty".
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
                            // The letters follow the DropBoxManager flag bits: 2 marks a text
                            // entry, 4 a gzipped one and 1 an empty one.
                            byte[] tagstring = (new String(tm.format3339(false) + ((flags & 2) != 0?"A":"") + ((flags & 4) != 0?"Z":"") + ((flags & 1) != 0?"D":"") + (tagEntry != null?" " + tagEntry:"") + "\n")).getBytes();
                            log.write(tagstring, 0, tagstring.length);
                            // Only text entries not marked empty have their content copied; all
                            // others get just the header line.
                            if((flags & 2) != 0 && (flags & 1) == 0) {
                                InputStream in = (InputStream)getInputStream.invoke(dbEntry, new Object[0]);
                                if(in != null) {
                                    int total = 0;
                                    boolean lastLineCompleted = false;
                                    int l = in.read(buffer);

                                    if (truncate == 0) {
                                        for (; l >= 0; l = in.read(buffer)) {
                                            log.write(buffer, 0, l);
                                        }
                                    } else {
                                        // only the text of the last truncated entry is returned
                                        boxret = null;
                                        // With a limit, chunks are copied until the limit is
                                        // reached and then up to the next newline. For example,
                                        // with truncate 1500 and 1024-byte reads, the first chunk
                                        // is copied whole (total 1024). In the second chunk the
                                        // newline search starts at index 476; if it finds one at
                                        // 500, only 501 bytes are copied and the loop ends.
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

                                                // Pinning total at truncate makes truncate - total
                                                // zero. A chunk past the limit with no newline is
                                                // then copied whole, and the next chunk is searched
                                                // from its first byte.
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
                            // Entries are walked in time order by asking for the next one after
                            // the current entry's timestamp, each entry being closed first.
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

    public void save_log(boolean on) {
        // The old thread is told to stop through save_log_exit and dropped without waiting for it.
        // Turning logging on always starts a fresh thread. The toast appears only when logging is
        // switched off.
        if (logcatThread != null)
        {
            logcatThread.save_log_exit = true;
            logcatThread = null;
            if (!on) {
                String str = String.format("Log saved", (new StringBuilder(appExternalDirectory.getPath()).append("/phone_logcat").append(0).append(".txt").toString()));
                if (PhoneAndroidActivity.instance() != null)
                    PhoneAndroidActivity.instance().show_toast(str);
            }
        }
        if (on) {
            logcatThread = new LogcatThread();
            logcatThread.start();
        }

    }
}
