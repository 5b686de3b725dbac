/*
 * Records an uncaught exception's stack trace, headed by a timestamp line, in a report file. The
 * report is written to the app's internal files directory and, when external storage is mounted,
 * to a fixed directory under external storage. Each write overwrites the earlier report. The
 * exception is then passed on to the handler that was the default when this object was built.
 */
package com.pridebex.androidlib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured at construction, so the handler installed before this object was created is the one
     * that finally receives every exception after the report is written.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Context context;
    public static final String EXCEPTION_FILE_NAME = "phone_exception.txt";
    public static final String EXCEPTIONS_FILE_PREFIX = "phone_exception_";
    public static final String EXCEPTIONS_FILE_EXTENSION = ".txt";

    public MyUncaughtExceptionHandler(Context context) {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Time tm = new Time();
        tm.setToNow();
        // format3339(false) gives a full date and time; it becomes the first line of each report
        // file.
        final String timestamp = tm.format3339(false);

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        // the app's own files directory, where the next start collects the report; the external
        // directory is fixed to the package name
        String filesDir = context.getFilesDir().getPath();
        String externalDir = Environment.getExternalStorageDirectory() + "/Android/data/com.pridebex.clientandroid13r2/files";

        String s = EXCEPTIONS_FILE_PREFIX + timestamp + EXCEPTIONS_FILE_EXTENSION;

        if (null != filesDir) {
            try {
                File file = new File(filesDir + "/" + EXCEPTION_FILE_NAME);
                // Passing false opens the file for overwrite, so only the latest crash report is
                // kept at each location.
                BufferedWriter bos = new BufferedWriter(new FileWriter(file.getPath(), false));
                bos.write(timestamp);
                bos.newLine();
                bos.write(stacktrace);
                bos.flush();
                bos.close();
                // Build.VERSION.SDK is the API level as a string. The world-readable and
                // world-writable flags are set only on API 9 and later, where these File methods
                // exist.
                if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                }
            }
            catch (Exception ioe) {
                // Failures are only printed, so a write error here never blocks the external copy
                // or the delegation at the end.
                ioe.printStackTrace();
            }
        }

        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            File appExternalDirectory = new File(externalDir);
            // The mkdirs result is ignored; if the directory cannot be made, the FileWriter below
            // throws and the catch swallows it.
            appExternalDirectory.mkdirs();
            try {
                File file = new File(externalDir + "/" + EXCEPTION_FILE_NAME);
                BufferedWriter bos = new BufferedWriter(new FileWriter(file.getPath(), false));
                bos.write(timestamp);
                bos.newLine();
                bos.write(stacktrace);
                bos.flush();
                bos.close();
                if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                    file.setReadable(true, false);
                    file.setWritable(true, false);
                }
            }
            catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }

        // Runs last so that both reports are already on disk before the default handling runs.
        defaultUEH.uncaughtException(t, e);
    }
}
