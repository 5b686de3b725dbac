package com.pridebex.phoneandroid;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhoneAndroidService extends Service
{
    public String appCodepath;
    public Context appContext;
    public File appExternalDirectory;
    private Ringtone cxRingtone;
    private Handler mHandler;
    private boolean isShutdown; // normal shutdown requested
    private boolean isIdleShutdown; // shutdown because of idle
    public boolean forms;

    private TelephonyManager telephonyManager;
    private AudioManager audioManager;
    private BluetoothHeadset bluetoothHeadsetProxy;
    private BluetoothA2dp bluetoothA2dpProxy;
    private AlarmManager alarmManager;
    private PendingIntent timerPendingIntent;

    Cursor phonelist_cursor;
    private static PhoneAndroidService instance;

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

    public boolean webserver_started = false;

    /* finishes the activity, if any, and stops the service
     */
    private Runnable shutdown_no_response_runnable = new Runnable()
    {
        public void run()
        {
            if (PhoneAndroidActivity.instance() != null)
            {
                PhoneAndroidActivity.instance().finish();
            }
            stopSelf();
        }
    };

    private PhonelistContentObserver phonelist_content_observer;

    BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context ctx, Intent intent)
        {
            connectivityChanged();
        }
    };

    private Runnable package_changed_runnable = new Runnable()
    {
        public void run()
        {
            if (forms) update_notif();
        }
    };

    BroadcastReceiver packageChangedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context ctx, Intent intent)
        {
            // Update happens 100 ms after the broadcast. forms is checked when the runnable runs,
            // not when the broadcast arrives.
            mHandler.postDelayed(package_changed_runnable, 100);
        }
    };

    BroadcastReceiver ringerChangedReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context ctx, Intent intent)
        {
            // Falls back to RINGER_MODE_NORMAL when the intent carries no ringer mode extra.
            ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
            updateVibrator();
        }
    };

    private Runnable bluetooth_audio_runnable = new Runnable()
    {
        public void run()
        {
            // Ends the toggling window that started when this runnable was posted.
            bluetooth_audio_toggling = false;
        }
    };

    private Runnable update_expect_touches_runnable = new Runnable() {
        public void run() {
            // Touches are expected only while running on battery with the screen previously off.
            update_expect_touches(!powerPlugged && !screenWasOnState);
        }
    };

    BroadcastReceiver userPresentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            onUserPresent();
        }
    };

    private Runnable choosing_dialer_runnable = new Runnable()
    {
        public void run()
        {
            // Ends the choosingDialer window that started when this runnable was posted.
            choosingDialer = false;
        }
    };

    @Override
    public synchronized void onDestroy() {
        // Cleared first, so static lookups stop returning this service during teardown.
        instance = null;
        forms = false;
        webserver_started = false;
        if (PhoneAndroidActivity.instance() != null) PhoneAndroidActivity.instance().on_webserver_stopped();

        cancelAllLocalNotifications();

        if (cxRingtone != null)
        {
            // Audio focus is given back before the ringtone is stopped. Both happen only when a
            // ringtone was created.
            audioManager.abandonAudioFocus(null);
            cxRingtone.stop();
        }

        // All five receivers are unregistered unconditionally, so each must have been registered
        // before this point or the call throws.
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

        // Every delayed runnable is removed, so none of them runs against a destroyed service.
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

        // Runs after all handler callbacks are removed, so none of them can fire during or after
        // native shutdown. Its result is only used for the exit decision below.
        boolean can_start_activity = doShutdown();
        alarmManager.cancel(timerPendingIntent);

        File codepath_file;
        // Removing the tag file marks that this run ended through onDestroy.
        codepath_file = new File(getFilesDir() + "/phone_codepath.tag");
        codepath_file.delete();

        super.onDestroy();

        // A destroy with neither isShutdown nor isIdleShutdown set counts as unexpected, so only
        // that case arms the restart alarm.
        if (!isShutdown && !isIdleShutdown)
        {
            // unexpected destruction, schedule a restart
            scheduleResetAlarm();
        }

        // The process is killed here unless doShutdown() allowed starting the activity, the stop
        // was an idle shutdown, and an activity still exists. Only that combination leaves the
        // process running after the service is gone.
        if (can_start_activity == false || isIdleShutdown == false || PhoneAndroidActivity.instance() == null)
        {
            Log.e(getString(R.string.app_name), "System.exit " + String.valueOf(can_start_activity));
            System.exit(0);
        }
    }

    private class PhonelistContentObserver extends ContentObserver
    {
        PhonelistContentObserver(Handler h)
        {
            super(h);
        }

        /**
         * Changes caused by this app's own writes are ignored, and nothing is queued unless forms
         * is set.
         */
        public void onChange(boolean selfChange)
        {
            if (!selfChange && forms)
            {
                Object[] p = new Object[1];
                p[0] = 0;
                enqueueEvent(0x1f, p);
            }
        }
    }

    private static final String [] DROPBOX_READ_TAGS = {"SYSTEM_TOMBSTONE"};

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
                File file = new File(getFilesDir() + "/phone_logcat0.txt");
                InputStream in = p.getInputStream();
                FileOutputStream outStream = new FileOutputStream(file, true);
                File fileExt = null;
                FileOutputStream outStreamExt = null;
                if(appExternalDirectory != null)
                {
                    fileExt = new File(appExternalDirectory.getPath() + "/phone_logcat0.txt");
                    outStreamExt = new FileOutputStream(fileExt, true);
                }
                writeVersionName(appContext, outStream);
                if(outStreamExt != null)
                {
                    writeVersionName(appContext, outStreamExt);
                }
                int sleep_time = 10;
                int l, logsize;
                // The file is opened in append mode, so existing content counts toward the
                // rotation limit.
                logsize = (int)outStream.getChannel().position();
                while (!save_log_exit)
                {
                    // A read of 0 or -1 (end of stream) falls through to a 10 ms sleep. The loop
                    // only ends when save_log_exit is set.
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
                            // An interrupt ends the thread with an unchecked exception instead of
                            // a clean close, so the open streams are not flushed.
                            throw new RuntimeException("startlog thread sleep() has been interrupted");
                        }
                    }
                    // Rotates at 0x400000 bytes (4 MiB). The external copy is rotated at the same
                    // moment, based on the internal file's size only.
                    if(logsize >= 0x400000)
                    {
                        logsize = 0;
                        outStream.flush();
                        outStream.close();
                        File old, updated;
                        // Walks from 3 down to 1 (2→3, 1→2, 0→1), so each file is moved before its
                        // name is taken by the next newer one.
                        for(int i = 3; i > 0; i--)
                        {
                            old = new File(getFilesDir() + "/phone_logcat" + String.valueOf(i - 1) + ".txt");
                            updated = new File(getFilesDir() + "/phone_logcat" + String.valueOf(i) + ".txt");
                            old.renameTo(updated);
                            scanFile(updated.getPath());
                        }

                        file = new File(getFilesDir() + "/phone_logcat0.txt");
                        // Opened without append, so the new log 0 starts empty apart from the
                        // version header.
                        outStream = new FileOutputStream(file);
                        writeVersionName(appContext, outStream);

                        if(outStreamExt != null)
                        {
                            outStreamExt.flush();
                            outStreamExt.close();
                            for(int i = 3; i > 0; i--)
                            {
                                old = new File(appExternalDirectory.getPath() + "/phone_logcat" + String.valueOf(i - 1) + ".txt");
                                updated = new File(appExternalDirectory.getPath() + "/phone_logcat" + String.valueOf(i) + ".txt");
                                old.renameTo(updated);
                                scanFile(updated.getPath());
                            }
                            fileExt = new File(appExternalDirectory.getPath() + "/phone_logcat0.txt");
                            outStreamExt = new FileOutputStream(fileExt);
                            writeVersionName(appContext, outStreamExt);
                        }
                    }
                }
                outStream.flush();
                outStream.close();

                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
                {
                    // Readable by everyone, writable by the owner only. These File methods need
                    // API level 9, hence the version check on the SDK string.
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
                // -d makes logcat dump the current buffer and exit, so the read loop below reaches
                // end of stream.
                String[] args = {"logcat", "-d", "-v", "time"};
                p = Runtime.getRuntime().exec(args);
                File file;
                // When appCodepath matches the current package code path, the dump goes into the
                // rotated crashlog files. Otherwise it overwrites phone_startlog.txt.
                if(appCodepath != null && appCodepath.equals(getPackageCodePath()))
                {
                    File old, updated;
                    for(int i = 3; i > 0; i--)
                    {
                        old = new File(getFilesDir() + "/phone_crashlog" + String.valueOf(i - 1) + ".txt");
                        updated = new File(getFilesDir() + "/phone_crashlog" + String.valueOf(i) + ".txt");
                        old.renameTo(updated);
                        scanFile(updated.getPath());
                    }
                    file = new File(getFilesDir() + "/phone_crashlog0.txt");
                }
                else
                {
                    file = new File(getFilesDir() + "/phone_startlog.txt");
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
                        for(int i = 3; i > 0; i--)
                        {
                            old = new File(appExternalDirectory.getPath() + "/phone_crashlog" + String.valueOf(i - 1) + ".txt");
                            updated = new File(appExternalDirectory.getPath() + "/phone_crashlog" + String.valueOf(i) + ".txt");
                            old.renameTo(updated);
                            scanFile(updated.getPath());
                        }
                        fileExt = new File(appExternalDirectory.getPath() + "/phone_crashlog0.txt");
                    }
                    else
                    {
                        fileExt = new File(appExternalDirectory.getPath() + "/phone_startlog.txt");
                    }
                    outStreamExt = new FileOutputStream(fileExt);
                }
                writeVersionName(appContext, outStream);
                if(outStreamExt != null)
                {
                    writeVersionName(appContext, outStreamExt);
                }
                int n = 0, l, sleep_time = 10;
                // Repeats the drain for 1000 ms in total: 100 passes with a 10 ms sleep after
                // each.
                while (n < 1000)
                {
                    // Reads until end of stream. A read of 0 bytes would keep this loop spinning.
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

    /**
     * Scans one path per connection. setScanner must be called before the connection completes, or
     * the callbacks below hit a null scanner.
     */
    public class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient
    {
        String scanPath;
        MediaScannerConnection mediaScanner;

        public MyMediaConnectorClient(String path)
        {
            scanPath = path;
        }

        public void setScanner(MediaScannerConnection scanner)
        {
            mediaScanner = scanner;
        }

        public void onMediaScannerConnected()
        {
            try
            {
                // IllegalStateException is ignored. In that case onScanCompleted is never called,
                // so the connection is left open.
                mediaScanner.scanFile(scanPath, null);
            }
            catch (IllegalStateException e)
            {
            }
        }

        public void onScanCompleted(String path, Uri uri)
        {
            // Disconnects after the single scan, so each client serves exactly one file.
            mediaScanner.disconnect();
        }
    }
}
