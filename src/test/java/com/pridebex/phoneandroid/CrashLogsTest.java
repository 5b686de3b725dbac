/*
 * Tests follow the app's crash and log handling across repeated simulated starts. A crash passed
 * to the installed default handler is forwarded to the handler that was there before and written
 * to a report file. At the next launch that report and a native tombstone in the drop box are
 * joined into a summary for the engine, and the report text moves into the service's exceptions
 * file. Other tests check the start log, the saved log and emailing the logs through the file
 * provider, reading results from NativeEngine fields, files and Robolectric shadows.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.DropBoxManager;
import android.os.Environment;

import com.pridebex.androidlib.MyUncaughtExceptionHandler;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashLogsTest {

    @Test
    public void crashIsReportedToTheEngineAtTheNextStart() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        // This handler is installed before launch so the app's handler finds it as the previous
        // one; the list records what reaches it, and the assertSame at 48 shows that the crash was
        // passed on rather than swallowed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        AppStart run = AppStart.fresh().grantAll().launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Launching must have replaced the default handler; the test then calls it directly
        // instead of crashing a real thread.
        assertTrue(handler instanceof MyUncaughtExceptionHandler);

        RuntimeException crash = new RuntimeException("boom");
        crash.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.pridebex.clientandroid13r2.Worker", "run", "Worker.java", 42) });
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, previous.get(0));
        File report = new File(run.app.getFilesDir(), MyUncaughtExceptionHandler.EXCEPTION_FILE_NAME);
        assertTrue(report.exists());
        DropBoxManager dropBox = (DropBoxManager) run.app.getSystemService(Context.DROPBOX_SERVICE);
        // Only the symbol "engine_step+12" from this native frame line is expected in the summary,
        // after the Java frame.
        dropBox.addText("SYSTEM_TOMBSTONE", "#00 pc 0001 /data/lib/client_android-jni.so (engine_step+12)\n");

        // This second launch acts as the next start. It must consume the report, which is checked
        // as deleted at 56, and copy its text into the exceptions file.
        AppStart.fresh().grantAll().launch();
        // Each entry is wrapped in <n>…</n>: the Java crash frame first, then the native symbol.
        assertEquals("<n>Worker.run(Worker.java:42)</n><n>engine_step+12</n>", NativeEngine.exceptions);
        assertFalse(report.exists());
        String collected = new String(Files.readAllBytes(new File(run.app.getFilesDir(), PhoneAndroidService.EXCEPTIONS_FILE_NAME).toPath()), StandardCharsets.UTF_8);
        assertTrue(collected.contains("java.lang.RuntimeException: boom"));
    }

    @Test
    public void restartWithoutCrashHandsNoSummary() {
        AppStart.fresh().grantAll().launch();
        AppStart.fresh().grantAll().launch();
        // With no crash report and no tombstone, the engine receives no summary at all: the field
        // stays null rather than holding empty text.
        assertNull(NativeEngine.exceptions);
    }

    /** What the file holds once it holds the text, or after ten seconds: the app's log threads write it. */
    private static String awaitText(File file, String text) throws InterruptedException, java.io.IOException {
        String content = "";
        // Polls at most 200 times, 50 ms apart. It returns the last text read even if the expected
        // text never came, so a failing caller's assertion shows what the file really held. A file
        // that never appears yields "".
        for (int i = 0; i < 200 && !content.contains(text); i++) {
            Thread.sleep(50);
            // The file may not exist yet, so each round checks for it and then reads the whole
            // file again.
            if (file.exists()) content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return content;
    }

    @Test
    public void startLogAndSaveLogHoldTheAppLog() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        String header = "--------- version 13.2\n";
        String startLog = awaitText(new File(run.app.getFilesDir(), "phone_startlog.txt"), "LauncherActivity::onCreate false");
        assertTrue(startLog.startsWith(header));
        assertTrue(startLog.contains("LauncherActivity::onCreate false"));

        // With CPU/SAVE-LOG at "1", a second LauncherActivity is built so that its "onCreate true"
        // line falls inside the saved span. Setting the property back to "0" ends the save, and
        // the test expects the "Log saved" toast once the looper is idle.
        run.service.forms_set_forms_property(1, "CPU/SAVE-LOG", "1");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        run.service.forms_set_forms_property(1, "CPU/SAVE-LOG", "0");
        AppStart.idle();
        assertEquals("Log saved", ShadowToast.getTextOfLatestToast());
        String saved = awaitText(new File(run.app.getFilesDir(), "phone_logcat0.txt"), "LauncherActivity::onCreate true");
        assertTrue(saved.startsWith(header));
        assertTrue(saved.contains("LauncherActivity::onCreate true"));
    }

    @Test
    public void emailLogsOffersTheLogFilesThroughTheFileProvider() throws Exception {
        AppStart run = AppStart.fresh().grantAll().launch();
        File external = run.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        Files.write(new File(external, "phone_logcat0.txt").toPath(), "log line\n".getBytes(StandardCharsets.UTF_8));
        File proxy = new File(run.app.getFilesDir(), "appproxy");
        proxy.mkdirs();
        Files.write(new File(proxy, "state.txt").toPath(), "proxy".getBytes(StandardCharsets.UTF_8));
        // Earlier starts are dropped so that the next started activity is the chooser opened by
        // the EMAIL-LOGS property.
        run.shadowApp.clearNextStartedActivities();

        run.service.forms_set_forms_property(1, "CPU/EMAIL-LOGS", "1");
        Intent chooser = run.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        Uri log = null;
        // Every attached Uri must use the file provider's authority; the loop also picks out the
        // Uri of the log file.
        for (Uri u : uris) {
            assertEquals("com.pridebex.clientandroid13r2.file_provider", u.getAuthority());
            if (u.getPath().endsWith("/phone_logcat0.txt")) log = u;
        }
        // Reading through the content resolver shows that the provider serves the file's real
        // bytes, not just a name.
        try (InputStream in = run.app.getContentResolver().openInputStream(log)) {
            assertEquals("log line\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(new File(external, "appproxy/state.txt").exists());
    }
}
