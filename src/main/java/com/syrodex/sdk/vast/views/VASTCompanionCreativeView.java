/*
 * An ImageView that takes part in the VASTCreativeView contract without acting on it: the load,
 * display, reset and destroy methods have empty bodies, so the given VAST info is never read and
 * no image is set.
 */
package com.syrodex.sdk.vast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syrodex.sdk.ui.mediator.VASTCreativeView;
import com.syrodex.sdk.vast.RFMVastInfo;

public class VASTCompanionCreativeView extends ImageView implements VASTCreativeView {
	
	/**
	 * Each constructor only passes its arguments to the matching ImageView constructor and sets up
	 * no further state.
	 */
	public VASTCompanionCreativeView(Context context) {
		super(context);	

	}
	
	public VASTCompanionCreativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VASTCompanionCreativeView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void loadAdContent(RFMVastInfo vastInfo) {
		
	}


	@Override
	public void displayCreative() {
		
	}

	@Override
	public void resetAdView() {
		
	}

	@Override
	public void destroy() {
		
	}

}
