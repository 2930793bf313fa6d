/*
 * Pre-fetches an ad with RFMFastLane and serves the next RFMAdView request for that app from it,
 * counting server requests to show only one is made. Custom mediation ads name an adapter class in
 * their creativeCode; Adapter's view becomes the banner, while an unknown class fails the ad and
 * its failure tracking url is hit. Both listeners append to calls, so each test checks one ordered
 * list.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.syrodex.sdk.ui.mediator.RFMCustomBanner;
import com.syrodex.sdk.ui.mediator.RFMCustomBannerListener;
import com.syrodex.util.RFMExecutorService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Fast-lane pre-fetch through RFMFastLane and custom ("mp") mediation through RFMAdView, against the
 * ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FastLaneAndCustomMediationTest extends StandInTestBase {

	private RFMAdView adView;

	/** The partner adapter an app supplies; the "mp" ad names it. */
	public static class Adapter implements RFMCustomBanner {
		/**
		 * Static so the test can compare the view made inside requestAd with the ad view's child.
		 */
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
		// The rfmFl key and value come back to the pre-fetch listener as the map {rfm_fl=v42}.
		ad("fast", "{\"status\":\"ok\",\"rfmFl\":{\"rfmFlKey\":\"rfm_fl\",\"rfmFlVal\":\"v42\"},"
				+ "\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"rfm\",\"creativeCode\":\"<b>Fast</b>\"}]}");
		ad("partner", mpAd(Adapter.class.getName()));
		ad("nopartner", mpAd("com.syrodex.example.NoSuchAdapter"));
		holdAsyncTasks();
		adView = new RFMAdView(activity, new Listener());
		activity.setContentView(adView);
	}

	/**
	 * creativeCode is itself a JSON string, so its quotes are escaped for both Java and JSON: \\\"
	 * in source becomes \" in the reply and a plain quote once parsed.
	 */
	private static String mpAd(String adapterClassname) {
		return "{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"mp\",\"creativeCode\":"
				+ "\"{\\\"id\\\":\\\"7\\\",\\\"name\\\":\\\"partner\\\",\\\"adapterClassname\\\":\\\""
				+ adapterClassname + "\\\"}\",\"failureTrackingURL\":\"{SERVER}/trk/fail\"}]}";
	}

	/** Runs the request and parse tasks and the main looper (with the SDK's short delays) until all is done. */
	private void finish() {
		// The body runs at least once, then again while tasks are still queued, since one step can
		// queue the next.
		do {
			finishRequest();
		} while (asyncTasks.hasQueuedTasks());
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
		// Still one request: the banner came from the pre-fetched ad, which is also why its
		// requested entry shows a null url.
		assertEquals(1, adRequests());
	}

	@Test
	public void customMediationLoadsTheNamedAdapter() {
		RFMAdRequest request = request("partner");
		// Opting in to the "partner" mediation adds &mp=partner to the ad request url.
		request.enableCustomMediations("partner");
		assertTrue(adView.requestRFMAd(request));
		finish();
		assertTrue(server.getLog().get(0).contains("&mp=partner"));
		// The exact view the adapter made is the one placed in the ad view.
		assertSame(Adapter.loaded, adView.getChildAt(0));
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=partner true", "received",
				"displayed"), calls);
	}

	@Test
	public void failedPreFetchAndMissingAdapterReachTheListeners() throws InterruptedException {
		// the stand-in answers status "error" for an app id it holds no ad for
		assertTrue(new RFMFastLane(activity).preFetchAd(request("none"), fastLaneListener));
		finish();
		// the SDK's tracking executor is held until the failed ad has been reset
		CountDownLatch hold = new CountDownLatch(1);
		// This task blocks an executor thread until countDown is called.
		RFMExecutorService.instance().getExecutorService().submit(() -> {
			hold.await();
			return null;
		});
		assertTrue(adView.requestRFMAd(request("nopartner")));
		finish();
		// For "none" the pre-fetch fails with no ads; the missing adapter class fails the banner
		// request.
		assertEquals(Arrays.asList("prefetch failed no ads in ad response",
				"requested " + server.getUrl() + "ad_request?app=nopartner true", "failed"), calls);
		hold.countDown();
		// Once released, the failed mp ad's failure tracking url is hit within 5000 ms.
		assertNotNull(server.awaitLog("GET /trk/fail", 5000));
	}
}
