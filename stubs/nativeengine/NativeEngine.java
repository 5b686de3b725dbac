// Stand-in for the native engine client_android-jni (signalling, media and the web server of the
// user interface), which is not in this repository. The C shim native/client_android-jni.c
// forwards each native method of PhoneAndroidService here. This class records what the app hands
// to the engine, so that a run or a test can read it, and plays the engine's part at start-up:
// after setThis it posts the runnable it was handed, and at the first dequeueAsync it gives the
// three warning texts of the status notification, creates the forms and reports its web server
// started at the URL of the setting "engine.url", which is also its fix-certificate URL. It rebuilds no
// signalling, media or web server, and converts no pictures.
package nativeengine;

import android.content.Context;
import android.os.Handler;

import com.pridebex.phoneandroid.PhoneAndroidService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeEngine {
    public static final String URL = System.getProperty("engine.url", "http://127.0.0.1:8080/");
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) engine stand-in";

    public static final String[] WARNINGS = { "Phone account disabled", "Audio in use by another app", "Display over other apps not allowed" };

    public static PhoneAndroidService service;
    public static String tunes;
    public static String tones;
    public static String exceptions;
    public static final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static boolean started;

    public static void setThis(PhoneAndroidService s, Context ctxt, byte[] dx, Handler h, Runnable runnable, String assets_path, String data_path, String assets_version) {
        service = s;
        tunes = assets_path;
        tones = data_path;
        exceptions = assets_version;
        started = false;
        calls.add("setThis");
        h.post(runnable);
    }

    public static void enqueueEvent(int type, Object[] params) {
        events.add(new Object[] { type, params == null ? null : params.clone() });
    }

    public static void dequeueAsync() {
        if (!started && service != null) {
            started = true;
            for (String text : WARNINGS) service.forms_add_localized_text(1, text);
            service.forms_create(1);
            service.forms_webserver_started(1, URL, USER_AGENT, URL, URL);
        }
    }

    public static void connectivity(boolean wwan, boolean wlan) {
        calls.add("connectivity " + wwan + " " + wlan);
    }

    public static void requestRestartDsp() {
        calls.add("requestRestartDsp");
    }

    public static void wifiInfoChange(String ssid, String bssid, int rssi, int speed) {
        calls.add("wifiInfoChange " + ssid + " " + bssid + " " + rssi + " " + speed);
    }

    public static void timerExpiry() {
        calls.add("timerExpiry");
    }

    public static byte[] getDynOpenSLES() {
        return null;
    }

    /** Hands back the length of the w_new x h_new YUV 4:2:0 frame in data; it converts nothing. */
    public static int prepareCameraImage(int w, int h, byte[] data, int pitch, int pitchPlane1, byte[] plane1, int w_new, int h_new, boolean conv_mirror) {
        return Math.min(data.length, w_new * h_new * 3 / 2);
    }

    /** Copies the decoder's picture into the buffer as it is. */
    public static int prepareDecoderImage(int orig_width, int orig_height, byte[] data, byte[] buffer, int pitch_new, int pitch_aligned_new, int width_crop, int height_crop, int color_format) {
        int len = Math.min(data.length, buffer.length);
        System.arraycopy(data, 0, buffer, 0, len);
        return len;
    }

    /** Copies the picture into the encoder's buffer as it is and gives its length. */
    public static int prepareEncoderImage(int orig_width, int orig_height, byte[] buf, byte[] data, int pitch) {
        int len = Math.min(Math.min(buf.length, data.length), orig_width * orig_height * 3 / 2);
        System.arraycopy(buf, 0, data, 0, len);
        return len;
    }

    public static boolean doShutdown() {
        calls.add("doShutdown");
        service = null;
        return true;
    }
}
