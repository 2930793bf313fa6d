package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.adissue.AdIssueReportProgressDialog;
import com.syrodex.sdk.adissue.RFMAdForensicsStatusListener;
import com.syrodex.stub.AdServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Ad issue reports: a banner whose reply turns reporting on, a two-finger hold on its creative, the
 * report on the stand-in's forensics endpoints and the app's status listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AdIssueReportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PausedExecutorService asyncTasks = new PausedExecutorService();
	private final List<String> status = new ArrayList<String>();
	private AdServer server;
	private RFMAdView adView;
	private String reply;

	@Before
	public void setUp() throws IOException {
		File ads = folder.newFolder("ads");
		reply = "{\"status\":\"ok\",\"config\":{\"forensicsServer\":\"{SERVER}\",\"forensicsEnabled\":\"true\","
				+ "\"forensicsAB\":\"true\"},\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"rfm\","
				+ "\"creativeCode\":\"<div>crId = 'cr42'</div>\"}]}";
		Files.write(new File(ads, "reported.json").toPath(), reply.getBytes(StandardCharsets.UTF_8));
		server = new AdServer(0, folder.getRoot());
		server.start();
		reply = reply.replace("{SERVER}", server.getUrl().substring(0, server.getUrl().length() - 1));
		ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
		RFMUrlConnection.setTestMode();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new RFMAdView(activity, new RFMAdViewListener() {
			public void onAdRequested(String requestUrlOrError, boolean success) {}
			public void onAdReceived(RFMAdView view) { view.displayAd(); }
			public void onAdFailed(RFMAdView view) {}
			public void onAdStateChangeEvent(RFMAdView view, RFMAdViewEvent event) {}
			public void onAdResized(RFMAdView view, int newWidth, int newHeight) {}
			public void didDisplayAd(RFMAdView view) {}
			public void didFailedToDisplayAd(RFMAdView view, String msg) {}
		});
		adView.setRFMAdForensicsStatusListener(new RFMAdForensicsStatusListener() {
			public void rfmAdForensicsReportStarted() {
				status.add("started");
			}

			public void rfmAdForensicsReportCompleted(boolean success, String message) {
				status.add("completed " + success + " " + message);
			}
		});
		activity.setContentView(adView);
		// a reply's forensics config applies from the next request on, so the banner refreshes once
		loadBanner("reported");
		loadBanner("reported");
	}

	@After
	public void tearDown() {
		RFMAdView.clearAds();
		server.stop();
	}

	private void loadBanner(String appId) {
		assertTrue(adView.requestRFMAd(new RFMAdRequest(server.getUrl(), "pub1", appId)));
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		WebView creative = (WebView) adView.getChildAt(0);
		shadowOf(creative).getWebViewClient().onPageFinished(creative, null);
		// the next frames lay the creative out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Two fingers, one in each outer fifth of the creative (it fills the ad view), held for the given time. */
	private void hold(long millis) {
		WebView creative = (WebView) adView.getChildAt(0);
		float left = adView.getWidth() * 0.1f, right = adView.getWidth() * 0.9f;
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = left;
		at[1].x = right;
		long down = SystemClock.uptimeMillis();
		creative.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left, 5, 0));
		creative.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		long up = SystemClock.uptimeMillis();
		creative.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		creative.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, left, 5, 0));
		// the report task posts, then its result comes back on the main looper
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void twoFingerHoldReportsTheAdToTheForensicsServer() throws Exception {
		hold(5100);

		assertEquals(Arrays.asList("started", "completed true no errors"), status);
		JSONObject event = new JSONObject(new String(Files.readAllBytes(new File(folder.getRoot(), "received/event-1").toPath()),
				StandardCharsets.UTF_8));
		assertEquals("reported", event.getString("rfmAppId"));
		assertEquals("cr42", event.getString("revvCrId"));
		assertTrue(event.getString("rfmSDKReq").startsWith(server.getUrl() + "ad_request?app=reported"));
		assertEquals(reply, event.getString("revvResp").trim());
		assertEquals("User Reported", event.getJSONObject("event").getString("eventSubTyp"));
		// then the snapshot of the banner goes up as multipart under the report's tracker id
		assertNotNull(server.awaitLog("POST /eventserver/save/snapshot?trackingId=" + event.getString("trackerId"), 5000));
		assertTrue(server.awaitLog("POST /eventserver/save/snapshot", 0).contains("filename=\"banner.png\""));
		assertEquals("Report Sent", ((AdIssueReportProgressDialog) ShadowDialog.getLatestDialog()).getTitleText());
	}

	@Test
	public void shortHoldSendsNothingAndAFailureReplyReachesTheListener() throws Exception {
		hold(4900);
		assertEquals(Arrays.asList(), status);
		assertNull(server.awaitLog("POST /eventserver", 0));

		Files.write(new File(folder.getRoot(), "event-reply.json").toPath(),
				"{\"status\":\"failure\",\"msg\":\"creative unknown\"}".getBytes(StandardCharsets.UTF_8));
		hold(5100);
		assertEquals(Arrays.asList("started", "completed false creative unknown"), status);
		assertEquals("Report Failed", ((AdIssueReportProgressDialog) ShadowDialog.getLatestDialog()).getTitleText());
	}

	@Test
	public void blockedAutoRedirectIsReportedSilentlyWhenOnlyForensicsABIsOn() throws Exception {
		Files.write(new File(folder.getRoot(), "ads/redirect.json").toPath(),
				reply.replace("\"forensicsEnabled\":\"true\"", "\"forensicsEnabled\":\"false\"").getBytes(StandardCharsets.UTF_8));
		loadBanner("redirect");
		loadBanner("redirect");
		// the creative navigates away before any touch
		WebView creative = (WebView) adView.getChildAt(0);
		shadowOf(creative).getWebViewClient().shouldOverrideUrlLoading(creative, "http://elsewhere.example/x");
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("started", "completed true no errors"), status);
		JSONObject event = new JSONObject(server.awaitLog("POST /eventserver/save/event", 0).split(" ", 3)[2]);
		assertEquals("Auto Redirect", event.getJSONObject("event").getString("eventSubTyp"));
		assertEquals("http://elsewhere.example/x", event.getJSONObject("event").getString("comments"));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
