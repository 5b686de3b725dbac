/*
 * Robolectric tests of the paths by which the system reaches the phone service and app: timer and
 * reset alarms, boot and shutdown broadcasts, the headset button, the autostart settings shortcut
 * and the staged-update installer. Each test launches the app through AppStart and triggers the
 * system side through the shadow AlarmManager, sendBroadcast or sendOrderedBroadcast. It calls
 * AppStart.idle() and then checks the started services or activities, the NativeEngine call log,
 * service fields, or files in the app's files directory.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Shadow of the app's AlarmManager, used to peek at and fire scheduled alarms.
     */
    private static ShadowAlarmManager alarms(AppStart run) {
        return shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void timerAlarmReachesTheEngine() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // With push_notifications cleared, a timer one second ahead must leave an alarm whose
        // PendingIntent carries the TIMER_ALARM action.
        run.service.push_notifications = false;
        run.service.setTimer(SystemClock.elapsedRealtime() + 1000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(run).peekNextScheduledAlarm();
        assertEquals("com.pridebex.clientandroid.TIMER_ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Firing the alarm and idling delivers that intent, and it ends in a timerExpiry call on
        // the native engine.
        alarms(run).fireAlarm(alarm);
        AppStart.idle();
        assertTrue(NativeEngine.calls.contains("timerExpiry"));
    }

    @Test
    public void resetAlarmAndBootStartTheService() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // The reset alarm is captured before AppStart.fresh() and clearStartedServices. Firing it
        // afterwards shows that the alarm alone starts PhoneAndroidService.
        run.service.scheduleResetAlarm();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(run).peekNextScheduledAlarm();
        AppStart.fresh();
        run.shadowApp.clearStartedServices();

        alarms(run).fireAlarm(alarm);
        AppStart.idle();
        assertEquals(PhoneAndroidService.class.getName(), run.shadowApp.getNextStartedService().getComponent().getClassName());

        // A BOOT_COMPLETED broadcast starts the same service class.
        run.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppStart.idle();
        assertEquals(PhoneAndroidService.class.getName(), run.shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void autostartSettingsOpenTheChannelSettings() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.shadowApp.clearNextStartedActivities();
        // The shortcut is labelled Notification settings. Setting the property opens the channel
        // settings page for the Phone events channel of this package.
        assertEquals("Notification settings", run.service.autostartSettingsAppName());

        run.service.forms_set_forms_property(1, "FORMS/START-AUTOSTART-SETTINGS-APP", "");
        Intent started = run.shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("Phone events", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(run.app.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void headsetButtonTogglesTheHookOncePerPress() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // After presentation start the hook is on-hook. A down and an up of KEYCODE_HEADSETHOOK,
        // each sent as an ordered broadcast, must leave it off-hook: one press toggles once, not
        // once per key event.
        run.service.onCallPresentationStart();
        AppStart.idle();
        assertFalse(run.service.hookstateOffhook);

        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            run.app.sendOrderedBroadcast(press, null);
            AppStart.idle();
        }
        assertTrue(run.service.hookstateOffhook);
    }

    @Test
    public void stagedUpdateGoesToTheInstaller() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so the staged-update check completes
        // within onResetNotify and the idle that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppStart run = AppStart.fresh().grantAll().launch();
        run.shadowApp.clearNextStartedActivities();
        // With an upload pending but no client.apk in the files directory yet, onResetNotify
        // starts no activity.
        run.service.resetUploadPending = true;

        run.activity.onResetNotify();
        AppStart.idle();
        assertNull(run.shadowApp.getNextStartedActivity());

        // Copying any file to client.apk is enough for the next onResetNotify to start an
        // ACTION_VIEW intent of the package-archive type. The intent carries a file_provider
        // content URI with read permission granted.
        File apk = new File(run.app.getFilesDir(), "client.apk");
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        run.activity.onResetNotify();
        AppStart.idle();
        Intent install = run.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content://com.pridebex.clientandroid13r2.file_provider/files/client.apk", uri.toString());
    }

    @Test
    public void shutdownDeletesTheCodepathTag() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // The codepath tag file exists after launch, and the SHUTDOWN broadcast deletes it.
        File tag = new File(run.app.getFilesDir(), PhoneAndroidService.CODEPATH_FILE_NAME);
        assertTrue(tag.exists());
        run.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        AppStart.idle();
        assertFalse(tag.exists());
    }
}
