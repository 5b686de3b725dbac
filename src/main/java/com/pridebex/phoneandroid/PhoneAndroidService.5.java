package com.pridebex.phoneandroid;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.ActiveCamera;
import com.pridebex.androidlib.AutostartSettingsApp;
import com.pridebex.androidlib.PendingLocalNotification;
import com.pridebex.androidlib.UsedCamera;
import java.util.ArrayList;

/**
 * Service side of the forms calls. Methods with empty bodies do nothing in this class.
 */
public class PhoneAndroidService extends Service {
    /**
     * A single list is shared by every instance of the service, and access to it is synchronized
     * on the list.
     */
    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();
    private ArrayList<BadgeCount> pendingBadgeCounts;
    private ArrayList<PendingLocalNotification> pendingLocalNotifications;
    private ArrayList<PendingLocalNotification> presentedLocalNotifications;
    private ArrayList<UsedCamera> usedCameras;
    private ArrayList<ActiveCamera> activeCameras;
    private ArrayList<ContactsSearchData> contactsSearchQueue;
    private int contactsSearchResults;

    public boolean push_notifications = true;
    public boolean orientation_adaptation_off;
    public int dialer_claim;

    public int gsm_use;
    public int gsm_call_method;
    public String mobility_device_id;
    public String mobility_phone_number;
    public String new_contact_name;
    public String new_contact_h323;
    public String new_contact_e164;
    public int display_on_if_charging;
    public int cpu_autostart;
    public boolean cpu_shutdown;
    public boolean docking_switches_hook;
    public int bluetooth_headset_mode;

    public String dial_location;
    public String dial_location_country_code;
    public String dial_location_area_code;
    public String dial_location_national_prefix;
    public String dial_location_international_prefix;
    public String dial_location_subscriber_numbers;
    /**
     * Defaults to 3, which is also the minimum the len key accepts.
     */
    public int    dial_location_internal_length = 3;

