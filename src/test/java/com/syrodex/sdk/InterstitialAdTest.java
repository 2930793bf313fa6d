package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
 * Interstitial and cached ads, as an app shows them, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	private static final String CREATIVE = "<p>Interstitial</p>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private final List<String> calls = new ArrayList<String>();
	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() throws IOException {
		File ads = folder.newFolder("ads");
		Files.write(new File(ads, "inter.json").toPath(), ("{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\","
				+ "\"creativeApi\":\"rfm\",\"creativeCode\":\"" + CREATIVE + "\","
				+ "\"trackingURL\":\"{SERVER}/track/inter\"}]}").getBytes(StandardCharsets.UTF_8));
		server = new AdServer(0, folder.getRoot());
		server.start();
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		// the JVM's HttpURLConnection, unlike Android's, writes a POST body only with doOutput set
		RFMUrlConnection.setTestMode();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		RFMAdView.clearAds();
		server.stop();
	}

	/** Runs the ad request task, then the main looper past the SDK's short response delay. */
	private void finishRequest() {
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
	}

	@Test
	public void interstitialIsShownFullScreenAndReportsItsDismissal() throws Exception {
		RFMInterstitialAd ad = new RFMInterstitialAd(activity);
		ad.setRFMInterstitialAdListener(new Listener());
		assertTrue(ad.requestRFMAd(new RFMAdRequest(server.getUrl(), "pub1", "inter")));
		finishRequest();
		assertEquals(Arrays.asList("received"), calls);

		assertTrue(ad.show());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RFMActivity.class.getName(), intent.getComponent().getClassName());
		RFMActivity fullScreen = Robolectric.buildActivity(RFMActivity.class, intent).setup().get();
		WebView creative = find(fullScreen.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains(CREATIVE));

		// the WebView engine finishes the page; the creative shows full screen with its close button
		shadowOf(creative).getWebViewClient().onPageFinished(creative, "about:blank");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(server.awaitLog("GET /track/inter", 5000));
		fullScreen.findViewById(1004).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fullScreen.isFinishing());
		assertEquals(Arrays.asList("received", "displayed", "will dismiss", "dismissed"), calls);
	}

	@Test
	public void cachedAdIsShownFromTheCacheAndAPlainRequestIsRefused() throws Exception {
		RFMInterstitialAd ad = new RFMInterstitialAd(activity);
		ad.setRFMInterstitialAdListener(new Listener());
		assertTrue(ad.requestCachedRFMAd(new RFMAdRequest(server.getUrl(), "pub1", "inter")));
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
		int requests = 0;
		for (String line : server.getLog()) {
			requests += line.startsWith("POST /ad_request") ? 1 : 0;
		}
		assertEquals(1, requests);

		// a plain banner request is neither cacheable nor interstitial: showCachedAd refuses it
		RFMAdHandler handler = new RFMAdHandler(activity, new Listener(), null);
		assertTrue(handler.requestRFMAd(new RFMAdRequest(server.getUrl(), "pub1", "inter")));
		try {
			handler.showCachedAd();
			fail();
		} catch (RFMException expected) {
		}
	}

	/** The first view of the given type in the tree under root. */
	static <T> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private class Listener implements RFMInterstitialAdViewListener {
		@Override
		public void onAdRequested(String requestUrlOrError, boolean success) {
		}

		@Override
		public void onAdReceived(RFMAdView view) {
			calls.add("received");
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

		@Override
		public void onInterstitialAdWillDismiss(RFMAdView view) {
			calls.add("will dismiss");
		}

		@Override
		public void onInterstitialAdDismissed(RFMAdView view) {
			calls.add("dismissed");
		}
	}
}
