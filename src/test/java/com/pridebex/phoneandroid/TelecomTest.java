/*
 * Robolectric tests of calls through Android telecom: ShadowTelecomManager accepts calls, and the
 * resulting MyConnection is added to a MyConnectionService the test builds itself. start()
 * launches the app, switches telecom use on through forms_cx_use, enables the registered phone
 * account and attaches the connection service to the shadow. incoming() reports a call from the
 * engine and returns its connection. Tests then drive connection callbacks and forms_cx_*
 * requests, checking connection state and disconnect cause on one side and engine events by code
 * on the other.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.pridebex.androidlib.MyConnection;
import com.pridebex.androidlib.MyConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;

/** The engine's call integration through Android's telecom; the test plays telecom's part. */
@RunWith(RobolectricTestRunner.class)
public class TelecomTest {
    /**
     * Filled in by start(); each test calls it first, because these fields are null until then.
     */
    private AppStart run;
    private ShadowTelecomManager telecom;
    private MyConnectionService connectionService;
    private PhoneAccountHandle handle;

    private void start() {
        run = AppStart.fresh().grantAll().launch();
        telecom = shadowOf((TelecomManager) run.app.getSystemService(Context.TELECOM_SERVICE));
        // Switching telecom use on registers the phone account whose handle is read next; without
        // it, get(0) on the handle list would fail.
        run.service.forms_cx_use(1, true, "", true, 2, 2);
        handle = telecom.getAllPhoneAccountHandles().get(0);
        telecom.enablePhoneAccount(handle, true);
        // The connection service is created here and attached to the shadow, so allowIncomingCall
        // and allowOutgoingCall return connections made by it.
        connectionService = Robolectric.buildService(MyConnectionService.class).create().get();
        telecom.setConnectionService(connectionService);
    }

    private MyConnection incoming(String uuid) {
        run.service.forms_cx_report_new_incoming_call(1, uuid, "+4970311234", "Ann", "", "", 4);
        // The engine's report only reaches the shadow as a pending incoming call. Allowing it
        // yields the MyConnection, and addExistingConnection ties it to the account handle.
        MyConnection connection = (MyConnection) telecom.allowIncomingCall(telecom.getLastIncomingCall());
        connectionService.addExistingConnection(handle, connection);
        return connection;
    }

    @Test
    public void phoneAccountFollowsTheEngine() {
        start();
        assertEquals(MyConnectionService.class.getName(), handle.getComponentName().getClassName());
        // Switching telecom use off removes the phone account again.
        run.service.forms_cx_use(1, false, "", true, 2, 2);
        assertEquals(0, telecom.getAllPhoneAccountsCount());
    }

    @Test
    public void incomingCallIsShownAnsweredHeldAndEnded() {
        start();
        MyConnection connection = incoming("in-1");
        assertEquals("in-1", connection.uuid);
        assertEquals(Connection.STATE_RINGING, connection.getState());

        // Each callback becomes an engine event carrying the uuid: showing the UI under code 25,
        // answer under 18, hold then unhold under 20 with true then false, and DTMF under 23 with
        // the digit as a string.
        connection.onShowIncomingCallUi();
        assertArrayEquals(new Object[] { "in-1" }, AppStart.events(25).get(0));

        connection.onAnswer();
        assertArrayEquals(new Object[] { "in-1" }, AppStart.events(18).get(0));
        connection.onHold();
        connection.onUnhold();
        assertArrayEquals(new Object[] { "in-1", true }, AppStart.events(20).get(0));
        assertArrayEquals(new Object[] { "in-1", false }, AppStart.events(20).get(1));
        connection.onPlayDtmfTone('5');
        assertArrayEquals(new Object[] { "in-1", "5" }, AppStart.events(23).get(0));

        // Engine-side requests move the connection: hold gives STATE_HOLDING, and end gives
        // STATE_DISCONNECTED with a LOCAL cause.
        run.service.forms_cx_request_set_held_call(1, "in-1", true);
        assertEquals(Connection.STATE_HOLDING, connection.getState());
        run.service.forms_cx_request_end_call(1, "in-1");
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
    }

    @Test
    public void rejectedCallEndsTheConnection() {
        start();
        MyConnection connection = incoming("in-2");
        // Rejecting reports code 19 with the uuid and 0, and disconnects with a REJECTED cause.
        connection.onReject();
        assertArrayEquals(new Object[] { "in-2", 0 }, AppStart.events(19).get(0));
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
    }

    @Test
    public void outgoingCallDialsConnectsAndEndsRemotely() throws InterruptedException {
        start();
        run.service.forms_cx_request_start_call(1, "out-1", "+497031", "Bob", false);
        // The start request reaches the shadow as a pending outgoing call. Its code-17 event
        // carries id, number, the display name with (Phone) appended, and false.
        MyConnection connection = (MyConnection) telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
        connectionService.addExistingConnection(handle, connection);
        assertArrayEquals(new Object[] { "out-1", "+497031", "Bob (Phone)", false }, AppStart.events(17).get(0));

        // Connecting maps to STATE_DIALING and connected to STATE_ACTIVE.
        run.service.forms_cx_report_outgoing_call_connecting(1, "out-1");
        assertEquals(Connection.STATE_DIALING, connection.getState());
        run.service.forms_cx_report_outgoing_call_connected(1, "out-1");
        assertEquals(Connection.STATE_ACTIVE, connection.getState());

        // A call younger than 2 s is ended by the delayed clean-up, with the cause of its state.
        run.service.forms_cx_report_call_ended(1, "out-1", 2);
        // Thread.sleep moves the wall clock on by 2.1 s and idleFor moves the paused main looper
        // on by 3 s, so both time bases pass 2 s before the cause is read. The reported end code 2
        // yields REMOTE.
        Thread.sleep(2100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(DisconnectCause.REMOTE, connection.getDisconnectCause().getCode());
    }

    @Test
    public void audioRouteChangeReachesTheAudioManager() {
        start();
        MyConnection connection = incoming("in-3");
        // The activity is paused and forms state updated before the audio changes. Moving from
        // earpiece to speaker must turn the speakerphone on and record a requestRestartDsp call on
        // the native engine.
        run.activityController.pause();
        run.service.update_forms_state();
        AppStart.idle();
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_ALL));
        connection.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_ALL));
        assertTrue(((AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(nativeengine.NativeEngine.calls.contains("requestRestartDsp"));
    }

    @Test
    public void unknownCallGivesAnError() {
        start();
        // Ending a call the service does not know yields a code-24 event with the id and 7.
        run.service.forms_cx_request_end_call(1, "no-such-call");
        assertArrayEquals(new Object[] { "no-such-call", 7 }, AppStart.events(24).get(0));
    }
}
