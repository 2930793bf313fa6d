/*
 * Requests interstitials with RFMInterstitialAd and shows them with show(), which starts
 * RFMActivity; the test builds that activity from the recorded intent, finishes the creative's
 * page, awaits the tracking hit and clicks the close view, checking listener calls in order. A
 * cached request is shown later with no second server request, while showCachedAd on a plain
 * request, show with no ad and a full-screen activity with a stale ad key are each refused.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Interstitial and cached ads, as an app shows them, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends StandInTestBase {

	private static final String CREATIVE = "<p>Interstitial</p>";

	@Before
	public void setUp() throws IOException {
		ad("inter", "{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\","
				+ "\"creativeApi\":\"rfm\",\"creativeCode\":\"" + CREATIVE + "\","
				+ "\"trackingURL\":\"{SERVER}/track/inter\"}]}");
		holdAsyncTasks();
	}

	@Test
	public void interstitialIsShownFullScreenAndReportsItsDismissal() throws Exception {
		RFMInterstitialAd ad = new RFMInterstitialAd(activity);
		ad.setRFMInterstitialAdListener(new Listener(false));
		assertTrue(ad.requestRFMAd(request("inter")));
		finishRequest();
		// Only received before show: the interstitial is displayed only once shown.
		assertEquals(Arrays.asList("received"), calls);

		assertTrue(ad.show());
		// Robolectric records the started activity instead of launching it, so the test builds
		// RFMActivity from this intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RFMActivity.class.getName(), intent.getComponent().getClassName());
		RFMActivity fullScreen = Robolectric.buildActivity(RFMActivity.class, intent).setup().get();
		WebView creative = find(fullScreen.getWindow().getDecorView(), WebView.class);
		// Only checks that the full-screen page includes the creative, not that it equals it.
		assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains(CREATIVE));

		// the WebView engine finishes the page; the creative shows full screen with its close button
		shadowOf(creative).getWebViewClient().onPageFinished(creative, "about:blank");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(server.awaitLog("GET /track/inter", 5000));
		// Clicking the view with id 1004 closes the ad and finishes the activity.
		fullScreen.findViewById(1004).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fullScreen.isFinishing());
		// Dismissal is heard in two steps, will dismiss then dismissed, after display.
		assertEquals(Arrays.asList("received", "displayed", "will dismiss", "dismissed"), calls);
	}

	@Test
	public void cachedAdIsShownFromTheCacheAndAPlainRequestIsRefused() throws Exception {
		RFMInterstitialAd ad = new RFMInterstitialAd(activity);
		ad.setRFMInterstitialAdListener(new Listener(false));
		// A cached request: the reply is kept for a later show.
		assertTrue(ad.requestCachedRFMAd(request("inter")));
		finishRequest();
		assertEquals(Arrays.asList("received"), calls);

		// shown later, from the cached reply: the stand-in gets no second request
		assertTrue(ad.show());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		RFMActivity fullScreen = Robolectric.buildActivity(RFMActivity.class, intent).setup().get();
		WebView creative = find(fullScreen.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains(CREATIVE));
		shadowOf(creative).getWebViewClient().onPageFinished(creative, "about:blank");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("received", "displayed"), calls);
		// Still one server request: show used the cached reply.
		assertEquals(1, adRequests());

		// a plain banner request is neither cacheable nor interstitial: showCachedAd refuses it
		RFMAdHandler handler = new RFMAdHandler(activity, new Listener(false), null);
		assertTrue(handler.requestRFMAd(request("inter")));
		try {
			// Must throw RFMException; reaching fail() means it did not.
			handler.showCachedAd();
			fail();
		} catch (RFMException expected) {
		}
	}

	@Test
	public void showWithNoRequestAndAFullScreenAdWithAStaleKeyAreRefused() {
		// With no request made, show returns false.
		assertFalse(new RFMInterstitialAd(activity).show());
		// An adkey of -1 refers to no stored ad, so the activity finishes itself as soon as it is
		// set up.
		Intent stale = new Intent(activity, RFMActivity.class).putExtra("creativeType", "MRAID").putExtra("adkey", -1);
		assertTrue(Robolectric.buildActivity(RFMActivity.class, stale).setup().get().isFinishing());
	}
}
