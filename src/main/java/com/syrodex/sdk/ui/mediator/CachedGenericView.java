package com.syrodex.sdk.ui.mediator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrodex.sdk.AdResponse;
import com.syrodex.sdk.AdState;
import com.syrodex.sdk.HTMLBrowserView;
import com.syrodex.sdk.RFMPvtUtils;
import com.syrodex.util.GenericAsyncTask;
import com.syrodex.util.ImageResponseHandler;
import com.syrodex.util.RFMLog;
import com.syrodex.util.image.RFMImageManager;

import java.lang.reflect.Method;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A LinearLayout that shows a cached image creative. Once the image loads it moves itself into a
 * full-size overlay with a close button above its parent. A touch opens the click URL in the
 * in-app browser.
 */
public class CachedGenericView extends LinearLayout implements ImageResponseHandler
{
	
	/*-----------------------------------------------------------------------------
			Private Attributes
	 -----------------------------------------------------------------------------*/
	
	// Creative View, an ImageView
	private View creativeView;
	
	// click URL, opened in the in-app browser when the ad is touched
	private String clickUrl;
	
	// tracking URL, fired when the creative is displayed
	private String trackingUrl;
	
	// custom tracking URL, fired when the creative is displayed
	private String customTrackingUrl;

	// listener
	private CachedGenericViewListener listener;

	// ad state
	private AdState.AdStateRO adState;

	// Dismiss receiver
	private BrowserDismissReceiver dismissReceiver;

	ViewGroup.LayoutParams originalLayoutParams = null;

	/*-----------------------------------------------------------------------------
			Interface/Abstract Class
	 -----------------------------------------------------------------------------*/

	public interface CachedGenericViewListener {

		public void onAdLoaded();
		public void onAdLoadFailed(String msg);
		public void onAdWillDismiss();
		public void onAdDismissed();
		public void onFullScreenAdWillDisplay(boolean isClicked);
		public void onFullScreenAdDisplayed(boolean isClicked);
		public void onFullScreenAdWillDismiss(boolean isClicked);
		public void onFullScreenAdDismissed(boolean isClicked);
		public void onBrowserIntentDismissed();
	}
	
	/*-----------------------------------------------------------------------------
	 		Constructors
	 -----------------------------------------------------------------------------*/

	public CachedGenericView(Context context, AdState.AdStateRO adStateRO) {
		this(context, null, null, adStateRO);
	}

	public CachedGenericView(Context context, AttributeSet attrs, AdState.AdStateRO adStateRO) {
		this(context, attrs, null, adStateRO);
	}

	public CachedGenericView(Context context, CachedGenericViewListener scaleCreativeViewListener, AdState.AdStateRO adStateRO) {
			this(context, null, scaleCreativeViewListener, adStateRO);		
	}

