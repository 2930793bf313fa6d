/*
 * Contract for the UI side that takes raw and parsed ad responses and shows or resets ad views.
 */
package com.syrodex.sdk;

import android.graphics.Rect;

import java.util.List;

public interface AdUIManager {
    boolean displayAd();
    void activityAdPositionChanged(Rect rect);
	void resetAdViews();
	void processResponse(String responseData  , List<AdResponse> adResponses);
	RFMAdHandler getAdHandler();
}
