package com.syrodex.sdk.epvast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The EP video API as an app uses it: the app's own player plays the VAST ad that the stand-in
 * ad server serves, and the app hears the result through AdManagerEventListener.
 */
@RunWith(RobolectricTestRunner.class)
public class EPVideoAdTest {

    private static final String[] EVENTS = {"impression", "creativeView", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "complete"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;
    private Activity activity;
    private EPRFMAdsLoader loader;
    private final AppPlayer player = new AppPlayer();
    private final List<String> events = new ArrayList<String>();
    /** The SDK's async tasks (ad requests, VAST parsing) run when await says so. */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();

    /** Ad id's VAST: its trackers under /trk/id/, its media /media/id.mp4. */
    private static String vast(String id, int seconds) {
        String trackers = "";
        for (String event : EVENTS) {
            trackers += "<Tracking event='" + event + "'>{SERVER}/trk/" + id + "/" + event + "</Tracking>";
        }
        return "<VAST version='2.0'><Ad id='" + id + "'><InLine><AdSystem>stand-in</AdSystem><AdTitle>" + id
                + "</AdTitle><Impression>{SERVER}/trk/" + id + "/impression</Impression><Creatives><Creative><Linear>"
                + "<Duration>00:00:" + String.format("%02d", seconds) + "</Duration><TrackingEvents>" + trackers
                + "</TrackingEvents><MediaFiles>"
                + "<MediaFile delivery='progressive' type='video/mp4' width='640' height='360' bitrate='500'>{SERVER}/media/"
                + id + ".mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /** The app's player: records what the SDK asks of it and reports the progress the test sets. */
    private static class AppPlayer implements EPVideoAdPlayer, EPContentProgressProvider {
        final List<String> calls = new ArrayList<String>();
        VideoAdPlayerCallback callback;
        long positionMs;
        long durationMs;
        long contentMs;
        int adReads;

        public void loadAd(String url) { calls.add("load " + url); }
        public void playAd() { calls.add("play"); }
        public void pauseAd() { calls.add("pause"); }
        public void resumeAd() { calls.add("resume"); }
        public void addCallback(VideoAdPlayerCallback callback) { this.callback = callback; }
        public EPVideoProgressUpdate getAdProgress() {
            adReads++;
            return new EPVideoProgressUpdate(positionMs, durationMs);
        }
        public EPVideoProgressUpdate getPublisherContentProgress() { return new EPVideoProgressUpdate(contentMs, 60000); }
    }

    @Before
    public void setUp() throws Exception {
        new File(folder.getRoot(), "ads").mkdirs();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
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

    /** What an app does: container with its view and player, the ad, its cue points. */
    private void requestAds(String app, CuePoint... cuePoints) {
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
        loader.requestAdForExternalPlayer(ad, new ArrayList<CuePoint>(Arrays.asList(cuePoints)));
    }

    /** Runs the held async tasks and the main looper (and its clock, which the progress tick waits on) until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; events " + events + ", server " + server.getLog(), System.currentTimeMillis() < end);
            asyncTasks.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private List<String> trackers() {
        List<String> hits = new ArrayList<String>();
        for (String line : server.getLog()) {
            if (line.startsWith("GET /trk/")) {
                hits.add(line.substring("GET /trk/".length(), line.indexOf(' ', 4)));
            }
        }
        return hits;
    }

    /** The app's player plays the ad through these seconds, each seen by the SDK's progress tick. */
    private void playThrough(int... seconds) throws InterruptedException {
        for (int second : seconds) {
            int reads = player.adReads;
            player.positionMs = second * 1000L;
            await(() -> player.adReads > reads);
        }
    }

    /** Progress ticks in one second of the looper's clock, once each tick thread has waited out its real wait. */
    private int ticksInASecond() throws InterruptedException {
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        int reads = player.adReads;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        return player.adReads - reads;
    }

    private static List<String> trackersOf(String id) {
        List<String> hits = new ArrayList<String>();
        for (String event : EVENTS) {
            hits.add(id + "/" + event);
        }
        return hits;
    }

    @Test
    public void preRollAndMidRollEachPlayTheirOwnAdAndFireItsTrackersOnce() throws Exception {
        placeAd("epapp", vast("a", 8));
        requestAds("epapp", new CuePoint(0), new CuePoint(6));
        asyncTasks.runAll();
        assertTrue(server.getLog().get(0).contains("videopos=preroll"));
        // the mid-roll, requested once the pre-roll has arrived, is another ad
        placeAd("epapp", vast("b", 10));
        await(() -> events.contains("loaded") && server.getLog().size() == 2 && !asyncTasks.hasQueuedTasks());
        assertTrue(server.getLog().get(1).contains("videopos=midroll"));

        // the user starts the pre-roll after the mid-roll has arrived
        loader.start();
        assertEquals(Arrays.asList("loaded", "pauseContent"), events);
        player.durationMs = 8000;
        player.callback.onPrepared();
        player.callback.onPlay();
        playThrough(2, 4, 6);
        player.callback.onEnded();
        assertEquals("resumeContent", events.get(events.size() - 1));

        // the content reaches the mid-roll's cue point; the app starts the ad it is told of
        player.contentMs = 6000;
        await(() -> events.size() == 4);
        assertEquals("loaded", events.get(3));
        loader.start();
        player.durationMs = 10000;
        player.positionMs = 0;
        player.callback.onPrepared();
        player.callback.onPlay();
        playThrough(2, 3, 4, 5, 6, 8, 9);
        // one tick a second, though the pre-roll started a tick of its own
        assertEquals(1, ticksInASecond());
        player.callback.onEnded();
        List<String> expected = trackersOf("a");
        expected.addAll(trackersOf("b"));
        await(() -> trackers().size() >= expected.size());
        assertEquals(expected, trackers());
        String media = server.getUrl() + "media/";
        assertEquals(Arrays.asList("load " + media + "a.mp4", "play", "load " + media + "b.mp4", "play"), player.calls);
    }

    @Test
    public void replyThatIsNotVastGivesParseError() throws Exception {
        placeAd("htmlapp", "<html><body>no video</body></html>");
        requestAds("htmlapp", new CuePoint(0));
        await(() -> events.contains("error VAST_PARSE_ERROR"));
    }

    @Test
    public void noAdInTheReplyGivesNoResponseErrorAndContentResumes() throws Exception {
        requestAds("unknownapp", new CuePoint(0));
        await(() -> events.contains("error NO_RESPONSE_FROM_SERVER_ERROR"));
        assertTrue(events.contains("resumeContent"));
    }
}
