/*
 * Robolectric tests that drive the phone service's local-notification, status-notification and
 * ringtone calls, then read back what the shadow NotificationManager and AudioManager hold. Each
 * test builds its app with AppStart.fresh().grantAll().launch() and calls forms_* methods on
 * run.service. It then finds a posted notification by its title through posted(), or reads the
 * status notification with id 1 through iconOf(). Buttons, dismissal and taps are replayed by
 * feeding the intents saved in the notification's PendingIntents back into the service or
 * activity. The engine's reactions are read from AppStart.events(code), whose entries are Object[]
 * argument arrays.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Returns the first posted notification whose EXTRA_TITLE text equals title, or null if none
     * matches. A missing title becomes the string "null" through String.valueOf, so an empty title
     * only matches a notification whose title is the empty string.
     */
    private static Notification posted(AppStart run, String title) {
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }

    /**
     * Calls AppStart.idle() before reading, so the rebuilt status notification is seen. It then
     * maps the small-icon resource id of notification 1 back to its resource entry name, such as
     * status_no_connectivity.
     */
    private static String iconOf(AppStart run) {
        AppStart.idle();
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return run.app.getResources().getResourceEntryName(shadowOf(nm).getNotification(1).icon);
    }

    @Test
    public void localNotificationButtonsAndTapReachTheEngine() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        // Posts a notification titled Incoming call with two button labels; both are expected as
        // actions, with the Reject label first.
        run.service.forms_add_local_notification(1, "call-1", 1, "Incoming call", "Ann", "", "", "", "", "Accept", "Reject");

        Notification n = posted(run, "Incoming call");
        assertNotNull(n);
        assertEquals("Phone events", n.getChannelId());
        assertEquals("Ann", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(2, n.actions.length);
        assertEquals("Reject", String.valueOf(n.actions[0].title));

        // Replays the first button, the second button and the dismissal through onStartCommand
        // with rising start ids, the way the system delivers the saved intents to the service.
        run.service.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 2);
        run.service.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 3);
        run.service.onStartCommand(shadowOf(n.deleteIntent).getSavedIntent(), 0, 4);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The content tap is delivered to the activity through newIntent, not to the service.
        run.activityController.newIntent(tap);

        // The replays show up as engine events grouped by code. There are two under 4, the first
        // carrying call-1 and 0, one under 3, and one under 2 carrying call-1.
        assertEquals("call-1", AppStart.events(4).get(0)[0]);
        assertEquals(0, AppStart.events(4).get(0)[1]);
        assertEquals(1, AppStart.events(3).size());
        assertEquals(2, AppStart.events(4).size());
        assertEquals("call-1", AppStart.events(2).get(0)[0]);

        // Removing by the same id takes the notification off the manager, so lookup by title then
        // returns null.
        run.service.forms_remove_local_notification(1, "call-1");
        assertNull(posted(run, "Incoming call"));
    }

    @Test
    public void chatButtonEmptyTitleAndUnknownRemove() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // The notification has an empty title and one Reply label. posted(run, "") finds it only
        // because the stored title is the empty string.
        run.service.forms_add_local_notification(1, "chat-1", 2, "", "Hello", "", "", "", "Reply", "", "");
        Notification n = posted(run, "");
        assertNotNull(n);
        assertEquals(1, n.actions.length);

        // An unknown id removes nothing, while removeAllLocalNotifications clears the chat
        // notification as well.
        run.service.forms_remove_local_notification(1, "unknown");
        assertNotNull(posted(run, ""));
        run.service.removeAllLocalNotifications();
        assertNull(posted(run, ""));
    }

    @Test
    public void badgeCountsAndWarningsSetTheStatusNotification() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // Right after launch, the status notification shows the status_no_connectivity icon.
        assertEquals("status_no_connectivity", iconOf(run));
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three texts are set under the same key, and only the last one, Allow overlay, is
        // expected at the start of the status text. iconOf is called here just for its idle step.
        run.service.forms_change_localized_text(1, "a");
        run.service.forms_change_localized_text(1, "b");
        run.service.forms_change_localized_text(1, "Allow overlay");
        iconOf(run);
        assertTrue(String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Allow overlay"));

        // With overlay drawing allowed, the icon follows the badge counts per key. A second count
        // for missed replaces the first, giving 2 + 1 voicemail = 3 (not 1 + 1 + 2 = 4), hence
        // status_missed_3, and the text is the latest one given.
        ShadowSettings.setCanDrawOverlays(true);
        run.service.forms_set_badge_count(1, "missed", 1, "1 missed call");
        run.service.forms_set_badge_count(1, "voicemail", 1, "");
        run.service.forms_set_badge_count(1, "missed", 2, "2 missed calls");
        assertEquals("status_missed_3", iconOf(run));
        assertEquals("2 missed calls", String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void ringtonesAndRawResources() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // The engine's tune list must hold the raw silent ring. readRawResource returns the tone
        // file's bytes, which begin with a WAV file's RIFF header.
        assertTrue(nativeengine.NativeEngine.tunes.contains("raw/myapps_ring_silent"));
        byte[] wav = run.service.readRawResource("myapps_tone_silent");
        assertEquals("RIFF", new String(wav, 0, 4));

        AudioManager am = (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
        // The ringtone URI names a raw resource by package and entry name. After idling, the audio
        // mode is MODE_RINGTONE and an audio focus request has been made; stopping is run without
        // assertions.
        run.service.cxSetRingtone("android.resource://com.pridebex.clientandroid13r2/raw/myapps_ring_silent");
        AppStart.idle();
        assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());
        run.service.cxStopRingtone();
        AppStart.idle();
    }
}
