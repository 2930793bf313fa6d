/*
 * One-method callback for being told that a touch gesture was detected.
 */
package com.syrodex.sdk.ui.mediator;

public interface RFMTouchListener {
	public void onGestureDetected();
}
