package com.syrodex.sdk.ui.mediator;

import android.util.Log;
import android.view.MotionEvent;

/**
 * This is the abstract class that defines abstract method to register touch listeners
 *
 */
public abstract class RFMAdViewTouchListener {

	private final String logTag = "RFMAdViewTouchListener";
	private  RFMTouchListener gestureListener;

	public void setGestureListener(RFMTouchListener listener) {
		gestureListener = listener;
	}

	/**
	 * Subclasses return whether they consumed the event. Returning false lets the view keep
	 * handling it.
	 */
	public abstract boolean onTouchEvent(MotionEvent motionEvent);

	/**
	 * Final, so subclasses can only decide when to fire and cannot change the dispatch. When no
	 * listener is set, the gesture is logged as an error and dropped.
	 */
	public final void sendData(){

		if(gestureListener != null){
			gestureListener.onGestureDetected();
		}else{
			Log.e(logTag, "RFMGestureListener is null!");
		}
	}
}
