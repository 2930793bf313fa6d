/*
 * Holds the mediation type strings, the full class names of the mediator implementations and the
 * MRAID script file name, on top of the constants inherited from RFMPvtConstants.
 */
package com.syrodex.sdk.ui.mediator;

import com.syrodex.sdk.RFMPvtConstants;

/**
 * Application specific constants defined for internal consumption.
 * 
 */

public class RFMMediatorConstants extends RFMPvtConstants{	
	
	//// Mediator Types
	public static final String RFM_MEDIATION_TYPE_RFM				= "rfm";
	public static final String RFM_MEDIATION_TYPE_MRAID				= "MRAID";
	public static final String RFM_MEDIATION_TYPE_VAST2				= "vast2";
	public static final String RFM_MEDIATION_TYPE_NATIVE			= "native";
	
	//// Mediation Class names
	public static final String RFM_MEDIATION_CNAME_RFM 				= "com.syrodex.sdk.ui.mediator.RFMApiMediator";
	public static final String RFM_MEDIATION_CNAME_HTML 			= "com.syrodex.sdk.ui.mediator.HTMLAdMediator";
	public static final String RFM_MEDIATION_CNAME_MRAID 			= "com.syrodex.sdk.ui.mediator.MRDApiMediator";
	public static final String RFM_MEDIATION_CNAME_CACHED 			= "com.syrodex.sdk.ui.mediator.CachedViewMediator";
	public static final String RFM_MEDIATION_CNAME_VAST 			= "com.syrodex.sdk.ui.mediator.VASTApiMediator";
	public static final String RFM_MEDIATION_CNAME_NATIVE 			= "com.syrodex.sdk.ui.mediator.NativeApiMediator";
		
	/**
	 * A bare file name with no directory part.
	 */
	public static final String RFM_MRAID_JAVASCRIPT_PATH = "rfm_mraid.js";
	
}
