/*
 * Recognises a two-finger hold, with one finger near each side edge for more than 5000 ms, and
 * calls notifyGestureDetected when it ends. The second finger touching down starts the timer. Any
 * pointer change with a count other than two resets it, and the check runs when one of the two
 * fingers lifts. onTouchEvent always returns false, so the touch stream is never consumed, and
 * setWebViewSize must supply the width before the edge test means anything.
 */
package com.syrodex.sdk.ui.mediator;

import android.view.MotionEvent;

public class RFMAdForensicsTwoFingerHoldGesture extends RFMAdForensicsTouchGesture {
    private String tag = "RFMAdForensicsTwoFingerHoldGesture";
    private long pressStartTime = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if(event.getPointerCount() == 2) {
                    pressStartTime = event.getEventTime();
                } else {
                    pressStartTime = 0;
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if(event.getPointerCount() == 2) {
                    long pressEndTime = event.getEventTime();
                    float x0 = event.getX(0);
                    float x1 = event.getX(1);
                    // The edge bands are the outer 20 percent on each side. With viewWidth 1000,
                    // LEFT is 200 and RIGHT is 800, so fingers at x 150 and x 900 held 5200 ms
                    // trigger the gesture, while x 300 and x 900 do not.
                    float LEFT = viewWidth * 0.2f;
                    float RIGHT = viewWidth - LEFT;
                    boolean longEnough = pressStartTime != 0 && (pressEndTime - pressStartTime) > 5000;
                    boolean accurate = false;
                    if ((x0 < LEFT && x1 > RIGHT) || (x1 < LEFT && x0 > RIGHT)) {
                        accurate = true;
                    }
                    if (longEnough && accurate) {
                        notifyGestureDetected();
                        pressStartTime = 0;
                    }
                } else {
                    pressStartTime = 0;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void setWebViewSize(int width, int height){
        viewWidth = width;
        viewHeight = height;
    }

}
