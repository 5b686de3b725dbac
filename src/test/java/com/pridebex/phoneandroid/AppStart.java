package com.pridebex.phoneandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import nativeengine.NativeEngine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Starts the app as Android does: the launcher, then the service it starts, then the main window. */
public class AppStart {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public LauncherActivity launcher;
    public PhoneAndroidService service;
    public PhoneAndroidActivity activity;
    public ActivityController<PhoneAndroidActivity> activityController;
    public Intent mainIntent;

    /** Static state outlives a test in the same sandbox: a fresh run starts from a stopped app. */
    public static AppStart fresh() {
        try {
            // The start-log thread of an earlier run reads the drop box late, and a first look at
            // Robolectric's drop box clears it: a new run waits for those threads to end.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getClass().getName().endsWith("$StartlogThread")) t.join();
            for (Class<?> c : new Class<?>[] { PhoneAndroidService.class, PhoneAndroidActivity.class }) {
                java.lang.reflect.Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
            java.lang.reflect.Field f = PhoneAndroidService.class.getDeclaredField("cxCallData");
            f.setAccessible(true);
            ((java.util.List<?>) f.get(null)).clear();
            PhoneAndroidActivity.sProximityDependentActivities.clear();
            PhoneAndroidActivity.sLastProximitySensorValueNearby = false;
            PhoneAndroidActivity.isFullScreen = false;
            PhoneAndroidActivity.statusBarHidden = false;
            f = PhoneAndroidActivity.class.getDeclaredField("sProximityStoppedActivities");
            f.setAccessible(true);
            ((java.util.Set<?>) f.get(null)).clear();
            // FileProvider keeps the paths of the first app it served, whose folders a new test no longer has.
            f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        NativeEngine.events.clear();
        NativeEngine.calls.clear();
        return new AppStart();
    }

    /** The events of one type that the engine got, in order. */
    public static java.util.List<Object[]> events(int type) {
        java.util.List<Object[]> list = new java.util.ArrayList<Object[]>();
        synchronized (NativeEngine.events) {
            for (Object[] e : NativeEngine.events) if ((Integer) e[0] == type) list.add((Object[]) e[1]);
        }
        return list;
    }

    /** The last value that the app gave the engine for a property (event 1), or null. */
    public static String property(String key) {
        String value = null;
        for (Object[] e : events(1)) if (key.equals(e[0])) value = (String) e[1];
        return value;
    }

    public AppStart grantAll() {
        shadowApp.grantPermissions(PhoneAndroidActivity.requiredPermissionsTable);
        return this;
    }

    public AppStart launch() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return startServiceAndMain();
    }

    /** Brings up the service that was asked for, then the main window that was asked for. */
    public AppStart startServiceAndMain() {
        Intent serviceIntent = shadowApp.getNextStartedService();
        if (serviceIntent != null && !PhoneAndroidService.isReady()) {
            service = Robolectric.buildService(PhoneAndroidService.class, serviceIntent).create().startCommand(0, 1).get();
        }
        idle();
        mainIntent = shadowApp.getNextStartedActivity();
        activityController = Robolectric.buildActivity(PhoneAndroidActivity.class, mainIntent).setup();
        activity = activityController.get();
        idle();
        return this;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
