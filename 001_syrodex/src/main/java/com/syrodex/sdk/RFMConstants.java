/*
 * Holds the SDK's fixed values as public static final fields in one class: a version label, keys
 * and values for targeting, location, video placement, mediation and ad content, user-facing alert
 * texts, and two integer limits. There are no methods and no instance state. Every field has a
 * constant initializer, so Java inlines its value into any class that reads it, and a changed
 * value only reaches that code once it is recompiled.
 */
package com.syrodex.sdk;

/*******************************************************************************
 * Definition of constants used in the SDK
 ******************************************************************************/
public class RFMConstants {

	/******************************************************************************
	 * SDK Version
	 ******************************************************************************/
	public static final String RFMAD_SDK_VERSION = "MBS_AND_SDK_3.1.2.dbg";

	/******************************************************************************
	 * Targeting definitions
	 ******************************************************************************/
	public static final String RFM_TARGETING_INFO_KEY_AGE = "NBA_AGE";
	/**
	 * The five targeting keys all carry the same NBA_ prefix and differ only in their suffix, so
	 * each one names a single targeting field.
	 */
	public static final String RFM_TARGETING_INFO_KEY_GENDER = "NBA_GENDER";
	public static final String RFM_TARGETING_INFO_KEY_ZIP = "NBA_ZIP";
	public static final String RFM_TARGETING_INFO_KEY_DMA = "NBA_DMA";
	public static final String RFM_TARGETING_INFO_KEY_INCOME = "NBA_INCOME";

	/**
	 * Gender values are single letters, one for male and one for female.
	 */
	public static final String RFM_GENDER_MALE = "M";
	public static final String RFM_GENDER_FEMALE = "F";

	/**
	 * The three location values are lowercase words, distinct from one another.
	 */
	public static final String RFM_LOCATION_AUTO = "auto";
	public static final String RFM_LOCATION_IP = "ip";
	public static final String RFM_LOCATION_GPS = "gps";

	/******************************************************************************
	 * Video definitions
	 ******************************************************************************/
	public static final String RFM_VIDEO_NONE = "none";
	/**
	 * The video values are five distinct lowercase words, from none through postroll.
	 */
	public static final String RFM_VIDEO_SOLO = "solo";
	public static final String RFM_VIDEO_PREROLL = "preroll";
	public static final String RFM_VIDEO_MIDROLL = "midroll";
	public static final String RFM_VIDEO_POSTROLL = "postroll";

	/******************************************************************************
	 * Ad mode test
	 ******************************************************************************/
	public static final String RFM_AD_MODE_TEST = "test";

	/******************************************************************************
	 * Mediation definitions
	 ******************************************************************************/

	public static final String RFM_MEDIATION_AD_UNIT_WIDTH = "adWidth";
	/**
	 * Mediation keys are camel-case strings, and the content key reuses the rsp prefix seen in the
	 * ad content keys below.
	 */
	public static final String RFM_MEDIATION_AD_UNIT_HEIGHT = "adHeight";
	public static final String RFM_MEDIATION_AD_CONTENT_CODE = "rspData";

	/******************************************************************************
	 * Ad content definitions
	 ******************************************************************************/

	public static final String RFM_AD_CONTENT_CODE_TYPE_KEY = "type";
	/**
	 * These keys are plain field names such as type and contentType, separate from the value
	 * strings that follow.
	 */
	public static final String RFM_AD_CONTENT_TYPE_KEY = "contentType";
	public static final String RFM_AD_CONTENT_CREATIVE_TYPE_KEY = "rspApiType";
	public static final String RFM_DATA_FORMAT = "dataFormat";

	/**
	 * Key for an ad's click-through URL, sharing the rsp prefix with the creative type key.
	 */
	public static final String RFM_AD_CONTENT_CLICKTHROUGH_URL = "rspClickThroughURL";

	/**
	 * The six code type values are lowercase format names, each one distinct.
	 */
	public static final String RFM_AD_CONTENT_CODE_TYPE_HTML = "html";
	public static final String RFM_AD_CONTENT_CODE_TYPE_LINK = "link";
	public static final String RFM_AD_CONTENT_CODE_TYPE_JS = "js";
	public static final String RFM_AD_CONTENT_CODE_TYPE_JSON = "json";
	public static final String RFM_AD_CONTENT_CODE_TYPE_XML = "xml";
	public static final String RFM_AD_CONTENT_CODE_TYPE_IMAGE = "image";

	/**
	 * The two ad type values, sjs and full, are kept apart from the content code types.
	 */
	public static final String RFM_AD_TYPE_SJS = "sjs";
	public static final String RFM_AD_TYPE_FULL = "full";

	/******************************************************************************
	 * Action specific alerts
	 ******************************************************************************/

	public static final String STOREPICTURE_MESSAGE = "Image will be stored to Gallery(Camera)";
	/**
	 * The success, failure and denied texts give the three possible results of storing an image.
	 */
	public static final String STOREPICTURE_SUCCESS = "Image stored to Gallery";
	public static final String STOREPICTURE_FAILURE = "Could not store image to Gallery";
	public static final String STOREPICTURE_DENIED = "User denied storing image to Gallery";

	public static final String DEVICE_OFFLINE = "Your device may be offline";

	/**
	 * Each unsupported-feature message names the one capability the device lacks.
	 */
	public static final String SMS_NOT_SUPPORTED = "Device does not support Sms";
	public static final String PHONE_NOT_SUPPORTED = "Device does not support Telephony";
	public static final String CALENDAR_NOT_SUPPORTED = "Device does not support Calendar events";

	/**
	 * The first two resize messages name the failed bound, too small or too big, while the third
	 * gives no reason.
	 */
	public static final String RESIZE_AD_TOOSMALL = "Could not Resize, dimensions too small";
	public static final String RESIZE_AD_TOOBIG = "Could not Resize, dimensions too big";
	public static final String RESIZE_AD_INVALID = "Could not Resize";

	/**
	 * Title text that goes with the store-picture messages above.
	 */
	public static final String STOREPICTURE_TITLE = "Store Image";

	/**
	 * Message text for an ad that could not be preloaded.
	 */
	public static final String AD_PRELOAD_FAILED = "Could not preload Ad";

	/**
	 * Device-type label written in camel case, DeviceId.
	 */
	public static final String RFM_DEVTYPE_DEVICE_ID = "DeviceId";

	/**
	 * A plain int, so its unit comes only from the code that reads it.
	 */
	public static final int HTTPREQUEST_TIMEOUT = 30000;

	/**
	 * Integer upper bound on ad requests.
	 */
	public static final int MAX_ADREQUESTS = 10;

}
