package com.pridebex.phoneandroid;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.MyConnectionService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneAndroidService extends Service {
    public String webserver_url = "";

    private static final Uri Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
    private static final Uri ContactsContract_Contacts_CONTENT_URI = Uri.parse("content://com.android.contacts/contacts");
    private static final Uri ContactsContract_Data_CONTENT_URI = Uri.parse("content://com.android.contacts/data");
    private static final Uri ContactsContract_CommonDataKinds_StructuredPostal_CONTENT_URI = Uri.parse("content://com.android.contacts/data/postals");
    private static final Uri ContactsContract_CommonDataKinds_Email_CONTENT_URI = Uri.parse("content://com.android.contacts/data/emails");
    private static final Uri ContactsContract_CommonDataKinds_Phone_CONTENT_URI = Uri.parse("content://com.android.contacts/data/phones");

    private ArrayList<ContactsSearchData> contactsSearchQueue;
    private Cursor contactsSearchCursor;
    private int contactsSearchResults;

    public void forms_contacts_search_more(int obj_id) {
        // The count is reset only when the previous call stopped at the cap. After a call that
        // emptied the queue below 100, the next call keeps counting from where it was.
        if(contactsSearchResults == 100)
            contactsSearchResults = 0;
        // Runs until 100 contacts have been sent in this call, or until no cursor is open and the
        // queue is empty.
        while(contactsSearchResults < 100 && (contactsSearchCursor != null || contactsSearchQueue.size() != 0)) {
            if(contactsSearchCursor == null) {
                String columns [];
                Uri uri = null;
                String sel = null;
                String selArgs[] = null;
                String sort = null;
                ContactsSearchData d = contactsSearchQueue.get(0);
                // test for sdk version 5 or higher
                if(Integer.parseInt(Build.VERSION.SDK) >= 5) {
                    columns = new String[]{"_id" };
                    if (d.resultEvent == 14) {
                        // The pattern is rebuilt from d.number on every pass, so each state
                        // rewrites the number as given and not the result of the previous pass;
                        // d.state alone records which format comes next.
                        String pattern = d.number;
                        String prefixNtl;
                        String prefixIntl;
                        // The dialled prefixes with the subs prefix removed from their front.
                        // Example: prefixSubs "0", prefixIntl "000", prefixNtl "00" give "00" and
                        // "0". A prefix that does not begin with prefixSubs gives null, which
                        // disables the state 2 or state 3 branches that use it.
                        if(d.prefixIntl != null && d.prefixIntl.length() != 0 && (d.prefixSubs == null || d.prefixIntl.startsWith(d.prefixSubs))) {
                            if(d.prefixSubs == null)
                                prefixIntl = d.prefixIntl;
                            else
                                prefixIntl = d.prefixIntl.substring(d.prefixSubs.length());
                        }
                        else
                            prefixIntl = null;
                        if(d.prefixNtl != null && d.prefixNtl.length() != 0 && (d.prefixSubs == null || d.prefixNtl.startsWith(d.prefixSubs))) {
                            if(d.prefixSubs == null)
                                prefixNtl = d.prefixNtl;
                            else
                                prefixNtl = d.prefixNtl.substring(d.prefixSubs.length());
                        }
                        else
                            prefixNtl = null;

                        // d.state selects the next number format to look up (1 = initial),
                        // 0 means no further format is left to try
                        if(d.state == 1 && d.prefixIntl != null && d.prefixIntl.length() != 0 && pattern.startsWith(d.prefixIntl)) {
                            // replace intl prefix with "+" and try again
                            pattern = "+" + pattern.substring(d.prefixIntl.length());
                            // Example with prefixIntl "000": number "000123" is looked up as
                            // "+123", and the next pass tries the state 2 formats.
                            d.state = 2;
                        }
                        else if(d.state == 1 && d.prefixNtl != null && d.prefixNtl.length() != 0 && pattern.startsWith(d.prefixNtl) && d.countryCode != null && d.countryCode.length() != 0) {
                            // replace ntl prefix with "+" + country code and try again
                            pattern = "+" + d.countryCode + pattern.substring(d.prefixNtl.length());
                            // This is checked after the intl branch. When the ntl prefix begins
                            // the intl prefix, e.g. "00" and "000", an international number would
                            // otherwise be rewritten as a national one.
                            d.state = 2;
                        }
                        else if(d.state == 1 && d.prefixSubs != null && d.prefixSubs.length() != 0 && pattern.startsWith(d.prefixSubs) && d.countryCode != null && d.countryCode.length() != 0 && d.areaCode != null && d.areaCode.length() != 0) {
                            // replace subs prefix with "+" + country code + area code and try again
                            pattern = "+" + d.countryCode + d.areaCode + pattern.substring(d.prefixSubs.length());
                            d.state = 2;
                        }

                        else if(d.state == 2 && prefixIntl != null && d.prefixIntl != null && d.prefixIntl.length() != 0 && pattern.startsWith(d.prefixIntl)) {
                            // replace intl prefix with intl prefix without subs prefix and try again
                            pattern = prefixIntl + pattern.substring(d.prefixIntl.length());
                            // State 0 makes this the last lookup for the entry; the queue head is
                            // removed once this cursor is exhausted.
                            d.state = 0;
                        }
                        else if(d.state == 2 && prefixIntl != null && d.prefixNtl != null && d.prefixNtl.length() != 0 && pattern.startsWith(d.prefixNtl) && d.countryCode != null && d.countryCode.length() != 0) {
                            // replace ntl prefix with intl prefix + country code and try again
                            pattern = prefixIntl + d.countryCode + pattern.substring(d.prefixNtl.length());
                            d.state = 3;
                        }
                        else if(d.state == 2 && prefixIntl != null && d.prefixSubs != null && d.prefixSubs.length() != 0 && pattern.startsWith(d.prefixSubs) && d.countryCode != null && d.countryCode.length() != 0 && d.areaCode != null && d.areaCode.length() != 0) {
                            // replace subs prefix with intl prefix + country code + area code and try again
                            pattern = prefixIntl + d.countryCode + d.areaCode + pattern.substring(d.prefixSubs.length());
                            d.state = 3;
                        }

                        else if(d.state == 3 && prefixNtl != null && d.prefixNtl != null && d.prefixNtl.length() != 0 && pattern.startsWith(d.prefixNtl)) {
                            // replace ntl prefix with ntl prefix without subs prefix and try again
                            pattern = prefixNtl + pattern.substring(d.prefixNtl.length());
                            d.state = 0;
                        }
                        else if(d.state == 3 && prefixNtl != null && d.prefixSubs != null && d.prefixSubs.length() != 0 && pattern.startsWith(d.prefixSubs) && d.areaCode != null && d.areaCode.length() != 0) {
                            // replace subs prefix with ntl prefix + area code and try again
                            pattern = prefixNtl + d.areaCode + pattern.substring(d.prefixSubs.length());
                            // No branch handles state 4, so the next pass falls to the final else.
                            // That looks up the number unchanged and sets state 0.
                            d.state = 4;
                        }
                        else
                            d.state = 0;
                        // Each pass issues exactly one lookup. When no branch matches, including
                        // on the first pass, the unmodified number is queried and the sequence
                        // ends.
                        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pattern));
                    }
                    else {
                        CharSequence pattern = d.pattern;
                        uri = ContactsContract_Contacts_CONTENT_URI;
                        sel = "has_phone_number = '1'";
                        // "*" is turned into an empty pattern so it lists all contacts.
                        if (pattern.toString().equals("*"))
                            pattern = "";
                        // The pattern is placed inside a quoted SQL literal, so each single quote
                        // is doubled. "O'Brien" becomes "O''Brien".
                        if (pattern.toString().contains("'"))
                            pattern = pattern.toString().replaceAll("'", "''");
                        // Matches names that start with the pattern or have a word starting with
                        // it, e.g. "Ann" matches "Ann Lee" and "Mary Ann". An empty pattern
                        // matches every contact with a phone number.
                        sel += " and (display_name like '" + pattern + "%' or display_name like '% " + pattern + "%')";
                        sort = "display_name COLLATE LOCALIZED ASC";
                    }
                    try {
                        // Any exception leaves contactsSearchCursor null, which the branch below
                        // treats as the end of this request.
                        contactsSearchCursor = getContentResolver().query(uri, columns, sel, selArgs, sort);
                    } catch (IllegalArgumentException e) {
                    } catch (SecurityException e) {
                    } catch (RuntimeException e) {
                    }
                }
            }
            if(contactsSearchCursor != null) {
                if(contactsSearchCursor.moveToNext()) {
                    // Both query kinds project only "_id", which is used as the contact id for all
                    // detail queries below.
                    String contactId = contactsSearchCursor.getString(contactsSearchCursor.getColumnIndex("_id"));
                    StringBuilder sb = new StringBuilder(1024);
                    JsonIo json_io = new JsonIo();
                    // 0xffff is passed as the parent of the top-level object. The same value marks
                    // the arrays further down as not yet created.
                    int base = json_io.add_object(0xffff, null);
                    json_io.add_string(base, "mt", contactsSearchQueue.get(0).resultEvent == 14 ? "LookupInfo" : "SearchInfo");
                    Uri name = ContactsContract_Data_CONTENT_URI;
                    String[] nameProjection = {"data2", "data3", "data1"};
                    String nameSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/name'";
                    String[] nameSelectionArgs = {contactId};
                    Cursor nameCursor = getContentResolver().query(name, nameProjection, nameSelection, nameSelectionArgs, null);
                    String givenName = null;
                    String familyName = null;
                    String displayName = null;
                    if (nameCursor.moveToNext()) {
                        displayName = nameCursor.getString(nameCursor.getColumnIndex("data1"));
                        givenName = nameCursor.getString(nameCursor.getColumnIndex("data2"));
                        familyName = nameCursor.getString(nameCursor.getColumnIndex("data3"));
                    }
                    nameCursor.close();
                    if(givenName == null)
                        givenName = "";
                    if(familyName == null)
                        familyName = "";
                    // Falls back to given and family name, with a space only if both are present.
                    // Given "Ann" and empty family name give "Ann", with no trailing space.
                    if(displayName == null || displayName.length() == 0)
                        displayName = givenName + (givenName.length() != 0 && familyName.length() != 0 ? " " : "") + familyName;
                    json_io.add_string(base, "dn", displayName);
                    json_io.add_unsigned(base, "relevance", 2000);
                    json_io.add_string(base, "type", "contact");
                    json_io.add_bool(base, "adjust", true);
                    Uri personurl = ContentUris.withAppendedId(Contacts_CONTENT_URI, Long.parseLong(contactId));
                    Uri photo = Uri.withAppendedPath(personurl, "photo");
                    // The photo URL is built from the contact id on every result. It points to the
                    // "/contactsphoto<id>.png" path that webserver_get_next parses.
                    if (photo != null)
                        json_io.add_string(base, "photourl", webserver_url + "/contactsphoto" + contactId + ".png");
                    int contact = json_io.add_object(base, "contact");
                    name = ContactsContract_Data_CONTENT_URI;
                    String[] nameProjection2 = {"data2", "data3"};
                    String nameSelection2 = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/name'";
                    String[] nameSelectionArgs2 = {contactId};
                    Cursor nameCursor2 = getContentResolver().query(name, nameProjection2, nameSelection2, nameSelectionArgs2, null);
                    if (nameCursor2.moveToNext()) {
                        json_io.add_string(contact, "givenname", nameCursor2.getString(nameCursor2.getColumnIndex("data2")));
                        json_io.add_string(contact, "sn", nameCursor2.getString(nameCursor2.getColumnIndex("data3")));
                    }
                    nameCursor2.close();
                    name = ContactsContract_Data_CONTENT_URI;
                    String[] orgProjection = {"data1", "data4"};
                    String orgSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/organization'";
                    String[] orgSelectionArgs = {contactId};
                    Cursor orgCursor = getContentResolver().query(name, orgProjection, orgSelection, orgSelectionArgs, null);
                    if (orgCursor.moveToNext()) {
                        json_io.add_string(contact, "company", orgCursor.getString(orgCursor.getColumnIndex("data1")));
                        json_io.add_string(contact, "position", orgCursor.getString(orgCursor.getColumnIndex("data4")));
                    }
                    orgCursor.close();
                    name = ContactsContract_Data_CONTENT_URI;
                    String[] websiteProjection = {"data1"};
                    // Only the first website row with type 5 is sent as "url".
                    String websiteSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/website' AND data2 = " + 5;
                    String[] websiteSelectionArgs = {contactId};
                    Cursor websiteCursor = getContentResolver().query(name, websiteProjection, websiteSelection, websiteSelectionArgs, null);
                    if (websiteCursor.moveToNext())
                        json_io.add_string(contact, "url", websiteCursor.getString(websiteCursor.getColumnIndex("data1")));
                    websiteCursor.close();
                    name = ContactsContract_CommonDataKinds_StructuredPostal_CONTENT_URI;
                    String[] addressProjection = {"data4", "data7", "data10", "data9"};
                    // Only the first postal row with type 2 is used, and only street, city,
                    // country and postal code are sent.
                    String addressSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/postal-address_v2' AND data2 = " + 2;
                    String[] addressSelectionArgs = {contactId};
                    Cursor addressCursor = getContentResolver().query(name, addressProjection, addressSelection, addressSelectionArgs, null);
                    if (addressCursor.moveToNext()) {
                        json_io.add_string(contact, "street", addressCursor.getString(addressCursor.getColumnIndex("data4")));
                        json_io.add_string(contact, "city", addressCursor.getString(addressCursor.getColumnIndex("data7")));
                        json_io.add_string(contact, "country", addressCursor.getString(addressCursor.getColumnIndex("data10")));
                        json_io.add_string(contact, "postalcode", addressCursor.getString(addressCursor.getColumnIndex("data9")));
                    }
                    addressCursor.close();
                    // The arrays are created on the first matching row, so a contact with no
                    // number of a kind gets no empty array. Phone rows with types not listed below
                    // are dropped.
                    int base_telephone = 0xffff;
                    int base_mobile = 0xffff;
                    int base_fax = 0xffff;
                    name = ContactsContract_CommonDataKinds_Phone_CONTENT_URI;
                    String[] phoneProjection = {"data2", "data1"};
                    String phoneSelection = "contact_id = ?";
                    String[] phoneSelectionArgs = {contactId};
                    Cursor phoneCursor = getContentResolver().query(name, phoneProjection, phoneSelection, phoneSelectionArgs, null);
                    int columnIndexPhoneType = phoneCursor.getColumnIndex("data2");
                    int columnIndexPhoneNumber = phoneCursor.getColumnIndex("data1");
                    while (phoneCursor.moveToNext()) {
                        // phone types: 1 home, 3 work, 11 isdn / 2 mobile, 9 car, 17 work mobile / 4 fax work, 5 fax home, 13 other fax
                        switch (phoneCursor.getInt(columnIndexPhoneType)) {
                            case 1:
                            case 3:
                            case 11:
                                if (base_telephone == 0xffff)
                                    base_telephone = json_io.add_array(contact, "telephonenumber");
                                json_io.add_string(base_telephone, null, phoneCursor.getString(columnIndexPhoneNumber));
                                break;
                            case 2:
                            case 9:
                            case 17:
                                if (base_mobile == 0xffff)
                                    base_mobile = json_io.add_array(contact, "mobile");
                                json_io.add_string(base_mobile, null, phoneCursor.getString(columnIndexPhoneNumber));
                                break;
                            case 4:
                            case 5:
                            case 13:
                                if (base_fax == 0xffff)
                                    base_fax = json_io.add_array(contact, "facsimiletelephonenumber");
                                json_io.add_string(base_fax, null, phoneCursor.getString(columnIndexPhoneNumber));
                                break;
                            default:
                                break;
                        }
                    }
                    phoneCursor.close();
                    int base_email = 0xffff;
                    name = ContactsContract_CommonDataKinds_Email_CONTENT_URI;
                    String[] emailProjection = {"data2", "data1"};
                    String emailSelection = "contact_id = ?";
                    String[] emailSelectionArgs = {contactId};
                    Cursor emailCursor = getContentResolver().query(name, emailProjection, emailSelection, emailSelectionArgs, null);
                    int columnIndexEmailData = emailCursor.getColumnIndex("data1");
                    while (emailCursor.moveToNext()) {
                        if (base_email == 0xffff)
                            base_email = json_io.add_array(contact, "email");
                        json_io.add_string(base_email, null, emailCursor.getString(columnIndexEmailData));
                    }
                    emailCursor.close();
                    int base_sip = 0xffff;
                    name = ContactsContract_Data_CONTENT_URI;
                    String[] sipProjection = {"data1"};
                    // IM rows whose protocol is "sip" in any letter case. Rows of the sip_address
                    // kind below are added to the same "sip" array, so one address can appear
                    // twice.
                    String sipSelection = "contact_id =  ? AND mimetype = 'vnd.android.cursor.item/im' AND lower(data6) = 'sip'";
                    String[] sipSelectionArgs = {contactId};
                    Cursor sipCursor = getContentResolver().query(name, sipProjection, sipSelection, sipSelectionArgs, null);
                    int columnIndexSipData = sipCursor.getColumnIndex("data1");
                    while (sipCursor.moveToNext()) {
                        if (base_sip == 0xffff)
                            base_sip = json_io.add_array(contact, "sip");
                        json_io.add_string(base_sip, null, sipCursor.getString(columnIndexSipData));
                    }
                    sipCursor.close();
                    // The sip_address kind is queried only on API 9 and later.
                    if (Build.VERSION.SDK_INT >= 9) {
                        sipSelection = "contact_id = ? AND mimetype = 'vnd.android.cursor.item/sip_address'";
                        String[] sipProjection2 = {"data1"};
                        sipCursor = getContentResolver().query(name, sipProjection2, sipSelection, new String[] { contactId }, null);
                        columnIndexSipData = sipCursor.getColumnIndex("data1");
                        while (sipCursor.moveToNext()) {
                            if (base_sip == 0xffff)
                                base_sip = json_io.add_array(contact, "sip");
                            json_io.add_string(base_sip, null, sipCursor.getString(columnIndexSipData));
                        }
                        sipCursor.close();
                    }
                    json_io.encode(sb);
                    Object[] args = new Object[2];
                    args[0] = contactsSearchQueue.get(0).ref;
                    args[1] = sb.toString();
                    enqueueEvent(contactsSearchQueue.get(0).resultEvent, args);
                    // Each emitted contact counts toward the cap of 100, including lookup hits
                    // from every number format.
                    contactsSearchResults++;
                }
                else {
                    contactsSearchCursor.close();
                    contactsSearchCursor = null;
                    // The head entry stays queued while state is not 0, so the next loop pass
                    // queries the next number format for the same request. It is reported and
                    // removed only after its last lookup.
                    if(contactsSearchQueue.get(0).state == 0) {
                        forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
                        contactsSearchQueue.remove(0);
                    }
                }
            }
            else {
                // A failed or skipped query (null cursor, or SDK below 5) ends the request at
                // once, whatever its state, with a result event and removal.
                forms_event_contacts_search_result(contactsSearchQueue.get(0).resultEvent, contactsSearchQueue.get(0).ref);
                contactsSearchQueue.remove(0);
            }
        }
        // Stopping at the cap leaves the cursor open and the queue head in place. A later call
        // resumes at the next row with a fresh count.
        if(contactsSearchResults == 100) {
            Object[] args = new Object[1];
            enqueueEvent(13, args);
        }
    }

    private ArrayList<WebserverGetData> webserverGetQueue;
    private byte[] webserverGetData;
    private int webserverGetPos;

    public void webserver_get_next() {
        if(webserverGetData == null) {
            String file = webserverGetQueue.get(0).resourceName;
            if (file.startsWith("/contactsphoto")) {
                // 14 is the length of "/contactsphoto". The id runs up to the first '.', or to the
                // end if there is none. "/contactsphoto42.png" gives "42".
                int e = file.indexOf('.', 14);
                if(e == -1)
                    e = file.length();
                String contactId = file.substring(14, e);
                // A non-numeric id makes parseLong throw NumberFormatException.
                Uri contactUri = ContentUris.withAppendedId(Contacts_CONTENT_URI, Long.parseLong(contactId));
                Uri photoUri = Uri.withAppendedPath(contactUri, "photo");
                Cursor cursor = this.getContentResolver().query(photoUri, new String[] {"data15"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst())
                        webserverGetData = cursor.getBlob(0);
                    cursor.close();
                }
            }
            webserverGetPos = 0;
        }
        // With no data (no photo, or any other resource), length is 0 and one finished event with
        // a null buffer is sent. Example: 150000 bytes go out as 64000, 64000 and 22000, and the
        // third is finished.
        int length = webserverGetData != null ? webserverGetData.length - webserverGetPos : 0;
        // Exactly 64000 remaining bytes count as finished and go out as a single chunk.
        boolean finished = length <= 64000;
        if(!finished)
            length = 64000;
        Object[] args = new Object[5];
        args[0] = webserverGetQueue.get(0).context;
        args[1] = Boolean.valueOf(finished);
        args[2] = Integer.valueOf(webserverGetPos);
        args[3] = Integer.valueOf(length);
        args[4] = webserverGetData;
        enqueueEvent(15, args);
        // Each event carries the whole buffer plus offset and length. The position advances only
        // after the chunk is queued.
        webserverGetPos += length;
    }

    public void forms_webserver_get(int obj_id, String context, String resourceName) {
        WebserverGetData data = new WebserverGetData();
        data.context = context;
        data.resourceName = resourceName;
        webserverGetQueue.add(data);
        // A transfer is started only when the queue was empty; after that, each sent
        // acknowledgement drives the next chunk or resource.
        if(webserverGetQueue.size() == 1)
            webserver_get_next();
    }

    public void forms_webserver_get_sent(int obj_id, String context) {
        // A resource is removed only when its last chunk is acknowledged, or when it had no data.
        // Otherwise the next chunk of the same resource follows.
        if(webserverGetData == null || webserverGetPos == webserverGetData.length) {
            webserverGetData = null;
            webserverGetQueue.remove(0);
        }
        if(webserverGetQueue.size() != 0)
            webserver_get_next();
    }

    private static ArrayList<CxCallData> cxCallData = new ArrayList<CxCallData>();
    private static PhoneAccountHandle cxAccountHandle;

    public static void register_phone_account(final Context context, boolean forceSIP) {
        // PhoneAccount
        if(Build.VERSION.SDK_INT >= 23) {
            TelecomManager telecomManager;
            telecomManager = (android.telecom.TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                ComponentName connectionService = new ComponentName(context.getApplicationContext(), MyConnectionService.class);
                PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(connectionService, context.getString(R.string.app_name));
                try {
                    telecomManager.getPhoneAccount(phoneAccountHandle);
                    Bundle extras = new Bundle();
                    extras.putBoolean("android.telecom.extra.LOG_SELF_MANAGED_CALLS", true);
                    PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, context.getString(R.string.app_name)).addSupportedUriScheme(PhoneAccount.SCHEME_TEL).setIcon(Icon.createWithResource(context, R.drawable.icon)).setShortDescription(context.getString(R.string.app_name));
                    if(!forceSIP) {
                        int count = 0;
                        // cxCallData is static and shared, so the scan holds its lock.
                        synchronized (cxCallData) {
                            // Finds the first call that is not disconnected. If any exists, the
                            // sip scheme is added even when not forced.
                            for(count = 0; count < cxCallData.size() && cxCallData.get(count).disconnected; count++);
                            if(count < cxCallData.size())
                                forceSIP = true;
                        }
                    }
                    if(forceSIP)
                        builder.addSupportedUriScheme("sip");
                    // Extras are set only on API 24 and later.
                    if(Build.VERSION.SDK_INT >= 24)
                        builder.setExtras(extras);
                    builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);
                    PhoneAccount phoneAccount = builder.build();
                    telecomManager.registerPhoneAccount(phoneAccount);
                    // cxAccountHandle stays null until a registration succeeds.
                    // requestEnablePhoneAccount does nothing further while it is null.
                    cxAccountHandle = phoneAccount.getAccountHandle();
                }
                catch(SecurityException e) {
                    Log.e(context.getString(R.string.app_name), "registerPhoneAccount" , e);
                }
                catch(UnsupportedOperationException e) {
                    Log.e(context.getString(R.string.app_name), "registerPhoneAccount" , e);
                }
            }
        }
    }

    public void requestEnablePhoneAccount() {
        final List<Intent> callingAccountsApps = Arrays.asList(
                new Intent().setComponent(new ComponentName(
                        "com.android.server.telecom",
                        "com.android.server.telecom.settings.EnableAccountPreferenceActivity"))
        );
        if(cxSupportedNatively() && Build.VERSION.SDK_INT >= 21) {
            TelecomManager telecomManager;
            telecomManager = (android.telecom.TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                register_phone_account(this, false);
                if(cxAccountHandle != null) {
                    try {
                        Intent intent = null;
                        int i;
                        List<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();
                        // Looks for this app's account among the enabled call-capable accounts. If
                        // it is found, intent stays null and the overlay permission is requested
                        // instead.
                        for (i = 0; i < accounts.size(); i++)
                            if(accounts.get(i).getComponentName().getClassName().equals(MyConnectionService.class.getCanonicalName()) && accounts.get(i).getId().equals(cxAccountHandle.getId()))
                                break;
                        if(i == accounts.size()) {
                            // The first candidate settings activity that resolves on this device
                            // is used. If none does, the generic phone account settings action is
                            // used.
                            for (i = 0; i < callingAccountsApps.size(); i++) {
                                PackageManager packageManager = this.getPackageManager();
                                intent = callingAccountsApps.get(i);
                                List<ResolveInfo> handlers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (handlers != null && handlers.size() != 0)
                                    break;
                            }
                            if(i == callingAccountsApps.size())
                                intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
                        }
                        if(intent != null) {
                            try {
                                // Request code 4 identifies this result. Request code 5 is used
                                // for the overlay permission.
                                PhoneAndroidActivity.instance().startActivityForResult(intent, 4);
                            }
                            catch(Exception e) {
                            }
                        } else {
                            requestOverlayingPermission();
                        }
                    }
                    catch(SecurityException e) {
                    }
                }
            }
        }
    }
    public void requestOverlayingPermission() {
        // Asked for only on API 29 and later, and only while the permission is not granted.
        if(Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
            try {
                PhoneAndroidActivity.instance().startActivityForResult(intent, 5);
            }
            catch(Exception e) {
            }
        }
    }
}
