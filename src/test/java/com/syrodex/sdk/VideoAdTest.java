/*
 * Plays a VAST 2 video ad inline in RFMAdView from the local AdServer and checks the trackers it
 * fires, playback from the cache, and two failure paths: a VAST that does not parse and a player
 * error. setUp writes the video and broken replies and the media file, then makes a fresh
 * RFMAdView the activity's content, with a Listener that skips onAdRequested. The tests call the
 * Robolectric VideoView shadow's prepared, completion and error listeners and seek the view
 * themselves. await runs the main looper until GET /track/ lines appear in the server log, and
 * trackers() returns them in order.
 */
package com.syrodex.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.syrodex.sdk.vast.views.VASTLinearCreativeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A VAST video ad played inline in RFMAdView, as an app shows it, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends StandInTestBase {

    /**
     * Each name becomes the tracking URL /track/<name>, so trackers() yields the event name
     * itself.
     */
    private static final String[] EVENTS = {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "pause", "resume"};

    /**
     * Compared byte for byte with the cached file in the cache test.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p'};

    /**
     * Set as the activity's content, so it is attached to the window, which the touches and
     * findViewById rely on.
     */
    private RFMAdView adView;

    @Before
    public void setUp() throws Exception {
        // For "start", for example, the loop appends <Tracking
        // event="start">{SERVER}/track/start</Tracking>.
        StringBuilder tracking = new StringBuilder();
        for (String event : EVENTS) {
            tracking.append("<Tracking event=\"").append(event).append("\">{SERVER}/track/").append(event).append("</Tracking>");
        }
        // A 4 second duration puts the quartiles at 1000, 2000 and 3000 ms, the positions playTo
        // seeks to.
        String vast = "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>x</AdSystem><AdTitle>t</AdTitle>"
                + "<Impression>{SERVER}/track/impression</Impression><Creatives><Creative><Linear><Duration>00:00:04</Duration>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents><VideoClicks><ClickThrough>{SERVER}/landing</ClickThrough>"
                + "<ClickTracking>{SERVER}/track/click</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"240\">{SERVER}/ad.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        writeAd("video", vast);
        // Cut off after <InLine>, with its elements left unclosed.
        writeAd("broken", "<VAST version=\"2.0\"><Ad id=\"1\"><InLine>");
        Files.write(new File(folder.getRoot(), "ad.mp4").toPath(), VIDEO);
        // false keeps request entries out of calls; the Listener's onAdReceived calls displayAd on
        // the view.
        adView = new RFMAdView(activity, new Listener(false));
        activity.setContentView(adView);
    }

    private void writeAd(String appId, String vast) throws Exception {
        // trackingURL adds {SERVER}/track/rfm, which trackers() reports as "rfm".
        JSONObject reply = new JSONObject("{'status':'ok','config':{'vast':{'skipEnabled':0,'playback':1}},"
                + "'ads':[{'status':'ok','creativeApi':'vast2','trackingURL':'{SERVER}/track/rfm'}]}");
        reply.getJSONArray("ads").getJSONObject(0).put("creativeCode", vast);
        ad(appId, reply.toString());
    }

    private List<String> trackers() {
        List<String> hits = new ArrayList<>();
        for (String line : server.getLog()) {
            if (line.startsWith("GET /track/")) {
                // "GET " puts a space at index 3, so searching from 4 finds the space after the
                // path: "GET /track/start ..." gives "start".
                hits.add(line.substring("GET /track/".length(), line.indexOf(' ', 4)));
            }
        }
        return hits;
    }

    /** The player reaches a position; the SDK's once-a-second progress check fires the tracker. */
    private void playTo(VASTLinearCreativeView video, int position, String tracker) throws InterruptedException {
        // Sets the position the SDK's progress check reads.
        video.seekTo(position);
        // await stops after ten seconds without failing, so a tracker that never fires shows up in
        // the final list assert.
        await(() -> trackers().contains(tracker));
    }

    private VASTLinearCreativeView findVideo() {
        // Null until the ad view has built its video view.
        return find(adView, VASTLinearCreativeView.class);
    }

    @Test
    public void videoAdPlaysInlineAndFiresItsTrackers() throws Exception {
        adView.requestRFMAd(request("video"));
        await(() -> findVideo() != null);
        VASTLinearCreativeView video = findVideo();
        ShadowVideoView player = shadowOf(video);
        // The plain request plays straight from the server URL, not a file.
        assertEquals(base + "/ad.mp4", player.getVideoURIString());

        // The player prepares the 4 second video and reports its progress, second by second.
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The duration is set before onPrepared so quartile positions are measured against 4000
        // ms.
        player.setDuration(4000);
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        playTo(video, 1000, "firstQuartile");
        // The user taps the video (a click: its tracker fires and its landing page opens), then pauses and
        // resumes it with the controls' play/pause button.
        adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The landing page opens as an activity intent carrying the URL as its data.
        assertEquals(Uri.parse(base + "/landing"), shadowOf(activity).getNextStartedActivity().getData());
        View playPause = adView.findViewById(0x2712);
        // Two clicks: the first logs pause, the second resume.
        playPause.performClick();
        playPause.performClick();
        playTo(video, 2000, "midpoint");
        playTo(video, 3000, "thirdQuartile");
        // Completion logs complete, then the rfm tracking URL.
        player.getOnCompletionListener().onCompletion(mediaPlayer);
        await(() -> trackers().contains("rfm"));

        assertEquals(List.of("impression", "creativeView", "start", "firstQuartile", "click", "pause", "resume", "midpoint",
                "thirdQuartile", "complete", "rfm"), trackers());
        // Only the received and displayed entries reach the app.
        assertEquals(List.of("received", "displayed"), calls);
        // the app's screen stays when the video ends
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cachedVideoAdIsDownloadedAndPlayedFromTheCache() throws Exception {
        // The cached request downloads the mp4 before the video view plays it.
        adView.requestCachedRFMAd(request("video"));
        await(() -> findVideo() != null);
        assertEquals(List.of("received"), calls);
        assertNotNull(server.awaitLog("GET /ad.mp4 ", 0));
        ShadowVideoView player = shadowOf(findVideo());
        Uri played = Uri.parse(player.getVideoURIString());
        assertEquals("file", played.getScheme());
        // The played file holds exactly the bytes the server served.
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(played.getPath()).toPath()));

        MediaPlayer mediaPlayer = new MediaPlayer();
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        player.getOnCompletionListener().onCompletion(mediaPlayer);
        // Up to this point calls held only received; displayed arrives after prepare and
        // completion.
        await(() -> calls.size() > 1);
        assertEquals(List.of("received", "displayed"), calls);
    }

    @Test
    public void vastThatDoesNotParseFailsTheAdAndVideoThatDoesNotPlayFailsTheDisplay() throws Exception {
        // The broken VAST produces failed and no received.
        adView.requestRFMAd(request("broken"));
        await(() -> !calls.isEmpty());
        assertEquals(List.of("failed"), calls);

        // the player reports an error and the video never prepares within the SDK's 6 second limit
        adView.requestRFMAd(request("video"));
        await(() -> findVideo() != null);
        // The player error, then 6 seconds of looper time, past the SDK's limit for preparing.
        shadowOf(findVideo()).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> calls.size() > 2);
        // The second request's entries follow the first request's failed entry in the same list.
        assertEquals(List.of("failed", "received", "display failed Failed to display ad"), calls);
    }
}
