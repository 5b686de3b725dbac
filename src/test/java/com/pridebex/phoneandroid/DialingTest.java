/*
 * Tests how numbers reach the engine's PHONE/DIAL-NUMBER and related properties. They cover tel:
 * links that pass through DialIntentActivity and LauncherActivity into the service and main
 * window, including a dial held until registration. They also cover normalisation by the
 * dial-location property, GSM fallback, call-through and call-back via mobility data, and
 * switching the dial component. Results are read from engine properties and from the intents that
 * the shadow application queues, so tests drain or clear those queues before checking the next
 * intent.
 */
package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DialingTest {
    private static final Uri NUMBER = Uri.parse("tel:+49 7031 1234");

    /** A tel: link: DialIntentActivity, then LauncherActivity, then the service and the main window. */
    private static AppStart dialLink(boolean registered) {
        AppStart run = AppStart.fresh().grantAll();
        // The dial intent carries NUMBER, and DialIntentActivity must forward it to
        // LauncherActivity, as the check on the next started activity proves.
        Robolectric.buildActivity(DialIntentActivity.class, new Intent(Intent.ACTION_DIAL, NUMBER)).setup();
        Intent toLauncher = run.shadowApp.getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), toLauncher.getComponent().getClassName());
        // Drains one queued service start so that the getNextStartedService at 156 returns the
        // intent that LauncherActivity sends.
        run.shadowApp.getNextStartedService();
        Robolectric.buildActivity(LauncherActivity.class, toLauncher).setup();
        Intent service = run.shadowApp.getNextStartedService();
        // The service is created and started by hand with the launcher's intent, because
        // Robolectric does not start recorded services itself.
        run.service = Robolectric.buildService(PhoneAndroidService.class, service).create().startCommand(0, 1).get();
        AppStart.idle();
        // For the unregistered case the registration state is set to "0" before the main window
        // starts, so the dial from the link has to wait.
        if (!registered) run.service.forms_set_forms_property(1, "PHONE/ACTIVE-USER-REGSTATE", "0");
        run.shadowApp.getNextStartedService();
        // Builds the main window from the queued intent; its mainIntent keeps the tel: data
        // checked at 167.
        return run.startServiceAndMain();
    }

    @Test
    public void telLinkDialsWhenRegistered() {
        AppStart run = dialLink(true);
        assertEquals(NUMBER, run.mainIntent.getData());
        // "tel:+49 7031 1234" loses its spaces and becomes "+4970311234"; the property value is
        // that number, two line breaks and "0".
        assertEquals("+4970311234\n\n0", AppStart.property("PHONE/DIAL-NUMBER"));
    }

    @Test
    public void telLinkWaitsForRegistrationAndNewIntentKeepsItsNumber() {
        AppStart run = dialLink(false);
        assertNull(AppStart.property("PHONE/DIAL-NUMBER"));

        // Clears the service's checked flag so that the number from the intent passed to newIntent
        // is evaluated again.
        run.service.outgoingCallIntentChecked = false;
        run.activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+49 7031 5678")));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // When registration turns to "1", the waiting dial goes out with the newer number 5678,
        // not the one from the first link.
        run.service.forms_set_forms_property(1, "PHONE/ACTIVE-USER-REGSTATE", "1");
        AppStart.idle();
        assertEquals("+4970315678\n\n0", AppStart.property("PHONE/DIAL-NUMBER"));
    }

    @Test
    public void dialLocationNormalisesNumbers() {
        AppStart run = AppStart.fresh().grantAll().launch();
        // Sets country code 49, area code 7031, national prefix 0, international prefix 00 and pbx
        // 730. Traced: "07031 1234" turns its leading 0 into +49, giving "+4970311234"; "00 44 20
        // 1234" turns 00 into +, giving "+44201234".
        run.service.forms_set_forms_property(1, "PHONE/DIAL-LOCATION", "cc 49 ac 7031 ntp 0 itp 00 pbx 730 len 2");
        assertEquals("+4970311234", run.service.contactNumber("07031 1234"));
        assertEquals("+44201234", run.service.contactNumber("00 44 20 1234"));
        // "+497031730123" begins with the country code, the area code and pbx 730, so it counts as
        // internal; "+4970311234" does not.
        assertTrue(run.service.callIsInternal("+497031730123"));
        assertFalse(run.service.callIsInternal("+4970311234"));
        assertEquals(3, run.service.dial_location_internal_length);
        // A name made of letters counts as an H.323 address; digits with spaces, parentheses and a
        // dash do not.
        assertTrue(PhoneAndroidService.number_is_h323("alice"));
        assertFalse(PhoneAndroidService.number_is_h323("+49 (7031) 730-0"));

        run.service.transferToContact("07031 999");
        // Only the first nine characters are compared: "07031 999" becomes "+497031999", whose
        // first nine characters are "+49703199".
        assertEquals("+49703199", AppStart.property("PHONE/TRANSFER-TO-NUMBER").substring(0, 9));
    }

    @Test
    public void aNumberThatStaysLocalWaitsForNoWindow() {
        AppStart run = AppStart.fresh().grantAll();
        // With RECORD_AUDIO denied no main window instance exists. Dialing and transferring then
        // set neither property.
        run.shadowApp.denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        run.launch();
        assertNull(PhoneAndroidActivity.instance());
        run.service.dialContact("1234", "", 0);
        run.service.transferToContact("1234");
        assertNull(AppStart.property("PHONE/DIAL-NUMBER"));
        assertNull(AppStart.property("PHONE/TRANSFER-TO-NUMBER"));
    }

    @Test
    public void gsmFallbackCallsOnTheMobileNetwork() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.shadowApp.clearNextStartedActivities();
        run.service.forms_set_forms_property(1, "ANDROID/GSM-USE", "3");
        // With GSM-USE at "3", dialing starts an ACTION_CALL on the mobile network with the number
        // as a tel: URI.
        run.service.dialContact("+4970311234", "", 0);
        Intent call = run.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4970311234", call.getData().toString());
    }

    @Test
    public void callThroughAndCallBackGoThroughTheMobilityData() {
        AppStart run = AppStart.fresh().grantAll().launch();
        run.service.forms_set_forms_property(1, "FORMS/MOBILITY-PHONE-NUMBER", "+497031730");
        run.service.forms_set_forms_property(1, "FORMS/MOBILITY-DEVICE-ID", "dev1");
        run.service.forms_set_forms_property(1, "FORMS/GSM-CALL-METHOD", "1");
        run.shadowApp.clearNextStartedActivities();

        // The part before ";" is empty, so no call activity is started.
        run.service.forms_set_forms_property(1, "PHONE/DIAL-GSM", ";123");
        assertNull(run.shadowApp.getNextStartedActivity());

        // The part after ";" becomes the num attribute and the device id the hw attribute, and the
        // call goes to the mobility number, not the dialed one.
        run.service.forms_set_forms_property(1, "PHONE/DIAL-GSM", "+4970311234;123");
        assertEquals("<callthru num=\"123\" hw=\"dev1\"/>", AppStart.property("PHONE/PBX-PRIDEBEX-DATA-MOBILITY"));
        assertEquals("tel:+497031730", run.shadowApp.getNextStartedActivity().getData().toString());

        // The service's dialingGSM flag is cleared before the second request is made with call
        // method "2".
        run.service.dialingGSM = false;
        run.service.forms_set_forms_property(1, "FORMS/GSM-CALL-METHOD", "2");
        run.service.forms_set_forms_property(1, "PHONE/DIAL-GSM", "+4970311234;124");
        assertEquals("<callback num=\"124\" hw=\"dev1\"/>", AppStart.property("PHONE/PBX-PRIDEBEX-DATA-MOBILITY"));
        // Call-back only writes the mobility data; unlike call-through it starts no call activity.
        assertNull(run.shadowApp.getNextStartedActivity());
    }

    @Test
    public void dialerClaimSwitchesTheDialIntent() {
        AppStart run = AppStart.fresh().grantAll().launch();
        PackageManager pm = run.app.getPackageManager();
        ComponentName dial = new ComponentName(run.app, DialIntentActivity.class);
        // Claim "1" disables DialIntentActivity and claim "0" enables it again, as the two checks
        // on the component state show.
        run.service.forms_set_forms_property(1, "ANDROID/DIALER-CLAIM", "1");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(dial));
        run.service.forms_set_forms_property(1, "ANDROID/DIALER-CLAIM", "0");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dial));
    }
}
