package com.syrodex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.syrodex.sdk.RFMAdRequest;
import com.syrodex.sdk.RFMAdView;
import com.syrodex.sdk.RFMAdViewListener;

/**
 * Example app: puts an RFMAdView on screen and requests a banner from the ad server named by the
 * intent extra "server" (e.g. the ad server stand-in on this machine), logging each callback.
 */
public class ExampleActivity extends Activity implements RFMAdViewListener {

	static final String TAG = "SyrodexExample";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RFMAdView adView = new RFMAdView(this, this);
		setContentView(adView);
		RFMAdRequest request = new RFMAdRequest(getIntent().getStringExtra("server"),
				getIntent().getStringExtra("pub"), getIntent().getStringExtra("app"));
		adView.requestRFMAd(request);
	}

	@Override
	public void onAdRequested(String requestUrlOrError, boolean success) {
		Log.i(TAG, "onAdRequested " + success + " " + requestUrlOrError);
	}

	@Override
	public void onAdReceived(RFMAdView view) {
		Log.i(TAG, "onAdReceived");
		view.displayAd();
	}

	@Override
	public void onAdFailed(RFMAdView view) {
		Log.i(TAG, "onAdFailed");
	}

	@Override
	public void onAdStateChangeEvent(RFMAdView view, RFMAdViewEvent event) {
		Log.i(TAG, "onAdStateChangeEvent " + event);
	}

	@Override
	public void onAdResized(RFMAdView view, int newWidth, int newHeight) {
		Log.i(TAG, "onAdResized " + newWidth + "x" + newHeight);
	}

	@Override
	public void didDisplayAd(RFMAdView view) {
		Log.i(TAG, "didDisplayAd");
	}

	@Override
	public void didFailedToDisplayAd(RFMAdView view, String msg) {
		Log.i(TAG, "didFailedToDisplayAd " + msg);
	}
}
