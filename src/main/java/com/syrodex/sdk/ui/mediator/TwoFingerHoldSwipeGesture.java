/*
 * Reports a gesture when two fingers go down together, stay down for more than five seconds, and
 * one is lifted while one finger sits in the left fifth of the width and the other in the right
 * fifth. The press time is taken when the second finger lands and is cleared by any pointer-down
 * or pointer-up with another pointer count. setSize must run before events arrive, since width
 * sets the edge zones. Events are never consumed.
 */
package com.syrodex.sdk.ui.mediator;

import android.view.MotionEvent;

/**
 * Detect a press with two fingers near opposite screen edges held for more than 5 seconds.
 */
class TwoFingerHoldSwipeGesture extends RFMAdForensicsTouchGesture {
    private long pressStartTime = 0;
    private int width;
    private int height;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2)
                    pressStartTime = event.getEventTime();
                else
                    pressStartTime = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    long pressEndTime = event.getEventTime();
                    float x1 = event.getX(0);
                    float x2 = event.getX(1);

                    // With width 1000 the zones are x < 200 and x > 800; before setSize, width is
                    // 0 and the zones shrink to x < 0 and x > 0.
                    float threshold = 0.20f * width;

                    // Event times are in milliseconds, so more than 5000 means held over five
                    // seconds; a zero start means the press was cleared.
                    boolean longTap = pressStartTime != 0 && (pressEndTime - pressStartTime) > 5000;
                    boolean twoPoints = (x1 < threshold && x2 > width - threshold) || (x2 < threshold && x1 > width - threshold);

                    if (longTap && twoPoints) {
                        notifyGestureDetected();
                        // Cleared so another detection needs a fresh two-finger press.
                        pressStartTime = 0 ;
                    }
                }else
                    pressStartTime = 0;
                break;
        }

        // Never consume the touch event
        return false;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
