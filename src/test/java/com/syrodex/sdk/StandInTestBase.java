package com.syrodex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.syrodex.stub.AdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests that drive the SDK against the ad server stand-in share: the stand-in serving a
 * temporary folder (ad replies under ads/), the app's activity, and a listener that records what the
 * app hears into calls.
 */
abstract class StandInTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The SDK's async tasks, once holdAsyncTasks() has handed them over, run only when a test says so. */
	final PausedExecutorService asyncTasks = new PausedExecutorService();
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	AdServer server;
	/** The stand-in's URL without its trailing slash, as {SERVER} reads in what it serves. */
	String base;
	Activity activity;

	@Before
	public void startStandIn() throws IOException {
		new File(folder.getRoot(), "ads").mkdirs();
		server = new AdServer(0, folder.getRoot());
		server.start();
		base = server.getUrl().substring(0, server.getUrl().length() - 1);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopStandIn() {
		RFMAdView.clearAds();
		server.stop();
	}

	/** The reply the stand-in gives to an ad request for appId. */
	void ad(String appId, String json) throws IOException {
		Files.write(new File(folder.getRoot(), "ads/" + appId + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	RFMAdRequest request(String appId) {
		return new RFMAdRequest(server.getUrl(), "pub1", appId);
	}

	void holdAsyncTasks() {
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
	}

	/** Runs the ad request task, then the main looper past the SDK's short response delay. */
	void finishRequest() {
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
	}

	/** Runs the main looper, its clock included, until done or ten seconds have passed. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(10);
		}
	}

	int adRequests() {
		int n = 0;
		for (String line : server.getLog()) {
			if (line.startsWith("POST /ad_request")) n++;
		}
		return n;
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

	/** The app's listener: records each call into calls, and has a banner it receives displayed. */
	class Listener implements RFMInterstitialAdViewListener {
		private final boolean requests;

		Listener() {
			this(true);
		}

		/** requests: whether onAdRequested is recorded too. */
		Listener(boolean requests) {
			this.requests = requests;
		}

		@Override
		public void onAdRequested(String requestUrlOrError, boolean success) {
			if (requests) {
				// the request URL lists the app id first; the rest (device, random id) varies
				int end = requestUrlOrError == null ? -1 : requestUrlOrError.indexOf('&');
				calls.add("requested " + (end < 0 ? requestUrlOrError : requestUrlOrError.substring(0, end)) + " " + success);
			}
		}

		@Override
		public void onAdReceived(RFMAdView view) {
			calls.add("received");
			// an interstitial is shown by RFMInterstitialAd.show()
			if (view != null) {
				view.displayAd();
			}
		}

		@Override
		public void onAdFailed(RFMAdView view) {
			calls.add("failed");
		}

		@Override
		public void onAdStateChangeEvent(RFMAdView view, RFMAdViewEvent event) {
			calls.add("state " + event);
		}

		@Override
		public void onAdResized(RFMAdView view, int newWidth, int newHeight) {
			// the broadcast that carries the resize holds no size
			calls.add("resized");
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
