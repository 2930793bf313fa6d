/*
 * Loads a banner through RFMAdView and checks, in order, the creative's HTML, the listener calls,
 * the tracking hit and the landing page opening in HTMLBrowserView after a tap; a second test
 * checks a server error and a request with no app id.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A banner through RFMAdView, as an app shows it, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest extends StandInTestBase {

	/**
	 * {SERVER} is filled in with the server's base url, as the creative's loaded HTML shows.
	 */
	private static final String LANDING = "{SERVER}/landing.html";

	private RFMAdView adView;

	@Before
	public void setUp() throws IOException {
		ad("banner", "{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\","
				+ "\"creativeApi\":\"rfm\",\"creativeCode\":\"<a href='" + LANDING + "'>Ad</a>\","
				+ "\"trackingURL\":\"{SERVER}/track/banner\"}]}");
		holdAsyncTasks();
		adView = new RFMAdView(activity, new Listener());
		activity.setContentView(adView);
	}

	@Test
	public void bannerIsLoadedShownTrackedAndOpensItsLanding() throws Exception {
		assertTrue(adView.requestRFMAd(request("banner")));
		finishRequest();

		WebView creative = (WebView) adView.getChildAt(0);
		assertEquals("CreativeWebView", creative.getClass().getSimpleName());
		String landing = LANDING.replace("{SERVER}", base);
		// The creative is loaded as data: the served creativeCode with only the server url filled
		// in.
		assertEquals("<a href='" + landing + "'>Ad</a>", shadowOf(creative).getLastLoadDataWithBaseURL().data);

		// the WebView engine finishes the page
		shadowOf(creative).getWebViewClient().onPageFinished(creative, null);
		// Each requested entry holds the request url and whether the request was accepted;
		// displayed comes only after the page finishes.
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=banner true", "received",
				"displayed"), calls);
		assertNotNull(server.awaitLog("GET /track/banner", 5000));

		// a tap on the creative's link opens the landing page in the SDK's browser
		creative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// true means the SDK handles the url itself instead of the WebView loading it.
		assertTrue(shadowOf(creative).getWebViewClient().shouldOverrideUrlLoading(creative, landing));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(HTMLBrowserView.class.getName(), browser.getComponent().getClassName());
		HTMLBrowserView browserView = Robolectric.buildActivity(HTMLBrowserView.class, browser).setup().get();
		assertEquals(landing, shadowOf((WebView) browserView.findViewById(10005)).getLastLoadedUrl());
	}

	@Test
	public void failedReplyAndMissingAppIdReachTheListener() {
		// the stand-in answers status "error" for an app id it holds no ad for
		assertTrue(adView.requestRFMAd(request("none")));
		finishRequest();
		// A request with no app id is refused at once: false here, and the denial text in the
		// listener's requested entry.
		assertFalse(adView.requestRFMAd(request(null)));
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=none true", "failed",
				"requested Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads false"), calls);
	}
}
