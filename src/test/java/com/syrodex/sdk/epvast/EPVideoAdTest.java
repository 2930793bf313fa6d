package com.syrodex.sdk.epvast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.EPRFMAd;
import com.syrodex.sdk.RFMError;
import com.syrodex.sdk.epvast.player.EPContentProgressProvider;
import com.syrodex.sdk.epvast.player.EPVideoAdPlayer;
import com.syrodex.sdk.epvast.player.EPVideoProgressUpdate;
import com.syrodex.stub.AdServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The EP video API as an app uses it: the app's own player plays the VAST ad that the stand-in
 * ad server serves, and the app hears the result through AdManagerEventListener.
 */
@RunWith(RobolectricTestRunner.class)
public class EPVideoAdTest {

    private static final String VAST = "<VAST version='2.0'><Ad id='1'><InLine><AdSystem>stand-in</AdSystem>"
            + "<AdTitle>pre-roll</AdTitle><Impression>{SERVER}/track/impression</Impression>"
            + "<Creatives><Creative><Linear><Duration>00:00:04</Duration><TrackingEvents>"
            + tracker("firstQuartile") + tracker("midpoint") + tracker("thirdQuartile") + tracker("complete")
            + "</TrackingEvents><MediaFiles><MediaFile delivery='progressive' type='video/mp4' width='640'"
            + " height='360' bitrate='500'>{SERVER}/video.mp4</MediaFile></MediaFiles>"
            + "</Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private Activity activity;
    private EPRFMAdsLoader loader;
    private final AppPlayer player = new AppPlayer();
    private final List<String> events = new ArrayList<String>();

    private static String tracker(String event) {
        return "<Tracking event='" + event + "'>{SERVER}/track/" + event + "</Tracking>";
    }

    /** The app's player: records what the SDK asks of it and reports the progress the test sets. */
    private static class AppPlayer implements EPVideoAdPlayer, EPContentProgressProvider {
        final List<String> calls = new ArrayList<String>();
        VideoAdPlayerCallback callback;
        volatile long positionMs;

        public void loadAd(String url) { calls.add("load " + url); }
        public void playAd() { calls.add("play"); }
        public void pauseAd() { calls.add("pause"); }
        public void resumeAd() { calls.add("resume"); }
        public void addCallback(VideoAdPlayerCallback callback) { this.callback = callback; }
        public EPVideoProgressUpdate getAdProgress() { return new EPVideoProgressUpdate(positionMs, 4000); }
        public EPVideoProgressUpdate getPublisherContentProgress() { return new EPVideoProgressUpdate(0, 60000); }
    }

    @Before
    public void setUp() throws Exception {
        new File(folder.getRoot(), "ads").mkdirs();
        RFMUrlConnection.setTestMode(); // the JDK connection under Robolectric writes a POST body only with doOutput
        server = new AdServer(0, folder.getRoot());
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        loader.destroy();
        server.stop();
    }

    private void placeAd(String app, String creativeCode) throws Exception {
        String reply = "{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"vast2\",\"creativeCode\":\""
                + creativeCode + "\"}]}";
        Files.write(new File(folder.getRoot(), "ads/" + app + ".json").toPath(), reply.getBytes(StandardCharsets.UTF_8));
    }

    /** What an app does: container with its view and player, the ad, a pre-roll cue point. */
    private void requestPreRoll(String app) {
        EPRFMAdDisplayContainer container = new EPRFMAdDisplayContainer();
        container.setAdContainer(new FrameLayout(activity));
        container.setPlayer(player);
        EPRFMAd ad = new EPRFMAd();
        ad.setRFMParams(server.getUrl(), "pub1", app);
        ad.setAdDisplayContainer(container);
        ad.setContentProgressProvider(player);
        loader = new EPRFMAdsLoader(activity);
        loader.addAdManagerEventListener(new EPAdsLoader.AdManagerEventListener() {
            public void onAdError(RFMError error) { events.add("error " + error); }
            public void onAdLoaded() { events.add("loaded"); }
            public void onPauseContent() { events.add("pauseContent"); }
            public void onResumeContent() { events.add("resumeContent"); }
            public void onAdPaused() { events.add("adPaused"); }
            public void onAdResumed() { events.add("adResumed"); }
        });
        loader.requestAdForExternalPlayer(ad, new ArrayList<CuePoint>(Arrays.asList(new CuePoint(0))));
    }

    /** Runs the main looper (and its clock, which the progress tick waits on) until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; events " + events + ", server " + server.getLog(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void awaitTracker(String event) throws InterruptedException {
        await(() -> server.getLog().stream().anyMatch(line -> line.startsWith("GET /track/" + event)));
    }

    @Test
    public void preRollPlaysInTheAppPlayerAndFiresItsTrackers() throws Exception {
        placeAd("epapp", VAST);
        requestPreRoll("epapp");
        await(() -> events.contains("loaded"));
        assertTrue(server.getLog().get(0).contains("videopos=preroll"));

        loader.start();
        assertEquals(Arrays.asList("loaded", "pauseContent"), events);
        assertEquals(Arrays.asList("load " + server.getUrl() + "video.mp4", "play"), player.calls);

        player.callback.onPrepared();
        player.callback.onPlay();
        String[] quartiles = {"firstQuartile", "midpoint", "thirdQuartile"};
        for (int i = 0; i < quartiles.length; i++) {
            player.positionMs = (i + 1) * 1000;
            awaitTracker(quartiles[i]);
        }
        player.callback.onEnded();
        assertEquals("resumeContent", events.get(events.size() - 1));
        assertNotNull(server.awaitLog("GET /track/complete", 5000));
    }

    @Test
    public void replyThatIsNotVastGivesParseError() throws Exception {
        placeAd("htmlapp", "<html><body>no video</body></html>");
        requestPreRoll("htmlapp");
        await(() -> events.contains("error VAST_PARSE_ERROR"));
    }

    @Test
    public void noAdInTheReplyGivesNoResponseErrorAndContentResumes() throws Exception {
        requestPreRoll("unknownapp");
        await(() -> events.contains("error NO_RESPONSE_FROM_SERVER_ERROR"));
        assertTrue(events.contains("resumeContent"));
    }
}
