/*
 * Checks PromoWallParser against temporary XML files. It does not use a server. The parse helper
 * wraps the given app elements in an apps root, writes them to a file, and points
 * serverXMLLocation at that file's URI before calling parseXML. One test checks that the
 * attributes land in parallel lists, that missing attributes become empty strings, and that the
 * entry for this app is left out. The other test checks the failure when no other app is listed.
 */
package com.tordania.square.photo.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PromoWallParserTest {

    private PromoWallParser parse(String apps) throws Exception {
        File list = File.createTempFile("apps", ".xml");
        Files.write(list.toPath(), ("<apps>" + apps + "</apps>").getBytes("UTF-8"));
        PromoWallParser parser = new PromoWallParser(RuntimeEnvironment.getApplication());
        // Must be set after construction and before parseXML, which reads the list from this
        // location.
        parser.serverXMLLocation = list.toURI().toString();
        parser.parseXML();
        return parser;
    }

    @Test
    public void readsEachAppsAttributesAndSkipsThisApp() throws Exception {
        PromoWallParser parser = parse("<app title='A' gameIconLink='a.png' googlePlayLink='market://a' template='t'/>"
                + "<app googlePlayLink='market://details?id=COM.TORDANIA.SQUARE.PHOTO' title='Self'/>"
                + "<app googlePlayLink='market://b'/>");
        // The self entry is skipped even though its package id is upper case. The third entry has
        // no title, so it yields "".
        assertEquals(Arrays.asList("A", ""), parser.appTitles);
        assertEquals(Arrays.asList("a.png", ""), parser.appIconLinks);
        assertEquals(Arrays.asList("market://a", "market://b"), parser.appMarketLinks);
        assertEquals(Arrays.asList("t", ""), parser.appCategories);
        assertTrue(parser.samePackageNameFound);
    }

    @Test
    public void aListWithNoOtherAppFails() throws Exception {
        try {
            parse("<app googlePlayLink='market://details?id=com.tordania.square.photo'/>");
            fail();
        } catch (Exception expected) {
            // Requires exactly Exception, so a subclass thrown by the XML reading would fail this
            // check.
            assertEquals(Exception.class, expected.getClass());
        }
    }
}
