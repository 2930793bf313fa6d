/*
 * Tests VASTXMLHandler end to end. parse hands it a first wrapper whose VASTAdTagURI points at
 * w2.xml on a local AdServer, and w2.xml in turn points at inline.xml. parse starts background
 * extraction, then pumps the Robolectric main looper until the listener fills info or error, or
 * ten seconds pass. The chain test checks the redirect count, that impressions and start trackers
 * from all three hops are gathered in hop order, and which media file is chosen. The second test
 * feeds truncated XML and expects only an error.
 */
package com.syrodex.sdk.vast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.syrodex.stub.AdServer;
import com.syrodex.sdk.vast.elements.TrackingEvents;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** VAST parsing as VASTApiMediator runs it: a two-hop wrapper chain served by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VASTXMLHandlerTest {

    /**
     * The folder root is the AdServer's folder, so a file written here is fetched by its name as
     * the URL path.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the listener callbacks. JUnit builds a new instance per test, so both start null,
     * and parse polls until one of them is set.
     */
    private VASTXMLInfo info;
    private String error;

    /**
     * Builds a VAST 2.0 wrapper. AdServer replaces {SERVER} in the .xml files it serves; the first
     * wrapper is replaced by the test itself. The expected URL list has no "no" entry, so the
     * Impression inside Extensions must not be collected. The spaces around the CDATA tag URI must
     * also be tolerated.
     */
    private static String wrapper(String name, String next) {
        return "<?xml version=\"1.0\"?><VAST version=\"2.0\"><Ad id=\"" + name + "\"><Wrapper><AdSystem>x</AdSystem>"
                + "<VASTAdTagURI><![CDATA[ {SERVER}/" + next + " ]]></VASTAdTagURI>"
                + "<Impression>{SERVER}/imp/" + name + "</Impression><Extensions><Extension><Impression>no</Impression></Extension></Extensions>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">{SERVER}/start/" + name
                + "</Tracking></TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    /**
     * The impression CDATA is wrapped in newlines, which is why the test trims impression URLs.
     * The streaming file matches 320x480 exactly, yet tall.mp4 (480x640, progressive) is expected
     * for that request.
     */
    private static final String INLINE = "<VAST version=\"2.0\"><Ad id=\"in\"><InLine><AdSystem>x</AdSystem><AdTitle>t</AdTitle>"
            + "<Impression>\n  <![CDATA[{SERVER}/imp/inline]]>\n</Impression><Creatives><Creative><Linear><Duration>00:00:10</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">{SERVER}/start/inline</Tracking></TrackingEvents>"
            + "<MediaFiles>"
            + "<MediaFile delivery=\"streaming\" type=\"video/mp4\" width=\"320\" height=\"480\">{SERVER}/stream.mp4</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">{SERVER}/wide.mp4</MediaFile>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"480\" height=\"640\" bitrate=\"500\">{SERVER}/tall.mp4</MediaFile>"
            + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    private void parse(String xml) throws InterruptedException {
        new VASTXMLHandler(new VASTXMLHandler.VASTXMLHandlerListener() {
            @Override public void onError(String e) { error = e; }
            @Override public void onSuccess(VASTXMLInfo vastXmlInfo) { info = vastXmlInfo; }
        }).extractVastInBackground(xml, "test-agent");
        // Deadline of 10000 ms. On timeout both fields stay null, and the later assertions fail
        // instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (info == null && error == null && System.currentTimeMillis() < end) {
            // Idling runs callbacks posted to the main looper; the 10 ms sleep lets the background
            // fetches progress between polls.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void wrapperChainReachesInlineMergesTrackersAndPicksMediaFile() throws Exception {
        // Only w2.xml and inline.xml are served; w1 is passed in directly, so the chain w1 ->
        // w2.xml -> inline.xml makes the two redirects asserted below.
        Files.writeString(new File(folder.getRoot(), "w2.xml").toPath(), wrapper("w2", "inline.xml"));
        Files.writeString(new File(folder.getRoot(), "inline.xml").toPath(), INLINE);
        AdServer server = new AdServer(0, folder.getRoot());
        server.start();
        String base = server.getUrl().substring(0, server.getUrl().length() - 1);
        try {
            parse(wrapper("w1", "w2.xml").replace("{SERVER}", base));
        } finally {
            server.stop();
        }
        assertNull(error);
        assertNotNull(info.getInLine());
        assertEquals(2, info.getWrapperRedirectCount());
        List<String> urls = new ArrayList<>();
        // trim() removes the whitespace that surrounds the CDATA in the inline impression.
        for (int i = 0; i < info.getImpressions().size(); i++) {
            urls.add(info.getImpressions().get(i).getImpressionUrl().trim());
        }
        for (TrackingEvents events : info.getTrackingEvents()) {
            urls.add(events.getTrackingMapByType("start").getTrackingUrl());
        }
        assertEquals(List.of(base + "/imp/w1", base + "/imp/w2", base + "/imp/inline",
                base + "/start/w1", base + "/start/w2", base + "/start/inline"), urls);
        // Portrait request: the progressive file closest to 320x480 wins.
        assertEquals(base + "/tall.mp4", VASTUtils.getBestMatchedMediaFileUri(info.getInLine(), 320, 480,
                RuntimeEnvironment.getApplication()).toString());
    }

    @Test
    public void xmlThatDoesNotParseIsAnError() throws Exception {
        // Ad and VAST are never closed, so the document cannot parse.
        parse("<VAST version=\"2.0\"><Ad id=\"1\"><InLine><Impression>x</Impression></InLine>");
        assertNull(info);
        assertNotNull(error);
    }
}
