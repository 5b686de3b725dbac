package com.pridebex.androidilib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The JSON and XML documents that the service builds for the engine and its pushes. */
public class DocumentsTest {

    @Test
    public void fullDocumentsTakeNoMoreEntriesAndStillEncode() {
        JsonIo json = new JsonIo();
        int object = json.add_object(JsonIo.JSON_ID_ROOT, null);
        for (int i = 0; i < 4000; i++) json.add_int(object, "n", i);
        StringBuilder text = new StringBuilder();
        json.encode(text);
        assertTrue(text.toString(), text.toString().endsWith(",\"n\":3070}"));

        XmlIo xml = new XmlIo();
        int tag = xml.add_tag(XmlIo.XML_ROOT_TAG, "r");
        for (int i = 0; i < 2000; i++) xml.add_attrib_int(tag, "a", i);
        text = new StringBuilder();
        xml.encode(text);
        assertTrue(text.toString().startsWith("<r a=\"0\" a=\"1\""));
        assertTrue(text.toString().endsWith(" a=\"1534\"/>"));
    }
}