    private Notification notif;
    private NotificationManager notificationManager;
    public static int next_notif_id;
    public ArrayList<String> pendingShowIfLocked;
    public boolean log_browser;
    public boolean webserver_started = false;
    public String cert_string = "";
    public String start_fix_cert_url = "";
    public String webserver_url = "";
    public String user_agent = "";
    public String url_to_load = "";
    public boolean fcmTokenSet;
    public String fcmToken;
    public String gcmToken;
    public boolean hmsTokenSet;
    public String hmsToken;
    private Handler mHandler;
    public int registrationStateValue;
    public AutostartSettingsApp autostartSettingsApp;
    public void forms_set_focus(int id, String url, String startParams) {
    }
    public void forms_set_resize(int id, String appUrl, int width, int height) {
   }
    public void forms_app_window_opened(int id, String url, String startParams) {
    }
    public void forms_set_autostart(int id, boolean autostart) {
    }
    public void forms_set_offline(int id, int interval_milli_secs) {
    }
    public void forms_set_docking(int id, int mode) {
    }
    public void forms_set_hotkey(int id, int code, String modifiers) {
    }
    public void forms_set_desktop_notifications(int id, boolean push) {
    }
    public void forms_start_external_app(int id, String url, String startParams) {
    }
    public void forms_set_forms_property(int id, String key, String valueStr) {
        int value = 0;

        if (key.equals("FORMS/ORIENTATION-ADAPTATION-OFF")) {
            // An empty string and "0" mean off. Any other text means on.
            orientation_adaptation_off = !valueStr.equals("") && !valueStr.equals("0");
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_orientation_adaptation();
        } else if (key.equals("FORMS/DISPLAY-ON-IF-CHARGING")) {
            display_on_if_charging = !valueStr.equals("") ? Integer.parseInt(valueStr) : 0;
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_display_on_if_charging();
        } else if (key.equals("FORMS/NEW-CONTACT-NAME")) {
            new_contact_name = valueStr;
        } else if (key.equals("FORMS/NEW-CONTACT-H323")) {
            new_contact_h323 = valueStr;
        } else if (key.equals("FORMS/NEW-CONTACT-E164")) {
            new_contact_e164 = valueStr;
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_new_contact();
        } else if (key.equals("CPU/LOG-BROWSER")) {
            log_browser = !valueStr.equals("") && !valueStr.equals("0");
            // WebView.setWebContentsDebuggingEnabled exists only from API 19.
            if (Build.VERSION.SDK_INT >= 19) WebView.setWebContentsDebuggingEnabled(log_browser);
            if (PhoneAndroidActivity.instance() != null) {
                PhoneAndroidActivity.instance().log_browser = log_browser;
            }
        }else if (key.equals("CPU/SAVE-LOG")) {
            boolean save_log_val = !valueStr.equals("") && !valueStr.equals("0");
            save_log(save_log_val);
        } else if (key.equals("CPU/EMAIL-LOGS")) {
            email_logs();
            copyToExternal("appproxy");
        } else if (key.equals("CPU/AUTOSTART")) {
            cpu_autostart = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
        } else if (key.equals("ANDROID/DIALER-CLAIM")) {
            // The dial intent is updated only when enable_dial_intent() flips as a result of the
            // new claim value.
            boolean prev_enable_dial_intent = enable_dial_intent();
            dialer_claim = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
            if (enable_dial_intent() ^ prev_enable_dial_intent)
                update_dial_intent_enabled();
            // A claim of 0 drops any default-app choice for this package. A SecurityException from
            // that call is swallowed.
            if (dialer_claim == 0) {
                try {
                    getPackageManager().clearPackagePreferredActivities(getPackageName());
                } catch (SecurityException e) {
                    // ignore
                }
            }
        } else if (key.equals("ANDROID/GSM-USE")) {
            gsm_use = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
            update_no_media_call();
        } else if (key.equals("FORMS/GSM-CALL-METHOD")) {
            gsm_call_method = !valueStr.equals("") ? Integer.valueOf(valueStr) : 0;
        } else if (key.equals("FORMS/MOBILITY-DEVICE-ID")) {
            mobility_device_id = valueStr;
        } else if (key.equals("FORMS/MOBILITY-PHONE-NUMBER")) {
            mobility_phone_number = valueStr;
        } else if (key.equals("ANDROID/DOCKING-SWITCHES-HOOK")) {
            docking_switches_hook = !valueStr.equals("") && !valueStr.equals("0");
        } else if (key.equals("ANDROID/BLUETOOTH-HEADSET-MODE")) {
            bluetooth_headset_mode  = !valueStr.equals("") ? Integer.parseInt(valueStr) : 0;
        } else if (key.equals("CPU/SHUTDOWN")) {
            // Unlike the other boolean keys, an empty value counts as true here. Only "0" turns
            // shutdown off.
            cpu_shutdown = !valueStr.equals("0");
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().on_cpu_shutdown();
        } else if (key.equals("CPU/PUSH-NOTIFICATIONS")) {
            int button_state = valueStr.equals("") ? 0 : Integer.valueOf(valueStr);
            // Push is on only for button states 1 and 3.
            push_notifications = button_state == 1 || button_state == 3;
        } else if (key.equals("PHONE/DIAL-LOCATION")) {
            dial_location = valueStr;
            // Every dial location field is reset before parsing, so keys missing from the new
            // string come out empty and len falls back to 3.
            dial_location_country_code        = (dial_location_area_code        = (dial_location_national_prefix = (dial_location_subscriber_numbers = (dial_location_international_prefix = ""))));
            dial_location_internal_length = 3;
            int i;
            // Parses space-separated name/value pairs with names matched case-insensitively. For
            // example, "cc 49 ac 7031 len 2" sets country code "49" and area code "7031", and
            // raises len from 2 to 3. An unknown name is skipped along with its value. A trailing
            // name with no value is ignored.
            for (i = 0; i < dial_location.length() && dial_location.charAt(i) == ' '; i++);
            while (i < dial_location.length()) {
                int j = i;
                while (++i < dial_location.length() && dial_location.charAt(i) != ' ')
                    ;
                String arg_name = dial_location.substring(j, i);
                while (i < dial_location.length() && dial_location.charAt(i) == ' ')
                    i++;
                if (i < dial_location.length()) {
                    j = i;
                    while (++i < dial_location.length() && dial_location.charAt(i) != ' ')
                        ;
                    String arg_value = dial_location.substring(j, i);
                    if (arg_name.equalsIgnoreCase("cc")) {
                        dial_location_country_code = arg_value;
                    } else if (arg_name.equalsIgnoreCase("ac")) {
                        dial_location_area_code = arg_value;
                    } else if (arg_name.equalsIgnoreCase("ntp")) {
                        dial_location_national_prefix = arg_value;
                    } else if (arg_name.equalsIgnoreCase("itp")) {
                        dial_location_international_prefix = arg_value;
                    } else if (arg_name.equalsIgnoreCase("pbx")) {
                        dial_location_subscriber_numbers = arg_value;
                    } else if (arg_name.equalsIgnoreCase("len")) {
                        // parseInt throws NumberFormatException on a non-numeric len value.
                        dial_location_internal_length = Integer.parseInt(arg_value);
                        if (dial_location_internal_length < 3)
                            dial_location_internal_length = 3;
                    }
                    while (i < dial_location.length() && dial_location.charAt(i) == ' ')
                        i++;
                }
            }

        } else if (key.equals("PHONE/ACTIVE-USER-REGSTATE")) {
            // The state stored is always 1, whatever valueStr holds.
            registrationStateValue = 1;
            registrationState(registrationStateValue);
            if (Integer.valueOf(valueStr) == 1) {
                if (unclaimed_calls(this)) {
                    // Removing the pending runnable first means repeated reports restart the 3
                    // second delay instead of queuing several clears.
                    mHandler.removeCallbacks(clear_unclaimed_calls_runnable);
                    mHandler.postDelayed(clear_unclaimed_calls_runnable, 3000);
                }
            }
            update_notif();
        } else if (key.equals("PHONE/DIAL-GSM")) {
            int i;
            for (i = 0; valueStr.charAt(i) != ';'; i++)
                ;
            // Splits valueStr at its first ';'. The part before goes as the first argument and the
            // rest as the second.
            dialGSM(valueStr.substring(0, i), valueStr.substring(i + 1, valueStr.length()));
        } else if (key.equals("PHONE/DIAL-DIRECT-GSM")) {
            dialDirectGSM(valueStr);
        } else if (key.equals("FORMS/CERTIFICATE")) {
            cert_string = valueStr;
        } else if ((key.equals("FORMS/SHOW-IF-LOCKED") || key.equals("FORMS/HIDE-IF-LOCKED"))) {
            // For SHOW-IF-LOCKED, the first entry whose ref starts with valueStr is overwritten
            // (or valueStr is appended), and i then steps past it so it survives the sweep below.
            // For HIDE-IF-LOCKED, i stays 0, so the sweep removes every entry with that prefix.
            int i = 0;
            if (key.equals("FORMS/SHOW-IF-LOCKED")) {
                for (; i < pendingShowIfLocked.size(); i++) {
                    String ref = pendingShowIfLocked.get(i);
                    if (ref != null && ref.startsWith(valueStr))
                        break; }
            if (i < pendingShowIfLocked.size())
                    pendingShowIfLocked.set(i, valueStr);
                else
                    pendingShowIfLocked.add(valueStr);
                i++;
            }
            while (i < pendingShowIfLocked.size()) {
                String ref = pendingShowIfLocked.get(i);
                if (ref != null && ref.startsWith(valueStr))
                    pendingShowIfLocked.remove(i);
                else
                    i++;
            }
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().update_calls_to_display();
        } else if (key.equals("FORMS/SHOW-UNLOCK")) {
            if (PhoneAndroidActivity.instance() != null)
                PhoneAndroidActivity.instance().check_restricted_use();
        } else if (key.equals("FORMS/START-AUTOSTART-SETTINGS-APP")) {
             if (cxSupportedNatively())
                register_phone_account(this, false);
            autostartSettingsApp.start(valueStr);
        }  else if (key.equals("FORMS/STATUS-BAR-APPEARANCE")) {
            if (PhoneAndroidActivity.instance() != null) {
                value = valueStr.equals("") ? 0 : Integer.valueOf(valueStr);
                // Bit 0x1000000 and bit 0x2000000 are passed as two flags, and the colour is
                // forced opaque. For example, 0x1336699 gives true, false and colour 0xff336699.
                PhoneAndroidActivity.instance().setStatusBarAppearance((value & 0x1000000) != 0, (value & 0x2000000) != 0, value | 0xff000000 /* opaque */);
            }
        }
    }

