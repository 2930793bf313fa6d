package com.syrodex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * MRAID ads against the ad server stand-in: a banner through RFMAdView and the MRAID commands its
 * creative sends, an interstitial through RFMInterstitialAd.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidAdTest extends StandInTestBase {

	private RFMAdView adView;
	private WebView creative;
	private WebViewClient client;

	@Before
	public void setUp() throws IOException {
		ad("mraid", "{\"status\":\"ok\",\"ads\":[{\"status\":\"ok\","
				+ "\"creativeApi\":\"MRAID\",\"creativeCode\":\"<div>MRAID ad</div>\","
				+ "\"trackingURL\":\"{SERVER}/track/mraid\"}]}");
		holdAsyncTasks();
	}

	private void loadBanner() {
		adView = new RFMAdView(activity, new Listener());
		activity.setContentView(adView);
		assertTrue(adView.requestRFMAd(request("mraid")));
		finishRequest();
		creative = (WebView) adView.getChildAt(0);
		client = shadowOf(creative).getWebViewClient();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
	}

	/**
	 * Sends a command as rfm_mraid.js does, runs the broadcasts it makes and returns the last script
	 * it ran in the creative (null for none).
	 */
	private String command(String url) {
		String before = shadowOf(creative).getLastLoadedUrl();
		assertTrue(client.shouldOverrideUrlLoading(creative, url));
		String script = shadowOf(creative).getLastLoadedUrl();
		idle();
		return script.equals(before) ? null : script;
	}

	@Test
	@Config(qualifiers = "land")
	public void mraidBannerLoadsWithTheBridgeAndItsCommandsReachTheSdk() throws Exception {
		loadBanner();
		assertEquals("MRDCreativeView", creative.getClass().getSimpleName());
		String page = shadowOf(creative).getLastLoadDataWithBaseURL().data;
		Matcher script = Pattern.compile("<head><script src='file://(.*rfm_mraid\\.js)'></script></head>").matcher(page);
		assertTrue(page, script.find());
		assertTrue(page.contains("<div>MRAID ad</div>"));
		assertTrue(new String(Files.readAllBytes(new File(script.group(1)).toPath()), StandardCharsets.UTF_8)
				.contains("window.mrdbridge = {"));

		// the WebView engine finishes the page: the creative hears ready, the app hears received and displayed
		client.onPageFinished(creative, "http://mrp.adserver.example");
		String ready = shadowOf(creative).getLastLoadedUrl();
		assertTrue(ready, ready.contains("window.mrdbridge.fireReadyEvent({supports:"));
		idle();
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=mraid true", "received",
				"displayed"), calls);
		assertNotNull(server.awaitLog("GET /track/mraid", 5000));

		// expand takes the creative full screen, close brings it back into the banner
		calls.clear();
		assertTrue(command("mraid://expand?width=320&height=480&useCustomClose=false&isModal=true")
				.endsWith("nativeCallComplete('expand');"));
		assertEquals(1001, ((View) creative.getParent()).getId());
		// while expanded the creative may hold the screen in the orientation it is shown in
		command("mraid://setorientationproperties?allowOrientationChange=false&forceOrientation=none");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		command("mraid://close");
		assertSame(adView, creative.getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertEquals(Arrays.asList("state FULL_SCREEN_AD_WILL_DISPLAY", "state FULL_SCREEN_AD_DISPLAYED",
				"state FULL_SCREEN_AD_WILL_DISMISS", "state FULL_SCREEN_AD_DISMISSED"), calls);

		// open shows the landing page in the SDK's browser; closing the browser goes back to the banner
		calls.clear();
		command("mraid://open?url=" + server.getUrl() + "landing.html%3Fa%3D1");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(HTMLBrowserView.class.getName(), browser.getComponent().getClassName());
		assertEquals(server.getUrl() + "landing.html?a=1", browser.getStringExtra("cust_url"));
		Robolectric.buildActivity(HTMLBrowserView.class, browser).setup().destroy();
		idle();
		assertEquals(Arrays.asList("state FULL_SCREEN_AD_WILL_DISPLAY", "state FULL_SCREEN_AD_DISPLAYED",
				"state FULL_SCREEN_AD_WILL_DISMISS", "state FULL_SCREEN_AD_DISMISSED"), calls);
	}

	@Test
	public void bannerStaysInlineWhenAnMraidInterstitialIsShownBeforeItsPageFinishes() throws Exception {
		loadBanner();
		RFMInterstitialAd ad = new RFMInterstitialAd(activity);
		ad.setRFMInterstitialAdListener(new Listener(false));
		assertTrue(ad.requestRFMAd(request("mraid")));
		finishRequest();
		assertTrue(ad.show());
		Robolectric.buildActivity(RFMActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

		client.onPageFinished(creative, "http://mrp.adserver.example");
		assertTrue(shadowOf(creative).getLastLoadedUrl().contains("placementType: 'inline'"));
	}

	@Test
	public void resizeAndCloseChangeTheBannerAndBadCommandsFireTheErrorEvent() {
		loadBanner();
		client.onPageFinished(creative, "http://mrp.adserver.example");
		idle();
		calls.clear();

		assertTrue(command("mraid://resize?width=300&height=100&offsetX=10&offsetY=20&allowOffscreen=false")
				.endsWith("nativeCallComplete('resize');"));
		View frame = (View) creative.getParent();
		assertEquals(Arrays.asList(1001, 300, 100), Arrays.asList(frame.getId(), frame.getLayoutParams().width,
				frame.getLayoutParams().height));
		command("mraid://close");
		assertSame(adView, creative.getParent());

		// too small to hold the close region: the creative hears the error, the app the failure
		assertTrue(command("mraid://resize?width=50&height=50").endsWith(
				"fireErrorEvent('Cannot resize, requested Ad size cannot accomodate close-event-region','resize')"));
		// an unknown command is taken from the page and only logged
		assertNull(command("mraid://vibrate?ms=100"));
		// a tel link on a device with no dialer
		assertTrue(command("tel:5551234").endsWith("fireErrorEvent('Device does not support Telephony','tel')"));
		assertEquals(Arrays.asList("state RESIZED_AD_DISPLAYED", "resized", "state RESIZED_AD_FAILED"), calls);

		// a resize past the right edge is moved back on screen
		command("mraid://resize?width=300&height=100&offsetX=100&offsetY=0&allowOffscreen=false");
		assertEquals(20, ((ViewGroup.MarginLayoutParams) ((View) creative.getParent()).getLayoutParams()).leftMargin);
		// a link with a stray percent sign opens the browser
		client.shouldOverrideUrlLoading(creative, "http://shop.example/?off=50%");
		assertEquals(HTMLBrowserView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mraidInterstitialIsShownInRFMActivityAndClosedByItsCloseButton() throws Exception {
		RFMInterstitialAd ad = new RFMInterstitialAd(activity);
		ad.setRFMInterstitialAdListener(new Listener());
		assertTrue(ad.requestRFMAd(request("mraid")));
		finishRequest();
		assertTrue(ad.show());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("MRAID", intent.getStringExtra("creativeType"));
		RFMActivity fullScreen = Robolectric.buildActivity(RFMActivity.class, intent).setup().get();
		creative = (WebView) ((ViewGroup) ((ViewGroup) fullScreen.findViewById(100)).getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.contains("<div>MRAID ad</div>"));

		// the WebView engine finishes the page; the creative goes full screen with its close button
		shadowOf(creative).getWebViewClient().onPageFinished(creative, "http://mrp.adserver.example");
		assertTrue(shadowOf(creative).getLastLoadedUrl().contains("placementType: 'interstitial'"));
		idle();
		assertNotNull(server.awaitLog("GET /track/mraid", 5000));
		((View) creative.getParent()).findViewById(1004).performClick();
		idle();
		assertTrue(fullScreen.isFinishing());
		assertEquals(Arrays.asList("requested " + server.getUrl() + "ad_request?app=mraid true", "received",
				"displayed", "will dismiss", "dismissed"), calls);
	}
}