	public CachedGenericView(Context context, AttributeSet attrs, CachedGenericViewListener scaleCreativeViewListener, AdState.AdStateRO adStateROObj) {
		super(context, attrs);						
		// set AdStateRO obj
		this.adState = adStateROObj;

		// set listener
			setCacheCreativeViewListener(scaleCreativeViewListener);

		// On touch, request focus and open the click URL
		// for banner and interstitial ads
		setOnTouchListener(new OnTouchListener() {

			// Both ACTION_DOWN and ACTION_UP reach this branch. The browser is opened only while
			// the view lacks focus.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:	
						if(!v.hasFocus()){
							// set focus if not already in focus
							v.requestFocus();
							try{
								// Only banner and interstitial states open the click URL. A
								// NullPointerException here, for example from a null adState, is
								// caught and only logged.
								if(adState.isAdInBannerView() || adState.isAdInterstitial()) {
									if(RFMLog.canLogVerbose()) {
										RFMLog.v("CachedGenericView", "cachedad", "Click through URL" + clickUrl);
									}

									if(clickUrl!=null)
										launchBrowser(clickUrl);
								}
							}
							catch(NullPointerException e) {
								if(RFMLog.canLogDebug()) {
									RFMLog.d("CachedGenericView", "error", "Click through missing for Cached Ad.");
								}
								
							}
						}
				}
				// Returns false so the touch is not consumed and other handlers still receive it.
				return false;
			}
		});

		// These stay empty rather than null until applyAdResponse runs. fireTrackingUrls skips
		// empty values.
		clickUrl = "";
		trackingUrl = "";
		customTrackingUrl = "";

		// register for broadcast event of browser intent dismiss
		registerDismissReceiver();
	}
	
	/*-----------------------------------------------------------------------------
			Private APIs
	 -----------------------------------------------------------------------------*/
	
	// method to fire tracking url
	@SuppressLint("NewApi")
	private void fireTrackingUrl( String url )
	{
		// A task can run only once, so a new one is built for each URL.
		GenericAsyncTask task = new GenericAsyncTask(null);
		// From API 11 on, the serial executor runs tracking requests one at a time in submission
		// order. That keeps the custom URL ahead of the regular one.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			if(RFMLog.canLogVerbose()) {
				RFMLog.v("CachedGenericView", "firetrackingurl", url);
			}
			
			task.execute( url );
		}
		else{
			try{
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, url);	
			}
			catch(Exception e){
				if(RFMLog.canLogErr()) {
					Map paramMap=new WeakHashMap<String,String>();
					paramMap.put("url",url);
					paramMap.put("error",e.getMessage());
					RFMLog.formatLog("CachedGenericView", "trackingerror", paramMap, 1);
				}
			}
		}
	}
	
	/**
	 * Apply the content of the ad response onto the internal data instances
	 * @param resp - Ad Response from the Ad Server
	 */
	@SuppressLint("NewApi")
	protected void applyAdResponse(AdResponse resp){
		
		// Read the response object
		String code = resp.getCreativeCode().toString();
		// getCreativeCode() above must not return null, because toString is called on it without a
		// check.
		String contentType = resp.getContentType();
		
		customTrackingUrl = resp.getCustomTrackingURL();
		trackingUrl = resp.getTrackingURL();
		clickUrl = resp.getClickURL();
		
		if(RFMLog.canLogVerbose()) {
			RFMLog.v("CachedGenericView", "adRequestStatus", "Creating Cached vAd " + code+ 
					", mCustomTrackingURL = " + customTrackingUrl + ", mTrackingURL " + 
					trackingUrl + ",  ClickRURL = " + clickUrl+", contentType "+contentType);
		}
		
		// the creative code is loaded as the image URL
		loadCreativeImage(code);
	}

	// method to fire all tracking url
	protected void fireTrackingUrls()
	{
		// fire custom tracking url first.
		if(customTrackingUrl != null && customTrackingUrl.length() > 0)
		{
			if(RFMLog.canLogVerbose()) {
				RFMLog.v("CachedGenericView", "customtrackingurl", customTrackingUrl);
			}
			
			fireTrackingUrl(customTrackingUrl);
		}
		
		// then the tracking url
		if(trackingUrl != null && trackingUrl.length() > 0)
		{
			if(RFMLog.canLogVerbose()) {
				RFMLog.v("CachedGenericView", "trackingurl", trackingUrl);
			}

			fireTrackingUrl(trackingUrl);
		}
	}
	
	protected void loadCreativeImage(String url) 
	{
		if (url == null) {
			if (this.listener != null) {
				listener.onAdLoadFailed("Invalid image URL");
			}
			return;
		}
			
		// Tagged "image" so that sendResponse recognises it as the placeholder.
		creativeView = new ImageView(getContext());
		creativeView.setTag("image");

		try {
			// Without storage permission the image is not fetched, and the load fails at once.
			if(hasStoragePermission()){
				if(RFMLog.canLogVerbose()) {
					RFMLog.v("CachedGenericView", "adRequestStatus", "App has permission to access storage");
				}
				// The result comes back through sendResponse, since this view is the
				// ImageResponseHandler.
				RFMImageManager.getImageLoaderInstance(this.getContext()).getImage(url,this,false);	
			} else{		
				if(RFMLog.canLogVerbose()) {
					RFMLog.v("CachedGenericView", "adRequestStatus", "App does not have permission to access storage");
				}
				if (listener != null) {
					listener.onAdLoadFailed("Failed to download image, verify storage permissions");
				}
			}
		}
		catch(Exception e) {
			// Any exception while checking or requesting is reported as a permission failure.
			if(RFMLog.canLogVerbose()) e.printStackTrace();
			if (listener != null) {
				listener.onAdLoadFailed("Failed to download image, verify storage permissions");
			}
		}
	}
	
	/**
	 * Afterwards creativeView is null, so a late image result goes to notifyLoadFailed. clickUrl
	 * is also null, so touches no longer open the browser.
	 */
	protected void clearView() {
		if (this.creativeView != null) {
			this.creativeView = null;
		}
		try {
			if (dismissReceiver != null) {
				// Throws if the receiver is not registered, for example on a second clearView. The
				// exception is caught and logged.
				getContext().unregisterReceiver(dismissReceiver);
			}
		} catch (Exception e) {
			if(RFMLog.canLogVerbose()){
				RFMLog.v("CachedGenericView", "error", "Error on unregisterReceiver:" + e.getLocalizedMessage());
			}
		}
		
		clickUrl = null;
		
	}

	/**
	 * The overlay is built before onAdLoaded, so the creative is already in place when the
	 * listener is told.
	 */
	private void notifyImageLoaded() 
	{
		// Ad is loaded successfully
		// Expand to Overlay
		expandToOverlay();

		if (listener != null) {
			listener.onAdLoaded();
		}
	}


	private void notifyLoadFailed() {
		if(RFMLog.canLogDebug()) {
			RFMLog.d("CachedGenericView", "adRequestStatus", "Could not preload content for Ad, "+adState.getCurrentState());
		}

		if (listener != null) {
			listener.onAdLoadFailed("FAILED");
		}
	}

	/*-----------------------------------------------------------------------------
			Runnable
	 -----------------------------------------------------------------------------*/
	
	class ResponseHandler implements Runnable	{

		@Override
		public void run() {
			notifyImageLoaded();
		}

	}
	
	/*-----------------------------------------------------------------------------
			OVERLAY
	 -----------------------------------------------------------------------------*/

	private int originalIndex = 0;
	/**
	 * expand to overlay
	 */
	private boolean expandToOverlay()
	{			
		// 1. Put a placeholder at this view's position in the parent
		// 2. Move this view, holding the creative, into a new FrameLayout
		// 3. Add a close button to the FrameLayout
		// 4. Add the FrameLayout on top of the parent

		FrameLayout frameLayout = new FrameLayout(this.getContext());
		
		ViewGroup parent = (ViewGroup) getParent();
		
		// Without a parent there is nothing to overlay. The creative is not attached, yet
		// notifyImageLoaded still reports the ad as loaded.
		if (parent == null) {
			return true;
		}
		
		// set on touch listener to frame layout
		// so that ads touch event does not travel to underlying views
		frameLayout.setOnTouchListener(new View.OnTouchListener() {            
			// Consumes every touch so it never reaches the views beneath the overlay.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// no op
				return true;
			}
		});
		
		frameLayout.setBackgroundColor(Color.TRANSPARENT);
		// closeOverlay finds the overlay by this id from the root view, as it does with 1002 and
		// 1004 below. The ids must match there and stay unique in the window.
		frameLayout.setId(1001);
		
		// get index of current container view
		int index = 0;
		int childCount = parent.getChildCount();
		for ( ; index < childCount; ++index){
			View child = parent.getChildAt(index);
			if(child == this ) 
				break;	
		}
		
		// Saved per instance. closeOverlay reinserts this view at the index saved by its own
		// expandToOverlay.
		originalIndex = index;
		
		// swap this view with placeholder LL
		// we need to do this for removing the view from existing parent
		// view hierarchy and making it a child of a new parent 
		FrameLayout tempContainer = new FrameLayout(getContext());
		tempContainer.setId(1002);
		
		ViewGroup.LayoutParams params = this.getLayoutParams();
		
		// The placeholder goes in at this view's index before this view is removed, so siblings
		// keep their places. Example: at index 2, the placeholder takes 2, this view moves to 3
		// and is then removed.
		parent.addView(tempContainer, index, params);
		originalLayoutParams = params;

		// remove current LL
		parent.removeView(this);
		
		// save reference of parent
		parentRef = new SoftReference<ViewGroup>(parent);
				
		float density = this.getResources().getDisplayMetrics().density;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(    				
			
				RFMPvtUtils.getFillParentLP(),
				RFMPvtUtils.getFillParentLP());
		
		// creativeView must not have a parent yet. Both loadCreativeImage and sendResponse supply
		// a newly built ImageView.
		addView(creativeView, layoutParams);
		
		frameLayout.addView(this, layoutParams);
					
		// create close button and add it
		
		FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(    				
				RFMPvtUtils.getFillParentLP(),
				RFMPvtUtils.getFillParentLP());
		
		ImageButton closeButton = new ImageButton(getContext());
		
		// set image bg from resource
		try {
			String closeIndicatorPath = null;
			// Picks the close asset by screen density. Above 2.0 it uses the 3x file, at exactly
			// 2.0 the 2x file, and otherwise (for example 1.5) the base file.
			if(density > 2.0f){
				closeIndicatorPath = "bitmaps/close_indicator3x.png";
			}else if(density == 2.0f){
				closeIndicatorPath = "bitmaps/close_indicator2x.png";
			} else {
				closeIndicatorPath = "bitmaps/close_indicator.png";
			}

			closeButton.setImageBitmap(RFMMediatorUtils.getBitmapImage(closeIndicatorPath, CachedGenericView.class.getClassLoader().getResource(closeIndicatorPath), "CachedGenericView"));
			
		} catch (Exception e) {
			e.printStackTrace();
		} 		
		
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		layoutParams =
	        new RelativeLayout.LayoutParams((int)(34 * density + 0.5f), (int)(32 * density + 0.5f));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButton.setId(1004);
		frameLayout.addView(closeButton, layoutParams);
		
		// attach click listener
		closeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				closeOverlay();		
			}
		});
		
		// add the overlay on top of the parent's views
		if (parent != null) {
			parent.addView(frameLayout, imgParams);		           
			parent.setBackgroundColor(Color.TRANSPARENT);
		}	

		return true;
	}

	/**
	 * close overlay
	 */
	private boolean closeOverlay() 
	{
		// Returns early without notifying the listener when no overlay is present, for example
		// when the view was never expanded.
		FrameLayout overlay = (FrameLayout)getRootView().findViewById(1001);

		if (overlay == null) {
			return true;
		}

		try {
			if(creativeView!=null)
			{
				removeAllViews();
			}		
			
			overlay.removeView(this);
			
			ImageButton closeButton = (ImageButton)getRootView().findViewById(1004);
			if(closeButton != null) {
				overlay.removeView(closeButton);
			}
			
			// get parent ref
			ViewGroup parent = parentRef.get();
			// If the soft reference was cleared, parent is null and the exception is caught below.
			// The listener is still told of the dismiss.
			FrameLayout tempContainer = (FrameLayout) parent.findViewById(1002);
						
			parent.removeView(overlay);
			
			// request layout
			requestLayout();
			
			// insert this View at same position in hierarchy
			//remove from parent first
			ViewGroup vg = (ViewGroup) getParent();
			if(vg!=null){
				vg.removeView(this);
			}

			// The placeholder still sits at originalIndex here. Inserting first pushes it up by
			// one, and removing it next leaves this view exactly where it was.
			parent.addView(this, originalIndex, originalLayoutParams);
			
			// Remove placeholder layout
			parent.removeView(tempContainer);
			
			// ask parent to invalidate its view
			parent.invalidate();
			
			parentRef.clear();
		}
		catch(Exception e) {
			if(RFMLog.canLogErr()) {
				RFMLog.e("CachedGenericView", "error", "Errors while closing Interstitial Ad "+e.toString());
			}
		}
		
		// Inform Listener that ad has been closed
		if(listener != null)
		{
			// Reached whenever the overlay was found, even if restoring the layout threw.
			listener.onAdWillDismiss();
		}

		// raise dismiss event
		if(listener != null)
		{
			listener.onAdDismissed();
		}
		return true;
	}
	public CachedGenericViewListener getCacheCreativeViewListener() {
		return listener;
	}

	public void setCacheCreativeViewListener(CachedGenericViewListener listener) {
		this.listener = listener;
	}
	
	static final FrameLayout.LayoutParams centeredLayoutParams = new FrameLayout.LayoutParams(
			RFMPvtUtils.getFillParentLP(),
			RFMPvtUtils.getFillParentLP(),
			Gravity.CENTER);	

	private SoftReference<ViewGroup> parentRef; // container
	
	/**
	 * Images arrive through sendResponse; the tracking tasks this view starts have no handler, so
	 * nothing reports here.
	 */
	@Override
	public void onTaskCompleted(String taskId, Object item, String errorCode) {
	}

	@Override
	public void sendResponse(String requestUrl, Bitmap response, String err) {		

		// A null bitmap, or a view already cleared by clearView, reports failure instead.
		if(response!=null && creativeView!=null){
			// this logic identifies the creative the view currently holds.
			// depending on the creative type, it decides the further actions to show the preloaded creative.
			if(creativeView.getTag().equals("image"))	{
				// Replaces the tagged placeholder with a new, untagged ImageView holding the
				// bitmap.
				creativeView = new ImageView(getContext());
				if(response != null){
					((ImageView)creativeView).setImageBitmap(response);
				}
			}

			try {
				notifyImageLoaded();
			}
			catch(Exception ex){
				ex.printStackTrace(); 
			}
		}else{
			notifyLoadFailed();
		}
		
	}


	/** 
	 * Opens the given URL in the in-app browser
	 * 
	 */
	private boolean launchBrowser(String url) {
		try {
			
			// Interstitials get the will-display callback before the browser starts. Banners get
			// the displayed callback after startActivity returns.
			if(adState.isAdInterstitial()) {
				if(listener != null) {
					listener.onFullScreenAdWillDisplay(true);
				}
			} 
			Intent intent = new Intent(getContext(), HTMLBrowserView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("cust_url", url);
			// BrowserDismissReceiver is registered for this action, so the two strings must stay
			// the same.
			intent.putExtra("close_intent", "com.syrodex.sdk.rfmad.cachedbrowser.dismissed");
			
			// Needed because the Context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			
			if(adState.isAdInBannerView()) {
				if(listener != null) {
					listener.onFullScreenAdDisplayed(true);
				}
			}

		} catch (Exception e) {
			if(RFMLog.canLogErr()) {
				RFMLog.e("CachedGenericView", "error", "could not launch activity, exception:"+e.getLocalizedMessage());
			}
		}
		// Returns true even when the launch failed.
		return true;
		
	}

	private void registerDismissReceiver() {

		if (dismissReceiver == null) {
			dismissReceiver = new BrowserDismissReceiver();
		}
		
		// Registered on the Context given to the constructor. Only clearView unregisters it.
		getContext().registerReceiver(dismissReceiver, new IntentFilter("com.syrodex.sdk.rfmad.cachedbrowser.dismissed"));
	}

	private class CachedBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(RFMLog.canLogVerbose()) {
				RFMLog.v("CachedGenericView", "broadcastreceiver", intent.getAction()+adState.getCurrentState().toString());
			}
			
			if("com.syrodex.sdk.rfmad.cachedbrowser.dismissed".equals(intent.getAction())) {
				
				// dismiss event
				if(adState.isTransitionFromBrowserToInterstitial()
						|| adState.isTransitionFromBrowserToLanding()) {
					if(listener != null) {
						listener.onBrowserIntentDismissed();
					}
					
				} else if(adState.isAdInLandingView()
						|| adState.isAdInterstitial()) {
					if(listener != null) {
						listener.onFullScreenAdWillDismiss(true);
						listener.onFullScreenAdDismissed(true);
					}
				}				
			}
		}
	}

	/** 
	 * Receives the broadcast sent when the in-app browser is dismissed
	 *
	 */
	private class BrowserDismissReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(RFMLog.canLogVerbose()) {
				RFMLog.v("CachedGenericView", "broadcastreceiver", intent.getAction()+adState.getCurrentState().toString());
			}

			// A browser-to-interstitial or browser-to-landing transition is reported as a browser
			// dismiss. A landing or interstitial state is reported as a full-screen dismiss. Any
			// other state is ignored.
			if("com.syrodex.sdk.rfmad.cachedbrowser.dismissed".equals(intent.getAction())) {

				// dismiss event
				if(adState.isTransitionFromBrowserToInterstitial()
						|| adState.isTransitionFromBrowserToLanding()) {
					if(listener != null) {
						listener.onBrowserIntentDismissed();
					}

				} else if(adState.isAdInLandingView()
						|| adState.isAdInterstitial()) {
					if(listener != null) {
						listener.onFullScreenAdWillDismiss(true);
						listener.onFullScreenAdDismissed(true);
					}
				}
			}
		}
	}

	/**
	 * Check to see if this app has permission to write to external storage
	 * @return false only if the permission is known to be denied
	 */
	protected boolean hasStoragePermission() {
		// Starts as granted. Only a checkSelfPermission result other than PERMISSION_GRANTED makes
		// it false.
		boolean hasPermission = true;
		
		try {
				Method checkSelfPermission = null;
				// check write access to external storage
				String permissionToCheck = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				// getMethod throws NoSuchMethodException rather than returning null when the
				// method is absent. The catch below then leaves the result as granted.
				checkSelfPermission = ActivityCompat.class.getMethod("checkSelfPermission", Context.class, String.class);
												
				if(checkSelfPermission == null) {
					RFMLog.e("CachedGenericView", "error", "checkSelfPermission method missing!");
					hasPermission = true;
				}
				else {
					if(ActivityCompat.checkSelfPermission(getContext(), permissionToCheck) == PackageManager.PERMISSION_GRANTED) {
						hasPermission = true;
					} else {
						hasPermission = false;
					}
				}
		} catch (NoSuchMethodException e) {
			if(RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			
			if(RFMLog.canLogErr()) {
				RFMLog.e("CachedGenericView", "error", "checkSelfPermission method missing!");
				hasPermission = true;
			}						
		} catch (Exception e) {
			if(RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}	
			hasPermission = true;
		}
		return hasPermission;
	}
		
}
