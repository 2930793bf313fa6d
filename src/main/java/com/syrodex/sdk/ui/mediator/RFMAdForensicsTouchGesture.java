package com.syrodex.sdk.ui.mediator;

import android.util.Log;
import android.view.MotionEvent;

/**
 * All Gesture classes should inherit this class to get the onTouchEvent of the View
 *
 */
public abstract class RFMAdForensicsTouchGesture
{
    /**
     * Application Log Tag for all gesture classes
     */
    private final String logTag = "RFMAdForensicsTouchGstr";

    /**
     * A Listener to call when a gesture is detected in the on onTouchEvent
     */
    private RFMTouchListener touchListener;

    /**
     * Sets the listener to notify when a gesture is detected
     * @param listener touch listener
     */
    final void setTouchListener(RFMTouchListener listener)
    {
        // This is final and package-private, so subclasses cannot change how the listener is
        // wired.
        touchListener = listener;
    }

    /**
     * This is the container View Touch event, Each child class should override this method and implement
     * a particular type of gesture.
     * @param event touch event
     * @return whether the event was handled
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * This method will be called by the child classes when they detect a particular gesture, it
     * notifies the touch listener.
     */
    final void notifyGestureDetected()
    {
        // With no listener set, a detected gesture is only logged as an error and then dropped.
        if (touchListener != null)
        {
            touchListener.onGestureDetected();
        }
        else
        {
            Log.e(logTag,"RFMGestureListener is null!");
        }
    }
}
