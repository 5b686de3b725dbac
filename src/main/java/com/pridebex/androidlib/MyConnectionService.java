/*
 * Runs a telecom connection service that builds VoIP connections for incoming and outgoing calls,
 * and keeps a static list of live instances so its static helpers can search every instance's
 * connections. An outgoing connection that gets no UUID, from the request extras or from
 * PhoneAndroidService's pending cxPlaceCallUUID, stays unclaimed: not incoming, in the NEW state,
 * with a null uuid. 500 ms after it is created, LauncherActivity is started with its address, and
 * 10 s after the latest such creation any still unclaimed in that instance are disconnected.
 * proceedOutgoingCall claims one by giving it a UUID, cancelOutgoingCall drops one, and
 * findConnection looks a call up by UUID.
 */
package com.pridebex.androidlib;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

import com.pridebex.phoneandroid.LauncherActivity;
import com.pridebex.phoneandroid.PhoneAndroidActivity;
import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * TargetApi only affects lint checks; the self-managed property below is still gated at run time
 * by an SDK check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class MyConnectionService extends ConnectionService {
    /**
     * Keys read from the ConnectionRequest extras in createConnection: the UUID ties a connection
     * to a call, the name becomes the caller display name and status hint, and the hold flag adds
     * both hold capabilities.
     */
    public static final String EXTRA_UUID           = "com.pridebex.phoneandroid.extra.UUID";
    public static final String EXTRA_NAME           = "com.pridebex.phoneandroid.extra.NAME";
    public static final String EXTRA_SUPPORTS_HOLD  = "com.pridebex.phoneandroid.extra.SUPPORTS_HOLD";

    /**
     * Holds every live service; onCreate adds to it and onDestroy removes from it, and every
     * static helper walks it in order.
     */
    private static ArrayList<MyConnectionService> instances             = new ArrayList<MyConnectionService>();

    /**
     * Created in onCreate, so onCreate must run before any createConnection call that schedules
     * the runnables.
     */
    private Handler mHandler;

    /**
     * Cancels unclaimed outgoing connections of this instance only, unlike the start runnable,
     * which scans all instances; the cast holds because createConnection only builds MyConnection
     * objects.
     */
    private Runnable cancel_outgoing_connections_runnable = new Runnable() {
        @Override
        public void run() {
            Collection<Connection> connections = getAllConnections();
    		Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
            	// This triple test (outgoing, NEW, no uuid) is what the file means by an unclaimed
            	// outgoing connection, and the same test is repeated in the static helpers.
            	if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) {
                    // The LOCAL cause reports the call as ended from this side before the
                    // connection is destroyed.
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                    connection.destroy();
            	}
            }
        }
    };

    /**
     * Starts LauncherActivity once for each unclaimed outgoing connection in every instance,
     * passing the dialled address as the intent data; NEW_TASK is needed because the start comes
     * from a service context.
     */
    private Runnable start_outgoing_connection_runnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < instances().size(); i++) {
                MyConnectionService connectionService =  instances().get(i);
                Collection<Connection> connections = connectionService.getAllConnections();
                Iterator<Connection> connectionsIterator = connections.iterator();
                while (connectionsIterator.hasNext()){
                    MyConnection connection = (MyConnection)connectionsIterator.next();
                    if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) 
                        startActivity(new Intent().setClass(connectionService, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION).setData(connection.getAddress()));
                }
            }
        }
    };

    public MyConnectionService() {
        super();
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnection");
        return createConnection(request, true);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.e(getString(R.string.app_name), "MyConnectionService::onCreateIncomingConnectionFailed");
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnection");
        return createConnection(request, false);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        Log.e(getString(R.string.app_name), "MyConnectionService::onCreateOutgoingConnectionFailed");
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
    }

    /**
     * Shared by both create callbacks; the returned connection goes back to the telecom framework,
     * so everything set here is what the system sees first.
     */
    private Connection createConnection(ConnectionRequest request, boolean incoming) {
        MyConnection connection = new MyConnection(getApplicationContext(), incoming);
        // Self-managed is set only when the running SDK is N_MR1 or later; older devices get a
        // plain connection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setAudioModeIsVoip(true);
        // Kept so the UUID branch below can pass a video flag, which is true for any state other
        // than audio-only.
        connection.videoState = request.getVideoState();
        connection.setExtras(request.getExtras());
        connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_MUTE);

        // With null extras the UUID, name and hold steps are all skipped, so an outgoing request
        // without extras stays unclaimed even if PhoneAndroidService holds a pending UUID.
        Bundle extras = request.getExtras();
        if (extras != null) {
            String uuid = extras.getString(EXTRA_UUID);
            
            // For outgoing calls, once the service is ready, its pending UUID is used only when
            // the extras gave none, but it is cleared in both cases, so a pending UUID is consumed
            // by at most one connection.
            if (!incoming && PhoneAndroidService.isReady()) {
                if (uuid == null) uuid = PhoneAndroidService.instance().cxPlaceCallUUID;
                PhoneAndroidService.instance().cxPlaceCallUUID = null;
            }
            if (uuid != null) connection.uuid = uuid;

            String name = extras.getString(EXTRA_NAME);

            // Same pattern for the name: the pending cxPlaceCallName fills a missing extra and is
            // always cleared afterwards.
            if (!incoming && PhoneAndroidService.isReady()) {
                if (name == null) name = PhoneAndroidService.instance().cxPlaceCallName;
                PhoneAndroidService.instance().cxPlaceCallName = null;
            }
            if (name != null) {
                connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
                // The status hint shows the same name with the app icon, and no extras bundle is
                // attached.
                connection.setStatusHints(new StatusHints(name, Icon.createWithResource(getApplicationContext(), R.drawable.icon), null));
            }

            // Hold support defaults to false when the extra is absent.
            boolean supports_hold = extras.getBoolean(EXTRA_SUPPORTS_HOLD, false);
            Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + uuid + " incoming=" + String.valueOf(incoming) + " hold=" + String.valueOf(supports_hold));
            // Both the hold and support-hold bits are added, on top of the mute bit set above.
            if (supports_hold) connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_HOLD);
            if (supports_hold) connection.setConnectionCapabilities(connection.getConnectionCapabilities() | Connection.CAPABILITY_SUPPORT_HOLD);
        }

        // Incoming calls only ring here; answering and claiming are handled in other code.
        if (incoming) {
            connection.setRinging();
        }
        else if (connection.uuid != null) {
            // An outgoing call that already has a UUID is claimed: the service is told at once,
            // with the scheme-specific part of the address (for example "123" from "tel:123") and
            // a video flag that is false only for audio-only.
            connection.setInitialized();
            if (PhoneAndroidService.isReady())
                PhoneAndroidService.instance().performStartCallAction(connection.uuid, connection.getAddress().getSchemeSpecificPart(), connection.getCallerDisplayName(), connection.videoState != VideoProfile.STATE_AUDIO_ONLY, false);
        }
        else {
            // Unclaimed outgoing path: if the service is ready its dialer flags are reset;
            // otherwise it is started, in the foreground on O and later.
            connection.setInitializing();
            if (PhoneAndroidService.isReady()) {
                PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
                PhoneAndroidService.instance().outgoingCallIntentChecked = false;
                PhoneAndroidService.choosingDialer = false;
            }
            else {
                Intent activityIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(activityIntent);
                } else {
                    startService(activityIntent);
                }
            }
            // setInitialized moves the connection to STATE_NEW, which is the state the runnables
            // and static helpers test for.
            connection.setInitialized();
            // Only the cancel timeout is reset, so it counts from the newest unclaimed connection:
            // connections made at 0 s and 3 s are both cancelled at 13 s if still unclaimed, while
            // the launcher runs twice, at 0.5 s and 3.5 s.
            mHandler.removeCallbacks(cancel_outgoing_connections_runnable);
            mHandler.postDelayed(cancel_outgoing_connections_runnable, 10000);
            mHandler.postDelayed(start_outgoing_connection_runnable, 500);
        }
        
        Log.e(getString(R.string.app_name), "MyConnectionService::createConnection " + connection.uuid + " " + connection.toString());

        return connection;
    }

    public static ArrayList<MyConnectionService> instances() {
        return instances;
    }

    /**
     * The handler binds to the looper of the thread running onCreate, and registering the instance
     * makes its connections visible to the static helpers.
     */
    @Override public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        instances.add(this);
    }

    @Override public synchronized void onDestroy() {
        instances.remove(this);
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static MyConnection findConnection(String uuid) {
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
    		Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
                if (connection.uuid != null && connection.uuid.equals(uuid)) 
                    return connection;
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static MyConnection proceedOutgoingCall(Uri address, String uuid) {
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
            Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
            	if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null && connection.getAddress().equals(address)) {
            	    connection.uuid = uuid;
            	    return connection;
            	}
            }
        }
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
            Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
            	if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) {
            	    connection.uuid = uuid;
            	    return connection;
            	}
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean cancelOutgoingCall(Uri address) {
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
    		Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
            	if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null && connection.getAddress().equals(address)) {
            	    connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            	    connection.destroy();
            	    return true;
            	}
            }
        }
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
    		Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
            	if (!connection.incoming && connection.getState() == Connection.STATE_NEW && connection.uuid == null) {
            	    connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            	    connection.destroy();
            	    return true;
            	}
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void setIncomingCallsActive() {
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
    		Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
                if (connection.isShowingIncomingCallUi) connection.setActive();
            }
        }
    }

    /**
     * Incoming connections never claimed are ended as MISSED; their notification is cancelled
     * first, unless the id is 0, which is skipped.
     */
    public static void clearUnclaimedConnections(NotificationManager notificationManager) {
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
    		Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
                if (connection.incoming && !connection.claimed) {
                    if (connection.id != 0) notificationManager.cancel(connection.id);
                    connection.setDisconnected(new DisconnectCause(DisconnectCause.MISSED));
                    connection.destroy();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isShowingIncomingCallUi() {
        for (int i = 0; i < instances().size(); i++) {
            MyConnectionService connectionService =  instances().get(i);
            Collection<Connection> connections = connectionService.getAllConnections();
    		Iterator<Connection> connectionsIterator = connections.iterator();
            while (connectionsIterator.hasNext()){
            	MyConnection connection = (MyConnection)connectionsIterator.next();
            	if (connection.isShowingIncomingCallUi) return true;
            }
        }
        return false;
    }


}
