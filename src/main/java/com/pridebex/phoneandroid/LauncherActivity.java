/*
 * Makes sure PhoneAndroidService is running and then opens PhoneAndroidActivity with the incoming
 * intent's data. When the service is already ready, both entry points direct its call presentation
 * to PhoneAndroidActivity and clear outgoingCallIntentChecked and choosingDialer before
 * forwarding; otherwise they start the service first. onCreate also shows a logo splash and
 * finishes. onNewIntent runs when this activity is reused and only forwards the new intent.
 */
package com.pridebex.phoneandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

public class LauncherActivity extends Activity {

  @Override
  protected void onNewIntent(Intent intent){
    Log.e(getString(R.string.app_name), "LauncherActivity::onNewIntent " + String.valueOf(PhoneAndroidService.isReady()));
    super.onNewIntent(intent);

    if (PhoneAndroidService.isReady()) {
      PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
      PhoneAndroidService.instance().outgoingCallIntentChecked = false;
      PhoneAndroidService.choosingDialer = false;

    } else {
      Intent launchIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(launchIntent);
      } else {
        startService(launchIntent);
      }
    }

    // This uses the data of the new intent, not getIntent(), which still holds the intent that
    // created the activity. SINGLE_TOP lets a PhoneAndroidActivity already at the top receive the
    // intent through its own onNewIntent.
    startActivity(new Intent()
            .setClass(this, PhoneAndroidActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .setData(intent.getData()));
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.e(getString(R.string.app_name), "LauncherActivity::onCreate " + String.valueOf(PhoneAndroidService.isReady()));
    super.onCreate(savedInstanceState);

    if (PhoneAndroidService.isReady()) {
      PhoneAndroidService.instance().setCallPresentationActivity(PhoneAndroidActivity.class);
      PhoneAndroidService.instance().outgoingCallIntentChecked = false;
      PhoneAndroidService.choosingDialer = false;

    } else {
      this.config = getResources().getConfiguration();
      setContentView(R.layout.launcher);
      // getActionBar exists only from Honeycomb on, and it returns null when the theme has no
      // action bar.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
        getActionBar().hide();
      }

      ImageView iv_logo = findViewById(R.id.image_view_logo);
      iv_logo.setImageResource(R.drawable.mypbx_logo);
      ImageView iv_fish = findViewById(R.id.image_view_fish);

      iv_fish.setBackgroundResource(R.drawable.background_selector);
      iv_fish.setImageResource(R.drawable.icon);
      iv_fish.setPadding(10, 10, 10, 10);

      Intent launchIntent = new Intent(Intent.ACTION_MAIN).setClass(this, PhoneAndroidService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(launchIntent);
      } else {
        startService(launchIntent);
      }
    }

    startActivity(new Intent()
            .setClass(this, PhoneAndroidActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .setData(getIntent().getData())
    );
    // Finishing removes this launcher from the back stack, so pressing back from
    // PhoneAndroidActivity does not return to the splash.
    finish();
  }


  @Override
  public synchronized void onDestroy(){
    super.onDestroy();


  }

  /* Save configuration */
  private Configuration config;

}
