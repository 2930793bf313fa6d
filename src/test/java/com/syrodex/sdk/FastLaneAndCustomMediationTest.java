package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.ui.mediator.RFMCustomBanner;
import com.syrodex.sdk.ui.mediator.RFMCustomBannerListener;
import com.syrodex.stub.AdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
 * Fast-lane pre-fetch through RFMFastLane and custom ("mp") mediation through RFMAdView, against the
 * ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FastLaneAndCustomMediationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private final List<String> calls = new ArrayList<String>();
	private AdServer server;
	private Activity activity;
	private RFMAdView adView;

	/** The partner adapter an app supplies; the "mp" ad names it. */
	public static class Adapter implements RFMCustomBanner {
		static View loaded;

		@Override
		public void requestAd(Context context, Map<String, String> adParam, RFMCustomBannerListener listener) {
			loaded = new View(context);
			listener.onAdLoaded(loaded);
		}

		@Override
		public void reset() {
		}

		@Override
		public boolean display() {
			return true;
		}
	}

	@Before
	public void setUp() throws IOException {
		ad("fast", "{\"status\":\"ok\",\"rfmFl\":{\"rfmFlKey\":\"rfm_fl\",\"rfmFlVal\":\"v42\"},"
				+ "\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"rfm\",\"creativeCode\":\"<b>Fast</b>\"}]}");
		ad("partner", mpAd(Adapter.class.getName()));
		ad("nopartner", mpAd("com.syrodex.example.NoSuchAdapter"));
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

	private void ad(String appId, String json) throws IOException {
		File ads = new File(folder.getRoot(), "ads");
		ads.mkdirs();
		Files.write(new File(ads, appId + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private static String mpAd(String adapterClassname) {
		return "{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"mp\",\"creativeCode\":"
				+ "\"{\\\"id\\\":\\\"7\\\",\\\"name\\\":\\\"partner\\\",\\\"adapterClassname\\\":\\\""
				+ adapterClassname + "\\\"}\"}]}";
	}

	private RFMAdRequest request(String appId) {
		return new RFMAdRequest(server.getUrl(), "pub1", appId);
	}

	/** Runs the request and parse tasks and the main looper (with the SDK's short delays) until all is done. */
	private void finish() {
		do {
			asyncTasks.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		} while (asyncTasks.hasQueuedTasks());
	}

	private int adRequests() {
		int n = 0;
		for (String line : server.getLog()) {
			if (line.startsWith("POST /ad_request")) n++;
		}
		return n;
	}

	private final RFMFastLane.RFMFastLaneAdListener fastLaneListener = new RFMFastLane.RFMFastLaneAdListener() {
		@Override
		public void onAdReceived(Map<String, String> fastLaneData) {
			calls.add("prefetched " + fastLaneData);
		}

		@Override
		public void onAdFailed(String error) {
			calls.add("prefetch failed " + error);
		}
	};

	@Test
	public void preFetchedAdServesTheNextRequestFromTheCache() {
		assertTrue(new RFMFastLane(activity).preFetchAd(request("fast"), fastLaneListener));
		finish();
		assertEquals(Arrays.asList("prefetched {rfm_fl=v42}"), calls);
		assertEquals(1, adRequests());

		assertTrue(adView.requestRFMAd(request("fast")));
		finish();
		WebView creative = (WebView) adView.getChildAt(0);
		assertEquals("<b>Fast</b>", shadowOf(creative).getLastLoadDataWithBaseURL().data);
		shadowOf(creative).getWebViewClient().onPageFinished(creative, null);
		assertEquals(Arrays.asList("prefetched {rfm_fl=v42}", "requested null true", "received", "displayed"), calls);
		assertEquals(1, adRequests());
	}

	@Test
	public void customMediationLoadsTheNamedAdapter() {
		RFMAdRequest request = request("partner");
		request.enableCustomMediations("partner");
		assertTrue(adView.requestRFMAd(request));
		finish();
		assertTrue(server.getLog().get(0).contains("&mp=partner"));
		assertSame(Adapter.loaded, adView.getChildAt(0));
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=partner true", "received",
				"displayed"), calls);
	}

	@Test
	public void failedPreFetchAndMissingAdapterReachTheListeners() {
		// the stand-in answers status "error" for an app id it holds no ad for
		assertTrue(new RFMFastLane(activity).preFetchAd(request("none"), fastLaneListener));
		finish();
		assertTrue(adView.requestRFMAd(request("nopartner")));
		finish();
		assertEquals(Arrays.asList("prefetch failed no ads in ad response",
				"requested " + server.getUrl() + "ad_request?app=nopartner true", "failed"), calls);
	}

	private class Listener implements RFMAdViewListener {
		@Override
		public void onAdRequested(String requestUrlOrError, boolean success) {
			// the request URL lists the app id first; the rest (device, random id) varies
			int end = requestUrlOrError == null ? -1 : requestUrlOrError.indexOf('&');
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
