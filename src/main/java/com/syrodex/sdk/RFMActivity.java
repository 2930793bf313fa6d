/*
 * Hosts an ad full screen. onCreate reads the creative type (MRAID when absent) and an ad key from
 * the intent, looks up the ad's read-only state in AdManager, and builds a RelativeLayout holding
 * a centred FrameLayout. It then chooses an AdImplementation by creative type, adds that
 * implementation's view to the frame, and calls load then show. The activity finishes at once when
 * the state is missing for a non-native creative or when no implementation matches the type.
 * onDestroy detaches the view and destroys the implementation, and onKeyDown lets the
 * implementation veto the back key.
 */
package com.syrodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syrodex.sdk.ui.mediator.AdImplementation;
import com.syrodex.sdk.ui.mediator.MraidImplementation;
import com.syrodex.sdk.ui.mediator.VastImplementation;
import com.syrodex.sdk.vast.views.RFMNativeMediaView;
import com.syrodex.util.RFMLog;

public class RFMActivity extends Activity
{
	public final static String INTENT_KEY_MEDIATION_TYPE = "creativeType";
	public final static String INTENT_KEY_ADKEY = "adkey";
	private final String logTag = "RFMActivity";
	private View adView;
	private int containerId = 100;
	private AdImplementation adImplementation;
	private FrameLayout adContainer;
	private String mediationType;
	private AdState.AdStateRO adState;

	private int adKey;

	@Override
    protected void attachBaseContext(Context newBase)
	{
	    // The base context is wrapped by AudioContextWrapper before the activity uses it, so every
	    // later call sees the wrapped context.
	    super.attachBaseContext(AudioContextWrapper.wrap(newBase));
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	mediationType = intent.getStringExtra(INTENT_KEY_MEDIATION_TYPE);
    	if (mediationType == null)
    	{
    		mediationType = "MRAID";
    	}

    	// The key is -1 when the extra is missing; AdManager's lookup then decides whether any
    	// state is found.
    	adKey = intent.getIntExtra(INTENT_KEY_ADKEY, -1);
        adState = AdManager.getInstance().getAdStateRO(adKey);

        // Native creatives may run without ad state. Their implementation is built without it, so
        // only the other types need the lookup to succeed.
        if (adState == null && !mediationType.equalsIgnoreCase("native")) {
        	if(RFMLog.canLogVerbose())
				RFMLog.v(logTag, "adRequestStatus", "AdState not available available ");
        	finish();
        	return;
        }

        RelativeLayout container = new RelativeLayout(this);
        // The container uses the fixed id 100.
        container.setId(containerId);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        adContainer = new FrameLayout(this);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        adContainer.setLayoutParams(frameParams);
        container.addView(adContainer);

        setContentView(container, contentParams);
        // The view is created only after the container is set as content. It is null for an
        // unknown creative type, and in that case showAd finishes the activity.
        adView = createAdImplementationView();

        if (adView != null)
        {
        	adView.setVisibility(View.VISIBLE);
        	adContainer.addView(adView);
        }
        showAd();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The view is detached before the implementation is destroyed; a destroy failure is only
    	// logged.
    	if (adContainer != null && adView != null)
    	{
    		adContainer.removeView(adView);
    	}
    	try {
    		if (adImplementation != null)
    		{
    			adImplementation.destroy();
    		}
		} catch (Exception e) {
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
		}
    }

    private View createAdImplementationView()
    {
    	// Type names are compared without case, so "VAST2" and "vast2" both select the VAST
    	// implementation.
    	if (mediationType.equalsIgnoreCase("vast2"))
    	{
    		adImplementation = new VastImplementation(this, adState, getIntent().getExtras());
    		return adImplementation.createAdView();
    	}
    	else if (mediationType.equalsIgnoreCase("MRAID"))
    	{
    		// MRAID also receives the touch-gesture handler registered in AdManager for this ad
    		// key, plus all intent extras.
    		adImplementation = new MraidImplementation(this, adState, AdManager.getInstance().getTouchGesture(adKey), true, getIntent().getExtras());
    		return adImplementation.createAdView();
        }
    	else if (mediationType.equalsIgnoreCase("native"))
    	{
    		adImplementation = new RFMNativeMediaView(this, null, getIntent().getExtras());
    		return adImplementation.createAdView();
    	}
		return null;
    }

    private void showAd()
    {
    	if (adImplementation != null)
    	{
    		// load runs before show on the same implementation.
    		adImplementation.load();
    		adImplementation.show();
    	} else {
    		if(RFMLog.canLogDebug())
    			RFMLog.d(logTag, "adRequest", "Failed to show interstitial, missing ad implementation for mediation type " + mediationType);
    		finish();
    	}
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	// Returning true consumes the back key when the implementation refuses it; all other keys
    	// take the default path.
    	if(keyCode == KeyEvent.KEYCODE_BACK && !adImplementation.allowBackPress()) {
    		RFMLog.d(logTag, "RFMActivity", "Cancel Back press");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
