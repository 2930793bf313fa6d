package com.syrodex.sdk;

/**
 * This class is a set of constants/enums used in RFMSDK
 * 
 */
public class RFMConstants {

	/**
	 * Reported by getRFMSDKVersion(); its version part, 6.3.0, is the same as
	 * BuildConfig.VERSION_NAME, so the two literals have to be changed together.
	 */
	private static String sdkVersion = "MBS_AND_SDK_6.3.0";

	public static String getRFMSDKVersion() {
		return sdkVersion;
	}
	
	/**
	 * The targetingInfo keys passed while getting Ad. These are optional
	 * parameters required for precise Ad targeting.
	 */
	public static final String RFM_TARGETING_INFO_KEY_AGE = "NBA_AGE";
	/**
	 * All targeting keys share the NBA_ prefix; each key takes a String value.
	 */
	public static final String RFM_TARGETING_INFO_KEY_GENDER = "NBA_GENDER";
	public static final String RFM_TARGETING_INFO_KEY_ZIP = "NBA_ZIP";
	public static final String RFM_TARGETING_INFO_KEY_DMA = "NBA_DMA";
	public static final String RFM_TARGETING_INFO_KEY_INCOME = "NBA_INCOME";

	/**
	 * Values for the targetingInfo key RFMConstants.RFM_TARGETING_INFO_KEY_GENDER
	 */
	public static final String RFM_GENDER_MALE = "M";
	/**
	 * Only these two values are defined for the NBA_GENDER key.
	 */
	public static final String RFM_GENDER_FEMALE = "F";

	/**
	 * Values indicating how the current location will be fetched
	 */
	public static final String RFM_LOCATION_AUTO = "auto";
	/**
	 * "auto" is listed alongside the two explicit sources, ip and gps.
	 */
	public static final String RFM_LOCATION_IP = "ip";
	public static final String RFM_LOCATION_GPS = "gps";

	/**
	 * Value for test ad mode
	 */
	public static final String RFM_AD_MODE_TEST = "test";

	/**
	 * Used when setting custom AdContent provided by publisher. Parameters used
	 * to specify Width and Height.
	 */
	public static final String RFM_MEDIATION_AD_UNIT_WIDTH = "adWidth";
	/**
	 * Keys in the publisher-supplied ad content parameters that carry the ad unit size.
	 */
	public static final String RFM_MEDIATION_AD_UNIT_HEIGHT = "adHeight";

	/**
	 * Plain-Text URL/HTML code or JS code used as ad content
	 */
	public static final String RFM_MEDIATION_AD_CONTENT_CODE = "rspData";

	/**
	 * Parameter passed for RFMAdContentCodeType
	 */
	public static final String RFM_AD_CONTENT_CODE_TYPE_KEY = "type";

	/**
	 * Parameter passed for RFMAdContentType
	 */
	public static final String RFM_AD_CONTENT_TYPE_KEY = "contentType";

	/**
	 * Parameter passed for RFMAdCreativeType
	 */
	public static final String RFM_AD_CONTENT_CREATIVE_TYPE_KEY = "rspApiType";

	/**
	 * Parameter passed for RFMAdDataFormat
	 */
	public static final String RFM_DATA_FORMAT = "dataFormat";

	/**
	 * Parameter passed for ClickThrough URL
	 */
	public static final String RFM_AD_CONTENT_CLICKTHROUGH_URL = "rspClickThroughURL";

	/**
	 * Values for [RFMAdContentCodeType]
	 */
	public static final String RFM_AD_CONTENT_CODE_TYPE_HTML = "html";
	/**
	 * These are the values expected under RFM_AD_CONTENT_CODE_TYPE_KEY ("type").
	 */
	public static final String RFM_AD_CONTENT_CODE_TYPE_LINK = "link";
	public static final String RFM_AD_CONTENT_CODE_TYPE_JS = "js";
	public static final String RFM_AD_CONTENT_CODE_TYPE_JSON = "json";
	public static final String RFM_AD_CONTENT_CODE_TYPE_XML = "xml";
	public static final String RFM_AD_CONTENT_CODE_TYPE_IMAGE = "image";

	/**
	 * SJS ad type.
	 */
	public static final String RFM_AD_TYPE_SJS = "sjs";

	/**
	 * Full ad type.
	 */
	public static final String RFM_AD_TYPE_FULL = "full";

	/**
	 * User-facing messages
	 */
	public static final String STOREPICTURE_MESSAGE = "Image will be stored to Gallery(Camera)";
	/**
	 * Shown to users as written, so changing the text changes what they see.
	 */
	public static final String STOREPICTURE_MISSING_PERMISSION = "Tap OK to go to Setting/Apps and grant permission for saving the ad's image in device memory";
	public static final String STOREPICTURE_FAILURE = "Could not store image to Gallery";
	public static final String EXPANDURL_FAILURE = "Could not expand from URL";
	public static final String STOREPICTURE_DENIED = "User denied storing image to Gallery";
	public static final String STOREPICTURE_NOT_SUPPORTED = "Storing image is not supported on this device";
	public static final String DEVICE_OFFLINE = "Your device may be offline";
	public static final String SMS_NOT_SUPPORTED = "Device does not support Sms";
	public static final String PHONE_NOT_SUPPORTED = "Device does not support Telephony";
	public static final String CALENDAR_NOT_SUPPORTED = "Device does not support Calendar events";
	public static final String CALENDAR_NOT_UPDATED = "Device could not update Calendar events";
	public static final String RESIZE_AD_TOOSMALL = "Could not Resize, dimensions too small";
	public static final String RESIZE_AD_TOOBIG = "Could not Resize, dimensions too big";
	public static final String RESIZE_AD_INVALID = "Could not Resize";
	public static final String STOREPICTURE_TITLE = "Store Image";
	public static final String AD_PRELOAD_FAILED = "Could not preload Ad";

	public static final String RFM_DEVTYPE_DEVICE_ID = "DeviceId";

	public static final String RFM_MISSING_STORAGE_PERMISSION = "MISSING STORAGE PERMISSION";

    /**
     * Written as seconds times 1000: 3 * 1000 = 3000.
     */
    public static final int HTTPREQUEST_TIMEOUT = 3 * 1000;

	/**
	 * Unlike the other messages these are not final, so they can be reassigned at runtime.
	 */
	public static String SKIP_OFFSET_MESSAGE = "You can skip this ad in ";
	public static String SKIP_AD_MESSAGE = "Skip Ad";

	public static final int MAX_ADREQUESTS = 10;
	/**
	 * Declared long and written as seconds times 1000: 10000, 30000 and 6000, the same pattern as
	 * the millisecond native-ad constants below.
	 */
	public static final long MEDIATION_TIMEOUT = 10 * 1000;
	public static final long ADHANDLING_TIMEOUT = 30 * 1000;
	public static final long VIDEO_TIMEOUT = 6 * 1000;

    /**
     * The period of time for which native ad response is valid.
     * Value is in milliseconds.
     */
    public static final long NATIVE_AD_RESPONSE_EXPIRATION_TIME = 60 * 60 * 1000;

    /**
     * The period of time during which the native ad must be displayed
     * so it's counted as viewed by the user.
     * Value is in milliseconds.
     */
    public static final int NATIVE_AD_VISIBLE_PERIOD_MILLIS = 1000;

    /**
     * Predefined placement ID for Native Ads.
     */
    public static final String NATIVE_AD_PREDEFINED_PLACEMENT_ID = "949B32D0671C013469A222000B469085";

    /**
     * Minimum percentage of a native ad view that must be viewed.
     */
    public static final int MIN_PERCENTAGE_VIEWED = 50;
}