    public void forms_set_badge_count(int id, String ref, int count, String text) {
        int j = 0;

        // A zero count together with a null or empty text skips the upsert, so j stays 0 and the
        // sweep drops every badge whose ref starts with ref. Otherwise the first match is updated
        // in place and only later duplicates are removed.
        if (count != 0 || (text != null && !text.equals(""))) {
            for (; j < pendingBadgeCounts.size(); j++) {
                String nref = pendingBadgeCounts.get(j).ref;
                if (nref != null && nref.startsWith(ref))
                    break;
            }
            if (j < pendingBadgeCounts.size()) {
                pendingBadgeCounts.get(j).ref = ref;
                pendingBadgeCounts.get(j).count = count;
                pendingBadgeCounts.get(j).text = text;
            } else {
                BadgeCount badgeCount = new BadgeCount();
                badgeCount.ref = ref;
                badgeCount.count = count;
                badgeCount.text = text;
                pendingBadgeCounts.add(badgeCount);
            }
            j++;
        }
        while (j < pendingBadgeCounts.size()) {
            String nref = pendingBadgeCounts.get(j).ref;
            if (nref != null && nref.startsWith(ref))
                pendingBadgeCounts.remove(j);
            else
                j++;
        }

        update_notif();
    }

    public void forms_add_local_notification(int id, String reference, int comment_id, String title, String body, String small_image, String large_image, String sound_reference, String action_button, String action_answer, String action_reject) {
        int i = 0;
        // A notification whose ref already starts with reference is left as it is. The call
        // neither updates nor re-posts it.
        for (; i < pendingLocalNotifications.size() && !pendingLocalNotifications.get(i).ref.startsWith(reference); i++);
        if (i == pendingLocalNotifications.size()){
            PendingLocalNotification pendingLocalNotification = new PendingLocalNotification();
            pendingLocalNotification.id = next_notif_id;
            // Ids step by 2 and are clamped to at least 4. With the static counter at its default
            // 0, the first notification gets id 0, the counter goes to 2 and is raised to 4, and
            // later ids are 4, 6, 8. The clamp also resets the counter to 4 if += 2 wraps past
            // Integer.MAX_VALUE into negatives.
            next_notif_id += 2;
            if (next_notif_id < 4)
                next_notif_id = 4;
            pendingLocalNotification.ref = reference;
            pendingLocalNotifications.add(pendingLocalNotification);
            presentedLocalNotifications.add(pendingLocalNotification);
            Notification.Builder notificationBuilder = new Notification.Builder(this);
            PrepareLocalNotification(this, notificationBuilder, pendingLocalNotification, comment_id, title, body, small_image, large_image, sound_reference, action_button, action_answer, action_reject);
            // With a large image, posting is left to loadIconNotify. Without one, the notification
            // is posted right away under its id.
            if (large_image != null && !large_image.equals(""))
                pendingLocalNotification.loadIconNotify(notificationManager, notificationBuilder, large_image);
            else
                notificationManager.notify(pendingLocalNotification.id, notificationBuilder.getNotification());
        }
    }

