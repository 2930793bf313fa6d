/*
 * Runs ExampleActivity end to end: its intent extras come from system properties with local
 * defaults, and the test then advances the main looper in 25 ms steps until done() sees a final
 * callback in the log or 10 seconds pass.
 */
package com.syrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs ExampleActivity under Robolectric (the Android host) against the ad server at
 * -Dexample.server (default http://localhost:8080/), for -Dexample.app (default "example").
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws InterruptedException {
		ShadowLog.stream = System.out;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
				.putExtra("server", System.getProperty("example.server", "http://localhost:8080/"))
				.putExtra("pub", System.getProperty("example.pub", "example-pub"))
				.putExtra("app", System.getProperty("example.app", "example"));
		ViewGroup adView = (ViewGroup) Robolectric.buildActivity(ExampleActivity.class, intent).setup().get()
				.findViewById(android.R.id.content);
		// The content root's first child is the RFMAdView set in onCreate, and its own children
		// are the creative's WebViews.
		adView = (ViewGroup) adView.getChildAt(0);
		WebView finished = null;
		// The deadline caps the wait at 10 seconds, and the test returns normally either way.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && !done()) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			// the WebView engine (absent here) finishes loading the creative's page
			if (adView.getChildCount() > 0 && adView.getChildAt(0) != finished) {
				// Keeping the last handled WebView ensures each newly added one gets a single
				// onPageFinished call.
				finished = (WebView) adView.getChildAt(0);
				shadowOf(finished).getWebViewClient().onPageFinished(finished, null);
			}
		}
	}

	private static boolean done() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
			// These three callbacks each end a request: the ad was shown, it failed, or the
			// request itself failed.
			if (item.msg.startsWith("didDisplayAd") || item.msg.startsWith("onAdFailed")
					|| item.msg.startsWith("onAdRequested false")) {
				return true;
			}
		}
		return false;
	}
}
