/*
 * A WebView base class that watches every touch on itself without consuming it. Each touch reports
 * user interaction through a subclass hook, a finger lift takes input focus, and the event is
 * passed on to a gesture detector. When that detector reports its gesture, the subclass's
 * sendAdIssueData runs. The detector is the caller's custom one, or, when none is given, a
 * two-finger hold-swipe gesture whose size can be set later.
 */
package com.syrodex.sdk.ui.mediator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.syrodex.util.RFMLog;

public abstract class BaseWebView extends WebView implements RFMTouchListener {

    protected static String logTag = "BaseWebView";
    private RFMAdForensicsTouchGesture touchGesture;
    protected boolean userTouchDetected;
    private TwoFingerHoldSwipeGesture defaultGesture;

    /**
     * A null customGesture falls back to the default two-finger gesture; only in that case does
     * defaultGesture exist, so setDefaultGestureSize does nothing for a custom gesture.
     */
    BaseWebView(Context context, AttributeSet attrSet, RFMAdForensicsTouchGesture customGesture) {
        super(context, attrSet);
        initTouchListener();
        if (customGesture != null) {
            touchGesture = customGesture;
        } else {
            defaultGesture = new TwoFingerHoldSwipeGesture();
            touchGesture = defaultGesture;
        }
        setTouchListener(touchGesture);
    }

    /**
     * Always uses the default gesture, so setDefaultGestureSize applies to views built this way.
     */
    public BaseWebView(Context context) {
        super(context);
        userTouchDetected = false;
        initTouchListener();
        defaultGesture = new TwoFingerHoldSwipeGesture();
        touchGesture = defaultGesture;
        setTouchListener(touchGesture);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
        try {
            // Returning false from onTouch leaves the event to the WebView's own handling, such as
            // scrolling and link taps, so the gesture detector only observes.
            OnTouchListener touchListener = new OnTouchListener() {

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    RFMLog.v(logTag, "touchdetected", "onTouch being triggered - " + event.getAction());
                    // The hook is called with true on every touch while userTouchDetected is still
                    // false, so it keeps firing until that field is set.
                    if (!userTouchDetected) {
                        setHasDetectedUserTouch(true);
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }

                            break;
                        default:
                            break;
                    }
                    // Forwarding comes after the focus step, and every action type is forwarded,
                    // not just ACTION_UP.
                    if (touchGesture != null) {
                        touchGesture.onTouchEvent(event);
                    }

                    return false;
                }
            };
            this.setOnTouchListener(touchListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this view as the detector's listener, which is how onGestureDetected below gets
     * called.
     */
    private void setTouchListener(RFMAdForensicsTouchGesture touchListener) {
        if (touchListener != null) {
            touchListener.setTouchListener(this);
        }
    }

    protected abstract void setHasDetectedUserTouch(boolean status);

    protected abstract boolean isTouchEnabled();

    protected abstract void sendAdIssueData();

    @Override
    public void onGestureDetected() {
        sendAdIssueData();
    }

    /**
     * Has no effect when a custom gesture was given, because defaultGesture stays null then.
     */
    void setDefaultGestureSize(int width, int height) {
        if (defaultGesture != null) {
            defaultGesture.setSize(width, height);
        }
    }
}
