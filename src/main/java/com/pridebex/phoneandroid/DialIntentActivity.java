/*
 * Sends whatever data URI started this activity on to LauncherActivity, then closes itself. If
 * PhoneAndroidService already reports ready, it only points the service's call presentation at
 * PhoneAndroidActivity and clears the service's outgoing-call and dialer-choice flags. Otherwise
 * it shows the launcher splash layout and starts the service, so LauncherActivity runs while the
 * service is starting up.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

/* Intent to dial a number */
public class DialIntentActivity extends Activity {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.e(getString(R.string.app_name), "DialIntentActivity::onCreate " + String.valueOf(PhoneAndroidService.isReady()));
    super.onCreate(savedInstanceState);

    if (PhoneAndroidService.isReady()) {
      PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
      PhoneAndroidService.instance().outgoingCallIntentChecked = false;
      PhoneAndroidService.choosingDialer = false;

    } else {
      this.config = getResources().getConfiguration();
      setContentView(R.layout.launcher);
      ImageView iv = findViewById(R.id.image_view_fish);
      if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      }
      iv.setImageResource(R.drawable.splash);


      Intent launchIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
      // Android O and later require startForegroundService for a service started this way; older
      // releases use startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(launchIntent);
      } else {
        startService(launchIntent);
      }
    }

    // The data of the original intent is copied so that LauncherActivity receives the same request
    // that opened this activity.
    startActivity(new Intent()
            .setClass(this, LauncherActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK)
            .setData(getIntent().getData())
    );
    finish();
  }


  @Override
  public synchronized void onDestroy(){
    super.onDestroy();

  }

  /** Save configuration */
  private Configuration config;

}
