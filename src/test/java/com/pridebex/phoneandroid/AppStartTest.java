package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start as Android makes it; `mvn test -Dtest=AppStartTest` prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsServiceEngineAndMainWindow() {
        AppStart run = AppStart.fresh().grantAll().launch();

        assertTrue(PhoneAndroidService.isReady());
        assertNotNull(PhoneAndroidActivity.instance());
        NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification status = shadowOf(nm).getNotification(1);
        FrameLayout main = run.activity.findViewById(com.pridebex.clientandroid13r2.R.id.main_layout);
        WebView webView = null;
        for (int i = 0; i < main.getChildCount(); i++) {
            if (main.getChildAt(i) instanceof WebView) webView = (WebView) main.getChildAt(i);
        }
        String loaded = webView == null ? null : shadowOf(webView).getLastLoadedUrl();

        System.out.println("activities started: LauncherActivity -> " + run.mainIntent.getComponent().getShortClassName());
        System.out.println("service: " + run.service.getClass().getSimpleName() + " ready, engine calls " + NativeEngine.calls);
        System.out.println("status notification: " + (status == null ? null : status.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " icon " + run.app.getResources().getResourceEntryName(status.icon)));
        System.out.println("setThis tunes: " + NativeEngine.tunes);
        System.out.println("setThis tones: " + NativeEngine.tones);
        System.out.println("setThis exceptions: " + NativeEngine.exceptions);
        System.out.println("WebView loaded: " + loaded);

        assertNotNull(status);
        assertTrue(NativeEngine.tunes.contains("myapps_silent"));
        assertTrue(NativeEngine.tones.startsWith("<tones>"));
        assertEquals(NativeEngine.URL, loaded);
    }
}