    public void forms_remove_local_notification(int id, String ref) {
        removeLocalNotification(ref);
        // Once the last local notification is gone, all of them are cancelled and the foreground
        // notification is posted again under id 1.
        if (pendingLocalNotifications.size() == 0) {
            cancelAllLocalNotifications();
            startForegroundCompat(1, notif);
        }
    }

    public void forms_detect_webcams(int id, String ref) {
        if (getPackageManager().checkPermission(Manifest.permission.CAMERA, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                // Front-facing cameras are reported first, then all others, so front ones always
                // come first in the event order.
                for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        forms_event_webcam_added(cameraId, true, cameraInfo.orientation, ref);
                }
                for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT)
                        forms_event_webcam_added(cameraId, false, cameraInfo.orientation, ref);
               }
            } else {
                // Below SDK 9 there is no camera enumeration, so fixed ids are reported: 1 as
                // front and 0 as back, both with orientation 0.
                forms_event_webcam_added(1, true, 0, ref);
                forms_event_webcam_added(0, false, 0, ref);
            }

        }
        // The query result is sent even when the camera permission is missing, in which case no
        // camera was reported.
        forms_event_webcam_query_result(ref);
    }

    public void forms_start_webcam(int id, String camera_id, String param, int width, int height, boolean hdVideo) {
        // An empty camera_id means camera 0.
        int cameraId = camera_id.equals("") ? 0 : Integer.valueOf(camera_id);
        int j = 0;
        for (; j < usedCameras.size() && usedCameras.get(j).id != cameraId; j++)
            ;
        if (j == usedCameras.size()) {
            UsedCamera usedCamera = new UsedCamera();
            usedCamera.id = cameraId;
            usedCameras.add(usedCamera);
        }
        // Settings are stored before starting. The camera is stopped first so that a repeated
        // start reopens it with the new size and HD flag.
        usedCameras.get(j).context = param;
        usedCameras.get(j).preferredWidth = width;
        usedCameras.get(j).preferredHeight = height;
        usedCameras.get(j).hdVideo = hdVideo;
        stopCamera(cameraId);
        if (!startCamera(cameraId, width, height, hdVideo)) {
            forms_event_webcam_failed(cameraId, param);
        }
    }
    public void forms_stop_webcam(int id, String camera_id) {
        int cameraId = camera_id.equals("") ? 0 : Integer.valueOf(camera_id);
        int j =  0;
        for (; j < usedCameras.size() && usedCameras.get(j).id != cameraId; j++);
        // The stored settings are dropped before the camera itself is stopped.
        if (j < usedCameras.size())
            usedCameras.remove(j);
        stopCamera(cameraId);
    }

    public void forms_webcam_full_intra_request(int id, String camera_id) {
        int cameraId = camera_id.equals("") ? 0 : Integer.valueOf(camera_id);
        int j = 0;
        for (; j < activeCameras.size() && activeCameras.get(j).id != cameraId; j++)
            ;
        // A request for a camera that is not active is ignored.
        if (j < activeCameras.size()) {
            ActiveCamera activeCamera = activeCameras.get(j);
            activeCamera.requestFullIntra();
        }
    }
    public void forms_keyboard_event(int id, int code, boolean down) {
    }
    public void forms_mouse_event(int id, int x, int y, boolean right, boolean down) {
    }
    public void forms_mouse_wheel_event(int id, boolean up) {
    }
    public void forms_event_contacts_search_result(int eventNumber, String param) {
        StringBuilder str = new StringBuilder(1024);
        JsonIo json_io = new JsonIo();
        int json_io_root = json_io.add_object(65535, null);
        // Event 14 is the lookup result and any other event number is a search result. This
        // matches the resultEvent values set below.
        json_io.add_string(json_io_root, "mt", eventNumber == 14 ? "LookupResult" : "SearchResult");
        json_io.encode(str);
        enqueueEvent(eventNumber, new Object[]{param, str.toString()});
    }
    public void forms_contacts_search(int id, String param, String pattern) {
        ContactsSearchData data = new ContactsSearchData();
        // A plain search starts in state 0 and reports event 12. A number lookup starts in state 1
        // and reports event 14.
        data.resultEvent = 12;
        data.state = 0;
        data.ref = param;
        data.pattern = pattern;
        contactsSearchQueue.add(data);
        // The search runs at once only while contactsSearchResults is below 100. Otherwise the
        // request stays queued.
        if (contactsSearchResults < 100)
            forms_contacts_search_more(id);
    }
    public void forms_contacts_lookup(int id, String param, String number, String prefixIntl, String prefixNtl, String prefixSubs, String areaCode, String countryCode) {
        ContactsSearchData data = new ContactsSearchData();
        data.resultEvent = 14;
        data.state = 1;
        data.ref = param;
        data.number = number;
        data.prefixNtl = prefixNtl;
        data.prefixIntl = prefixIntl;
        data.prefixSubs = prefixSubs;
        data.areaCode = areaCode;
        data.countryCode = countryCode;
        contactsSearchQueue.add(data);
        if (contactsSearchResults < 100)
            forms_contacts_search_more(id);
    }
    public void forms_webserver_started(int id, String client_auth, String cookie, String proxy_url, String proxy_id3) {
        // The parameters are stored under other names: proxy_id3 goes into start_fix_cert_url,
        // cookie into user_agent, and later client_auth into url_to_load.
        this.start_fix_cert_url = proxy_id3;
        this.webserver_url = proxy_url;
        this.user_agent = cookie;
        this.webserver_started = true;
        if (!fcmTokenSet) {
            fcmGetToken();
        }
        if (!hmsTokenSet)
            hmsGetToken();
        // The FCM token is preferred over the GCM token. The HMS token is always passed alongside.
        if ((fcmTokenSet || hmsTokenSet) && (fcmToken != null || gcmToken != null || hmsToken != null)) {
            trc("handleCommand " + (fcmToken != null? "FcmToken \"" + fcmToken : gcmToken != null? "GcmToken \"" + gcmToken : "HmsToken \"" + hmsToken) + "\"");
            forms_event_push_token(fcmToken != null? fcmToken : gcmToken, hmsToken);
        }
        this.url_to_load = client_auth;
        if (PhoneAndroidActivity.instance() != null)
            PhoneAndroidActivity.instance().on_webserver_started();
        else {
            trc("on_webserver_started waiting...");
        }
        boolean pending = false;
        // cxCallData is static and shared, so it is read only under its own lock.
        synchronized (cxCallData) {
            int i = 0;
            // Stops at the first call that is neither claimed nor released. Event 26 is queued
            // only if such a call exists.
            for(; i < cxCallData.size() && (cxCallData.get(i).claimed || cxCallData.get(i).released); i++);
            if (i < cxCallData.size())
                pending = true;
        }
        if (pending) {
            enqueueEvent(26, new Object[1]);
        }
    }
}
