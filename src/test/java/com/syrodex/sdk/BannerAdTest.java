package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.stub.AdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/**
 * A banner through RFMAdView, as an app shows it, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

	private static final String LANDING = "{SERVER}/landing.html";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private final List<String> calls = new ArrayList<String>();
	private AdServer server;
	private Activity activity;
	private RFMAdView adView;

	@Before
	public void setUp() throws IOException {
		File ads = folder.newFolder("ads");
		Files.write(new File(ads, "banner.json").toPath(), ("{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\","
				+ "\"creativeApi\":\"rfm\",\"creativeCode\":\"<a href='" + LANDING + "'>Ad</a>\","
				+ "\"trackingURL\":\"{SERVER}/track/banner\"}]}").getBytes(StandardCharsets.UTF_8));
		server = new AdServer(0, folder.getRoot());
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		// the JVM's HttpURLConnection, unlike Android's, writes a POST body only with doOutput set
		RFMUrlConnection.setTestMode();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new RFMAdView(activity, new Listener());
		activity.setContentView(adView);
	}

	@After
	public void tearDown() {
		RFMAdView.clearAds();
		server.stop();
	}

	private RFMAdRequest request(String appId) {
		return new RFMAdRequest(server.getUrl(), "pub1", appId);
	}

	/** Runs the ad request task, then the main looper past the SDK's short response delay. */
	private void finishRequest() {
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
	}

	@Test
	public void bannerIsLoadedShownTrackedAndOpensItsLanding() throws Exception {
		assertTrue(adView.requestRFMAd(request("banner")));
		finishRequest();

		WebView creative = (WebView) adView.getChildAt(0);
		assertEquals("CreativeWebView", creative.getClass().getSimpleName());
		String landing = LANDING.replace("{SERVER}", server.getUrl().substring(0, server.getUrl().length() - 1));
		assertEquals("<a href='" + landing + "'>Ad</a>", shadowOf(creative).getLastLoadDataWithBaseURL().data);

		// the WebView engine finishes the page
		shadowOf(creative).getWebViewClient().onPageFinished(creative, null);
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=banner true", "received",
				"displayed"), calls);
		assertNotNull(server.awaitLog("GET /track/banner", 5000));

		// a tap on the creative's link opens the landing page in the SDK's browser
		creative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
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
		assertFalse(adView.requestRFMAd(request(null)));
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=none true", "failed",
				"requested Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads false"), calls);
	}

	private class Listener implements RFMAdViewListener {
		@Override
		public void onAdRequested(String requestUrlOrError, boolean success) {
			// the request URL lists the app id first; the rest (device, random id) varies
			int end = requestUrlOrError.indexOf('&');
			calls.add("requested " + (end < 0 ? requestUrlOrError : requestUrlOrError.substring(0, end)) + " " + success);
		}

		@Override
		public void onAdReceived(RFMAdView view) {
			calls.add("received");
			view.displayAd();
		}

		@Override
		public void onAdFailed(RFMAdView view) {
			calls.add("failed");
		}

		@Override
		public void onAdStateChangeEvent(RFMAdView view, RFMAdViewEvent event) {
		}

		@Override
		public void onAdResized(RFMAdView view, int newWidth, int newHeight) {
		}

		@Override
		public void didDisplayAd(RFMAdView view) {
			calls.add("displayed");
		}

		@Override
		public void didFailedToDisplayAd(RFMAdView view, String msg) {
			calls.add("display failed " + msg);
		}
	}
}
