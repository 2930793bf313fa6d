/*
 * Drives the ad issue report flow. setUp serves a banner whose reply carries a forensics config
 * and loads it twice so that config takes effect, while status records each call of the forensics
 * status listener. The hold helper sends a two-finger touch of a chosen length on the creative,
 * then runs the queued tasks and the main looper so the report and its reply complete. The tests
 * then check the event body the server received, the snapshot upload, the listener calls and the
 * dialog title.
 */
package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.syrodex.sdk.adissue.AdIssueReportProgressDialog;
import com.syrodex.sdk.adissue.RFMAdForensicsStatusListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ad issue reports: a banner whose reply turns reporting on, a two-finger hold on its creative, the
 * report on the stand-in's forensics endpoints and the app's status listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AdIssueReportTest extends StandInTestBase {

	/**
	 * Listener calls in order: "started", then "completed <success> <message>"; each test starts
	 * with it empty.
	 */
	private final List<String> status = new ArrayList<String>();
	private RFMAdView adView;
	private String reply;

	@Before
	public void setUp() throws IOException {
		// {SERVER} stays in the registered reply for the server to fill with its base url when it
		// serves it.
		reply = "{\"status\":\"ok\",\"config\":{\"forensicsServer\":\"{SERVER}\",\"forensicsEnabled\":\"true\","
				+ "\"forensicsAB\":\"true\"},\"ads\":[{\"status\":\"ok\",\"creativeApi\":\"rfm\","
				+ "\"creativeCode\":\"<div>crId = 'cr42'</div>\"}]}";
		ad("reported", reply);
		// This copy is changed only after registering, so it matches the reply as the SDK received
		// it, which the report echoes back as revvResp.
		reply = reply.replace("{SERVER}", base);
		holdAsyncTasks();
		adView = new RFMAdView(activity, new Listener());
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

	private void loadBanner(String appId) {
		assertTrue(adView.requestRFMAd(request(appId)));
		finishRequest();
		WebView creative = (WebView) adView.getChildAt(0);
		// Robolectric's WebView runs no page, so the finish callback is fired by hand; the banner
		// test shows "displayed" reaches the listener only after it.
		shadowOf(creative).getWebViewClient().onPageFinished(creative, null);
		// the next frames lay the creative out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Two fingers, one in each outer fifth of the creative (it fills the ad view), held for the given time. */
	private void hold(long millis) {
		WebView creative = (WebView) adView.getChildAt(0);
		// For a 320 px wide view this gives x = 32 and x = 288, inside the outer fifths 0–64 and
		// 256–320.
		float left = adView.getWidth() * 0.1f, right = adView.getWidth() * 0.9f;
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The first pointer keeps the default id 0, so the two pointers have distinct ids.
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = left;
		at[1].x = right;
		long down = SystemClock.uptimeMillis();
		// The first finger goes down alone with ACTION_DOWN before the second joins as pointer
		// index 1.
		creative.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, left, 5, 0));
		creative.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Idling the paused main looper also moves SystemClock forward, so up ends up millis after
		// down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		long up = SystemClock.uptimeMillis();
		// Released in reverse order: pointer index 1 first, then the last finger with ACTION_UP.
		creative.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		creative.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, left, 5, 0));
		// the report task posts, then its result comes back on the main looper
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void twoFingerHoldReportsTheAdToTheForensicsServer() throws Exception {
		// 5100 ms lies past the hold length that the 4900 ms hold in the next test falls short of.
		hold(5100);

		assertEquals(Arrays.asList("started", "completed true no errors"), status);
		// The first event body the server received, read from the test folder.
		JSONObject event = new JSONObject(new String(Files.readAllBytes(new File(folder.getRoot(), "received/event-1").toPath()),
				StandardCharsets.UTF_8));
		assertEquals("reported", event.getString("rfmAppId"));
		assertEquals("cr42", event.getString("revvCrId"));
		// The report carries the url of the ad request it concerns.
		assertTrue(event.getString("rfmSDKReq").startsWith(server.getUrl() + "ad_request?app=reported"));
		assertEquals(reply, event.getString("revvResp").trim());
		assertEquals("User Reported", event.getJSONObject("event").getString("eventSubTyp"));
		// then the snapshot of the banner goes up as multipart under the report's tracker id
		assertNotNull(server.awaitLog("POST /eventserver/save/snapshot?trackingId=" + event.getString("trackerId"), 5000));
		// A zero wait is enough here, since the previous await already saw this log line.
		assertTrue(server.awaitLog("POST /eventserver/save/snapshot", 0).contains("filename=\"banner.png\""));
		assertEquals("Report Sent", ((AdIssueReportProgressDialog) ShadowDialog.getLatestDialog()).getTitleText());
	}

	@Test
	public void shortHoldSendsNothingAndAFailureReplyReachesTheListener() throws Exception {
		// Just under the needed hold: no listener call and no request to the event server.
		hold(4900);
		assertEquals(Arrays.asList(), status);
		assertNull(server.awaitLog("POST /eventserver", 0));

		// From here the server answers a report with this body, whose msg reaches the listener as
		// the message.
		Files.write(new File(folder.getRoot(), "event-reply.json").toPath(),
				"{\"status\":\"failure\",\"msg\":\"creative unknown\"}".getBytes(StandardCharsets.UTF_8));
		hold(5100);
		assertEquals(Arrays.asList("started", "completed false creative unknown"), status);
		assertEquals("Report Failed", ((AdIssueReportProgressDialog) ShadowDialog.getLatestDialog()).getTitleText());
	}

	@Test
	public void blockedAutoRedirectIsReportedSilentlyWhenOnlyForensicsABIsOn() throws Exception {
		// Forensics off but forensicsAB still on; the banner loads twice so the new config is
		// used.
		ad("redirect", reply.replace("\"forensicsEnabled\":\"true\"", "\"forensicsEnabled\":\"false\""));
		loadBanner("redirect");
		loadBanner("redirect");
		// the creative navigates away before any touch
		WebView creative = (WebView) adView.getChildAt(0);
		// No touch has reached this creative, so the SDK takes this navigation as an auto
		// redirect.
		shadowOf(creative).getWebViewClient().shouldOverrideUrlLoading(creative, "http://elsewhere.example/x");
		asyncTasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("started", "completed true no errors"), status);
		// The logged line is method, path, then body; a split on the first two spaces leaves the
		// JSON event as the third part.
		JSONObject event = new JSONObject(server.awaitLog("POST /eventserver/save/event", 0).split(" ", 3)[2]);
		assertEquals("Auto Redirect", event.getJSONObject("event").getString("eventSubTyp"));
		assertEquals("http://elsewhere.example/x", event.getJSONObject("event").getString("comments"));
		// Silent: no progress dialog is shown, yet the listener still hears the report.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
