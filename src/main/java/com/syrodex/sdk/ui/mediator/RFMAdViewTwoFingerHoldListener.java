package com.syrodex.sdk.ui.mediator;

import android.view.MotionEvent;

public class RFMAdViewTwoFingerHoldListener extends RFMAdViewTouchListener{

	/**
	 * The hold fires when exactly two fingers stay down for more than 5000 ms of event time. The
	 * first finger must sit near the left edge of the web view and the second near the right edge.
	 */
	private String logTag = "RFMAdViewTwoFingerHoldListener";

	/**
	 * Zero marks "no hold in progress". Every path that breaks the gesture resets to this value.
	 */
	private final long TOUCH_INACTIVE = 0;

	private long touchStartTime = TOUCH_INACTIVE;

	private int webViewWidth;

	private int webViewHeight;

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		int action = motionEvent.getActionMasked();

		switch(action) {

		// The pointer count includes the finger that just went down. So 2 means the second finger
		// has just landed, and a third finger cancels the hold.
		case MotionEvent.ACTION_POINTER_DOWN:

			/*Save the start time when second finger hits on the screen*/
			if(motionEvent.getPointerCount() == 2){
				touchStartTime = motionEvent.getEventTime();
			}else{
				touchStartTime = TOUCH_INACTIVE;
			}

			break;

		case MotionEvent.ACTION_POINTER_UP:

			// The pointer count still includes the finger being lifted. So 2 means the hold is
			// ending as one of the two fingers goes up.
			if(motionEvent.getPointerCount() == 2){
				/*
				 * 	Send data only when following conditions are met.
				 * 1.Two fingers are on the screen at the same time for at 
				 * 	least 5 seconds.
				 * 2.Two fingers put on the webView	
				 * 3.touchStartTime should not be TOUCH_INACTIVE
				 * 	
				 */
				long touchEndTime = motionEvent.getEventTime();

				float fingerOneX = motionEvent.getX(0);

				float fingerTwoX = motionEvent.getX(1);

				float thresholdConst = 0.2f;

				// This is 20% of the width. For example, a width of 1000 gives
				// 200, so finger one needs x < 200 and finger two needs x > 800.
				float edgeThreshold = webViewWidth * thresholdConst;


				// Strictly greater than 5000 ms, compared as event-time milliseconds.
				boolean isHoldLongEnough = touchEndTime - touchStartTime > 5000;


				// Pointer index 0 must be on the left and index 1 on the right. The mirrored
				// placement does not match.
				boolean isInWebView = fingerOneX < edgeThreshold && fingerTwoX > (webViewWidth - edgeThreshold);

				if(isHoldLongEnough && isInWebView && touchStartTime != TOUCH_INACTIVE){
					sendData();
					// Reset after firing so that the same hold cannot fire again.
					touchStartTime = TOUCH_INACTIVE;
				}
			}else{
				touchStartTime = TOUCH_INACTIVE;
			}

			break;
		}

		/*There is no need to return true, Because it has not consume the touch event*/
		return false;

	}

	/**
	 * Must be called before touches arrive. Otherwise the width stays 0, and finger one would need
	 * x < 0.
	 */
	public void setWebViewSize(int width, int height){
		this.webViewWidth = width;
		this.webViewHeight = height;
	}
}
