/*
 * Represents one call to the Android telecom framework and relays telecom callbacks to
 * PhoneAndroidService, keyed by the uuid field. Answer, hold, unhold and DTMF are forwarded only
 * while PhoneAndroidService.isReady(), and the telecom state is updated either way. Reject,
 * disconnect and abort report the end through the static performEndCallAction, mark the connection
 * disconnected and destroy it. Below Android 8, entering the ringing state schedules the
 * incoming-call UI after 800 ms, and any later state cancels it. Route changes between speaker and
 * earpiece or wired audio are reported as a speaker on/off flag.
 */
package com.pridebex.androidlib;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.VideoProfile;
import android.util.Log;

import com.pridebex.phoneandroid.PhoneAndroidService;
import com.pridebex.phoneandroid.R;

public class MyConnection extends Connection {

	public String uuid;
	/**
	 * Value returned by performShowIncomingCallUi and passed back to performEndCallAction when the
	 * call ends; stays 0 if the UI was never shown through the service.
	 */
	public int id;
	
	public int videoState;
	/**
	 * Last route seen by onCallAudioStateChanged; null until the first report, so the first report
	 * never counts as a route change.
	 */
	public CallAudioState audioState;
	public Context context;
    public boolean dialing;
    /**
     * Set once the call reaches STATE_ACTIVE; nothing in this class clears it.
     */
    public boolean connected;
    public boolean incoming;
    public boolean claimed;
    /**
     * Set when onShowIncomingCallUi runs so the delayed runnable does not show the UI a second
     * time; cleared by any state other than ringing.
     */
    public boolean isShowingIncomingCallUi;
    /**
     * Created lazily on the thread of the first ringing callback and bound to that thread's
     * looper.
     */
    private Handler handler;

    public MyConnection(Context context, boolean incoming) {
		this.context = context;
		this.incoming = incoming;
		this.isShowingIncomingCallUi = false;
		this.id = 0;
    }
    
