package com.syrodex.sdk;

import android.content.Context;
import android.view.View;

import com.syrodex.sdk.ui.mediator.RFMBaseMediator;

import java.util.Map;

/**
 * <p>
 * <code>RFMCustomMediator</code> is the custom interface for all 3rd party SDK
 * within this library. These APIs are the ones used by the SDK
 * </p>
 */
public abstract class RFMCustomMediator extends RFMBaseMediator {

    /**
     * Shared key names for ad parameters. Values passed to requestAd are all Strings, so a width
     * or height has to be sent as text.
     */
    public static final String ADUNITID = "adUnitId";
    public static final String ADWIDTH = "adWidth";
    public static final String ADHEIGHT = "adHeight";

    /**
     * Receives a loaded View together with a String identifier for that ad.
     */
    public interface RFMCustomMediatorListener {
        void onAdViewLoaded(View view, String adIdentifier);
    }

    /**
	 * Requests an ad from the third party vendor using the supplied Context and
	 * string based parameters. 
	 * 
	 * @param context a Context instance.
	 * @param adRequestParams - A Map of String based parameters.
	 * @param listener a listener to be invoked if the third party ad
	 *                 load yields a success or failure
	 */
	public abstract void requestAd( Context context, Map<String,String> adRequestParams,RFMMediatorListener listener);
	/**
	 * Resets the instance of the adView returned by the vendor.
	 */
	public abstract void resetAdView();
}
