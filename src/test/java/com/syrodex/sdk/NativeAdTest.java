/*
 * Requests native ads through RFMNativeAd from the local AdServer and checks the parsed response,
 * image pre-caching, impression and click tracking, a reply with no config or trackers, the media
 * view, and a failed request. Each reply is a JSON file under ads/ named after the app id. The
 * listener stores the response and appends one entry to calls per callback, and requestNativeAd
 * waits for two entries: the request result, then received or failed. Tracker hits are counted
 * from the server's request log by exact path.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.syrodex.sdk.vast.views.RFMNativeMediaView;
import com.syrodex.util.ImageCacheListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Native ads through RFMNativeAd against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends StandInTestBase {

    /**
     * Set only by onAdReceived, so it stays null when the request fails, as the last test checks.
     */
    private RFMNativeAdResponse response;
    /**
     * Filled by the pre-cache success callback; the await in the first test polls it for non-null.
     */
    private Map<String, String> cachedImages;

    /**
     * Each callback adds one entry to calls, so a finished request leaves exactly two.
     */
    private final RFMNativeAd.RFMNativeAdListener listener = new RFMNativeAd.RFMNativeAdListener() {
        @Override public void onAdRequested(String requestUrlOrError, boolean success) { calls.add("requested " + success); }
        @Override public void onAdReceived(RFMNativeAdResponse rsp) { response = rsp; calls.add("received"); }
        @Override public void onAdFailed(String appId, String error) { calls.add("failed " + appId + ": " + error); }
    };

    @Before
    public void setUp() throws Exception {
        // org.json accepts the single quotes. {SERVER} comes back as base, the server URL without
        // its trailing slash, so the asserts compare against base + path; two click and two
        // impression trackers give the sizes of 2 checked later.
        JSONObject creative = new JSONObject("{'native':{'link':{'url':'{SERVER}/landing',"
                + "'clicktrackers':['{SERVER}/click/1','{SERVER}/click/2']},"
                + "'imptrackers':['{SERVER}/imp/1','{SERVER}/imp/2'],'assets':["
                + "{'title':{'text':'Native title'}},"
                + "{'img':{'type':'1','url':'{SERVER}/icon.png','w':'48','h':'48'}},"
                + "{'img':{'type':'3','url':'{SERVER}/main.png','w':'48','h':'48'}},"
                + "{'data':{'type':'12','value':'Install now'}}]}}");
        // The layout string '2' comes back from getLayout() as the int 2.
        JSONObject reply = new JSONObject("{'status':'ok','config':{'native':{'layout':'2'}},"
                + "'ads':[{'status':'ok','creativeApi':'native','type':'native'}]}");
        // creativeCode is stored as a string, so the native JSON travels escaped inside the reply
        // rather than as a nested object.
        reply.getJSONArray("ads").getJSONObject(0).put("creativeCode", creative.toString());
        // Written as ads/native-app.json; no-such-app has no such file, which drives the failure
        // test.
        ad("native-app", reply.toString());
        // The same bitmap bytes are written under both image paths, so pre-caching downloads two
        // non-empty files.
        try (InputStream png = getClass().getClassLoader().getResourceAsStream("bitmaps/ic_success.png")) {
            byte[] bytes = png.readAllBytes();
            Files.write(new File(folder.getRoot(), "icon.png").toPath(), bytes);
            Files.write(new File(folder.getRoot(), "main.png").toPath(), bytes);
        }
    }

    /**
     * A new RFMNativeAd per call; await gives up after ten seconds without failing, so a missing
     * callback shows up in the asserts that follow.
     */
    private void requestNativeAd(String appId) throws InterruptedException {
        RFMNativeAd nativeAd = new RFMNativeAd(activity);
        nativeAd.setRFMNativeAdListener(listener);
        nativeAd.requestRFMAd(new RFMAdRequest(server.getUrl(), "pub-1", appId));
        await(() -> calls.size() > 1);
    }

    /**
     * The space after the path makes the match exact: counting "/imp/1" does not count a line for
     * "/imp/12".
     */
    private long hits(String path) {
        return server.getLog().stream().filter(line -> line.startsWith("GET " + path + " ")).count();
    }

    @Test
    public void nativeAdArrivesWithItsAssetsAndCachesItsImages() throws Exception {
        requestNativeAd("native-app");

        assertEquals(List.of("requested true", "received"), calls);
        // The POST ad request is logged before any image or tracker GET.
        assertTrue(server.getLog().get(0).startsWith("POST /ad_request "));
        assertEquals("Native title", response.getTitle().getTitle());
        assertEquals("Install now", response.getDataAsset(RFMNativeAssets.DATA_CTA).getValue());
        assertEquals(base + "/icon.png", response.getImage(RFMNativeAssets.IMAGE_ICON).getUrl());
        assertEquals(base + "/main.png", response.getImage(RFMNativeAssets.IMAGE_MAIN).getUrl());
        assertEquals(base + "/landing", response.getLink().getURL());
        assertEquals(2, response.getLink().getClickTrackers().size());
        assertEquals(2, response.getImpressionTrackers().size());
        assertEquals(2, response.getLayout());

        // On success the listener receives a map from image URL to cached file path; a failure is
        // recorded in calls instead.
        response.preCacheImages(activity, new ImageCacheListener() {
            @Override public void onImagesCached(Map<String, String> imageUrls) { cachedImages = imageUrls; }
            @Override public void onImagesFailedToCache(String error) { calls.add("cache failed " + error); }
        });
        // calls.size() > 2 means a cache failure was added after the two request entries, which
        // ends the wait early.
        await(() -> cachedImages != null || calls.size() > 2);

        // One map entry per image URL: icon and main give 2.
        assertEquals(2, cachedImages.size());
        String iconFile = response.getImage(RFMNativeAssets.IMAGE_ICON).getCachedUrl();
        // getCachedUrl() returns the same file path the listener received for that URL.
        assertEquals(cachedImages.get(base + "/icon.png"), iconFile);
        assertTrue(new File(iconFile).length() > 0);
        assertTrue(new File(response.getImage(RFMNativeAssets.IMAGE_MAIN).getCachedUrl()).isFile());
    }

    @Test
    public void visibleViewFiresEachImpressionOnceAndClickFiresClickTrackers() throws Exception {
        requestNativeAd("native-app");
        View adView = new View(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(adView, new ViewGroup.LayoutParams(200, 100));
        // A one-element array so the click lambda can set it.
        final boolean[] clicked = new boolean[1];

        assertTrue(response.registerView(adView, () -> clicked[0] = true));
        // checks that find the view on screen at one instant fire no impression
        for (int i = 0; i < 20; i++) {
            // About half a second of real time passes, running the looper at each step, and still
            // no impression may be logged.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(0, hits("/imp/1"));
        // Then both impression trackers must appear.
        await(() -> hits("/imp/1") > 0 && hits("/imp/2") > 0);
        // More visibility checks run while the view stays on screen; no tracker fires again.
        long end = System.currentTimeMillis() + 600;
        // A time-only condition makes await keep running the looper for 600 ms of visibility
        // checks.
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, hits("/imp/1"));
        assertEquals(1, hits("/imp/2"));
        assertEquals(0, hits("/click/1"));

        // performClick runs the registered callback synchronously, so clicked is already set,
        // while the tracker requests arrive later and need the await.
        adView.performClick();
        assertTrue(clicked[0]);
        await(() -> hits("/click/1") > 0 && hits("/click/2") > 0);
        assertEquals(1, hits("/click/1"));
        assertEquals(1, hits("/click/2"));
    }

    @Test
    public void replyWithoutConfigOrImpressionTrackersIsReceivedAndItsViewRegisters() throws Exception {
        // No 'config' key, and the creative has no imptrackers or clicktrackers, only a link URL
        // and a title.
        JSONObject reply = new JSONObject("{'status':'ok','ads':[{'status':'ok','creativeApi':'native','type':'native'}]}");
        reply.getJSONArray("ads").getJSONObject(0).put("creativeCode",
                "{\"native\":{\"link\":{\"url\":\"{SERVER}/landing\"},\"assets\":[{\"title\":{\"text\":\"Bare\"}}]}}");
        ad("bare-native", reply.toString());
        requestNativeAd("bare-native");

        assertEquals(List.of("requested true", "received"), calls);
        // The view is never added to the window, and registration still returns true.
        assertTrue(response.registerView(new View(activity), () -> { }));
    }

    @Test
    public void mediaViewLoadedTwiceHoldsOnlyItsNewPlayer() {
        // Loading twice at the same size must leave one child, so the second load replaces the
        // first player rather than adding a second one beside it.
        RFMNativeMediaView mediaView = new RFMNativeMediaView(activity);
        mediaView.loadVideo(200, 100);
        mediaView.loadVideo(200, 100);
        assertEquals(1, mediaView.getChildCount());
    }

    @Test
    public void replyWithoutAdsIsReportedAsFailure() throws Exception {
        // With no ads file for this id, the reply holds no ad and the listener's onAdFailed runs.
        requestNativeAd("no-such-app");

        assertEquals("requested true", calls.get(0));
        // calls.get(1) is the assertion message, so a failure prints the actual entry.
        assertTrue(calls.get(1), calls.get(1).startsWith("failed no-such-app: "));
        assertNull(response);
    }
}
