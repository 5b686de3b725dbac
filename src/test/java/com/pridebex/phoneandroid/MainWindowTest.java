/*
 * Tests drive the main window, PhoneAndroidActivity, mostly through the WebView clients that
 * Robolectric exposes. They cover page load and reload, popups, outside links, downloads, file
 * choosers, SSL error decisions, permissions, the back key, camera grants, wake locks, the exit
 * alarm, the software lock, window flags and broadcasts. Helpers find the page as the second child
 * from the end of main_layout, backdate the private pause time by reflection, and turn
 * SslErrorHandler calls into a boolean pair that tests can assert on. Each test starts from a
 * fresh AppStart, and effects on the engine are read from NativeEngine and AppStart.property.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.security.KeyChain;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
    private static final String PINNED = "MIIBgzCCASmgAwIBAgIUfTEpSALiD4MtZhown/2+0s4ttNQwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLbG9jYWxob3N0LWEwIBcNMjYxMjE3MTcyMzU5WhgPMjEyNjExMjMxNzIzNTlaMBYxFDASBgNVBAMMC2xvY2FsaG9zdC1hMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXpgkKiEnrVCrsWOuB+WH6S3WZd6rpvWnZOIoAc1ghQLz8NMv3DvWxkAE43Qt2PInaCPTJu28m871oEg5qg+C2aNTMFEwHQYDVR0OBBYEFPLOWZy9ilRJTAUxtOxXxI1II3ViMB8GA1UdIwQYMBaAFPLOWZy9ilRJTAUxtOxXxI1II3ViMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgSquhb5r/1NLY3phV73B+aHh40eFELMkSUBLXCoyjIkgCIQCqZ86aauZzJiRsrjsN6NcgtPAWevcmUTfxriwZW83PJw==";
    private static final String OTHER = "MIIBgzCCASmgAwIBAgIUJMEFwPbQYUeBkG1twg8cbYGW/VcwCgYIKoZIzj0EAwIwFjEUMBIGA1UEAwwLbG9jYWxob3N0LWIwIBcNMjYxMjE3MTcyMzU5WhgPMjEyNjExMjMxNzIzNTlaMBYxFDASBgNVBAMMC2xvY2FsaG9zdC1iMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElq7paBUrnSRJ6AiLFnAUfrxIa3Hi9EnF4pTsn6Q2SlcsRCzNxEKDnsG2i0ROncTEYbBm54KJkcMOhzubWS2kO6NTMFEwHQYDVR0OBBYEFNsqBPTA5EZ/US3JAFPMdbXRlZYwMB8GA1UdIwQYMBaAFNsqBPTA5EZ/US3JAFPMdbXRlZYwMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgcH/VSQRogiZPW5IpuMULTIwyIaulzQip4a+CyvEFY+MCIQCeOEWlEteUIfFDRgSbHti43AgMGfsYssxdsqmgEe8e/Q==";

    private static FrameLayout mainLayout(AppStart run) {
        return run.activity.findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
    }

    private static WebView page(AppStart run) {
        // With two children the page is at index 0. A popup makes three, and index 1 is then the
        // popup, so this always returns the topmost web view, as the test at 372 expects.
        return (WebView) mainLayout(run).getChildAt(mainLayout(run).getChildCount() - 2);
    }

    /** As if the main window had been paused that many seconds ago. */
    private static void pausedFor(AppStart run, long seconds) throws ReflectiveOperationException {
        Field f = PhoneAndroidActivity.class.getDeclaredField("onPauseTimestamp");
        f.setAccessible(true);
        // The timestamp is in whole seconds since the epoch: 300 stores the current second minus
        // 300.
        f.set(run.activity, System.currentTimeMillis() / 1000 - seconds);
    }

    @Test
    public void pageLoadsAndReloadsAfterALongPause() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        WebView first = page(run);
        assertEquals(NativeEngine.URL, shadowOf(first).getLastLoadedUrl());
        // The app must append a space and the engine's user agent to the WebView's default string.
        assertTrue(first.getSettings().getUserAgentString().endsWith(" " + NativeEngine.USER_AGENT));

        run.activityController.pause();
        // The backdating is done after pause and before resume, so resume sees a pause of 300
        // seconds; it must then build a new WebView and load the engine URL again.
        pausedFor(run, 300);
        run.activityController.resume();
        AppStart.idle();
        assertNotSame(first, page(run));
        assertEquals(NativeEngine.URL, shadowOf(page(run)).getLastLoadedUrl());
    }

    @Test
    public void popupWindowsOpenAndClose() {
        AppStart run = AppStart.fresh().grantAll().launch();
        WebView main = page(run);
        WebChromeClient chrome = shadowOf(main).getWebChromeClient();
        // The Message carries a WebViewTransport, as a real WebView passes it; the client must add
        // a popup, giving the layout three children.
        chrome.onCreateWindow(main, false, true, Message.obtain(new android.os.Handler(), 1, main.new WebViewTransport()));
        assertEquals(3, mainLayout(run).getChildCount());
        WebView popup = page(run);

        // Releasing the back key closes the popup rather than leaving the page, so two children
        // remain and page() no longer returns the popup.
        run.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(2, mainLayout(run).getChildCount());
        assertNotSame(popup, page(run));

        chrome.onCreateWindow(main, false, true, Message.obtain(new android.os.Handler(), 1, main.new WebViewTransport()));
        // The popup gets its own chrome client, and its onCloseWindow removes the popup from the
        // layout.
        shadowOf(page(run)).getWebChromeClient().onCloseWindow(page(run));
        assertEquals(2, mainLayout(run).getChildCount());
    }

    @Test
    public void linksOpenOutsideTheApp() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.shadowApp.clearNextStartedActivities();
        WebView main = page(run);
        // A tel: link is handed to the system as ACTION_VIEW; true means the WebView does not load
        // it itself.
        assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "tel:+4970311234"));
        Intent tel = run.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+4970311234", tel.getDataString());

        // The "browse" prefix is stripped and the rest is opened outside the app.
        assertTrue(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, "browsehttps://example.org/help"));
        assertEquals("https://example.org/help", run.shadowApp.getNextStartedActivity().getDataString());
        // Pages under the engine URL return false and stay in the WebView.
        assertFalse(shadowOf(main).getWebViewClient().shouldOverrideUrlLoading(main, NativeEngine.URL + "next"));
    }

    /** The request that a download from the page added to the download manager. */
    private static org.robolectric.shadows.ShadowDownloadManager.ShadowRequest download(AppStart run, String url) {
        DownloadManager dm = (DownloadManager) run.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Records the request count before the download so that the check below proves exactly one
        // new request was added.
        int count = shadowOf(dm).getRequestCount();
        shadowOf(page(run)).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", 100);
        assertEquals(count + 1, shadowOf(dm).getRequestCount());
        DownloadManager.Request last = null;
        // Request ids are scanned upward from 0, counting the ones that exist until count + 1 have
        // been seen, so last ends as the newest. With one earlier request the loop stops at the
        // second existing id.
        for (long id = 0, seen = 0; seen <= count; id++) {
            DownloadManager.Request request = shadowOf(dm).getRequest(id);
            if (request != null) { last = request; seen++; }
        }
        return shadowOf(last);
    }

    @Test
    public void downloadsGoThroughTheDownloadManager() {
        AppStart run = AppStart.fresh().grantAll().launch();
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = download(run, "https://example.org/files/report.pdf");
        // The listener passed application/octet-stream, yet the request carries the type taken
        // from the .pdf extension, and the title is the last path segment.
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("report.pdf", request.getTitle());
        assertTrue(request.getRequestHeaders().stream().anyMatch(h -> h.first.equals("User-Agent") && h.second.endsWith(NativeEngine.USER_AGENT)));
        assertEquals("Downloading File report.pdf", ShadowToast.getTextOfLatestToast());
        // A download from the engine's own URL keeps that URL unchanged when no other host has
        // been given.
        assertEquals(Uri.parse(NativeEngine.URL + "backup/settings.zip"), download(run, NativeEngine.URL + "backup/settings.zip").getUri());
    }

    @Test
    public void downloadFromTheEngineGoesToItsFixCertificateHost() {
        AppStart run = AppStart.fresh().grantAll();
        // The launcher and service are built by hand so that forms_webserver_started runs before
        // the main window exists.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        run.service = Robolectric.buildService(PhoneAndroidService.class, run.shadowApp.getNextStartedService()).create().startCommand(0, 1).get();
        AppStart.idle();
        run.service.forms_webserver_started(1, NativeEngine.URL, NativeEngine.USER_AGENT, NativeEngine.URL, "https://127.0.0.1:9443/");
        run.startServiceAndMain();
        // The download keeps its path, backup/settings.zip, but moves to the host from the last
        // argument of forms_webserver_started.
        assertEquals(Uri.parse("https://127.0.0.1:9443/backup/settings.zip"), download(run, NativeEngine.URL + "backup/settings.zip").getUri());
    }

    @Test
    public void fileChooserResultReturnsToThePage() {
        AppStart run = AppStart.fresh().grantAll().launch();
        WebChromeClient chrome = shadowOf(page(run)).getWebChromeClient();
        Uri[] chosen = new Uri[1];
        // Uses the older chooser form, whose callback takes a single Uri; the result delivered to
        // the activity must reach that callback.
        chooseWith(chrome, value -> chosen[0] = value);
        Intent chooser = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(run.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals(Uri.parse("content://docs/1"), chosen[0]);

        // The current form hands the picker's intent to the system; Robolectric has no WebView to read its result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // Returning true tells the WebView that the client took the request; the started intent is
        // the one from params.createIntent.
        assertTrue(chrome.onShowFileChooser(page(run), value -> { }, params));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(run.activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** The WebView's older file chooser call, which the client declares without @Override. */
    private static void chooseWith(WebChromeClient chrome, ValueCallback<Uri> callback) {
        try {
            // getMethod finds only public methods, so the client must declare openFileChooser
            // public. Any lookup or call failure fails the test.
            chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean[] sslDecision(AppStart run, String cert) throws Exception {
        // Decodes the Base64 DER text into an X.509 certificate and reports it as SSL_UNTRUSTED
        // for the engine URL.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(cert, Base64.DEFAULT)));
        return sslDecision(run, new SslError(SslError.SSL_UNTRUSTED, x509, NativeEngine.URL));
    }

    private static boolean[] sslDecision(AppStart run, SslError error) {
        // Slot 0 records proceed and slot 1 records cancel. If both stay false, no decision has
        // been made yet, as in the Android 6 test, which reads them only after the install result.
        boolean[] decision = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { decision[0] = true; }
            @Override public void cancel() { decision[1] = true; }
        };
        shadowOf(page(run)).getWebViewClient().onReceivedSslError(page(run), handler, error);
        return decision;
    }

    @Test
    public void aChainThatTheSystemTrustsStillNeedsItsHostName() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // The first issuer that the default trust manager accepts serves as a certificate the
        // system trusts.
        X509Certificate trusted = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()[0];

        boolean[] untrusted = sslDecision(run, new SslError(SslError.SSL_UNTRUSTED, trusted, NativeEngine.URL));
        assertTrue(untrusted[0]);
        SslError otherHost = new SslError(SslError.SSL_UNTRUSTED, trusted, NativeEngine.URL);
        // The same trusted certificate with a host name mismatch added must be cancelled: trust in
        // the chain alone is not enough.
        otherHost.addError(SslError.SSL_IDMISMATCH);
        boolean[] mismatch = sslDecision(run, otherHost);
        assertFalse(mismatch[0]);
        assertTrue(mismatch[1]);
    }

    @Test
    public void onlyThePinnedCertificateIsAccepted() throws Exception {
        AppStart run = AppStart.fresh().grantAll();
        run.launcher = org.robolectric.Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent service = run.shadowApp.getNextStartedService();
        run.service = org.robolectric.Robolectric.buildService(PhoneAndroidService.class, service).create().get();
        // The pinned certificate is set on the created service before the main window starts, so
        // the page's SSL client has it from the start.
        run.service.forms_set_forms_property(1, "FORMS/CERTIFICATE", PINNED);
        run.startServiceAndMain();

        boolean[] pinned = sslDecision(run, PINNED);
        assertTrue(pinned[0]);
        assertFalse(pinned[1]);
        boolean[] other = sslDecision(run, OTHER);
        // A different certificate is cancelled, even though it fails in the same way as the pinned
        // one.
        assertFalse(other[0]);
        assertTrue(other[1]);
    }

    @Test
    public void onAndroid6TheLocalhostCaIsInstalledAndThePageGoesOnlyOnWhenItIs() throws Exception {
        String sdk = Build.VERSION.SDK;
        // The SDK string is set to "23", which is Android 6, and the finally block restores it
        // even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "23");
        try {
            // Runs the whole flow once with the install accepted and once with it cancelled.
            for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
                AppStart run = AppStart.fresh().grantAll().launch();
                // An untrusted certificate on this SDK starts a KeyChain install instead of an
                // immediate decision.
                boolean[] decision = sslDecision(run, OTHER);
                Intent install = shadowOf(run.activity).getNextStartedActivityForResult().intent;
                assertEquals("Localhost CA", install.getStringExtra(KeyChain.EXTRA_NAME));
                X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE)));
                // getBasicConstraints returns -1 for a certificate that is not a CA, so any value
                // of 0 or more shows that a CA is being installed.
                assertTrue(ca.getBasicConstraints() >= 0);
                shadowOf(run.activity).receiveResult(install, result, null);
                // The SSL handler answers only once the install result arrives: proceed on
                // RESULT_OK, cancel otherwise.
                assertEquals(result == Activity.RESULT_OK, decision[0]);
                assertEquals(result != Activity.RESULT_OK, decision[1]);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        }
    }

    @Test
    public void permissionsAreAskedAndEitherAnswerGoesOn() {
        AppStart run = AppStart.fresh().grantAll();
        run.shadowApp.denyPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        run.launch();
        assertNull(PhoneAndroidActivity.instance());
        // With permissions denied, the activity asks for every entry in requiredPermissionsTable
        // at once.
        assertEquals(PhoneAndroidActivity.requiredPermissionsTable.length, shadowOf(run.activity).getLastRequestedPermission().requestedPermissions.length);
        int[] denied = new int[PhoneAndroidActivity.requiredPermissionsTable.length];
        // -1 is PackageManager.PERMISSION_DENIED; even when every permission is refused, the main
        // window instance is still created.
        java.util.Arrays.fill(denied, -1);
        run.activity.onRequestPermissionsResult(1, PhoneAndroidActivity.requiredPermissionsTable, denied);
        assertNotNull(PhoneAndroidActivity.instance());
    }

    @Test
    public void backKeyLongPressShutsDown() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(AppStart.property("CPU/SHUTDOWN"));
        // A long press on back requests shutdown and turns off autostart without connectivity.
        assertEquals("0", AppStart.property("CPU/NO-CONNECTIVITY-AUTOSTART"));

        // a window still asking for permissions, with an upload reset pending: the service stops at once
        run = AppStart.fresh().grantAll();
        run.shadowApp.denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        run.launch();
        run.service.onResetNotify(true);
        run.activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(run.service).isStoppedBySelf());
    }

    @Test
    public void cameraAndMicrophoneGoToTheEnginePageOnly() {
        AppStart run = AppStart.fresh().grantAll().launch();
        WebChromeClient chrome = shadowOf(page(run)).getWebChromeClient();
        String[] answers = new String[2];
        String[] origins = { NativeEngine.URL, "https://example.org/" };
        // Two camera requests are made, one from the engine URL and one from another origin. n
        // copies i so each anonymous request writes its own slot.
        for (int i = 0; i < 2; i++) {
            int n = i;
            chrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origins[n]); }
                @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
                @Override public void grant(String[] resources) { answers[n] = "grant"; }
                @Override public void deny() { answers[n] = "deny"; }
            });
        }
        // The answers arrive only after the main looper runs: the engine origin is granted and the
        // other is denied.
        AppStart.idle();
        assertArrayEquals(new String[] { "grant", "deny" }, answers);
    }

    @Test
    public void closingTheWindowReleasesItsWakeLocks() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        // display_on_if_charging at 2 with power plugged lets on_display_on_if_charging take the
        // charging wake lock; onCommunicationStart takes the communication lock.
        run.service.display_on_if_charging = 2;
        run.service.powerPlugged = true;
        run.activity.on_display_on_if_charging();
        run.service.onCommunicationStart();
        PowerManager.WakeLock[] locks = new PowerManager.WakeLock[2];
        String[] names = { "chargingWakeLock", "communicationWakeLock" };
        for (int i = 0; i < 2; i++) {
            // Both locks are private fields of the activity, read by reflection so the test can
            // check that they are held before the close.
            Field f = PhoneAndroidActivity.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            locks[i] = (PowerManager.WakeLock) f.get(run.activity);
            assertTrue(names[i], locks[i].isHeld());
        }

        run.activity.finish();
        // After finish and the rest of the lifecycle, neither lock may still be held.
        run.activityController.pause().stop().destroy();
        for (PowerManager.WakeLock lock : locks) assertFalse(lock.isHeld());
    }

    @Test
    public void exitAlarmFinishesAnIdleWindow() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        // Pausing must schedule the exit alarm about 270000 ms after now, within a tolerance of
        // 1000 ms.
        run.activityController.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(PhoneAndroidActivity.exitAlarmIntent, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(SystemClock.elapsedRealtime() + 270000, alarm.triggerAtTime, 1000);

        // The pause is backdated to 250 seconds before the alarm fires; the window must then
        // finish.
        pausedFor(run, 250);
        alarms.fireAlarm(alarm);
        AppStart.idle();
        assertTrue(run.activity.isFinishing());
    }

    @Test
    public void softwareLockHidesDimsAndSwallowsTouches() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.service.hookstateOffhook = true;
        // Offhook plus handset start turns on the software lock, which dims the screen to 0.1 and
        // hides navigation.
        run.service.onHandsetStart();
        AppStart.idle();
        // getAttributes returns the window's live LayoutParams, so attrs also shows the changes
        // checked at 635.
        WindowManager.LayoutParams attrs = run.activity.getWindow().getAttributes();
        assertEquals(0.1f, attrs.screenBrightness, 0.001);
        assertTrue((run.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The layout swallows the touch. The brightness returns to -1, the system default, and
        // after four seconds it dims to 0.1 again.
        assertTrue(mainLayout(run).onInterceptTouchEvent(touch));
        assertEquals(-1f, attrs.screenBrightness, 0.001);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0.1f, run.activity.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void hiddenStatusBarReachesTheWindow() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.service.forms_set_forms_property(1, "FORMS/STATUS-BAR-APPEARANCE", String.valueOf(0x1000000));
        Object viewRoot = run.activity.getWindow().getDecorView().getViewRootImpl();
        // The flag is read from the private window attributes of ViewRootImpl, which shows that
        // the change reached the window itself.
        Field attrs = viewRoot.getClass().getDeclaredField("mWindowAttributes");
        attrs.setAccessible(true);
        assertTrue((((WindowManager.LayoutParams) attrs.get(viewRoot)).flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void callPresentationShowsOverTheKeyguardAndDeviceChangesReachTheEngine() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.service.onCallPresentationStart();
        AppStart.idle();
        int showWhenLocked = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // Call presentation sets FLAG_SHOW_WHEN_LOCKED and its end clears it again.
        assertTrue((run.activity.getWindow().getAttributes().flags & showWhenLocked) != 0);
        run.service.onCallPresentationEnd();
        AppStart.idle();
        assertEquals(0, run.activity.getWindow().getAttributes().flags & showWhenLocked);

        // The call log is cleared first, so any call starting with "connectivity" comes from this
        // broadcast.
        NativeEngine.calls.clear();
        run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.idle();
        assertTrue(NativeEngine.calls.toString(), NativeEngine.calls.stream().anyMatch(c -> c.startsWith("connectivity")));
    }
}
