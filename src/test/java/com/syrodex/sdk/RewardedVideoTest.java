/*
 * Loads a rewarded video through RFMRewardedVideo from the local AdServer, shows it in
 * RFMActivity, and drives the player's prepared and completion callbacks by hand. It checks the
 * order start, completed with the reward data, closed, and the errors from a second show. Because
 * setUp holds async tasks, the test pumps them with finishRequest until the load listener records
 * something. The load listener and each ShowListener append to the same calls list.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.syrodex.sdk.vast.views.VASTLinearCreativeView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A rewarded video through RFMRewardedVideo, as an app plays it, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest extends StandInTestBase {

	/**
	 * An inline VAST 2 ad of 4 seconds with one progressive mp4 file at {SERVER}/ad.mp4, which
	 * setUp writes into the served folder.
	 */
	private static final String VAST = "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>x</AdSystem>"
			+ "<AdTitle>t</AdTitle><Impression>{SERVER}/track/impression</Impression><Creatives><Creative><Linear>"
			+ "<Duration>00:00:04</Duration><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\""
			+ " width=\"320\" height=\"240\">{SERVER}/ad.mp4</MediaFile></MediaFiles></Linear></Creative>"
			+ "</Creatives></InLine></Ad></VAST>";

	@Before
	public void setUp() throws Exception {
		// The reward string configured here comes back as the completion data {"reward":"10
		// coins"}.
		JSONObject reply = new JSONObject("{'status':'ok','config':{'rewardedVideo':{'reward':'10 coins'},"
				+ "'vast':{'skipEnabled':0,'playback':1}},'ads':[{'status':'ok','creativeApi':'vast2'}]}");
		reply.getJSONArray("ads").getJSONObject(0).put("creativeCode", VAST);
		ad("reward", reply.toString());
		// A small non-empty file for the server to hand to the cache download; its bytes are not
		// inspected here.
		Files.write(new File(folder.getRoot(), "ad.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// From here on, the SDK's AsyncTask work runs only when finishRequest calls runAll.
		holdAsyncTasks();
	}

	@After
	public void destroyRewardedVideos() {
		// Clears the rewarded videos the test created before the next test.
		RFMRewardedVideo.destroyAll();
	}

	@Test
	public void rewardedVideoPlaysAndReportsItsReward() throws Exception {
		RFMRewardedVideo.requestAd(activity, request("reward"),
				new RFMRewardedVideo.LoadRewardedVideoListener() {
					@Override
					public void onRewardedVideoAdLoadSuccess(String appId) {
						calls.add("loaded " + appId);
					}

					@Override
					public void onRewardedVideoAdLoadFailure(String appId, String errorMessage) {
						calls.add("load failed " + appId);
					}
				});
		// request, parse of the VAST and download of the video into the cache
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			// Up to 100 rounds, stopping as soon as a load callback is recorded; each round runs
			// the queued tasks and 25 ms of looper time.
			finishRequest();
		}
		assertEquals(Arrays.asList("loaded reward"), calls);

		// show() returns true and starts an activity, whose intent is picked up next.
		assertTrue(RFMRewardedVideo.show("reward", new ShowListener()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Builds RFMActivity from that intent, since Robolectric only records the start.
		RFMActivity fullScreen = Robolectric.buildActivity(RFMActivity.class, intent).setup().get();
		VASTLinearCreativeView video = find(fullScreen.getWindow().getDecorView(), VASTLinearCreativeView.class);
		ShadowVideoView player = shadowOf(video);
		// A file: URI shows that the video plays from the cache and not from the server.
		assertTrue(player.getVideoURIString().startsWith("file:"));

		// the player prepares the video, plays it to its end, and the activity closes
		MediaPlayer mediaPlayer = new MediaPlayer();
		// Prepared, then completion, as a real player would report them.
		player.getOnPreparedListener().onPrepared(mediaPlayer);
		player.getOnCompletionListener().onCompletion(mediaPlayer);
		shadowOf(Looper.getMainLooper()).idle();
		// Completion closes the full-screen activity once the looper runs.
		assertTrue(fullScreen.isFinishing());
		assertEquals(Arrays.asList("loaded reward", "started reward", "completed reward {\"reward\":\"10 coins\"}",
				"closed reward"), calls);

		// the ad has been shown: a second show, like a show for an app id with no ad, is a playback error
		calls.clear();
		// The same app id now gets "invalid state", and an unknown id gets "request missing"; both
		// return false.
		assertFalse(RFMRewardedVideo.show("reward", new ShowListener()));
		assertFalse(RFMRewardedVideo.show("other", new ShowListener()));
		assertEquals(Arrays.asList("error reward RFM Ad has invalid state", "error other RFM Ad request missing"),
				calls);
	}

	private class ShowListener implements RFMRewardedVideo.ShowRewardedVideoListener {
		@Override
		public void onRewardedVideoAdStarted(String appId) {
			calls.add("started " + appId);
		}

		@Override
		public void onRewardedVideoAdPlaybackError(String appId, String errorMessage) {
			calls.add("error " + appId + " " + errorMessage);
		}

		@Override
		public void onRewardedVideoAdCompleted(String appId, String data) {
			calls.add("completed " + appId + " " + data);
		}

		@Override
		public void onRewardedVideoAdClosed(String appId) {
			calls.add("closed " + appId);
		}
	}
}
