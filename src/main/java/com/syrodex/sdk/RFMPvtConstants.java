package com.syrodex.sdk;

/**
 * Common RFM constants used by the SDK and Ad modules internally
 */
public class RFMPvtConstants {

    /**
     * Key constants used internally to pass information between the sdk modules
     */
    public static final String INTENT_KEY_HTML = "html";
    /**
     * Intent extra keys shared between SDK modules. Sender and receiver must use the same
     * constant, and keys put in one Intent must stay distinct.
     */
    public static final String INTENT_KEY_REQ_URL = "requrl";
    public static final String INTENT_KEY_BROADCAST_ID = "broadcastid";
    public static final String INTENT_KEY_AD_ISSUE_BROADCAST_ID = "adissuebroadcastid";
    public static final String INTENT_KEY_AD_KEY = "adkey";
    public static final String INTENT_KEY_AD_WIDTH = "width";
    public static final String INTENT_KEY_AD_HEIGHT = "height";
    public static final String PICTURES_DIR = "Pictures";

    /** URL scheme supported **/
    public static final String SCHEME_SMS = "sms";

    /** Features supported **/
    public static final String FEATURE_SMS = "sms";
    /**
     * FEATURE_SMS and SCHEME_SMS share the value "sms" but name different things.
     */
    public static final String FEATURE_TEL = "tel";
    public static final String FEATURE_CALENDAR = "calendar";
    public static final String FEATURE_INLINEVIDEO = "inlinevideo";
    public static final String FEATURE_STOREPICTURE = "storepicture";

}
