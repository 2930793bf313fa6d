/*
 * Holds one ViewGroup reference, null until setAdContainer is called.
 */
package com.syrodex.sdk.epvast;

import android.view.ViewGroup;

class AdContainer {

	private ViewGroup adContainer;

	public ViewGroup getAdContainer() {
		return adContainer;
	}

	public void setAdContainer(ViewGroup adContainer) {
		this.adContainer = adContainer;
	}

}
