package com.pridebex.phoneandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static AppStart start() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        return AppStart.fresh().grantAll().launch();
    }

    @Test
    public void searchSendsEachMatchingContactThenTheResult() {
        AppStart run = start();
        long ann = ContactsProvider.addContact("Ann", "Lee", "+4970311234");
        ContactsProvider.addData(ann, ContactsProvider.EMAIL, "data1", "ann@example.com", "data2", "1");
        ContactsProvider.addData(ann, ContactsProvider.POSTAL, "data2", "2", "data4", "Main St 1", "data7", "Town", "data9", "12345", "data10", "DE");
        ContactsProvider.addContact("Mary", "Ann", "+491");
        ContactsProvider.addContact("Bob", "Ray", "+492");

        run.service.forms_contacts_search(1, "s1", "Ann");
        List<Object[]> events = AppStart.events(12);
        assertEquals(3, events.size());
        String first = (String) events.get(0)[1];
        assertEquals("s1", events.get(0)[0]);
        assertTrue(first, first.contains("\"mt\":\"SearchInfo\"") && first.contains("\"dn\":\"Ann Lee\""));
        assertTrue(first, first.contains("\"givenname\":\"Ann\"") && first.contains("\"mobile\":[\"+4970311234\"]"));
        assertTrue(first, first.contains("\"email\":[\"ann@example.com\"]") && first.contains("\"city\":\"Town\""));
        assertTrue(((String) events.get(1)[1]).contains("Mary Ann"));
        assertEquals("{\"mt\":\"SearchResult\"}", events.get(2)[1]);
    }

    @Test
    public void searchStopsAtHundredAndGoesOnWhenAskedForMore() {
        AppStart run = start();
        ContactsProvider.addContact("Ann", "Lee", "+4970311234");
        for (int i = 0; i < 105; i++) ContactsProvider.addContact("Zed", String.format("%03d", i), "+49" + i);

        // an earlier search that ended below the cap counts nothing towards the next one
        run.service.forms_contacts_search(1, "s1", "Ann");
        assertEquals(2, AppStart.events(12).size());
        run.service.forms_contacts_search(1, "s2", "Zed");
        assertEquals(102, AppStart.events(12).size());
        assertEquals(1, AppStart.events(13).size());
        run.service.forms_contacts_search_more(1);
        assertEquals(108, AppStart.events(12).size());
        assertEquals("{\"mt\":\"SearchResult\"}", AppStart.events(12).get(107)[1]);
    }

    @Test
    public void searchWithoutMatchSendsOnlyTheResult() {
        AppStart run = start();
        ContactsProvider.addContact("Ann", "Lee", "+4970311234");
        run.service.forms_contacts_search(1, "s3", "Xyz");
        assertEquals(1, AppStart.events(12).size());
        assertEquals("{\"mt\":\"SearchResult\"}", AppStart.events(12).get(0)[1]);
    }

    @Test
    public void lookupFindsTheContactAfterPrefixRewriting() {
        AppStart run = start();
        ContactsProvider.addContact("Ann", "Lee", "+4970311234");

        run.service.forms_contacts_lookup(1, "l1", "070311234", "00", "0", "", "7031", "49");
        List<Object[]> events = AppStart.events(14);
        assertTrue((String) events.get(0)[1], ((String) events.get(0)[1]).contains("\"mt\":\"LookupInfo\""));
        assertEquals("{\"mt\":\"LookupResult\"}", events.get(events.size() - 1)[1]);
        assertEquals("Ann Lee", run.service.getContactDisplayNameByNumber("+4970311234"));
    }

    @Test
    public void photoGoesToTheWebServerInChunks() {
        AppStart run = start();
        long ann = ContactsProvider.addContact("Ann", "Lee", "+4970311234");
        byte[] photo = new byte[150000];
        photo[149999] = 7;
        ContactsProvider.addData(ann, ContactsProvider.PHOTO, "data15", photo);

        run.service.forms_webserver_get(1, "c1", "/contactsphoto" + ann + ".png");
        run.service.forms_webserver_get_sent(1, "c1");
        run.service.forms_webserver_get_sent(1, "c1");
        List<Object[]> chunks = AppStart.events(15);
        assertEquals(3, chunks.size());
        assertEquals(false, chunks.get(0)[1]);
        assertEquals(64000, chunks.get(1)[2]);
        assertEquals(true, chunks.get(2)[1]);
        assertEquals(128000, chunks.get(2)[2]);
        assertEquals(22000, chunks.get(2)[3]);
        assertEquals(7, ((byte[]) chunks.get(2)[4])[149999]);

        run.service.forms_webserver_get_sent(1, "c1");
        run.service.forms_webserver_get(1, "c2", "/contactsphoto999.png");
        Object[] unknown = AppStart.events(15).get(3);
        assertEquals("c2", unknown[0]);
        assertEquals(true, unknown[1]);
        assertNull(unknown[4]);
    }
}
