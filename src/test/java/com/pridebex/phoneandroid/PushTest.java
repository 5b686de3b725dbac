/*
 * Robolectric tests that feed encrypted push payloads into the Firebase, Huawei and GCM messaging
 * services and check what follows. prepare() writes a config.json holding the push password and
 * prepares the app through AppStart. payload() builds the sender's JSON, encrypting the inner
 * message under a key made from the salt, ':' and the password bytes. deliver() creates, starts
 * and idles the chosen service. Call pushes end in assertIncomingCall, which checks the started
 * service and launcher, starts them, reports the call from the engine side and expects a code-25
 * event with the conference id; other tests cover notification pushes, non-JSON payloads and token
 * refreshes.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

import com.pridebex.androidilib.Cipher;
import com.pridebex.androidlib.MyFirebaseMessagingService;
import com.pridebex.androidlib.MyGcmListenerService;
import com.pridebex.androidlib.MyHuaweiMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Pushes as the providers' servers send them, started in the push services as Android does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * 32 hex digits, which payload() parses into 16 bytes. prepare() writes the same string into
     * config.json, so the test's encryption and the app use one secret.
     */
    private static final String PASSWORD = "00112233445566778899aabbccddeeff";

    /**
     * Lower-case hex, two digits per byte. %02x formats a negative byte as its unsigned value, so
     * -1 gives ff rather than a minus sign.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The payload as the sender makes it: the inner JSON encrypted with salt ':' password. */
    static String payload(String type, String salt, String inner) {
        // Two hex digits per byte, so the 32 digits give 16 bytes.
        byte[] pw = new byte[PASSWORD.length() / 2];
        for (int i = 0; i < pw.length; i++) pw[i] = (byte) Integer.parseInt(PASSWORD.substring(2 * i, 2 * i + 2), 16);
        // The key is the ASCII salt, one ':' byte, then the password bytes; for salt s4lt that is
        // 4 + 1 + 16 = 21 bytes. The salt's char count is used as its byte count, so it must stay
        // ASCII.
        byte[] key = new byte[salt.length() + 1 + pw.length];
        System.arraycopy(salt.getBytes(StandardCharsets.US_ASCII), 0, key, 0, salt.length());
        key[salt.length()] = ':';
        System.arraycopy(pw, 0, key, salt.length() + 1, pw.length);
        Cipher cipher = new Cipher();
        // The UTF-8 inner JSON is encrypted and hex-encoded into the data field, with type and
        // salt sent in clear beside it.
        cipher.Init(3, key, true);
        return "{\"type\":\"" + type + "\",\"salt\":\"" + salt + "\",\"data\":\"" + hex(cipher.Crypt(inner.getBytes(StandardCharsets.UTF_8))) + "\"}";
    }

    /**
     * Writes config.json with the password before preparing the app through AppStart, and closes
     * it by try-with-resources before any push runs. Returns the telecom shadow for checks on
     * incoming calls.
     */
    private static ShadowTelecomManager prepare() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(app.getFilesDir() + "/config.json")) {
            out.write(("{\"pushPassword\":\"" + PASSWORD + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        AppStart.fresh().grantAll();
        return shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
    }

    /**
     * Builds, creates and starts the service once with the push intent as start id 1, then idles
     * so work posted by the service has run before the assertions.
     */
    private static void deliver(Class<? extends Service> service, Intent intent) {
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        AppStart.idle();
    }

    /**
     * The push starts the service with its payload and the launcher. The phone account is not
     * enabled for calls here, so the call falls back to the app's incoming-call UI once the engine
     * reports it.
     */
    private static void assertIncomingCall(String confId) {
        AppStart run = new AppStart();
        // The push must have started a service whose intent carries payloadData, and an activity
        // of the LauncherActivity class.
        Intent started = run.shadowApp.peekNextStartedService();
        assertNotNull(started.getStringExtra("payloadData"));
        assertEquals(LauncherActivity.class.getName(), run.shadowApp.getNextStartedActivity().getComponent().getClassName());
        // After starting service and main activity, the engine-side report of the call is what
        // produces the code-25 event checked next.
        run.startServiceAndMain();
        run.service.forms_cx_report_new_incoming_call(1, confId, "+4970311234", "Ann", "", "", 4);
        assertEquals(confId, AppStart.events(25).get(0)[0]);
    }

    @Test
    public void firebaseCallPushReachesTelecomAndStartsTheApp() throws Exception {
        prepare();
        // The inner message carries conference id, number, display name and a ttl written in
        // exponent form; 2.5e+1 is 25.
        String inner = "{\"confID\":\"push-1\",\"e164\":\"+4970311234\",\"dn\":\"Ann\",\"ttl\":2.5e+1}";
        deliver(MyFirebaseMessagingService.class, new Intent().putExtra("from", "sender").putExtra("payloadData", payload("call", "s4lt", inner)));
        // The service logs that no call-capable account exists, which is the path that ends in the
        // app's own incoming-call UI.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("onMessageReceived no call capable account")));
        assertIncomingCall("push-1");
    }

    @Test
    public void huaweiCallPush() throws Exception {
        prepare();
        // This service gets the payload under the extra data instead of payloadData; an inner JSON
        // with only confID and e164 is enough.
        deliver(MyHuaweiMessagingService.class, new Intent().putExtra("data", payload("call", "h", "{\"confID\":\"push-2\",\"e164\":\"123\"}")));
        assertIncomingCall("push-2");
    }

    @Test
    public void gcmCallPush() throws Exception {
        prepare();
        // The GCM service gets payloadData like Firebase, but without a from extra.
        deliver(MyGcmListenerService.class, new Intent().putExtra("payloadData", payload("call", "g", "{\"confID\":\"push-3\",\"e164\":\"123\"}")));
        assertIncomingCall("push-3");
    }

    @Test
    public void notificationPushPostsOnTheEventsChannel() throws Exception {
        prepare();
        // A notification push posts the title and text of its inner JSON on the Phone events
        // channel, the same channel the local notifications use.
        deliver(MyFirebaseMessagingService.class, new Intent().putExtra("payloadData",
                payload("notification", "n", "{\"ref\":\"r1\",\"type\":\"ChatMessage\",\"title\":\"Bob\",\"text\":\"Hi\"}")));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Hi", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Phone events", n.getChannelId());
    }

    @Test
    public void payloadThatIsNotJsonEndsEarly() throws Exception {
        ShadowTelecomManager telecom = prepare();
        // A plain string that is not JSON is logged as such, and no incoming call reaches telecom.
        deliver(MyFirebaseMessagingService.class, new Intent().putExtra("payloadData", "not json"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("onMessageReceived payload data not json")));
        assertTrue(telecom.getAllIncomingCalls().isEmpty());
    }

    @Test
    public void tokensReachTheEngine() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // At launch, the first PHONE/PUSH-TOKEN value given to the engine is 000f followed by 32
        // lower-case hex digits.
        Object[] first = AppStart.events(1).stream().filter(e -> "PHONE/PUSH-TOKEN".equals(e[0])).findFirst().get();
        assertTrue(((String) first[1]).matches("000f[0-9a-f]{32}"));

        // Clearing the started services makes the next one the service started by the token
        // refresh. Running it with start id 2 gives a last code-1 event holding 000f plus the new
        // token.
        run.shadowApp.clearStartedServices();
        deliver(MyFirebaseMessagingService.class, new Intent().putExtra("token", "refreshed-token"));
        run.service.onStartCommand(run.shadowApp.getNextStartedService(), 0, 2);
        Object[] last = AppStart.events(1).get(AppStart.events(1).size() - 1);
        assertEquals("PHONE/PUSH-TOKEN", last[0]);
        assertEquals("000frefreshed-token", last[1]);
    }
}
