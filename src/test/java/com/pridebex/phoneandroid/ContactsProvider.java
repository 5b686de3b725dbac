package com.pridebex.phoneandroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/** A contacts provider for com.android.contacts over an in-memory database of the test's contacts. */
public class ContactsProvider extends ContentProvider {
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String EMAIL = "vnd.android.cursor.item/email_v2";
    static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    static final String PHOTO = "vnd.android.cursor.item/photo";
    static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT,"
                + " data3 TEXT, data4 TEXT, data6 TEXT, data7 TEXT, data9 TEXT, data10 TEXT, data15 BLOB)");
        return true;
    }

    static long addContact(String given, String family, String... phones) {
        ContentValues c = new ContentValues();
        c.put("display_name", (given + " " + family).trim());
        c.put("has_phone_number", phones.length != 0 ? "1" : "0");
        long id = db.insert("contacts", null, c);
        addData(id, NAME, "data1", c.getAsString("display_name"), "data2", given, "data3", family);
        for (String p : phones) addData(id, PHONE, "data1", p, "data2", "2");
        return id;
    }

    static void addData(long id, String mimetype, Object... columns) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("mimetype", mimetype);
        for (int i = 0; i < columns.length; i += 2) {
            if (columns[i + 1] instanceof byte[]) v.put((String) columns[i], (byte[]) columns[i + 1]);
            else v.put((String) columns[i], (String) columns[i + 1]);
        }
        db.insert("data", null, v);
    }

    private static String[] and(String first, String[] args) {
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        all[0] = first;
        if (args != null) System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        String where = selection == null ? "1" : "(" + selection + ")";
        if (sort != null) sort = sort.replace(" COLLATE LOCALIZED", "");
        switch (path.get(0)) {
            case "contacts":
                if (path.size() == 3)
                    return db.query("data", projection, "contact_id = ? AND mimetype = ?", new String[] { path.get(1), PHOTO }, null, null, null);
                return db.query("contacts", projection, where, args, null, null, sort);
            case "phone_lookup":
                return db.rawQuery("SELECT contacts._id AS _id, display_name FROM contacts JOIN data ON contacts._id = contact_id"
                        + " WHERE mimetype = ? AND data1 = ?", new String[] { PHONE, path.get(1) });
            default:
                if (path.size() == 1) return db.query("data", projection, where, args, null, null, null);
                String kind = path.get(1).equals("phones") ? PHONE : path.get(1).equals("emails") ? EMAIL : POSTAL;
                return db.query("data", projection, "mimetype = ? AND " + where, and(kind, args), null, null, null);
        }
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
