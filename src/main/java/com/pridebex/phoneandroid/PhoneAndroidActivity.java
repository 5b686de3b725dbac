/*
 * Hosts a web user interface and keeps the window, screen, wake locks and media button in step
 * with call state that lives on PhoneAndroidService. WebViews are stacked inside main_layout ahead
 * of one invisible TextureView that stays the last child, so the top-most WebView sits at
 * getChildCount() - 2 and the first one at index 0. Service events enter through the public on...
 * methods, most of which post a Runnable to mHandler, so the service's hook, headset and
 * speakerphone flags change on the handler's thread in arrival order. onCreate starts the service,
 * builds the layout and checks permissions; onPermissionGranted then publishes instance and
 * replays the service's current state. Proximity blanking is static and shared across activities
 * through two sets, the last sensor reading and a single sensor listener.
 */
package com.pridebex.phoneandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.KeyChain;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pridebex.androidlib.ExitReceiver;
import com.pridebex.androidlib.MyUncaughtExceptionHandler;
import com.pridebex.androidlib.RemoteControlReceiver;
import com.pridebex.androidlib.UpdateAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PhoneAndroidActivity extends Activity
{
	// Variables
	private Handler mHandler;

	/**
	 * The four screen and CPU wake locks are created once in onCreate and reused;
	 * presentationWakeLock is always taken with a timeout so it lapses by itself.
	 */
	private PowerManager powerManager;
	private PowerManager.WakeLock presentationWakeLock;
	private PowerManager.WakeLock communicationWakeLock;
	private PowerManager.WakeLock dimmedWakeLock;
	private PowerManager.WakeLock brightWakeLock;
	/**
	 * Not created separately: on_display_on_if_charging points it at brightWakeLock, at
	 * dimmedWakeLock or at null, depending on the service's display_on_if_charging setting.
	 */
	private PowerManager.WakeLock chargingWakeLock;

	private AudioManager audioManager;
	/**
	 * Component handed to AudioManager through the reflected register and unregister methods;
	 * remoteControlReceiver is the instance registered for ACTION_MEDIA_BUTTON broadcasts.
	 */
	private ComponentName remoteControlResponder;
	private RemoteControlReceiver remoteControlReceiver;
	/**
	 * Guards registerRemoteControl and unregisterRemoteControl so the receiver is registered at
	 * most once and never unregistered twice.
	 */
	private boolean remoteControlReceiverRegistered;

	/**
	 * Local mirror of the service's communicationUp, kept so onCommunicationStart and
	 * onCommunicationEnd acquire and release communicationWakeLock only on real transitions.
	 */
	private boolean communicationUp;
	/**
	 * When callsToDisplay and messagesToDisplay are both false, the end runnables drop the
	 * keyguard flags; when either is true, setInfrontofKeyguard is reapplied.
	 */
	private boolean callsToDisplay;
	private boolean activeCallsToDisplay;
	private boolean messagesToDisplay;

	/**
	 * activityStateActive is true between onResume or onPermissionGranted and onPause or
	 * onDestroy; the pause-duration logic reads it to decide whether the WebView has been idle.
	 */
	public boolean activityStateActive, unexpectedInCommunication;
	public static boolean statusBarHidden;
	/**
	 * restrictedUse holds the keyguard's restricted-input state taken at call presentation;
	 * lockedPresentation records whether the call was presented on a locked, unplugged, dark
	 * screen.
	 */
	public boolean restrictedUse, lockedPresentation;
	private boolean callPresentation;

	/**
	 * Set in onPermissionGranted and cleared in onDestroy; static helpers and WebView callbacks
	 * reach the live activity through it, so it is null before permissions complete.
	 */
	static PhoneAndroidActivity instance;
	/**
	 * Physical pixels of the shorter screen side, worked out in onCreate.
	 */
	private int smallestScreenWidthPx;

	/**
	 * Holds the text of the toast on screen; show_toast_runnable clears it 2 seconds after the
	 * last show_toast call.
	 */
	public String toast_text;
	private Toast toast;

	public boolean log_browser;
	String headset_cmd;
	private String new_outgoing_call_address;

	/**
	 * WebView removal is deferred by one step: a removed view is parked here and destroyed only
	 * when the next one is removed; destroyed_webview keeps a reference to the one just destroyed.
	 */
	private WebView removed_webview;
	private WebView destroyed_webview;
	/**
	 * Both are in seconds; webviewPauseDuration is how long the WebView has been idle and is
	 * compared against 240 and 270 s to decide between finishing and reloading.
	 */
	public Long webviewPauseDuration, onPauseTimestamp;

	/**
	 * Copied from the service in on_webserver_started; the download listener uses both to rewrite
	 * download URLs from the loaded origin onto start_fix_cert_url's origin.
	 */
	private String start_fix_cert_url = "";
	private String url_to_load = "";

	/**
	 * DER bytes of the certificate decoded from the service's base64 cert_string; when the server
	 * presents exactly this certificate, onReceivedSslError proceeds.
	 */
	private byte[] pinnedCertBytes;

	/**
	 * Looked up once by the static initializer; each stays null when AudioManager has no such
	 * method, in which case only the broadcast receiver registration takes effect.
	 */
	private static Method mRegisterMediaButtonEventReceiver;
	private static Method mUnregisterMediaButtonEventReceiver;

	/**
	 * Top padding given to the content view whenever the window is switched to full screen, by
	 * proximity blanking or by setStatusBarAppearance.
	 */
	public static int fullScreenPadding;
	/**
	 * Set while proximity blanking holds the window full screen; setStatusBarAppearance leaves the
	 * window flags alone while it is true.
	 */
	public static boolean isFullScreen;

	/**
	 * Request codes routed by onActivityResult; ACTIVITY_RESULT_ENABLE_PHONE_ACCOUNT (4) is
	 * declared further down.
	 */
	public static final int ACTIVITY_RESULT_OVERLAYING_PERMISSION = 5;
	private static final int ACTIVITY_RESULT_INSTALL_LOCALHOST_CA = 3;
	private static final int ACTIVITY_RESULT_SELECT_FILE = 2;
	private static final int ACTIVITY_RESULT_UPLOAD_FILE = 1;

	/**
	 * Action and extras for the contacts app's show-or-create screen, used by on_new_contact.
	 */
	private static final String ACTION_SHOW_OR_CREATE_CONTACT = "com.android.contacts.action.SHOW_OR_CREATE_CONTACT";
	private static final String EXTRA_CREATE_DESCRIPTION = "com.android.contacts.action.CREATE_DESCRIPTION";
	private static final String EXTRA_FORCE_CREATE = "com.android.contacts.action.FORCE_CREATE";
	private static final String EXTRA_NAME = "name";

	/**
	 * Broadcast action set by scheduleExitAlarm on an intent addressed to ExitReceiver.
	 */
	public static final String exitAlarmIntent = "com.pridebex.clientandroid.EXIT_ALARM";

	/**
	 * Posted by onRemoteControl after it flips the hook state, so the proximity sensor and
	 * media-button registration follow the new state.
	 */
	private Runnable remoteControlRunnable = new Runnable() {
		@SuppressWarnings("CatchMayIgnoreException")
		public void run() {
			updateProximitySensor();
		}
	};

	/**
	 * Runs when the service starts presenting a call: it captures whether the keyguard restricts
	 * input, forces any earlier off-hook state back on-hook, and clears the headset and
	 * speakerphone switches.
	 */
	private Runnable callPresentationStartRunnable = new Runnable() {
		public void run() {
			KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
			restrictedUse = keyguardManager.inKeyguardRestrictedInputMode();
			lockedPresentation = needs_locked_presentation();

			if (PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				trc("onCallPresentationStart: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
			}

			PhoneAndroidService.instance().speakerphoneSwitched = false;
			PhoneAndroidService.instance().headsetSwitched = false;

			// The callPresentation guard makes the wake-up, media-button registration and keyguard
			// override happen once per presentation even if the start event is posted repeatedly.
			if (!callPresentation) {
				callPresentation = true;
				presentationWakeLock.acquire(10 * 1000);
				registerRemoteControl();
				PhoneAndroidService.instance().dtmfActive = false;

				setInfrontofKeyguard();
				// Non-forced stop: if the sensor currently reads near, the activity moves to the
				// stopped set and stays blanked until a far reading arrives.
				stopProximitySensorForActivity(instance(), false);
			}
		}
	};

	/**
	 * Runs when call presentation ends; hook state is reset only if the presentation was still
	 * active and the call had been picked up.
	 */
	private Runnable callPresentationEndRunnable = new Runnable() {
		public void run() {
			lockedPresentation = false;

			if (callPresentation) {
				callPresentation = false;

				if (PhoneAndroidService.instance().hookstateOffhook) {
					PhoneAndroidService.instance().headsetSwitched = false;
					PhoneAndroidService.instance().speakerphoneSwitched = false;
					PhoneAndroidService.instance().hookstateOffhook = false;
					PhoneAndroidService.instance().speakerphoneEnabled = false;
					PhoneAndroidService.instance().microphoneMuted = false;
					trc("onCallPresentationEnd: ONHOOK");
					PhoneAndroidService.instance().dtmfActive = false;
				}

				// With nothing left to show, the window goes back behind the keyguard and the
				// pending 10-second restricted-use recheck is dropped.
				if (!callsToDisplay && !messagesToDisplay) {
					restrictedUse = false;
					mHandler.removeCallbacks(check_restricted_use_runnable);
					setBehindKeyguard();
				}

				updateProximitySensor();
			}
		}
	};

	/**
	 * Armed for 10 seconds by check_restricted_use while the keyguard restricts input; it puts the
	 * window back in front of the keyguard.
	 */
	private Runnable check_restricted_use_runnable = new Runnable() {
		public void run() {
			setInfrontofKeyguard();
		}
	};

	/**
	 * Handset pickup: clears the presentation flags and marks the service off-hook; the 10-second
	 * wake-up happens only on the on-hook to off-hook transition.
	 */
	private Runnable handsetStartRunnable = new Runnable() {
		public void run() {
			callPresentation = false;
			lockedPresentation = false;

			if (!PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				presentationWakeLock.acquire(10 * 1000);
			}

			setInfrontofKeyguard();
			updateProximitySensor();
		}
	};

	/**
	 * Goes on-hook only when the call was not taken by headset or speakerphone, because those
	 * paths reset the hook in their own end runnables.
	 */
	private Runnable handsetEndRunnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && !PhoneAndroidService.instance().speakerphoneSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				trc("onHandsetEnd: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
			}

			if (!callsToDisplay && !messagesToDisplay) {
				restrictedUse = false;
				mHandler.removeCallbacks(check_restricted_use_runnable);
				setBehindKeyguard();
			}

			updateProximitySensor();
		}
	};

	/**
	 * Speakerphone start cancels any headset switch; the off-hook, wake-up, keyguard and proximity
	 * changes run only the first time, while speakerphoneSwitched is still false.
	 */
	private Runnable speakerphoneStartRunnable = new Runnable() {
		public void run() {
			callPresentation = false;
			lockedPresentation = false;
			PhoneAndroidService.instance().headsetSwitched = false;

			if (!PhoneAndroidService.instance().speakerphoneSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				PhoneAndroidService.instance().speakerphoneSwitched = true;
				presentationWakeLock.acquire(10 * 1000);

				setInfrontofKeyguard();
				updateProximitySensor();
			}
		}
	};

	/**
	 * Hangs up only when the call is off-hook through the speakerphone; the keyguard and proximity
	 * updates run in every case.
	 */
	private Runnable speakerphoneEndRunnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.instance().speakerphoneSwitched && PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				PhoneAndroidService.instance().speakerphoneSwitched = false;
				trc("onSpeakerphoneEnd: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
			}

			if (!callsToDisplay && !messagesToDisplay) {
				restrictedUse = false;
				mHandler.removeCallbacks(check_restricted_use_runnable);
				setBehindKeyguard();
			}

			updateProximitySensor();
		}
	};

	/**
	 * On API 11 and above with the service ready, an unplugged headset clears headsetSwitched and
	 * the new presence is reported to the service.
	 */
	private Runnable headsetChangeRunnable = new Runnable() {
		@SuppressLint("InlinedApi")
		public void run() {
			if (Build.VERSION.SDK_INT >= 11 && PhoneAndroidService.isReady()) {
				if (!PhoneAndroidService.instance().headsetPresent && PhoneAndroidService.instance().headsetSwitched) {
					PhoneAndroidService.instance().headsetSwitched = false;
					trc("onHeadsetChange: ONHOOK/OFFHOOK");
				}

				if (Build.VERSION.SDK_INT >= 11)
					PhoneAndroidService.instance().forms_event_headset_plugged(PhoneAndroidService.instance().headsetPresent);
			}

			// The proximity update needs the service, so it is skipped while the service is not
			// ready.
			if (PhoneAndroidService.isReady())
				updateProximitySensor();
		}
	};

	/**
	 * A headset button hangs up only a call that was taken by the headset; the hook event is
	 * reported to the service either way.
	 */
	private Runnable headsetHangupRunnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.instance().hookstateOffhook && PhoneAndroidService.instance().headsetSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				PhoneAndroidService.instance().headsetSwitched = false;
				trc("onHeadsetHangup: HEADSET/ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
				updateProximitySensor();
			}

			PhoneAndroidService.instance().forms_event_headset_hook();
		}
	};

	/**
	 * A headset button picks up only while a call is presented, the headset is enabled and the
	 * line is on-hook; the hook event is reported either way.
	 */
	private Runnable headsetPickupRunnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.instance().callPresentation && PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				trc("onHeadsetPickup: OFFHOOK");

				if (!PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = true;
			}

			PhoneAndroidService.instance().forms_event_headset_hook();
		}
	};

	private Runnable headsetVendorEventRunnable = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Mirror of speakerphoneStartRunnable for the headset: it cancels any speakerphone switch and
	 * takes the call off-hook once through the headset.
	 */
	private Runnable headsetStartRunnable = new Runnable() {
		public void run() {
			callPresentation = false;
			lockedPresentation = false;
			PhoneAndroidService.instance().speakerphoneSwitched = false;

			if (!PhoneAndroidService.instance().headsetSwitched) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				PhoneAndroidService.instance().headsetSwitched = true;
				presentationWakeLock.acquire(10 * 1000);

				setInfrontofKeyguard();
				updateProximitySensor();
			}
		}
	};

	/**
	 * Unlike the handset and speakerphone ends, the keyguard and proximity updates here run only
	 * when a headset call was actually hung up.
	 */
	private Runnable headsetEndRunnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.instance().headsetSwitched && PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				PhoneAndroidService.instance().headsetSwitched = false;
				trc("onHeadsetEnd: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;

				if (!callsToDisplay && !messagesToDisplay) {
					restrictedUse = false;
					mHandler.removeCallbacks(check_restricted_use_runnable);
					setBehindKeyguard();
				}

				updateProximitySensor();
			}
		}
	};

	private Runnable uploadChangeRunnable = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Static so it survives activity recreation; set just before requestPermissions and cleared in
	 * onPermissionGranted, which also asks the service to enable the phone account while it is
	 * set.
	 */
	static boolean requestingPermissions;

	/**
	 * Runs UpdateAsyncTask on the firmware file kept in the application's files directory.
	 */
	private Runnable onResetNotifyUploadRunnable = new Runnable() {
		public void run() {
			UpdateAsyncTask updateAsyncTask = new UpdateAsyncTask();
			updateAsyncTask.setContext(getApplicationContext());
			updateAsyncTask.execute(getApplicationContext().getFilesDir() + "/" + PhoneAndroidService.FIRMWARE_FILE_NAME);
		}
	};

	private Runnable onResetNotifyFinishRunnable = new Runnable() {
		public void run() {
			finish();
		}
	};

	private Runnable onUserPresentRunnable = new Runnable() {
		public void run() {
			update_restricted_use();
		}
	};

	private Runnable onScreenOnOffRunnable = new Runnable() {
		public void run() {
			update_restricted_use();
		}
	};

	/**
	 * With a real sensor this only hides the navigation bar again after a touch brought it back;
	 * without a sensor it re-locks the screen through proximityLock.
	 */
	private Runnable proximityLockRunnable = new Runnable() {
		public void run() {
			if (sProximitySensor != null) {
				if (Build.VERSION.SDK_INT >= 14)
					PhoneAndroidActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else
				proximityLock(instance());
		}
	};

	/**
	 * Dials the address parsed by new_outgoing_call; posting keeps the dial after the current
	 * intent handling returns.
	 */
	private Runnable new_outgoing_call_runnable = new Runnable() {
		public void run() {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().dialContact(new_outgoing_call_address, "", 0);
		}
	};

	private Runnable registrationStateRunnable = new Runnable() {
		public void run() {
		}
	};

	/**
	 * Posted with a 3-second delay when a dial intent arrives before registration is up; if
	 * registrationState has not handled it by then, the call is cancelled.
	 */
	private Runnable outgoingCallIntentRunnable = new Runnable() {
		public void run() {
			new_outgoing_call_failed();
		}
	};

	/**
	 * Clears toast_text once the toast has been up for 2 seconds without a newer show_toast.
	 */
	private Runnable show_toast_runnable = new Runnable() {
		public void run() {
			toast_text = null;
		}
	};

	/**
	 * Posted by onKeyDown for the back key and removed by onKeyUp and onKeyLongPress, so it fires
	 * only if back is still held with no key-up or long-press callback after 3.5 seconds.
	 */
	private Runnable back_long_press_runnable = new Runnable() {
		public void run() {
			/* when back is held for 3.5 seconds, send the shutdown event */
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().forms_event_shutdown(true);
		}
	};

	/**
	 * Parked here while the certificate install activity runs, then proceeded or cancelled in
	 * onActivityResult; nothing shown sets it back to null, so the install prompt is attempted at
	 * most once per activity.
	 */
	private SslErrorHandler sslErrorHandler;

	/**
	 * Pending file-chooser callbacks; each is answered and cleared in onActivityResult.
	 */
	private ValueCallback<Uri> value_callback_upload_file = null;
	private ValueCallback<Uri[]> value_callback_select_file = null;

    /**
     * Shared by every WebView created in add_webview.
     */
    private WebViewClient webViewClient = new WebViewClient() {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;
			trc("shouldOverrideUrlLoading");

			Uri uri = Uri.parse(url);

			// mailto, tel, sip and im links are handed to other apps as intents; when parsing
			// fails or no app handles them, control falls through and the WebView loads the link
			// itself.
			if (MailTo.isMailTo(url) || uri.getScheme().equalsIgnoreCase("tel") || uri.getScheme().equalsIgnoreCase("sip") || uri.getScheme().equalsIgnoreCase("im")) {
				try {
		            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
	    	        view.getContext().startActivity(intent);
					return handled;
	        	}
				catch (URISyntaxException e) {
				}
				catch (ActivityNotFoundException e) {
				}
        	}

			if (uri.getScheme().equalsIgnoreCase("browsehttp") || uri.getScheme().equalsIgnoreCase("browsehttps")) {
		        try {
		            Intent intent = Intent.parseUri(url.substring(6), Intent.URI_INTENT_SCHEME);
	    	        view.getContext().startActivity(intent);
					return handled;
	        	}
				catch (URISyntaxException e) {
				}
        	}
	    	// false lets the WebView load any other URL in place.
	    	return false;
	    }
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    	// The raw resource localhostca is parsed as X.509 and passed to the KeyChain install
	    	// screen; the request code routes the user's answer to onActivityResult, which
	    	// proceeds or cancels the parked handler.
	    	if (Integer.parseInt(Build.VERSION.SDK) <= 23 && sslErrorHandler == null) {
		    	sslErrorHandler = handler;
		    	try {
			    	Intent intent = KeyChain.createInstallIntent();
			    	InputStream is = getResources().openRawResource(getResources().getIdentifier("localhostca", "raw", getPackageName()));
			    	byte[] bytes = CertificateFactory.getInstance("X.509").generateCertificate(is).getEncoded();
					intent.putExtra(KeyChain.EXTRA_CERTIFICATE, bytes);
					intent.putExtra(KeyChain.EXTRA_NAME, "Localhost CA");
					startActivityForResult(intent, ACTIVITY_RESULT_INSTALL_LOCALHOST_CA);
		    		return;
					} catch (CertificateException e) {
				}
			}

			// The saved and server certificates are both rebuilt from DER bytes; if either fails
			// to parse it stays null, and the pin comparison below cannot succeed.
			Certificate savedCert = null;
			Certificate serverCert = null;

			if (pinnedCertBytes != null) {
				try {
					savedCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pinnedCertBytes));
				} catch (CertificateException e) {
				}
			}

			// SslCertificate.saveState stores the certificate's DER bytes under this key; without
			// them serverCert stays null.
			byte[] serverCertBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
			if (serverCertBytes != null) {
				try {
					serverCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(serverCertBytes));
				} catch (CertificateException e) {
				}
			}

			// Pin match: when the server presents exactly the certificate from cert_string, the
			// load goes on without consulting any trust store.
			if (savedCert != null && savedCert.equals(serverCert))
				handler.proceed();
			else
			try {
				// Initialising with a null KeyStore selects the platform's default trust store;
				// checkServerTrusted throws CertificateException when the single certificate does
				// not chain to it.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				KeyStore ks = null;
				tmf.init(ks);
				X509TrustManager tm = (X509TrustManager)tmf.getTrustManagers()[0];
				X509Certificate[] cer = { (X509Certificate) serverCert };
				tm.checkServerTrusted(cer, "RSA");
				// the trust manager checks the chain alone: a wrong host name or date still cancels
				if (error.getPrimaryError() == SslError.SSL_UNTRUSTED && !error.hasError(SslError.SSL_IDMISMATCH) && !error.hasError(SslError.SSL_EXPIRED) && !error.hasError(SslError.SSL_NOTYETVALID))
					handler.proceed();
				else
					super.onReceivedSslError(view, handler, error);
		    } catch (NoSuchAlgorithmException | KeyStoreException | IllegalArgumentException | CertificateException e) {
			    // Falling back to the default WebViewClient behaviour cancels the load.
			    super.onReceivedSslError(view, handler, error);
			}
		}
		@TargetApi(Build.VERSION_CODES.O)
	    @Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			trc("onRenderProcessGone " + detail.didCrash() + " " + detail.rendererPriorityAtExit());
			FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);

		    remove_webview(view);

			if (main_layout.getChildCount() == 1 && PhoneAndroidService.isReady())
				on_webserver_started();

			return true;
		}
  	};

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private DownloadListener downloadListener = new DownloadListener() {
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
				try {
					// The file name is guessed first without a MIME type, then with it; if neither
					// guess has an extension, ".txt" is added so the extension table below has
					// something to match.
					String filename = URLUtil.guessFileName(url, contentDisposition, null);

					if (!filename.contains("."))
						if (!(filename = URLUtil.guessFileName(url, contentDisposition, mimetype)).contains("."))
							filename += ".txt";

					int i;
					for (i = 8; i < url_to_load.length() && url_to_load.charAt(i) != '/'; i++);

					if (url.length() > i && url.substring(0, i + 1).equals(url_to_load.substring(0, i + 1))) {
						int j;
						for (j = 8; j < start_fix_cert_url.length() && start_fix_cert_url.charAt(j) != '/'; j++);
						url = start_fix_cert_url.substring(0, j + 1) + url.substring(i + 1);
					}

					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();

					if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
						if ((i = url.indexOf("://")) == -1)
							url = "http://" + url;
						else
							url = ((scheme.equalsIgnoreCase("https")) ? "https" : "http") + url.substring(i);
					}

					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

					String ext;
					// The extension is the lower-cased text after the last dot; e.g. "Report.PDF"
					// gives "pdf".
					if ((i = filename.lastIndexOf(".")) >= 0)
						ext = filename.substring(i + 1).toLowerCase();
					else
						ext = "";

					// A known extension overrides the MIME type reported by the WebView; any other
					// extension keeps the reported type.
					if (ext.equals("htm") || ext.equals("html"))
						mimetype = "text/html";
					else if (ext.equals("js"))
						mimetype = "text/javascript";
					else if (ext.equals("css"))
						mimetype = "text/css";
					else if (ext.equals("png"))
						mimetype = "image/png";
					else if (ext.equals("svg"))
						mimetype = "image/svg+xml";
					else if (ext.equals("ttf"))
						mimetype = "application/octet-stream";
					else if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jiff") || ext.equals("jfif"))
						mimetype = "image/jpeg";
					else if (ext.equals("gif"))
						mimetype = "image/gif";
					else if (ext.equals("mp1") || ext.equals("mp2") || ext.equals("mp3"))
						mimetype = "audio/mpeg";
					else if (ext.equals("mpg") || ext.equals("mpe") || ext.equals("mp4") || ext.equals("mpv"))
						mimetype = "video/mpeg";
					else if (ext.equals("gz") || ext.equals("gz"))
						mimetype = "application/gzip";
					else if (ext.equals("zip"))
						mimetype = "application/zip";
					else if (ext.equals("pdf"))
						mimetype = "application/pdf";
					else if (ext.equals("doc") || ext.equals("dot"))
						mimetype = "application/msword";
					else if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("xlsm") || ext.equals("xlsb") || ext.equals("xlt") || ext.equals("xltx") || ext.equals("xlm") || ext.equals("xla"))
						mimetype = "application/vnd.ms-excel";
					else if (ext.equals("ppt") || ext.equals("potx")  || ext.equals("ppsx") || ext.equals("ppam"))
						mimetype = "application/vnd.ms-powerpoint";
					else if (ext.equals("txt"))
						mimetype = "text/plain";

					request.setMimeType(mimetype);

					// The WebView's cookies and user agent are copied onto the request so the
					// server sees the same session that the page uses.
					String cookies = CookieManager.getInstance().getCookie(url);
					request.addRequestHeader("cookie", cookies);

					FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
					// The top-most WebView sits just before the trailing TextureView.
					WebView webview = (WebView)main_layout.getChildAt(main_layout.getChildCount() - 2);

					request.addRequestHeader("User-Agent", webview.getSettings().getUserAgentString());
					request.setDescription("Downloading file...");
					request.setTitle(filename);

					// API 11 and above: the file is offered to the media scanner and the system
					// shows a progress notification.
					if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
					}

					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
					DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
					dm.enqueue(request);

					show_toast("Downloading File " + filename);
				} catch (SecurityException e) {
					show_toast("Please grant the storage permission !");
				}
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}

			// A pop-up window with no history was opened only to start this download, so it is
			// closed; the main WebView is never removed here because more than two children are
			// required.
			FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);

			if (main_layout.getChildCount() > 2) {
				WebView webview = (WebView)main_layout.getChildAt(main_layout.getChildCount() - 2);

				if (!webview.canGoBack()) {
					remove_webview(webview);
				}
			}
		}
	};

	private WebChromeClient webChromeClient = new WebChromeClient() {
		@SuppressWarnings("deprecation")
		@Override
	    public boolean onConsoleMessage(ConsoleMessage cm) {
	        if (log_browser || cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
	        	trc("(" + cm.sourceId().substring(cm.sourceId().lastIndexOf('/') + 1) + "," + cm.lineNumber() + ") " + cm.message());
	        }

        	// true marks the message as handled by this client.
        	return true;
    	}
	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    @Override
	    public void onPermissionRequest(final PermissionRequest request) {
	        instance().runOnUiThread(new Runnable() {
	        	@Override
		        public void run() {
				// camera and microphone go to the engine's own page only
				Uri page = Uri.parse(url_to_load);
				if (request.getOrigin().getScheme().equals(page.getScheme()) && request.getOrigin().getAuthority() != null && request.getOrigin().getAuthority().equals(page.getAuthority()))
					request.grant(request.getResources());
				else
					request.deny();
		        }
	        });
	    }
	    @SuppressLint("NewApi")
	    public void openFileChooser(ValueCallback<Uri> value_callback_upload) {
	    	value_callback_upload_file = value_callback_upload;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(Intent.createChooser(intent, "File Chooser"), ACTIVITY_RESULT_UPLOAD_FILE);
	    }
		public void openFileChooser(ValueCallback value_callback_upload, String acceptType) {
			value_callback_upload_file = value_callback_upload;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(acceptType == null ? "*/*" : acceptType);
			startActivityForResult(Intent.createChooser(intent, "File Browser"), ACTIVITY_RESULT_UPLOAD_FILE);
	    }
    	@SuppressLint("NewApi")
	    public void openFileChooser(ValueCallback<Uri> value_callback_upload, String acceptType, String capture) {
	    	value_callback_upload_file = value_callback_upload;
	    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType(acceptType == null ? "*/*" : acceptType);
			startActivityForResult(Intent.createChooser(intent, "File Chooser"), ACTIVITY_RESULT_UPLOAD_FILE);
	    }
	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    	@Override
	    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			if (value_callback_select_file != null) {
				value_callback_select_file.onReceiveValue(null);
				value_callback_select_file = null;
			}

			value_callback_select_file = filePathCallback;
			Intent intent = fileChooserParams.createIntent();
			boolean started = false;

			try {
				startActivityForResult(intent, ACTIVITY_RESULT_SELECT_FILE);
				started = true;
			} catch (ActivityNotFoundException e) {
			}

			return started;
		}
		@Override
        public void onCloseWindow(WebView window) {
            trc("onCloseWindow");
            instance().remove_webview(window);
		}
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			trc("onCreateWindow");
			instance().add_webview();

			FrameLayout main_layout = (FrameLayout)instance().findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
			WebView webview = (WebView)main_layout.getChildAt(main_layout.getChildCount() - 2);
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(webview);
			resultMsg.sendToTarget();
			return true;
		}
	};

	static {
		// Runs once per class load, before any instance exists, so the reflected methods are ready
		// for registerRemoteControl.
		initializeRemoteControlRegistrationMethods();
	}

    // Function Declarations
	public PhoneAndroidActivity() {
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
	}

	/**
	 * With the service ready and forms set, the text goes to the service as a FORMS_EVENT_TRACE
	 * event; otherwise it is written to logcat at error level under the app name tag.
	 */
	public void trc(String text) {
		if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().forms) {
			Object[] args = {text};
			PhoneAndroidService.enqueueEvent(FormsConst.FORMS_EVENT_TRACE, args);
		} else
			Log.e(getString(R.string.app_name), text);
	}

	@SuppressLint("InlinedApi")
	public static String getLocalIPAddress() {
		if (Build.VERSION.SDK_INT >= 9) {
			try {
				Enumeration<NetworkInterface> myNetworkInterfaces = NetworkInterface.getNetworkInterfaces();

				while (myNetworkInterfaces.hasMoreElements()) {
					NetworkInterface myNetworkInterface = myNetworkInterfaces.nextElement(); // NIC = network interface card 

					if (!myNetworkInterface.isLoopback() && myNetworkInterface.isUp()) {
						Enumeration<InetAddress> myInetAddresses = myNetworkInterface.getInetAddresses();

						while (myInetAddresses.hasMoreElements()) {
						    InetAddress myInetAddress = myInetAddresses.nextElement();

						    try {
						    	Inet4Address myInet4Address = (Inet4Address) myInetAddress;
						    } catch (Exception e) {
						    	continue; // only ipV4 needed
						    }

						    return myInetAddress.getHostAddress();
						}
					}
				}
			} catch (SocketException e1) {
			}
		}

		// Reached on API below 9, on a SocketException or when no interface has an IPv4 address.
		return "127.0.0.1";
	}

	public static PhoneAndroidActivity instance() {
		return instance;
	}

	/**
	 * Each method is looked up only while still null; a NoSuchMethodException leaves the rest null
	 * and is swallowed.
	 */
	private static void initializeRemoteControlRegistrationMethods() {
		try {
			if (mRegisterMediaButtonEventReceiver == null) {
				mRegisterMediaButtonEventReceiver = AudioManager.class.getMethod("registerMediaButtonEventReceiver", new Class[] { ComponentName.class });
			}
			if (mUnregisterMediaButtonEventReceiver == null) {
				mUnregisterMediaButtonEventReceiver = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", new Class[] { ComponentName.class });
			}
		} catch (NoSuchMethodException e) {
		}
	}

	/**
	 * Lives in the app's files directory and holds, one per line, the permission names requested
	 * by the last onCreate, so names already asked for are told apart from new ones.
	 */
	public static final String PERMISSIONS_FILE_NAME = "phone_permissions.tag";
	private static final int REQUEST_PERMISSIONS_CODE = 1;

	/**
	 * Passed whole to requestPermissions; the system prompts only for entries that are runtime
	 * permissions and not yet granted.
	 */
	public static final String[] requiredPermissionsTable =
		       {  Manifest.permission.RECORD_AUDIO,
		          Manifest.permission.MODIFY_AUDIO_SETTINGS,
		          Manifest.permission.INTERNET,
		          Manifest.permission.ACCESS_NETWORK_STATE,
		          Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
		          Manifest.permission.ACCESS_WIFI_STATE,
		          Manifest.permission.WAKE_LOCK,
		          Manifest.permission.RECEIVE_BOOT_COMPLETED,
		          Manifest.permission.READ_EXTERNAL_STORAGE,
		          Manifest.permission.WRITE_EXTERNAL_STORAGE,
		          Manifest.permission.VIBRATE,
		          Manifest.permission.BLUETOOTH,
		          Manifest.permission.BROADCAST_STICKY,
		          Manifest.permission.READ_CONTACTS,
		          Manifest.permission.READ_CALL_LOG,
		          Manifest.permission.WRITE_CONTACTS,
		          Manifest.permission.READ_LOGS,
		          Manifest.permission.READ_PHONE_STATE,
		          Manifest.permission.CALL_PHONE,
		          Manifest.permission.GET_TASKS,
		          Manifest.permission.REORDER_TASKS,
		          Manifest.permission.FOREGROUND_SERVICE,
		          Manifest.permission.SYSTEM_ALERT_WINDOW,
		          Manifest.permission.MANAGE_OWN_CALLS,
		          Manifest.permission.CAMERA,
		       };

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case REQUEST_PERMISSIONS_CODE: {
	        	int i;

				for (i = 0; i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED; i++)
					;

				if (grantResults.length == 0)
					;
				else
		        if (i == grantResults.length)
					onPermissionGranted();
				else
					onPermissionGranted();

	            return;
	        }
	    }
	}

	@SuppressWarnings("CatchMayIgnoreException")
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle icicle) {
		trc("Activity onCreate");

		mHandler = new Handler();

		// Every wake lock is tagged with the app name.
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		//noinspection deprecation
		presentationWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getString(R.string.app_name));

		//noinspection deprecation
		communicationWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));

		//noinspection all
		dimmedWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getString(R.string.app_name));

		//noinspection all
		brightWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getString(R.string.app_name));

		//noinspection Constant Conditions
		remoteControlResponder = new ComponentName(this, RemoteControlReceiver.class);
		remoteControlReceiver = new RemoteControlReceiver();

		pinnedCertBytes = null;

		// On API 26 and above a service started from here must go through startForegroundService.
		if (!PhoneAndroidService.isReady()) {
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
			else
				startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
		}

		super.onCreate(icicle);

		// The application's current locale is kept so fixLocale can restore it when something else
		// changes the configuration.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			mBackedUpLocale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);

	    // Kept for updateProximitySensor, which reads its orientation.
	    config = getResources().getConfiguration();

	    // Example: smallestScreenWidthDp 360 at density 3.0 gives 360 * 3.0 + 0.5 = 1080.5,
	    // truncated to 1080 px; before API 13 the shorter of the display's width and height is
	    // used.
	    if (Build.VERSION.SDK_INT >= 13)
			smallestScreenWidthPx = (int) (config.smallestScreenWidthDp * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
	    else {
			smallestScreenWidthPx = getWindowManager().getDefaultDisplay().getWidth();

			if (getWindowManager().getDefaultDisplay().getHeight() < smallestScreenWidthPx)
				smallestScreenWidthPx = getWindowManager().getDefaultDisplay().getHeight();
	    }

		/*
		 * Define layout view
		 */

		setContentView(com.pridebex.clientandroid13r2.R.layout.main);
		fixLocale();

		if (Build.VERSION.SDK_INT >= 11 && getActionBar() != null)
			getActionBar().hide();

		FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);

		/* add invisible texture view, kept as the last child */
		TextureView tv = new TextureView(this);
		// A 320 x 240 view at alpha 0 stays in the layout but is never seen; get_surface_texture
		// reads its SurfaceTexture.
		FrameLayout.LayoutParams tv_lp = new FrameLayout.LayoutParams(320, 240, 0);

		tv.setLayoutParams(tv_lp);
		tv.setAlpha(0);
		main_layout.addView(tv, tv_lp);

		// Clearing webview_started makes the first on_webserver_started load the start URL.
		webview_started = false;
		webview_paused = false;
		webviewPauseDuration = new Long(0);
		onPauseTimestamp = System.currentTimeMillis() / 1000;

		// Touches from a cheek during a call are ignored by the window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

		/*
		 * Test for phone permissions
		 */

		if (Build.VERSION.SDK_INT >= 23) {
			String requiredPermissions = "", askedPermissions = "", newPermissions = "";
			String refusedPermissions = "";

			int i;

			// Builds the newline-terminated list later written to the permissions file, e.g.
			// "android.permission.RECORD_AUDIO\n...".
			for (i = 0; i < requiredPermissionsTable.length; i++)
				requiredPermissions += requiredPermissionsTable[i] + "\n";

			final File permissions_file = new File(getFilesDir() + "/" + PERMISSIONS_FILE_NAME);

			// Up to 8192 bytes of the previous list are read; a missing or unreadable file leaves
			// askedPermissions empty, so every missing permission counts as new.
			if (permissions_file.exists()) {
				try {
					int n;
					byte[] buffer = new byte[8192];
					FileInputStream inPermissions = new FileInputStream(permissions_file);

					n = inPermissions.read(buffer);
					inPermissions.close();

					askedPermissions = new String(buffer, 0, (n >= 0) ? n : 0);
				} catch (FileNotFoundException e) {
					}
						catch (IOException e) {
				}
			}

			// The file is always rewritten with the full current table, so the next start treats
			// every listed name as already asked.
			try {
				FileOutputStream outPermissions = new FileOutputStream(permissions_file);

				outPermissions.write(requiredPermissions.getBytes());
				outPermissions.flush();
				outPermissions.close();

				if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
					permissions_file.setReadable(true, false);
					permissions_file.setWritable(true, false);
				}
			} catch (IOException e) {
			}

			// A missing permission is new when its name was not in the previous list; the check on
			// the character before the match stops "B\n" from matching inside a longer entry
			// ending in "...XB\n".
			for (i = 0; i < requiredPermissionsTable.length; i++) {
				if (checkSelfPermission(requiredPermissionsTable[i]) != PackageManager.PERMISSION_GRANTED) {
					refusedPermissions += requiredPermissionsTable[i] + "\n";

					int n = askedPermissions.indexOf(requiredPermissionsTable[i] + "\n");

					if (n == -1 || (n != 0 && askedPermissions.charAt(n - 1) != '\n'))
						newPermissions += requiredPermissionsTable[i] + "\n";
				}
			}

			if (!refusedPermissions.equals(""))
				trc("Refused permissions " + refusedPermissions);

			// Only new names trigger a request, except RECORD_AUDIO, which is requested again at
			// every start until it is granted.
			if (!newPermissions.equals("") || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// Raised before the prompt so the service's forms state reflects the pending
				// request; onPermissionGranted clears it.
				requestingPermissions = true;

				if (PhoneAndroidService.isReady())
					PhoneAndroidService.instance().update_forms_state();

				requestPermissions(requiredPermissionsTable, REQUEST_PERMISSIONS_CODE);
			} else
				onPermissionGranted();
		}
		else
			onPermissionGranted();
	}

    @SuppressLint("NewApi")
	private void onPermissionGranted() {
		/*
		 * Activity registration
		 */
    	instance = this;

		if (requestingPermissions && PhoneAndroidService.isReady())
			PhoneAndroidService.instance().requestEnablePhoneAccount();
		
    	AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Audio left in MODE_IN_COMMUNICATION while the telephony state is idle is recorded and
        // traced.
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
	    	unexpectedInCommunication = true;
	    	trc("Unexpected audio manager MODE_IN_COMMUNICATION");
        }

		/*
		 * Resume activity and restore state
		 */

		activityStateActive = true;
		requestingPermissions = false;

		if (PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().onPermissionGranted();
			PhoneAndroidService.instance().update_forms_state();
		}

		if (Build.VERSION.SDK_INT >= 14) {
			systemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					// When the navigation bar reappears, i.e. the hide flag goes from set to
					// clear, while this activity is proximity dependent, it counts as a touch so
					// the blanking logic can react.
					if ((mLastSystemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && sProximityDependentActivities.contains(instance()))
						proximityTouch();

					mLastSystemUiVisibility = visibility;
				}
			};

			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityChangeListener);
		}

		updateProximitySensor();

		if (PhoneAndroidService.isReady()) {
			log_browser = PhoneAndroidService.instance().log_browser;

			// Each onXxxStart is replayed only where the service's state differs from the local
			// mirror, so a recreated activity catches up without repeating transitions it already
			// saw.
			if (PhoneAndroidService.instance().callPresentation && !callPresentation)
				onCallPresentationStart();

			if (PhoneAndroidService.instance().handsetMode && !PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && !PhoneAndroidService.instance().speakerphoneSwitched)
				onHandsetStart();

			if (PhoneAndroidService.instance().speakerphoneMode && !PhoneAndroidService.instance().speakerphoneSwitched)
				onSpeakerphoneStart();

			if (PhoneAndroidService.instance().headsetMode && !PhoneAndroidService.instance().headsetSwitched)
				onHeadsetStart();

			if (PhoneAndroidService.instance().communicationUp && !communicationUp)
				onCommunicationStart();

			if (PhoneAndroidService.instance().resetUploadPending)
				onResetNotify();

			PhoneAndroidService.instance().resumeCameras();
			on_orientation_adaptation();
			on_display_on_if_charging();
			on_webserver_started();
			on_cpu_shutdown();
			update_calls_to_display();
		}

		// A NotificationRef extra means the launch came from one of the service's notifications
		// and is handled there; otherwise a data URI is treated once as an outgoing-call request.
		String notificationRef = getIntent().getStringExtra("NotificationRef");
		if (notificationRef != null)
			{
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().handleCommand(getIntent());
			}
		else
		if (getIntent().getData() != null && PhoneAndroidService.isReady() && !PhoneAndroidService.instance().outgoingCallIntentChecked)
			{
			// Busy lines cancel the request, a registered line dials at once, and otherwise the
			// request waits up to 3 seconds for registrationState.
			if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation)
				new_outgoing_call_failed();
			else
			if (PhoneAndroidService.instance().registrationStateUp)
				new_outgoing_call(getIntent());
			else
				mHandler.postDelayed(outgoingCallIntentRunnable, 3000);
			}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().pauseCameras();
			PhoneAndroidService.instance().resumeCameras();
		}
	}

	View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener;
	/**
	 * Last system UI visibility seen by the listener, compared against the next value to spot the
	 * navigation bar coming back.
	 */
	int mLastSystemUiVisibility;

	@SuppressLint("InlinedApi")
	public void setInfrontofKeyguard() {
		if (PhoneAndroidService.isShowingIncomingCallUi() || !PhoneAndroidService.isReady() || PhoneAndroidService.instance().ExternalCallState != TelephonyManager.CALL_STATE_RINGING) {
			final int FLAG_SHOW_WHEN_LOCKED = 0x00080000;
			final int FLAG_DISMISS_KEYGUARD = 0x00400000;
			getWindow().addFlags(FLAG_SHOW_WHEN_LOCKED | FLAG_DISMISS_KEYGUARD);
		}
	}

	/**
	 * Clearing both flags lets the keyguard cover the window again.
	 */
	public void setBehindKeyguard() {
		final int FLAG_SHOW_WHEN_LOCKED = 0x00080000;
		final int FLAG_DISMISS_KEYGUARD = 0x00400000;
		getWindow().clearFlags(FLAG_SHOW_WHEN_LOCKED | FLAG_DISMISS_KEYGUARD);
	}

    @Override
    protected void onStop() {
		super.onStop();
		fixLocale(); 
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onPause() {
        trc("Activity onPause");

	    /*
	     * Suspend activity
	     */

		super.onPause();

		onPauseTimestamp = System.currentTimeMillis() / 1000;
		scheduleExitAlarm();

		if (instance != null) {
		    stopProximitySensorForActivity(this, true);
		    activityStateActive = false;

			if (PhoneAndroidService.isReady()) {
				PhoneAndroidService.instance().removeAllLocalNotifications();
				PhoneAndroidService.instance().pauseCameras();
				PhoneAndroidService.instance().update_forms_state();
			}
		}
	}

	@Override
    protected void onResume() {
        trc("Activity onResume");

		super.onResume();

		activityStateActive = true;

		webviewPauseDuration = System.currentTimeMillis() / 1000 - onPauseTimestamp;

		// The service may have stopped while paused; it is restarted, and the block below runs
		// only if it is already ready.
		if (!PhoneAndroidService.isReady()) {
			if (Build.VERSION.SDK_INT >= 26)
				startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
			else
				startService(new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class));
		}

		if (PhoneAndroidService.isReady()) {
			PhoneAndroidService.instance().update_forms_state();
			updateProximitySensor();

			// If the keyguard was unlocked while away, the restricted flag is dropped and any
			// 10-second recheck cancelled.
			if (restrictedUse) {
				KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

				if (!keyguardManager.inKeyguardRestrictedInputMode()) {
					restrictedUse = false;
					mHandler.removeCallbacks(check_restricted_use_runnable);
					update_restricted_use();
				}
			}

			PhoneAndroidService.instance().update_shown_locked();

			PhoneAndroidService.instance().resumeCameras();

			// The idle-based refresh is skipped while a call is presented, in communication or
			// claimed, so the page is not reloaded mid-call.
			if (!PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().communicationUp && !PhoneAndroidService.claimed_calls(PhoneAndroidService.instance()) && PhoneAndroidService.instance().webserver_started)
				on_webserver_started();
		}
	}

    @SuppressLint("NewApi")
	@Override
    protected void onDestroy() {
        trc("Activity onDestroy");

		super.onDestroy();

		FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);

		// The top WebView is always at getChildCount() - 2; the loop stops when only the
		// TextureView is left.
		while (main_layout.getChildCount() > 1) {
			WebView webview = (WebView)main_layout.getChildAt(main_layout.getChildCount() - 2);
		    remove_webview(webview);
		}

		if (instance != null) {
		    stopProximitySensorForActivity(this, true);
		    activityStateActive = false;
			instance = null;

			if (PhoneAndroidService.isReady()) {
				PhoneAndroidService.instance().pauseCameras();
				PhoneAndroidService.instance().update_forms_state();
			}
		}
		
		mHandler.removeCallbacks(check_restricted_use_runnable);
		mHandler.removeCallbacks(proximityLockRunnable);
		mHandler.removeCallbacks(outgoingCallIntentRunnable);
		mHandler.removeCallbacks(show_toast_runnable);
		mHandler.removeCallbacks(back_long_press_runnable);

		// the next window takes the wake locks and the media button again
		if (chargingWakeLock != null && chargingWakeLock.isHeld())
			chargingWakeLock.release();
		onCommunicationEnd();
		unregisterRemoteControl();

		// Without a ready service the process exits as well.
		if (!PhoneAndroidService.isReady()) {
			trc("System.exit");
            System.exit(0);
		}
	}
	
	/**
	 * The receiver is registered at the highest priority for media-button broadcasts, then
	 * AudioManager is told through reflection.
	 */
	private void registerRemoteControl() {
		if (!remoteControlReceiverRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
			filter.setPriority(Integer.MAX_VALUE);

			audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			registerReceiver(remoteControlReceiver, filter);
			remoteControlReceiverRegistered = true;

			try {
			if (mRegisterMediaButtonEventReceiver != null)
				mRegisterMediaButtonEventReceiver.invoke(audioManager, remoteControlResponder);
			} catch (InvocationTargetException ite) {
				// InvocationTargetException is unwrapped so the reflected method's own
				// RuntimeException or Error reaches the caller unchanged; any other cause is
				// wrapped.
				Throwable cause = ite.getCause();

				if (cause instanceof RuntimeException)
					throw (RuntimeException)cause;

				if (cause instanceof Error)
					throw (Error)cause;

				throw new RuntimeException(ite);
			} catch (IllegalAccessException ie) {
			}
		}
	}

	private void unregisterRemoteControl() {
		// The flag is cleared before unregistering, so a failing unregisterReceiver does not leave
		// it set.
		if (remoteControlReceiverRegistered) {
			remoteControlReceiverRegistered = false;
			unregisterReceiver(remoteControlReceiver);

			try {
			if (mUnregisterMediaButtonEventReceiver != null)
				mUnregisterMediaButtonEventReceiver.invoke(audioManager, remoteControlResponder);
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause();

				if (cause instanceof RuntimeException)
					throw (RuntimeException)cause;
				
				if (cause instanceof Error)
					throw (Error)cause;
				
				throw new RuntimeException(ite);
			} catch (IllegalAccessException ie) {
			}
		}
	}

	@SuppressWarnings("static")
	public void onRemoteControl(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;

				if (PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = false;

				if (PhoneAndroidService.instance().speakerphoneSwitched)
					PhoneAndroidService.instance().speakerphoneSwitched = false;

				trc("onRemoteControl: ONHOOK");
			} else {
				trc("onRemoteControl: OFFHOOK");

				if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = true;
			}

			PhoneAndroidService.instance().hookstateOffhook = !PhoneAndroidService.instance().hookstateOffhook;
			PhoneAndroidService.instance().dtmfActive = PhoneAndroidService.instance().hookstateOffhook;
			mHandler.post(remoteControlRunnable);
		}
	}

	/**
	 * True only for a presented call while unplugged and with the screen off at the time, per the
	 * service's screenWasOn.
	 */
	private boolean needs_locked_presentation() {
		return PhoneAndroidService.isReady() && PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().powerPlugged && !PhoneAndroidService.instance().screenWasOn();
	}

	/**
	 * Every event wrapper posts instead of running inline, so callers on any thread get the change
	 * on mHandler's thread in the order posted.
	 */
	public void onCallPresentationStart() {
		mHandler.post(callPresentationStartRunnable);
	}

	public void onCallPresentationEnd() {
		mHandler.post(callPresentationEndRunnable);
	}

	/**
	 * While restricted, an unlocked keyguard clears the flags; if still locked, the window goes
	 * behind the keyguard and check_restricted_use_runnable brings it back in front 10 seconds
	 * later. Returns whether input is still restricted.
	 */
	public boolean check_restricted_use() {
		if (restrictedUse) {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

			if (!keyguardManager.inKeyguardRestrictedInputMode()) {
				lockedPresentation = false;
				restrictedUse = false;
				mHandler.removeCallbacks(check_restricted_use_runnable);
				update_restricted_use();
			}
		
			if (restrictedUse) {
				setBehindKeyguard();
				mHandler.removeCallbacks(check_restricted_use_runnable);
				mHandler.postDelayed(check_restricted_use_runnable, 10 * 1000);
			}
		}

		return restrictedUse;
	}

	public void onCommunicationStart() {
		// The partial wake lock keeps the CPU running for the whole communication; it is reference
		// counted, so the guard ensures one acquire per release.
		if (!communicationUp) {
			communicationUp = true;
			communicationWakeLock.acquire();
		}
	}

	public void onCommunicationEnd() {
		if (communicationUp) {
			communicationUp = false;

			if (communicationWakeLock.isHeld())
				communicationWakeLock.release();
		}
	}

	public void onHandsetStart() {
		mHandler.post(handsetStartRunnable);
	}

	public void onHandsetEnd() {
		mHandler.post(handsetEndRunnable);
	}

	public void onSpeakerphoneStart() {
		mHandler.post(speakerphoneStartRunnable);
	}

	public void onSpeakerphoneEnd() {
		mHandler.post(speakerphoneEndRunnable);
	}

	public void onHeadsetChange() {
		mHandler.post(headsetChangeRunnable);
	}

	public void onHeadsetHangup() {
		mHandler.post(headsetHangupRunnable);
	}

	public void onHeadsetPickup() {
		mHandler.post(headsetPickupRunnable);
	}

	public void onHeadsetVendorEvent(String cmd) {
		headset_cmd = cmd;
		mHandler.post(headsetVendorEventRunnable);
	}

	public void onHeadsetStart() {
		mHandler.post(headsetStartRunnable);
	}

	public void onHeadsetEnd() {
		mHandler.post(headsetEndRunnable);
	}

	public void onUploadChange() {
		mHandler.post(uploadChangeRunnable);
	}

	/**
	 * With docking_switches_hook on, putting the phone on the charger hangs up an off-hook call.
	 */
	public void onPowerConnected() {
		if (PhoneAndroidService.isReady()) {
			on_display_on_if_charging();

			if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;

				if (PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = false;

				if (PhoneAndroidService.instance().speakerphoneSwitched)
					PhoneAndroidService.instance().speakerphoneSwitched = false;

				trc("onPowerConnected: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
				updateProximitySensor();
			}
		}
	}

	/**
	 * With docking_switches_hook on, lifting the phone from the charger during call presentation
	 * picks up, through the headset if it is enabled.
	 */
	public void onPowerDisconnected() {
		if (PhoneAndroidService.isReady()) {
			if (PhoneAndroidService.instance().docking_switches_hook && PhoneAndroidService.instance().callPresentation && !PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().hookstateOffhook = true;
				trc("onPowerDisconnected: OFFHOOK");

				if (PhoneAndroidService.instance().headsetEnabled && !PhoneAndroidService.instance().headsetSwitched)
					PhoneAndroidService.instance().headsetSwitched = true;
			}
			on_display_on_if_charging();
		}
	}

	/**
	 * Starts the firmware update when an upload is pending on the service; otherwise closes the
	 * activity.
	 */
	public void onResetNotify() {
		if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().resetUploadPending)
			mHandler.post(onResetNotifyUploadRunnable);
		else
			mHandler.post(onResetNotifyFinishRunnable);
	}

	public void onResetCompleted() {
		// Wakes the screen for 10 seconds.
		presentationWakeLock.acquire(10 * 1000);
	}

	public void update_restricted_use() {
		// A near reading while proximity dependent is treated as a touch, so the blanking timers
		// restart.
		if (sProximityDependentActivities.contains(instance()) && sLastProximitySensorValueNearby)
			proximityTouch();

		if (restrictedUse) {
		}

		if (callsToDisplay || messagesToDisplay)
			setInfrontofKeyguard();
	}

	/**
	 * Unlocking clears the restricted state at once; the follow-up work runs from the handler.
	 */
	public void onUserPresent() {
		if (restrictedUse)
			lockedPresentation = false;

		restrictedUse = false;
		mHandler.removeCallbacks(check_restricted_use_runnable);
		mHandler.post(onUserPresentRunnable);
	}

	public void onScreenOnOff() {
		// Only turning the screen on triggers an update; turning it off is ignored here.
		if (PhoneAndroidService.instance().screenIsOn) {
			mHandler.removeCallbacks(check_restricted_use_runnable);
			mHandler.post(onScreenOnOffRunnable);
		}
	}

    /**
     * Static and shared by all activities; events with a zero timestamp, or arriving when no
     * activity is published, are dropped.
     */
    private static SensorEventListener sProximitySensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {} 
        public void onSensorChanged(SensorEvent event) { 
            if (event.timestamp == 0 || instance() == null)
                return; 
 
            sLastProximitySensorValueNearby = isProximitySensorNearby(event);
        	proximityNearbyChanged();
        } 
    }; 

    private static Sensor sProximitySensor;

    public static boolean sLastProximitySensorValueNearby;

    /**
     * Dependent activities follow every reading; stopped activities were stopped while the sensor
     * read near and remain blanked until the next far reading releases them.
     */
    public static Set<Activity> sProximityDependentActivities = new HashSet<Activity>();
    private static Set<Activity> sProximityStoppedActivities = new HashSet<Activity>();

    /**
     * The threshold is 8 cm, capped at the sensor's maximum range: a sensor reporting only 0 or 5
     * with range 5 gets threshold 5, so 0 reads near and 5 reads far.
     */
    public static Boolean isProximitySensorNearby(SensorEvent event) { 
        float threshold = 8.0F; 
        float distanceInCm = event.values[0]; 
        float maxDistance = event.sensor.getMaximumRange(); 
 
        if (maxDistance <= threshold) 
            threshold = maxDistance; 
 
        return distanceInCm < threshold; 
    } 

    @TargetApi(14)
    private static void simulateProximitySensorNearby(Activity activity, boolean nearby) { 
        Window window = activity.getWindow(); 
        WindowManager.LayoutParams lAttrs = window.getAttributes(); 
        View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		final int FLAG_FULLSCREEN = 0x00000400;

        if (nearby) {
			if (((PhoneAndroidActivity)activity).presentationWakeLock.isHeld())
				((PhoneAndroidActivity)activity).presentationWakeLock.acquire(1);

			if (((PhoneAndroidActivity)activity).chargingWakeLock != null && ((PhoneAndroidActivity)activity).chargingWakeLock.isHeld())
				((PhoneAndroidActivity)activity).chargingWakeLock.release();

			isFullScreen = true;
            lAttrs.flags |= FLAG_FULLSCREEN; 
			view.setPadding(0, fullScreenPadding, 0, 0);
            lAttrs.screenBrightness = (float)0.1; 
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			// Holding the phone to the ear during a handset call switches off a speakerphone
			// switch.
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().hookstateOffhook)
				if (!PhoneAndroidService.instance().headsetSwitched)
					if (PhoneAndroidService.instance().speakerphoneSwitched)
						PhoneAndroidService.instance().speakerphoneSwitched = false;
        } else { 
        	isFullScreen = false;
        	if (!statusBarHidden) {
        		lAttrs.flags &= ~FLAG_FULLSCREEN;
		        view.setPadding(0, 0, 0, 0);
        	}
            lAttrs.screenBrightness = -1; 
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(0);
			((PhoneAndroidActivity)activity).mHandler.removeCallbacks(((PhoneAndroidActivity)activity).proximityLockRunnable);
			// Taking the phone away again with speakerphone enabled marks the call as switched to
			// speakerphone.
			if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().hookstateOffhook)
				if (!PhoneAndroidService.instance().headsetSwitched)
					if (PhoneAndroidService.instance().speakerphoneEnabled)
						if (!PhoneAndroidService.instance().speakerphoneSwitched)
							PhoneAndroidService.instance().speakerphoneSwitched = true;
        }

		if (PhoneAndroidService.isReady())
			PhoneAndroidService.instance().onProximityChange(nearby);

        // The attribute changes are applied only here, after both branches.
        window.setAttributes(lAttrs); 
    } 

    /**
     * Applies the current reading to every dependent activity; a far reading also releases the
     * stopped ones, and if no dependent activity is left, the sensor listener is unregistered.
     */
    private static void proximityNearbyChanged() {
        Activity lastActivity = null;
        boolean nearby = sLastProximitySensorValueNearby;
 
        for (Activity activity : sProximityDependentActivities) { 
            lastActivity = activity; 
            simulateProximitySensorNearby(activity, nearby); 
        }
 
        if (!nearby) {
            for (Activity activity : sProximityStoppedActivities) { 
                lastActivity = activity; 
                simulateProximitySensorNearby(activity, nearby); 
            }
 
            sProximityStoppedActivities.clear();
 
            if (lastActivity != null && sProximityDependentActivities.isEmpty()) { 
                SensorManager sm = (SensorManager)lastActivity.getSystemService(SENSOR_SERVICE); 
                sm.unregisterListener(sProximitySensorListener); 
                sLastProximitySensorValueNearby = false; 
            } 
        } 
    }
 
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void proximityLock(Activity activity) {
        if (!sLastProximitySensorValueNearby) { 
            sLastProximitySensorValueNearby = true;

			if (((PhoneAndroidActivity)activity).presentationWakeLock.isHeld())
				((PhoneAndroidActivity)activity).presentationWakeLock.acquire(1);

			if (((PhoneAndroidActivity)activity).chargingWakeLock != null && ((PhoneAndroidActivity)activity).chargingWakeLock.isHeld())
				((PhoneAndroidActivity)activity).chargingWakeLock.release();

			Window window = activity.getWindow(); 
            WindowManager.LayoutParams lAttrs = window.getAttributes();
            View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
			final int FLAG_FULLSCREEN = 0x00000400;

			isFullScreen = true;
            lAttrs.flags |= FLAG_FULLSCREEN; 
			view.setPadding(0, fullScreenPadding, 0, 0);
            lAttrs.screenBrightness = (float)0.1; 
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.setAttributes(lAttrs); 
        } 
    } 
 
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void proximityUnlock(Activity activity) { 
        if (sLastProximitySensorValueNearby) { 
            sLastProximitySensorValueNearby = false;

			((PhoneAndroidActivity)activity).presentationWakeLock.acquire(10 * 1000);

			if (((PhoneAndroidActivity)activity).chargingWakeLock != null && PhoneAndroidService.instance().powerPlugged)
				((PhoneAndroidActivity)activity).chargingWakeLock.acquire();

			Window window = activity.getWindow(); 
            WindowManager.LayoutParams lAttrs = window.getAttributes();
            View view = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
			final int FLAG_FULLSCREEN = 0x00000400;

			isFullScreen = false;
			if (!statusBarHidden) {
				lAttrs.flags &= ~FLAG_FULLSCREEN;
				view.setPadding(0, 0, 0, 0);
			}
            lAttrs.screenBrightness = -1; 
			if (Build.VERSION.SDK_INT >= 14)
				activity.getWindow().getDecorView().setSystemUiVisibility(0);
            window.setAttributes(lAttrs); 
        } 
    } 

    /**
     * The first activity registers the sensor listener; later ones join and, if the last reading
     * was near, are blanked at once. Without a sensor the screen is locked straight away and
     * proximityTouch's 3-second timer drives it afterwards.
     */
    public static synchronized void startProximitySensorForActivity(Activity activity) {
        if (!sProximityDependentActivities.contains(activity)) {
            if (sProximityStoppedActivities.contains(activity))
                sProximityStoppedActivities.remove(activity); 

            if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) { 
                sProximityDependentActivities.add(activity);
                SensorManager sm = (SensorManager)activity.getSystemService(SENSOR_SERVICE); 
                sProximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY); 

                if (sProximitySensor != null)
                        sm.registerListener(sProximitySensorListener, sProximitySensor, SensorManager.SENSOR_DELAY_UI); 
            } else { 
                sProximityDependentActivities.add(activity);

                if (sLastProximitySensorValueNearby)
                    simulateProximitySensorNearby(activity, true);
            } 

			if (sProximitySensor == null)
                proximityLock(activity); 
        } 
    } 

    /**
     * force true un-blanks immediately; force false while the sensor reads near parks the activity
     * in the stopped set so the screen stays dark until a far reading. With no sensor the screen
     * is simply unlocked.
     */
    public static synchronized void stopProximitySensorForActivity(Activity activity, boolean force) {
        if (sProximityDependentActivities.contains(activity) || sProximityStoppedActivities.contains(activity)) { 
            if (sProximityDependentActivities.contains(activity)) 
                sProximityDependentActivities.remove(activity); 
            else 
                sProximityStoppedActivities.remove(activity);

            ((PhoneAndroidActivity)activity).mHandler.removeCallbacks(((PhoneAndroidActivity)activity).proximityLockRunnable);

            if (sProximitySensor != null) {
                if (sLastProximitySensorValueNearby && !force)
                    sProximityStoppedActivities.add(activity);
                else { 
                    simulateProximitySensorNearby(activity, false); 

                    if (sProximityDependentActivities.isEmpty() && sProximityStoppedActivities.isEmpty()) { 
                        SensorManager sm = (SensorManager)activity.getSystemService(SENSOR_SERVICE); 
                        sm.unregisterListener(sProximitySensorListener); 
                        sLastProximitySensorValueNearby = false; 
                    } 
                } 
            } else
                proximityUnlock(activity); 
        } 
    }

     /**
      * Proximity blanking is wanted only for an off-hook call that is not on a headset and not in
      * landscape; media buttons are registered while off-hook or while a call is presented.
      */
     private void updateProximitySensor() {
    	if (PhoneAndroidService.isReady()) {
	    	if (PhoneAndroidService.instance().hookstateOffhook && !PhoneAndroidService.instance().headsetSwitched && config.orientation != Configuration.ORIENTATION_LANDSCAPE)
	    		startProximitySensorForActivity(this);
	    	else
	            stopProximitySensorForActivity(this, false); 
    	}

    	if (PhoneAndroidService.isReady() && (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation))
			registerRemoteControl();
		else
			unregisterRemoteControl();
	} 

    /**
     * With a sensor, a touch while near re-hides the navigation bar after 1 s and returns whether
     * it was near. Without one, every touch restarts a 3-second timer that re-locks the screen,
     * and the return tells whether it had been locked.
     */
    public boolean proximityTouch() {
		boolean proximityTouched;

        if (sProximitySensor != null) {
            if (sLastProximitySensorValueNearby) {
                mHandler.removeCallbacks(proximityLockRunnable);
                mHandler.postDelayed(proximityLockRunnable, 1000);
            }
			proximityTouched = sLastProximitySensorValueNearby;
        } else {
	        if (sLastProximitySensorValueNearby) {
	            proximityUnlock(this);
	            mHandler.removeCallbacks(proximityLockRunnable);
	            mHandler.postDelayed(proximityLockRunnable, 3000);
	            proximityTouched = true;
	        }
	        else {
	            mHandler.removeCallbacks(proximityLockRunnable);
	            mHandler.postDelayed(proximityLockRunnable, 3000);
				proximityTouched = false;
	        }
        }

        return proximityTouched;
    }

    public void dialNumber(String number, String name, int video) {
    	if (PhoneAndroidService.isReady())
    		PhoneAndroidService.instance().forms_event_dial_number(number, name, video);
	}

    public void transferToNumber(String number) {
    	if (PhoneAndroidService.isReady())
    		PhoneAndroidService.instance().forms_event_transfer_to_number(number);
	}

    public void new_outgoing_call(Intent intent) {
    	PhoneAndroidService.instance().outgoingCallIntentChecked = true;
    	mHandler.removeCallbacks(outgoingCallIntentRunnable);

		if (intent.getData().getScheme().startsWith("imto"))
			new_outgoing_call_address = "sip:" + intent.getData().getLastPathSegment();
    	else
    		new_outgoing_call_address = intent.getData().getSchemeSpecificPart();

    	mHandler.post(new_outgoing_call_runnable);
    }

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void new_outgoing_call_failed() {
    	PhoneAndroidService.instance().outgoingCallIntentChecked = true;
    	mHandler.removeCallbacks(outgoingCallIntentRunnable);

	    PhoneAndroidService.cancelOutgoingCall(getIntent().getData());
    }

    /**
     * Called on registration changes: a dial intent still waiting is dialed once the line is
     * registered, or cancelled if a call is already under way.
     */
    public void registrationState() {
		String notificationRef = getIntent().getStringExtra("NotificationRef");

		if (notificationRef != null) {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().handleCommand(getIntent());
		}
		else
		if (getIntent().getData() != null && !PhoneAndroidService.instance().outgoingCallIntentChecked) {
			if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation)
				new_outgoing_call_failed();
			else
			if (PhoneAndroidService.instance().registrationStateUp)
				new_outgoing_call(getIntent());
		}

		mHandler.post(registrationStateRunnable);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, in registrationState and
		// new_outgoing_call_failed, see this intent.
		setIntent(intent);

		String notificationRef = intent.getStringExtra("NotificationRef");
		if (notificationRef != null)
		{
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().handleCommand(intent);
		}
		else
		if (intent.getData() != null && PhoneAndroidService.isReady() && !PhoneAndroidService.instance().outgoingCallIntentChecked)
		{
			if (PhoneAndroidService.instance().hookstateOffhook || PhoneAndroidService.instance().callPresentation)
				new_outgoing_call_failed();
			else
			if (PhoneAndroidService.instance().registrationStateUp)
				new_outgoing_call(intent);
			else
				mHandler.postDelayed(outgoingCallIntentRunnable, 3000);
		}
	}

	public static final int ACTIVITY_RESULT_ENABLE_PHONE_ACCOUNT = 4;

	/**
	 * A single Toast is reused so repeated calls replace its text instead of queueing new toasts.
	 */
	public void show_toast(String text) {
		toast_text = text;

		if (toast == null)
			toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		else
			toast.setText(text);

		toast.show();

        mHandler.removeCallbacks(show_toast_runnable);
        mHandler.postDelayed(show_toast_runnable, 2000);
	}

	public void doCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			// While a call rings, the window stays behind the keyguard unless the incoming-call UI
			// is shown; other states restore the front position when there is something to
			// display.
			case TelephonyManager.CALL_STATE_RINGING:
				if (!PhoneAndroidService.isShowingIncomingCallUi())
					setBehindKeyguard();

				break;

			default:
				if (callsToDisplay || messagesToDisplay)
					setInfrontofKeyguard();

				break;
		}
	}

	public void update_calls_to_display() {
		// The XOR runs the body only when the service's value differs from the local one, e.g.
		// true locally and false on the service.
		if (PhoneAndroidService.instance().calls_to_display() ^ callsToDisplay) {
			callsToDisplay = PhoneAndroidService.instance().calls_to_display();

			// The last call disappearing while off-hook resets every hook and switch flag on the
			// service.
			if (!callsToDisplay && !messagesToDisplay && PhoneAndroidService.instance().hookstateOffhook) {
				PhoneAndroidService.instance().headsetSwitched = false;
				PhoneAndroidService.instance().speakerphoneSwitched = false;
				PhoneAndroidService.instance().hookstateOffhook = false;
				PhoneAndroidService.instance().speakerphoneEnabled = false;
				PhoneAndroidService.instance().microphoneMuted = false;
				trc("calls_to_display: ONHOOK");
				PhoneAndroidService.instance().dtmfActive = false;
				updateProximitySensor();
			}

			if (!callsToDisplay && !messagesToDisplay) {
				restrictedUse = false;
				mHandler.removeCallbacks(check_restricted_use_runnable);
				setBehindKeyguard();
			}
		}
	}

	public void on_new_contact() {
		// Opens the contacts show-or-create screen for the service's E.164 number, or "+" when it
		// has none; the name extra comes from new_contact_name or, failing that, new_contact_h323.
		Intent intent = new Intent(ACTION_SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + ((PhoneAndroidService.instance().new_contact_e164 != null && !PhoneAndroidService.instance().new_contact_e164.equals("")) ? PhoneAndroidService.instance().new_contact_e164 : "+")));
		if (PhoneAndroidService.instance().new_contact_name != null)
			intent.putExtra(EXTRA_NAME, PhoneAndroidService.instance().new_contact_name);
		else
		if (PhoneAndroidService.instance().new_contact_h323 != null)
			intent.putExtra(EXTRA_NAME, PhoneAndroidService.instance().new_contact_h323);
		intent.putExtra(EXTRA_FORCE_CREATE, true);
		intent.putExtra(EXTRA_CREATE_DESCRIPTION, getString(R.string.app_name));
		startActivity(intent);
	}

	/**
	 * The locale is restored first; if the framework throws IllegalStateException, the activity is
	 * finished instead.
	 */
	public void dispatch_back_pressed() {
		try {
		fixLocale();
		super.onBackPressed();
		} catch (IllegalStateException e) {
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (sProximityDependentActivities.contains(instance())) {
            if (sLastProximitySensorValueNearby) {
		        if (Build.VERSION.SDK_INT >= 5 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
		            return true;

		        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		        	;
		        else {
		            proximityTouch();
		        }
            }
        }

    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (Build.VERSION.SDK_INT >= 5)
				event.startTracking();

			mHandler.postDelayed(back_long_press_runnable, 3500);
    		return true;
		}

        return false;
    }

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		mHandler.removeCallbacks(back_long_press_runnable);

		if (sProximityDependentActivities.contains(instance()) && sLastProximitySensorValueNearby && Build.VERSION.SDK_INT >= 5 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
			return true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);

			if (main_layout.getChildCount() > 2) {
				WebView webview = (WebView)main_layout.getChildAt(main_layout.getChildCount() - 2);

				if (webview.canGoBack())
					webview.goBack();
				else {
					remove_webview(webview);
				}

				return true;
			}

			if (main_layout.getChildCount() > 1) {
				WebView webview = (WebView)main_layout.getChildAt(main_layout.getChildCount() - 2);

				if (webview.canGoBack()) {
					webview.goBack();

					if (webview.canGoBack())
						return true;
				}
			}

			if (Build.VERSION.SDK_INT >= 5)
				dispatch_back_pressed();
		}

		return false;
	}
	
	@Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		mHandler.removeCallbacks(back_long_press_runnable);

		if (sProximityDependentActivities.contains(instance()) && sLastProximitySensorValueNearby && Build.VERSION.SDK_INT >= 5 && (event.getFlags() & KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0)
			return true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (PhoneAndroidService.isReady())
				PhoneAndroidService.instance().forms_event_shutdown(true);
		} else
	        return super.onKeyLongPress(keyCode, event);

	    return true;
    }

    public void on_orientation_adaptation() {
		//noinspection ResourceType
		setRequestedOrientation((PhoneAndroidService.instance().orientation_adaptation_off) ? ActivityInfo.SCREEN_ORIENTATION_NOSENSOR : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Releases the current charging wake lock, picks bright, dimmed or none from the service
	 * setting, and acquires the new one only while on power.
	 */
	public void on_display_on_if_charging() {
		if (chargingWakeLock != null && chargingWakeLock.isHeld())
			chargingWakeLock.release();

		chargingWakeLock = (PhoneAndroidService.instance().display_on_if_charging == FormsConst.FORMS_DISPLAY_ON_IF_CHARGING_BRIGHT) ? brightWakeLock : ((PhoneAndroidService.instance().display_on_if_charging == FormsConst.FORMS_DISPLAY_ON_IF_CHARGING_DIMMED) ? dimmedWakeLock : null);

		if (chargingWakeLock != null && PhoneAndroidService.instance().powerPlugged)
			chargingWakeLock.acquire();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTIVITY_RESULT_UPLOAD_FILE && value_callback_upload_file != null) {
	        Uri uri = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
			value_callback_upload_file.onReceiveValue(uri);
			value_callback_upload_file = null;
		}
	    if (requestCode == ACTIVITY_RESULT_SELECT_FILE && value_callback_select_file != null) {
			value_callback_select_file.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
			value_callback_select_file = null;
		}

		if (requestCode == ACTIVITY_RESULT_INSTALL_LOCALHOST_CA) {
			if (resultCode == RESULT_OK)
				sslErrorHandler.proceed();
			else
				sslErrorHandler.cancel();
		}

		if (requestCode == ACTIVITY_RESULT_ENABLE_PHONE_ACCOUNT) {
			// After the phone-account request, on API 29 and above without the overlay permission,
			// the system's overlay permission screen is opened; a failure to open it is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
				Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

				try {
					startActivityForResult(i, ACTIVITY_RESULT_OVERLAYING_PERMISSION);
				}
				catch (Exception e) {
				}
			}
		}
    }

	/**
	 * Detaches the view and strips its clients and history, but destroys only the previously
	 * removed one: removing A then B destroys A on the second call and parks B.
	 */
	private void remove_webview(WebView webview) {
		webview.stopLoading();
		webview.loadUrl("about:blank");

		if (webview.getHandler() != null)
			webview.getHandler().removeCallbacksAndMessages(null);

		webview.removeAllViews();
		ViewGroup viewGroup = (ViewGroup)webview.getParent();
		if (viewGroup != null)
			viewGroup.removeView(webview);

	    webview.setWebChromeClient(null);
	    webview.setWebViewClient(null); 
		webview.setTag(null);

	    webview.clearHistory();

	    if (removed_webview != null)
		    removed_webview.destroy();

		destroyed_webview = removed_webview;
		removed_webview = webview;

		FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
	    trc("remove_webview " + main_layout.getChildCount());
	}

	private boolean webview_started, webview_paused;

	/**
	 * New WebViews go at getChildCount() - 1, just before the TextureView, so the TextureView
	 * stays last and the new view becomes the top WebView.
	 */
	private void add_webview() {
		FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
	    trc("add_webview " + main_layout.getChildCount());

		WebView webview = new WebView(this);
		FrameLayout.LayoutParams webview_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0);

		webview.setLayoutParams(webview_lp);
		main_layout.addView(webview, main_layout.getChildCount() - 1, webview_lp);

		WebSettings webSettings = webview.getSettings();
		// Cached content is used whenever present and the network only on a miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setSupportMultipleWindows(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			webSettings.setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webSettings.setMediaPlaybackRequiresUserGesture(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			webSettings.setSafeBrowsingEnabled(false);

		webSettings.setUserAgentString(getString(R.string.app_name));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);

	    webview.setWebViewClient(webViewClient);
		webview.setDownloadListener(downloadListener);
	    webview.setWebChromeClient(webChromeClient);

		// A count of 2 means this is the only WebView, so the start state is reset and
		// on_webserver_started will load the start URL into it.
		if (main_layout.getChildCount() == 2) {
			webview_started = false;
			webview_paused = false;
			webviewPauseDuration = new Long(0);
			onPauseTimestamp = System.currentTimeMillis() / 1000;
		}
    }

	@TargetApi(Build.VERSION_CODES.FROYO)
	public void scheduleExitAlarm() {
		Intent myIntent = new Intent(exitAlarmIntent);
		ComponentName componentName = new ComponentName(this, ExitReceiver.class);
		myIntent.setComponent(componentName);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, myIntent, 0);
		long alarmTimeout = SystemClock.elapsedRealtime() + 270000;
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeout, pendingIntent);
	}

	/**
	 * Paused at 1000 s with the alarm at 1270 s gives 270, at least 240: a started WebView brings
	 * the activity back to front during active calls and finishes it otherwise.
	 */
	public void onExitAlarm() {
		if (!activityStateActive)
			webviewPauseDuration = System.currentTimeMillis() / 1000 - onPauseTimestamp;

		trc("onExitAlarm " + activityStateActive + " " + PhoneAndroidService.active_calls(this) + " " + webviewPauseDuration.toString());

		if (webview_started && webviewPauseDuration >= 240) {
			if (PhoneAndroidService.active_calls(this))
				startActivity(new Intent().setClass(this, PhoneAndroidActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			else
				finish();
		}
	}

	/**
	 * Idempotent start sequence: resume or pause the WebViews, refresh the idle time, rebuild them
	 * after 270 idle seconds, create one if none is left, and load the service's URL when not yet
	 * started or stale.
	 */
	public void on_webserver_started() {
		FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
		WebView webview;

		update_pause_webview();

		if (!activityStateActive && !PhoneAndroidService.active_calls(this))
			webviewPauseDuration = System.currentTimeMillis() / 1000 - onPauseTimestamp;

		trc("on_webserver_started " + PhoneAndroidService.instance().webserver_started + " " + (instance != null) + " " + activityStateActive + " " + PhoneAndroidService.active_calls(this) + " " + webviewPauseDuration.toString());

		// A stale page is replaced by removing every WebView; the next step creates a fresh one.
		if (PhoneAndroidService.instance().webserver_started && instance != null && webview_started && webviewPauseDuration >= 270) {
			trc("on_webserver_started renew");

			while (main_layout.getChildCount() > 1) {
				webview = (WebView)main_layout.getChildAt(main_layout.getChildCount() - 2);
			    remove_webview(webview);
			}
		}

		if (main_layout.getChildCount() == 1)
			add_webview();

		if (PhoneAndroidService.instance().webserver_started && instance != null && !webview_started) {
			trc("on_webserver_started start");
			// The first start configures the WebView at index 0, appending the service's user
			// agent to the default, and copies the start URLs used by the download and permission
			// handlers.
			webview = (WebView)main_layout.getChildAt(0);

			if (PhoneAndroidService.instance().user_agent != null)
				if (Integer.parseInt(Build.VERSION.SDK) >= 17)
					webview.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(this) + " " + PhoneAndroidService.instance().user_agent);
				else
					webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + " " + PhoneAndroidService.instance().user_agent);

			url_to_load = PhoneAndroidService.instance().url_to_load;
			start_fix_cert_url = PhoneAndroidService.instance().start_fix_cert_url;
		}

		if (PhoneAndroidService.instance().webserver_started && instance != null && (!webview_started || webviewPauseDuration >= 270)) {
			trc("on_webserver_started loadUrl");
			webview_started = true;

			// The pin is refreshed on each load.
			if (PhoneAndroidService.instance().cert_string != null)
				pinnedCertBytes = Base64.decode(PhoneAndroidService.instance().cert_string, Base64.DEFAULT);

			// Resetting the idle time keeps the next call from reloading again until another 270
			// seconds have passed.
			webviewPauseDuration = new Long(0);

			webview = (WebView)main_layout.getChildAt(0);
			webview.loadUrl(PhoneAndroidService.instance().url_to_load);
		}

		// Run again because webview_started may have changed above, which decides whether the
		// WebViews are resumed.
		update_pause_webview();
	}

	public void on_cpu_shutdown() {
		if (PhoneAndroidService.instance().cpu_shutdown)
			PhoneAndroidService.instance().forms_event_shutdown(true);
	}

    /**
     * Checks Google Play services; a user-resolvable problem shows the library's error dialog
     * under request code 9000, and any failure returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode))
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else {
                trc("This device doesn't support push notifications.");
            }

            return false;
        }

        return true;
    }

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * The TextureView is always the last child; its SurfaceTexture is null until the view's
	 * surface is available.
	 */
	public SurfaceTexture get_surface_texture() {
		FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
		TextureView surface_view = (TextureView)main_layout.getChildAt(main_layout.getChildCount() - 1);

		return surface_view.getSurfaceTexture();
	}

	private Locale mBackedUpLocale = null;
	private Configuration config;

	public void fixLocale() {
	  // Restore the locale backed up in onCreate on the activity and application resources
	  if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    Resources resources = getResources();
	    Configuration config = resources.getConfiguration();
	    // Updating only when the first locale differs avoids reapplying the configuration on every
	    // call; only language and country are carried into the new Locale.
	    if (mBackedUpLocale != null && !config.getLocales().get(0).equals(mBackedUpLocale)) {
	      Locale.setDefault(mBackedUpLocale);
	      Configuration newConfig = new Configuration(config);
	      newConfig.setLocale(new Locale(mBackedUpLocale.getLanguage(), mBackedUpLocale.getCountry()));
	      resources.updateConfiguration(newConfig, null);
	    }

		Resources appResources = getApplicationContext().getResources();
	    Configuration appConfig = appResources.getConfiguration();
	    if (mBackedUpLocale != null && !appConfig.getLocales().get(0).equals(mBackedUpLocale)) {
	      Locale.setDefault(mBackedUpLocale);
	      Configuration newConfig = new Configuration(appConfig);
	      newConfig.setLocale(new Locale(mBackedUpLocale.getLanguage(), mBackedUpLocale.getCountry()));
	      appResources.updateConfiguration(newConfig, null);
	    }
	  }
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStatusBarAppearance(boolean hidden, boolean darkText, int color) {
		final int FLAG_FULLSCREEN = 0x00000400;

		if (hidden) {
			if (!statusBarHidden && !isFullScreen) {
				Window window = getWindow();

				WindowManager.LayoutParams lAttrs = window.getAttributes();
				View view = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
				lAttrs.flags |= FLAG_FULLSCREEN;
				view.setPadding(0, fullScreenPadding, 0, 0);
				window.setAttributes(lAttrs);
			}
		}
		else {
			if (statusBarHidden && !isFullScreen) {
				Window window = getWindow();

				WindowManager.LayoutParams lAttrs = window.getAttributes();
				View view = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
				lAttrs.flags &= ~FLAG_FULLSCREEN;
				view.setPadding(0, 0, 0, 0);
				window.setAttributes(lAttrs);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				final int SYSTEM_UI_FLAG_LIGHT_STATUS_BAR = 0x00002000;
				// Keeps the navigation bar hidden while proximity blanking is active, since
				// setSystemUiVisibility replaces all flags.
				getWindow().getDecorView().setSystemUiVisibility((darkText ? SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0) | (isFullScreen ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Window window = getWindow();
					window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					window.setStatusBarColor(color);
				}
			}
		}

		// Always recorded, even when nothing was changed, so proximity un-blanking knows whether
		// to keep full screen.
		statusBarHidden = hidden;
	}

	/**
	 * WebViews run while the service's web server is up and are paused when it is not; the flag
	 * makes each switch happen once, and the loops skip the trailing TextureView.
	 */
	public void update_pause_webview() {
        if (PhoneAndroidService.isReady() && PhoneAndroidService.instance().webserver_started) {
			if (webview_started && webview_paused) {
				webview_paused = false;

				FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
				trc("update_pause_webview resume");

				for (int i = 0; i < main_layout.getChildCount() - 1; i++) {
					WebView webview = (WebView)main_layout.getChildAt(i);

					//noinspection EmptyCatchBlock
					try {
						// onResume and onPause are invoked through reflection; any failure to find
						// or call them is ignored and only the timers are switched.
						webview.getClass().getMethod("onResume").invoke(webview);
					} catch (NoSuchMethodException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}

					webview.resumeTimers();
				}
			}
        }
		else
		if (webview_started && !webview_paused) {
			webview_paused = true;

			FrameLayout main_layout = findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
			trc("update_pause_webview pause");

			for (int i = 0; i < main_layout.getChildCount() - 1; i++) {
				WebView webview = (WebView)main_layout.getChildAt(i);

				webview.pauseTimers();

				//noinspection EmptyCatchBlock
				try {
					webview.getClass().getMethod("onPause").invoke(webview);
				} catch (NoSuchMethodException e) {
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
			}
		}
	}

	/**
	 * After the server stops, an activity idle for at least 240 seconds with a started WebView is
	 * finished.
	 */
	public void on_webserver_stopped() {
		update_pause_webview();

		if (!activityStateActive && !PhoneAndroidService.active_calls(this))
			webviewPauseDuration = System.currentTimeMillis() / 1000 - onPauseTimestamp;

		trc("on_webserver_stopped " + activityStateActive + " " + PhoneAndroidService.active_calls(this) + " " + webviewPauseDuration.toString());

		if (webview_started && webviewPauseDuration >= 240)
			finish();
	}
}
