package com.pridebex.phoneandroid;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import androidx.core.content.FileProvider;
import com.pridebex.androidilib.JsonIo;
import com.pridebex.androidlib.MyConnectionService;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneAndroidService extends Service {

    private static PhoneAccountHandle cxAccountHandle;
    public File appExternalDirectory;

    Cursor phonelist_cursor;
    int phonelist_date_column;
    int phonelist_type_column;
    int phonelist_number_column;
    int phonelist_duration_column;
    int phonelist_cached_name_column;
    int phonelist_is_new_column;
    int phonelist_is_read_column;

    public String dial_location_country_code;
    public String dial_location_national_prefix;
    public String dial_location_international_prefix;

    public void email_logs () {
        PackageInfo packageinfo = null;
        try {
            packageinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "Traces for build " + packageinfo.versionName + ". Details of incident: ");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        File f = new File(appExternalDirectory + "/config.json");
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        f = new File(appExternalDirectory + "/phone_logcat.txt");
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        for (int i = 0; i < 4; i++) {
            f = new File(appExternalDirectory + "/phone_logcat" + String.valueOf(i) + ".txt");
            if (f.exists() && f.canRead()) {
                uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
            }
        }
        f = new File(appExternalDirectory + "/phone_exceptions.txt");
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        f = new File(appExternalDirectory + "/phone_startlog.txt");
        if (f.exists() && f.canRead()) {
            uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
        }
        for (int i = 0; i < 4; i++) {
            f = new File(appExternalDirectory + "/phone_crashlog" + String.valueOf(i) + ".txt");
            if (f.exists() && f.canRead()) {
                uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
            }
        }
        for (int i = 0; i < 4; i++) {
            f = new File(appExternalDirectory + "/log/LOG0." + String.valueOf(i) + ".txt");
            if (f.exists() && f.canRead()) {
                uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".file_provider", f));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(Intent.createChooser(intent, "Send e-mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void initFromExternal (String filename) {
        File fin = new File(appExternalDirectory + "/" + filename);
        File fout = new File(this.getFilesDir() + "/" + filename);
        if (fin.exists()) {
            try {
                byte[] buf = new byte[1024];
                FileInputStream fis = new FileInputStream(fin);
                FileOutputStream fos = new FileOutputStream(fout);
                int l = fis.read(buf);
                while (l > 0) {
                    fos.write(buf, 0, l);
                    l = fis.read(buf);
                }
                fis.close();
                fos.flush();
                fos.close();
                if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
                    fout.setReadable(true, true);
                    fout.setWritable(true, true);
                }
            } catch (FileNotFoundException e1) {
            } catch (IOException e1) {
            }
        }
    }

    public void deleteExternal (String name) {
        File f = new File(appExternalDirectory + "/" + name);
        if (f.isDirectory()) {
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                deleteExternal(name + "/" + children[i]);
            }
        }
        f.delete();
    }

    public void copyToExternal (String filename) {
        if (appExternalDirectory != null) {
            File fin = new File(this.getFilesDir() + "/" + filename);
            if (fin.exists()) {
                if (fin.isDirectory()) {
                    File fout = new File(appExternalDirectory + "/" + filename);
                    if (fout.exists()) {
                        deleteExternal(filename);
                    }
                    fout.mkdirs();
                    String[] children = fin.list();
                    for (int i = 0; i < children.length; i++) {
                        copyToExternal(filename + "/" + children[i]);
                    }
                } else {
                    try {
                        File fout = new File(appExternalDirectory + "/" + filename);
                        byte[] buf = new byte[1024];
                        FileInputStream fis = new FileInputStream(fin);
                        FileOutputStream fos = new FileOutputStream(fout);
                        int l = fis.read(buf);
                        while (l > 0) {
                            fos.write(buf, 0, l);
                            l = fis.read(buf);
                        }
                        fis.close();
                        fos.flush();
                        fos.close();
                        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 9) {
                            fout.setReadable(true, false);
                            fout.setWritable(true, false);
                        }
                        scanFile(fout.getPath());
                    } catch (FileNotFoundException e1) {
                    } catch (IOException e1) {
                    }
                }
            }
        }
    }

    /* searches the file for mark (KMP) and returns up to len bytes following it */
    public static byte[] lookup_in_file (File fin, String mark, int len) {
        byte[] ret = null;
        int fpos = 0, mpos = 0, buflen, i, j;
        if (fin.exists()) {
            try {
                int [] table = new int[mark.length()];
                for (i = 1, j = 0, table[0] = -1; i < mark.length(); j++, i++) {
                    if (mark.charAt(i) == mark.charAt(j)) {
                        table[i] = table[j];
                    } else {
                        table[i] = j;
                    }
                    while (j != -1 && mark.charAt(i) != mark.charAt(j)) {
                        j = table[j];
                    }
                }
                byte[] buf = new byte[1024];
                FileInputStream fis = new FileInputStream(fin);
                do {
                    buflen = fis.read(buf);
                    i = 0;
                    while (i < buflen && mpos < mark.length()) {
                        if (buf[i] == mark.charAt(mpos)) {
                            mpos++;
                            i++;
                        } else {
                            mpos = table[mpos];
                            if (mpos == -1) {
                                mpos = 0;
                                i++;
                            }
                        }
                    }
                    fpos += i;
                } while (buflen > 0 && mpos < mark.length());
                if (mpos >= mark.length()) {
                    j = (int) fin.length() - fpos;
                    if (j > len) j = len;
                    ret = new byte[j];
                    if (buflen - i >= j) {
                        System.arraycopy(buf, i, ret, 0, j);
                    } else {
                        System.arraycopy(buf, i, ret, 0, buflen - i);
                        fis.read(ret, buflen - i, j - (buflen - i));
                    }
                }
                fis.close();
            } catch (FileNotFoundException e1) {
            } catch (IOException e1) {
            }
        }
        return ret;
    }


    public static int read_dialer_claim (Context con) {
        return 0;
    }



    public static int read_cpu_autostart (Context con) {
        return 2;
    }

    public static boolean boot_autostart (Context con) {
        boolean ret = false;
        ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        int autostart = read_cpu_autostart(con);
        if (autostart == 2) {
            ret = true;
        } else if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (autostart == 1) {
                ret = true;
            } else if (autostart == 0 &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == 6 /*TYPE_WIMAX*/
                            || networkInfo.getType() == 7 /*TYPE_BLUETOOTH*/ || networkInfo.getType() == 9 /*TYPE_ETHERNET*/)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean connectivity_autostart (Context con) {
        boolean ret = false;
        ConnectivityManager connMgr = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        int autostart = read_cpu_autostart(con);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (autostart == 1) {
                ret = true;
            } else if (autostart == 0 &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == 6 /*TYPE_WIMAX*/
                            || networkInfo.getType() == 7 /*TYPE_BLUETOOTH*/ || networkInfo.getType() == 9 /*TYPE_ETHERNET*/)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean push_autostart (Context con) {
        boolean ret = false;
        File f = new File(con.getFilesDir() + "/config.json");
        int l = (int)f.length();
        byte [] buf = new byte [l];
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf);
            fis.close();
        } catch (FileNotFoundException e1) {
        } catch (IOException e1) {
        }
        String data = new String(buf);
        JsonIo jio = new JsonIo();
        jio.decode(data);
        int obj = jio.get_object(65535, null);
        int objs = jio.get_object(obj, "noPushAutostart");
        String text = null;
        if (objs != 65535) {
            text = jio.get_value(objs, 0, "value");
        }
        if (text == null || !text.equals("true")) ret = true;
        return ret;
    }

    public static boolean phone_account_enabled (Context con) {
        boolean ret = false;
        File f = new File(con.getFilesDir() + "/config.json");
        int l = (int)f.length();
        byte [] buf = new byte [l];
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf);
            fis.close();
        } catch (FileNotFoundException e1) {
        } catch (IOException e1) {
        }
        String data = new String(buf);
        JsonIo jio = new JsonIo();
        jio.decode(data);
        int obj = jio.get_object(65535, null);
        String text = jio.get_value(obj, 0, "phoneAccountEnabled");

        if (text != null && text.equals("true")) ret = true;
        return ret;
    }

    public static String push_password (Context con) {
        String ret = null;
        File f = new File(con.getFilesDir() + "/config.json");
        int l = (int)f.length();
        byte [] buf = new byte [l];
        try {
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf);
            fis.close();
        } catch (FileNotFoundException e1) {
            Log.e(con.getString(R.string.app_name), "no password", e1);
            return ret;
        } catch (IOException e1) {
            Log.e(con.getString(R.string.app_name), "no password", e1);
            return ret;
        }
        String data = new String(buf);
        JsonIo jio = new JsonIo();
        jio.decode(data);
        int obj = jio.get_object(65535, null);
        ret = jio.get_string(obj, "pushPassword");
        if (ret == null) Log.e(con.getString(R.string.app_name), "no password");
        return ret;
    }


    public void forms_event_phonelist_import (Cursor cursor, boolean next) {
        for (int i = 0; i < 100 && next; next = phonelist_cursor.moveToNext(), i++) {
            Object [] objs = new Object[]{0, 0, 0, null, 0, null, false};
            int t = phonelist_cursor.getInt(phonelist_type_column);
            objs[1] = (t == CallLog.Calls.MISSED_TYPE) ? 2 : (t == CallLog.Calls.INCOMING_TYPE) ? 1 : 16;
            objs[2] = (int) (phonelist_cursor.getLong(phonelist_date_column) / 1000);
            String number = phonelist_cursor.getString(phonelist_number_column);
            objs[3] = (number != null) ? contactNumber(number) : "";
            objs[4] = (int)phonelist_cursor.getLong(phonelist_duration_column);
            objs[5] = phonelist_cursor.getString(phonelist_cached_name_column);
            if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 14) {
                objs[6] = phonelist_cursor.getInt(phonelist_is_read_column) == 0;
            } else {
                objs[6] = phonelist_cursor.getInt(phonelist_is_new_column) != 0;
            }

            enqueueEvent(27, objs);
        }
        Object [] objs = new Object[]{0, next ? 1 : 0};
        enqueueEvent(28, objs);
        if (!next) {
            phonelist_cursor.close();
            phonelist_cursor = null;
        }

    }




    public void forms_phonelist_import (int hNative, boolean first) {
            if (first) {
                Object [] objs = new Object[]{0, -1};
                enqueueEvent(28, objs);
            } else {
                forms_event_phonelist_import(phonelist_cursor, phonelist_cursor.moveToNext());
            }
    }

    public void forms_phonelist_export (int hNative, int type, int when, String number, int duration, String fullname, boolean seen) {
    }

    public void forms_phonelist_loop (int hNative) {
        Object [] objs = new Object[]{0};
        enqueueEvent(29, objs);
    }

    public void forms_phonelist_delete(int hNative, int type, int when, String number) {
    }


    public void forms_phonelist_delete_list(int hNative, int type, int when, String number, int mask) {
    }


    public String getContactDisplayNameByNumber(String number) {
        String name = null;
        if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 5) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            ContentResolver cr = getContentResolver();
            try {
                cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                        null, null, null);
            }  catch (IllegalArgumentException e) {
            }catch (SecurityException e) {
            } catch (RuntimeException e) {
            }

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (name == null && dial_location_country_code != null && dial_location_country_code.length() != 0
                    && dial_location_national_prefix != null && dial_location_international_prefix != null) {
                /* no name without international country code; try to add international prefix */
                if (number.startsWith("+")) {
                    if (dial_location_international_prefix.length() != 0) {
                        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(dial_location_international_prefix + number.substring(1)));
                        cursor = null;
                        try {
                            cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                                    null, null, null);
                        }  catch (IllegalArgumentException e) {
                        } catch (SecurityException e) {
                        } catch (RuntimeException e) {
                        }
                        try {
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToNext();
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    if (name == null && number.startsWith("+" + dial_location_country_code)) {
                        /* try to add national prefix if not already present */
                        number = number.substring(dial_location_country_code.length() + 1).startsWith(dial_location_national_prefix) ?
                                number.substring(dial_location_country_code.length() + 1) :
                                dial_location_national_prefix + number.substring(dial_location_country_code.length() + 1);
                        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(number));
                        cursor = null;
                        try {
                            cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                                    null, null, null);
                        }  catch (IllegalArgumentException e) {
                        } catch (SecurityException e) {
                        } catch (RuntimeException e) {
                        }
                        try {
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToNext();
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                }
            }
        }
        return name;
    }

    public static void cancelOutgoingCall (Uri address) {
        if (cxAccountHandle != null && Build.VERSION.SDK_INT >= 21) {
            MyConnectionService.cancelOutgoingCall(address);
        }
    }

    public static boolean isShowingIncomingCallUi () {
        return Build.VERSION.SDK_INT >= 21 && cxAccountHandle != null && MyConnectionService.isShowingIncomingCallUi();
    }

    /* combines two hex digits into one byte */
    public static byte hex_to_byte (char h, char l) {
        return (byte)
                ((((h >= '0' && h <= '9') ? h - '0' : ((h >= 'a' && h <= 'z') ? h - 'a' + 10: h - 'A' + 10)) << 4) |
                        ((l >= '0' && l <= '9') ? l - '0' : ((l >= 'a' && l <= 'z') ? l - 'a' + 10: l - 'A' + 10)));
    }
}
