/*
 * Extends TaskResponseHandler with a callback that delivers a Bitmap, plus a Context accessor.
 */
package com.syrodex.util;

import android.content.Context;
import android.graphics.Bitmap;

public interface ImageResponseHandler extends TaskResponseHandler {
	public void sendResponse(String url, Bitmap bitmap, String errorEvent);
	Context getContext();
}
