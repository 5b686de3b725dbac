/*
 * On any broadcast it receives, deletes the file named by PhoneAndroidService.CODEPATH_FILE_NAME
 * from the app's files directory. The result of delete is ignored, so an absent file is not an
 * error.
 */
package com.pridebex.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pridebex.phoneandroid.PhoneAndroidService;

import java.io.File;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        File codepath_file = new File(context.getFilesDir() + "/" + PhoneAndroidService.CODEPATH_FILE_NAME);
        codepath_file.delete();
    }
}