    @Override
    public void onStateChanged(final int state) {
		super.onStateChanged(state);
		Log.e(context.getString(R.string.app_name), "MyConnection::onStateChanged " + uuid + " state=" + Connection.stateToString(state));
		/*
		 * On Android 8+ showing an Incoming Call UI is ever done by the telecom service, 
		 * our own code will not create the UI but use the system ui.
		 */
		if (state == STATE_RINGING) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (handler == null)
					handler = new Handler();
				// If the connection leaves ringing within the 800 ms, the removeCallbacks below
				// drops the runnable before it fires.
				handler.postDelayed(showIncomingCallUiRunnable, 800);
			}
		}
		else if (isShowingIncomingCallUi)
			isShowingIncomingCallUi = false;
		// Any state but ringing cancels a pending delayed UI; for example, answering 500 ms after
		// ringing means the runnable posted at ringing never runs.
		if (state != STATE_RINGING && handler != null)
			handler.removeCallbacks(showIncomingCallUiRunnable);
		if (state == STATE_ACTIVE)
			connected = true;
    }
    
    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
		Log.e(context.getString(R.string.app_name), "MyConnection::onCallAudioStateChanged " + uuid + " state=" + state.toString());
		// Only moves across the speaker boundary count. Earpiece, wired headset or
		// wired-or-earpiece to speaker reports true, and speaker to any of those reports false.
		// Earpiece to wired headset reports nothing.
		if (audioState != null && 
			((state.getRoute() == CallAudioState.ROUTE_SPEAKER && 
			(audioState.getRoute() == CallAudioState.ROUTE_EARPIECE || audioState.getRoute() == CallAudioState.ROUTE_WIRED_HEADSET || audioState.getRoute() == CallAudioState.ROUTE_WIRED_OR_EARPIECE)) ||
			((state.getRoute() == CallAudioState.ROUTE_EARPIECE || state.getRoute() == CallAudioState.ROUTE_WIRED_HEADSET || state.getRoute() == CallAudioState.ROUTE_WIRED_OR_EARPIECE) &&
			audioState.getRoute() == CallAudioState.ROUTE_SPEAKER))) {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().performAudioRouteChanged(uuid, state.getRoute() == CallAudioState.ROUTE_SPEAKER);
		}
		// Stored even when the service is not ready, so the next comparison is against the latest
		// route.
		audioState = state;
    }
    
    @Override
    public void onShowIncomingCallUi() {
		Log.e(context.getString(R.string.app_name), "MyConnection::onShowIncomingCallUi " + uuid);
		isShowingIncomingCallUi = true;
		// Without a ready service, id keeps its previous value. The address passed is the URI's
		// scheme-specific part, e.g. the number after "tel:".
		if (PhoneAndroidService.isReady())
			id = PhoneAndroidService.instance().performShowIncomingCallUi(uuid, getAddress() != null ? getAddress().getSchemeSpecificPart() : null, getCallerDisplayName());
	}

    /**
     * Runs on the handler after the delay. The incoming check keeps outgoing connections from
     * showing the incoming UI, and the flag check keeps the UI from being shown twice.
     */
    private Runnable showIncomingCallUiRunnable = new Runnable() {
    	@Override
    	public void run() {
    		if (incoming && !isShowingIncomingCallUi)
    			onShowIncomingCallUi();
		}
    };
    
    @Override
    public void onHold() {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().performSetHeldCallAction(uuid, true);
        // The telecom state changes even when the service is not ready.
        setOnHold();
    }

    @Override
    public void onUnhold() {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().performSetHeldCallAction(uuid, false);
        setActive();
    }

    /**
     * Call during live conversation.
     * @param digit The DTMF digit.
     */
    @Override
    public void onPlayDtmfTone(char digit) {
    	if (PhoneAndroidService.isReady())
    		PhoneAndroidService.instance().performPlayDTMFCallAction(uuid, digit);
    }

    /**
     * Stopping a DTMF tone and continuing post-dial are accepted without any action.
     */
    @Override
    public void onStopDtmfTone() {
    }

    @Override
    public void onPostDialContinue(boolean proceed) {
    }

    @Override
    public void onAnswer(int videoState) {
		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().performAnswerCallAction(uuid);
        // setActive moves the connection to STATE_ACTIVE, which the framework reports back through
        // onStateChanged, setting connected.
        setActive();
    }

    @Override
    public void onAnswer() {
        // The no-argument answer is treated as audio-only, and the overload ignores the video
        // state.
        onAnswer(VideoProfile.STATE_AUDIO_ONLY);
    }

    @Override
    public void onReject(String replyMessage) {
		Log.e(context.getString(R.string.app_name), "MyConnection::onReject " + uuid);
    	// Called without the isReady check used elsewhere. REJECTED here distinguishes this end
    	// from the LOCAL cause used by disconnect and abort.
    	PhoneAndroidService.performEndCallAction(context, uuid, DisconnectCause.REJECTED, id);
    	setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
		// destroy comes after setDisconnected so telecom sees the final cause before the
		// connection is released.
		destroy();
    };

    @Override
    public void onReject() {
        onReject(null);
    }

    @Override
	public void onDisconnect() {
		Log.e(context.getString(R.string.app_name), "MyConnection::onDisconnect " + uuid);
    	PhoneAndroidService.performEndCallAction(context, uuid, DisconnectCause.LOCAL, id);
    	setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
		destroy();
    }

    @Override
    public void onAbort() {
		Log.e(context.getString(R.string.app_name), "MyConnection::onAbort " + uuid);
    	PhoneAndroidService.performEndCallAction(context, uuid, DisconnectCause.LOCAL, id);
		setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
		destroy();
    }
    
    @Override
    public void	onCallEvent(String event, Bundle extras) {
		// This and the callbacks below are only logged and change no state.
		Log.e(context.getString(R.string.app_name), "MyConnection::onCallEvent " + uuid + " " + event);
    }
    
    @Override
    public void	onDeflect(Uri address) {
		Log.e(context.getString(R.string.app_name), "MyConnection::onDeflect " + uuid);
    }
    
    @Override
    public void	onExtrasChanged(Bundle extras) {
		Log.e(context.getString(R.string.app_name), "MyConnection::onExtrasChanged " + uuid);
    }
    
    @Override
    public void	onHandoverComplete() {
		Log.e(context.getString(R.string.app_name), "MyConnection::onHandoverComplete " + uuid);
    }
    
    @Override
    public void	onPullExternalCall() {
		Log.e(context.getString(R.string.app_name), "MyConnection::onPullExternalCall " + uuid);
    }
    
    @Override
    public void	onSeparate() {
		Log.e(context.getString(R.string.app_name), "MyConnection::onSeparate " + uuid);
    }
    

}
