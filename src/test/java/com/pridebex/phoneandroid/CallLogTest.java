package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    /** A call log of 150 calls: missed, incoming and outgoing in turn. */
    public static class CallLogProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("READ_CALL_LOG");
            MatrixCursor c = new MatrixCursor(projection);
            int[] types = { CallLog.Calls.MISSED_TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE };
            for (int i = 0; i < 150; i++) {
                Object[] row = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) {
                    switch (projection[j]) {
                        case CallLog.Calls.NUMBER: row[j] = "+4970311234" + i; break;
                        case CallLog.Calls.DATE: row[j] = 1700000000000L + i * 1000L; break;
                        case CallLog.Calls.DURATION: row[j] = (long) i; break;
                        case CallLog.Calls.TYPE: row[j] = types[i % 3]; break;
                        case CallLog.Calls.CACHED_NAME: row[j] = "Caller " + i; break;
                        case CallLog.Calls.IS_READ: row[j] = i % 2; break;
                        default: row[j] = 0;
                    }
                }
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void importSendsCallsInBatchesOfHundred() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        AppStart run = AppStart.fresh().grantAll().launch();

        run.service.forms_phonelist_import(1, true);
        assertEquals(-1, AppStart.events(28).get(0)[1]);
        run.service.forms_phonelist_import(1, false);
        assertEquals(100, AppStart.events(27).size());
        assertEquals(1, AppStart.events(28).get(1)[1]);
        run.service.forms_phonelist_import(1, false);
        List<Object[]> calls = AppStart.events(27);
        assertEquals(150, calls.size());
        assertEquals(0, AppStart.events(28).get(2)[1]);

        Object[] first = calls.get(0);
        assertEquals(2, first[1]);
        assertEquals(1700000000, first[2]);
        assertEquals("Caller 0", first[5]);
        assertEquals(true, first[6]);
        assertEquals(1, calls.get(1)[1]);
        assertEquals(16, calls.get(2)[1]);
        assertEquals(false, calls.get(1)[6]);

        run.service.forms_phonelist_loop(1);
        assertEquals(1, AppStart.events(29).size());
    }

    @Test
    public void changeOutsideTheAppNotifiesTheEngine() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        AppStart run = AppStart.fresh().grantAll().launch();

        run.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        AppStart.idle();

        assertEquals(1, AppStart.events(31).size());
        assertEquals(0, AppStart.events(31).get(0)[0]);
    }
}
