package com.syrodex.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.syrodex.sdk.ui.mediator.RFMBaseMediator;
import com.syrodex.sdk.vast.VASTUtils;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 
 * This class helps in making RFM Ad Request.
 * 
 */
public class RFMAdRequest {

	private String videoPos;
	private HashMap<String, String> targetingInfo;

	public enum VastAdPosition {
		PRE("preroll"),
		MID("midroll"),
		POST("postroll");

		private final String positionName;

		String getPositionName() {
			return positionName;
		}

		private VastAdPosition(String name) {
			positionName = name;
		}
	}

	private String rfmServerName;
	private String rfmPubId;
	private String rfmAppId;
	private Location location;
	private boolean locationConfigured = false;
	protected boolean mRFMInterstitialAd = false;
	private boolean interstitialFullScreen = false;
	private float rfmAdWidth;
	private float rfmAdHeight;
	private float landingViewAlpha;
	private String locationDetectType = "default";
	private String rfmAdMode = "default";
	private String rfmTestAdId = "0";
	private boolean fetchVideoAds;

	private static List<Pair> adInfoAsParams = null;

	/** Default URL to use for ad requests */
	static String defaultServerUrl = "http://mrp.adserver.example";
	private String adType = RFM_BANNER_TYPE;

	/**
	 * This method returns whether the ad type is interstitial or not
	 * 
	 * @return true if the ad type is interstitial
	 */
	public boolean isAdInterstitial() {
		return adType.equalsIgnoreCase(RFM_INTERSTITIAL_TYPE);
	}

	public boolean isAdNative() {
		return adType.equalsIgnoreCase(RFM_NATIVE_TYPE);
	}

	public String getAdType() {
		return adType;
	}

	void setAdType(String adType) {
		this.adType = adType;
	}

	/**
	 * 
	 * @return the interstitialFullScreen
	 */
	public boolean isInterstitialFullScreen() {
		return interstitialFullScreen;
	}

	private boolean cacheableAd;

	boolean isCacheableAd() {
		return cacheableAd;
	}

	void setCacheableAd(boolean mCacheableAd) {
		this.cacheableAd = mCacheableAd;
	}

	/**
	 * Call this method if the ad content is to be shown as interstitial
	 * 
	 * @param type
	 *            : The boolean value which defines full screen mode or not
	 */
	public void setRFMAdAsInterstitial(boolean type) {
		// The interstitial flag is always set, even when false is passed; the argument only
		// chooses full screen. isAdInterstitial reads adType, not this flag.
		mRFMInterstitialAd = true;
		interstitialFullScreen = type;
	}

	/**
	 * 
	 * @return the name of rfm server
	 */
	public String getRFMServerName() {
		return rfmServerName;
	}

	/**
	 * 
	 * @param mRFMServerName
	 *            : the server name
	 */
	public void setRFMServerName(String mRFMServerName) {
		// Guarantees a trailing slash so the endpoint path can be appended directly when the URL
		// is built. An empty string throws, because charAt(-1) is out of range.
		if (mRFMServerName != null
				&& mRFMServerName.charAt(mRFMServerName.length() - 1) != '/')
			mRFMServerName += "/";
		this.rfmServerName = mRFMServerName;
	}

	/**
	 * 
	 * @return the publication id
	 */
	public String getRFMPubId() {
		return rfmPubId;
	}

	/**
	 * 
	 * @param mRFMPubId
	 *            : the publication id
	 */
	public void setRFMPubId(String mRFMPubId) {
		this.rfmPubId = mRFMPubId;
	}

	/**
	 * 
	 * @return the applicationid
	 */
	public String getRFMAppId() {
		return rfmAppId;
	}

	/**
	 * 
	 * @param mRFMAppId
	 *            : the application id
	 */
	public void setRFMAppId(String mRFMAppId) {
		this.rfmAppId = mRFMAppId;
	}
	
	/**
	 * videopos must not be null.
	 */
	public void setVideoPos(VastAdPosition videopos){
		videoPos = videopos.getPositionName();
	}

	/**
	 * Sets the video ad position of the requesting RFMAdView; its "none" marker sends no position.
	 */
	void setRFMAdAsVideo(String videoAdPosition) {
		videoPos = "none".equals(videoAdPosition) ? null : videoAdPosition;
	}

	/**
	 * This method can be used to set targeting parameter in the Ad Request
	 * 
	 * @param targetingParams
	 *            : The HashMap which contains the required parameter as a key,
	 *            value pairs
	 */
	public void setTargetingParams(HashMap<String, String> targetingParams) {
		// A different previous map is cleared in place before being replaced, so a map the caller
		// passed earlier is emptied too if they still hold it; passing the same map again keeps it.
		if (this.targetingInfo != null && this.targetingInfo != targetingParams
				&& !this.targetingInfo.isEmpty())
			this.targetingInfo.clear();
		this.targetingInfo = targetingParams;
	}

	/**
	 * This method can be used to get the Targeting params as a HashMap
	 * 
	 * @return HashMap<String, String>
	 */
	public HashMap<String, String> getTargetingInfoHashMap() {
		return this.targetingInfo;
	}

	/**
	 * Call this method to set the ad width and height. If a value is not
	 * positive, the screen size is used for it.
	 * 
	 * @param width
	 *            : width to be set
	 * @param height
	 *            : height to be set
	 */
	public void setAdDimensionParams(float width, float height) {
		setRFMAdWidth(width);
		setRFMAdHeight(height);
	}

	/**
	 * Call this method to set the alpha for landing view
	 * 
	 * @param alpha
	 */
	public void mLandingViewAlpha(float alpha) {
		this.landingViewAlpha = alpha;
	}

	/**
	 * 
	 * @return ad width
	 */
	public float getRFMAdWidth() {
		return rfmAdWidth;
	}

	/**
	 * 
	 * @param mRFMAdWidth
	 *            : ad width
	 */
	public void setRFMAdWidth(float mRFMAdWidth) {
		this.rfmAdWidth = mRFMAdWidth;
	}

	/**
	 * 
	 * @return ad height
	 */
	public float getRFMAdHeight() {
		return rfmAdHeight;
	}

	/**
	 * 
	 * @param mRFMAdHeight
	 *            : ad height
	 */
	public void setRFMAdHeight(float mRFMAdHeight) {
		this.rfmAdHeight = mRFMAdHeight;
	}

	/**
	 * 
	 * @param fetchVideoAds
	 *            : whether video ad parameters are added to the request
	 */
	public void fetchVideoAds(boolean fetchVideoAds) {
		this.fetchVideoAds = fetchVideoAds;
	}

	public static final String RFM_BANNER_TYPE = "1";
	public static final String RFM_INTERSTITIAL_TYPE = "2";
	public static final String RFM_NATIVE_TYPE = "3";
	public static final String REQ_URI = "ad_request";

	/** An empty constructor */
	public RFMAdRequest() {
		initRequestParams();
	}

	/**
	 * RFMAdRequest Constructor for setting rfm parameters
	 * 
	 * @param mRFMServerName
	 *            : The name of rfm server
	 * @param mRFMPubId
	 *            : The publisher id for the current client
	 * @param mRFMAppId
	 *            : The application id for the current client
	 */
	public RFMAdRequest(String mRFMServerName, String mRFMPubId, String mRFMAppId) {
		setRFMServerName(mRFMServerName);
		this.rfmPubId = mRFMPubId;
		this.rfmAppId = mRFMAppId;
		initRequestParams();
	}

	/**
	 * Call this method to set the location for an Ad Request.
	 * 
	 * @param mLocation
	 *            : The location which is passed via ad request
	 */
	public void setLocation(Location mLocation) {
		this.location = mLocation;
		setLocationConfigured(true);
	}

	/**
	 * 
	 * @param locationDetectType
	 *            : The string type which indicates location type
	 */
	public void setLocationDetectType(String locationDetectType) {
		this.locationDetectType = locationDetectType;
	}

	/**
	 * Sets the adMode for the ad Requests.
	 * 
	 * @param mode
	 */
	public void setRFMAdMode(String mode) {
		this.rfmAdMode = mode;
	}
	
	/**
	 * Gets the adMode for the ad Requests.
	 * 
	 */
	public String getRFMAdMode() {
		return this.rfmAdMode;
	}
	/**
	 * Sets the testadId mode for the ad Requests.
	 * 
	 * @param testadid
	 */
	public void setRFMTestAdId(String testadid) {
		this.rfmTestAdId = testadid;
	}
	
	/**
	 * Gets the testadId mode for the ad Requests.
	 * 
	 */
	public String getRFMTestAdId() {
		return this.rfmTestAdId;
	}

	public List<Pair> getAdInfoAsParams() {
		return adInfoAsParams;
	}

	/**
	 * Call this method to get if the SDK is allowed to get location based
	 * targeting.
	 * 
	 * @return locationConfigured : Boolean value to indicate if location based
	 *         targeting is required
	 */
	public boolean isLocationConfigured() {
		return locationConfigured;
	}

	private HashMap<String, Boolean> customMediations = new HashMap<String, Boolean>();
	/**
	 * Static and filled by the static block, so detected adapters apply to every request.
	 */
	private static HashMap<String, Boolean> adClients = new HashMap<String, Boolean>();

	/**
	 * Call this method to provide the names of custom mediations to be added
	 * to the ad request.
	 * 
	 * @param mediations
	 */
	public void enableCustomMediations(String... mediations) {
		// Names are map keys, so enabling the same name twice keeps a single entry.
		for (String mediation : mediations) {
			this.customMediations.put(mediation, true);
		}
	}

	/**
	 * Call this method to disable the providers.
	 * 
	 * @param mediations
	 */
	public void disableCustomMediations(String... mediations) {
		// Only custom entries are removed. Adapters detected at class load stay in the "mp" list.
		for (String mediation : mediations) {
			if (this.customMediations.containsKey(mediation))
				this.customMediations.remove(mediation);
		}
	}

	/**
	 * 
	 * @param locationConfigured
	 *            : Boolean value to indicate if location based targeting is
	 *            required
	 */
	public void setLocationConfigured(boolean locationConfigured) {
		this.locationConfigured = locationConfigured;
	}

	/** This method intializes the values for an RFM Ad Request */
	protected void initRequestParams() {
		setLocationConfigured(false);
		setTargetingParams(null);
		setLocationDetectType(RFM_LOCATION_DETECT_DEFAULT);
		rfmAdMode = "default";
		rfmTestAdId = "0";
		setRFMAdWidth(-1);
		setRFMAdHeight(-1);
		landingViewAlpha = 0.6f;
	}

	public void setRFMParams(String mRFMServerName, String mRFMPubId,
			String mRFMAppId) {
		setRFMServerName(mRFMServerName);
		this.rfmPubId = mRFMPubId;
		this.rfmAppId = mRFMAppId;
	}

	/**
	 * Call this method to get the location which might be set via ad request.
	 * 
	 * @return location : The location which might be set via ad request
	 */
	public Location getLocation() {
		return location;
	}

	public String getLocationDetectType() {
		return locationDetectType;
	}

	private StringBuffer requestUrl = new StringBuffer();

	/**
	 * Call this method to get the request url
	 * 
	 * @return requestUrl : The request url
	 */
	String getRequestUrl() {
		return this.requestUrl.toString();
	}

	/** Default Location Detect type */
	public static final String RFM_LOCATION_DETECT_DEFAULT = "default";

	/**
	 * Helper function to create RFM request parameters.
	 * 
	 * @param mContext
	 * @return request : The List of pairs containing key,value pairs for the
	 *         Ad Request
	 */
	@SuppressWarnings("null")
	public List<Pair> createRFMRequestParamsList(Context mContext) {
		List<Pair> reqParams = new ArrayList<Pair>();
		reqParams.add(new Pair("app", rfmAppId));
		reqParams.add(new Pair("pub", rfmPubId));
		// nextInt(65536) yields 0..65535, so the id always falls in 1..65536.
		int randomInt = new Random().nextInt(65536) + 1;
		reqParams.add(new Pair("id", String.valueOf(randomInt)));
		reqParams.add(new Pair("clt", RFMConstants.getRFMSDKVersion()));
		reqParams.add(new Pair("rtyp", "json"));
		/** handle size parameter */

		float w = this.getRFMAdWidth(), h = this.getRFMAdHeight();
		float density = mContext.getResources().getDisplayMetrics().density;
		DisplayMetrics dm = RFMUtils.fetchScreenSize(mContext);
		if (w <= 0) {
			w = dm.widthPixels / density;
		}
		if (h <= 0) {
			h = dm.heightPixels / density;
		}
		// The int cast truncates rather than rounds, so 360.9 by 640.4 is sent as "360x640".
		String size = String.valueOf((int) w) + "x" + String.valueOf((int) h);
		reqParams.add(new Pair("sze", size));
		if (this.isAdInterstitial()) {
			reqParams.add(new Pair("TYP", RFM_INTERSTITIAL_TYPE));
			if (this.isInterstitialFullScreen())
				reqParams.add(new Pair("igsz", "1"));
		}
		
		// The raw density float is sent, for example "2.0".
		reqParams.add(new Pair("dpr", String.valueOf(density)));

		
		// The list is static and built on the first request only. Every later request in the
		// process reuses it, so mediators registered after that are not listed.
		if (supportedMediators == null) {
			supportedMediators = getSupportedMediators();
		}
		// An empty string means every registered mediator was excluded, and then "sup" is omitted.
		if (!("".equalsIgnoreCase(supportedMediators))) {
			reqParams.add(new Pair("sup", supportedMediators));
		}
		if(videoPos != null){
			reqParams.add(new Pair("videopos", String.valueOf(videoPos)));		
		}
		String adMode = this.getRFMAdMode();
		if (adMode != null && !"default".equals(adMode)){
			reqParams.add(new Pair("m", adMode));
		}
		String testAdId = this.getRFMTestAdId();
		if (testAdId != null && !"0".equals(testAdId)){
			reqParams.add(new Pair("adid", testAdId));
		}

		/**
		 * ----- IF DEV HAS SET THE LOCATION, WE WILL ADD THAT TO THE REQUEST-----
		 */
		if (this.isLocationConfigured() && this.getLocation() != null) {
			reqParams.add(new Pair("lat", String.valueOf(this.getLocation()
					.getLatitude())));
			reqParams.add(new Pair("lng", String.valueOf(this.getLocation()
					.getLongitude())));
		}
		if (this.getLocationDetectType() != null && !RFM_LOCATION_DETECT_DEFAULT.equals(this.getLocationDetectType())){
			reqParams.add(new Pair("ldt", this.getLocationDetectType()));
		}

		// Entries follow HashMap iteration order. A key equal to a built-in one such as "app" adds
		// a second parameter; it does not replace the first.
		if (this.getTargetingInfoHashMap() != null
				&& !this.getTargetingInfoHashMap().isEmpty()) {
			Iterator<Map.Entry<String, String>> iterator = this
					.getTargetingInfoHashMap().entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> mapEntry = iterator.next();
				reqParams.add(new Pair(mapEntry.getKey(), mapEntry.getValue()));
			}
		}
	
		
		reqParams.addAll(createDeviceInfoParams(mContext));


		if (fetchVideoAds) {
			reqParams.addAll(createVideoParams(mContext));
		}

		/**
		 * ---------handling mediation parameters ------
		 */

		if (customMediations.size() > 0 || adClients.size() > 0) {
			reqParams.add(createMediationParam());
		}

		try {
			// A fresh buffer is used on every call, so getRequestUrl reflects only the most recent
			// call.
			requestUrl = new StringBuffer();
			requestUrl.append(rfmServerName);
			// Any mode other than test or default selects the native-sample endpoint, the same
			// condition hasRequestedCustomData checks. A null mode uses ad_request.
			if (adMode != null 
					&& !adMode.equalsIgnoreCase("test") 
					&& !adMode.equalsIgnoreCase("default")) {
				requestUrl.append("native-sample?");
			} else {
				requestUrl.append("ad_request?");
			}
			int idx = 0;
			// Parameters are joined as key=value pairs separated by '&' in list order, with each
			// value URL-encoded as UTF-8.
			for (Iterator<Pair> iterator = reqParams.iterator(); iterator
					.hasNext();) {
				if (idx > 0)
					requestUrl.append("&");
				Pair pairs = iterator.next();
				requestUrl.append(pairs.first);
				requestUrl.append("=");
				requestUrl.append(URLEncoder.encode(String.valueOf(pairs.second), "UTF-8"));
				idx++;
			}

			if (RFMLog.canLogInfo()) {
				Map<String, String> attribs = new HashMap<String, String>();
				attribs.put("url", requestUrl.toString());
				attribs.put("version", RFMConstants.getRFMSDKVersion());
				attribs.put("type", "adRequest");
				RFMLog.formatLog("RFMAdRequest",
						"adRequestStatus", attribs, RFMLog.INFO);
			}
		} catch (Exception lException) {
			if (RFMLog.canLogVerbose()) {
				lException.printStackTrace();
			}

			// On failure the URL is left empty, but the parameter list is still returned.
			requestUrl = new StringBuffer();
		}
		return reqParams;
	}

	public static final String MEDIATION_INMOBI = "inm";
	public static final String MEDIATION_MOPUB = "mopub";
	public static final String MEDIATION_MILLENIALMEDIA = "mm";
	public static final String MEDIATION_FAN = "fban";
	public static final String MEDIATION_ADM = "adm";

	public static final String MEDIATOR_ADMDFP_BANNER = "com.syrodex.sdk.mediator.RFMMediatorAdmDFPBanner";
	public static final String MEDIATOR_ADMDFP_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorAdmDFPInterstitial";
	public static final String MEDIATOR_FB_BANNER = "com.syrodex.sdk.mediator.RFMMediatorFBANBanner";
	public static final String MEDIATOR_FB_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorFBANInterstitial";
	public static final String MEDIATOR_INM_BANNER = "com.syrodex.sdk.mediator.RFMMediatorInMobiBanner";
	public static final String MEDIATOR_INM_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorInMobiInterstitial";
	public static final String MEDIATOR_MIM_BANNER = "com.syrodex.sdk.mediator.RFMMediatorMiMBanner";
	public static final String MEDIATOR_MIM_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorMiMInterstitial";
	public static final String MEDIATOR_MOPUB_BANNER = "com.syrodex.sdk.mediator.RFMMediatorMoPubBanner";
	public static final String MEDIATOR_MOPUB_INTERSTITIAL = "com.syrodex.sdk.mediator.RFMMediatorMoPubInterstitial";

	private static String supportedMediators = null;

	/**
	 * A provider counts as available when either its banner or its interstitial adapter class is
	 * present.
	 */
	private static void detectAvailableMediations() {
		if (RFMUtils.isClassAvailable(MEDIATOR_ADMDFP_BANNER)
				|| RFMUtils.isClassAvailable(MEDIATOR_ADMDFP_INTERSTITIAL)) {
			adClients.put(MEDIATION_ADM, true);
		}
		if (RFMUtils.isClassAvailable(MEDIATOR_FB_BANNER)
				|| RFMUtils.isClassAvailable(MEDIATOR_FB_INTERSTITIAL)) {
			adClients.put(MEDIATION_FAN, true);
		}
		if (RFMUtils.isClassAvailable(MEDIATOR_INM_BANNER)
				|| RFMUtils.isClassAvailable(MEDIATOR_INM_INTERSTITIAL)) {
			adClients.put(MEDIATION_INMOBI, true);
		}
		if (RFMUtils.isClassAvailable(MEDIATOR_MIM_BANNER)
				|| RFMUtils.isClassAvailable(MEDIATOR_MIM_INTERSTITIAL)) {
			adClients.put(MEDIATION_MILLENIALMEDIA, true);
		}
		if (RFMUtils.isClassAvailable(MEDIATOR_MOPUB_BANNER)
				|| RFMUtils.isClassAvailable(MEDIATOR_MOPUB_INTERSTITIAL)) {
			adClients.put(MEDIATION_MOPUB, true);
		}

	}

	/**
	 * static block which sets all available mediation classes that are provided
	 * to be appended in the ad request
	 * 
	 */
	static {
		// Runs once at class load. Because adClients is static, the result is shared by all
		// requests.
		detectAvailableMediations();
	}

	private String getSupportedMediators(){		
		HashMap<String,String> med = RFMBaseMediator.getMediatorhashmap();
		String mediators = "";
		for(Map.Entry<String,String> entry:med.entrySet()){
			String mName = entry.getKey().toString();
			// These names are left out of "sup". The trailing comma is then trimmed, so "a,b,"
			// becomes "a,b".
			if("rfm".equalsIgnoreCase(mName) || "MRAID".equalsIgnoreCase(mName) || "vast2".equalsIgnoreCase(mName)){
				continue;
			}
			mediators += mName + ",";
		}
		if(mediators.endsWith(",")){
			mediators = mediators.substring(0, mediators.length()-1);
		}
		return mediators;
	}

	/**
	 * 
	 * @return Pair
	 */
	private Pair createMediationParam() {
		// Custom mediations come first, then detected ones. A name present in both lists appears
		// twice.
		StringBuilder mediateList = new StringBuilder();
		try {
			for (String medName : this.customMediations.keySet()) {
				if (mediateList.length() > 0)
					mediateList.append(",");
				mediateList.append(medName);
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMAdRequest", "adRequest",
						"No Custom Mediations requested " + e.toString());
				e.printStackTrace();
			}
		}
		try {
			for (String medName : adClients.keySet()) {
				if (mediateList.length() > 0)
					mediateList.append(",");
				mediateList.append(medName);
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("RFMAdRequest", "adRequest",
						"No Mediations detected " + e.toString());
				e.printStackTrace();
			}
		}
		return new Pair("mp", mediateList.toString());
	}

	/**
	 * 
	 * @param mContext
	 * @return List of pairs
	 */
	private List<Pair> createDeviceInfoParams(Context mContext) {

		List<Pair> deviceAttrParam = new ArrayList<Pair>();

		TelephonyManager lTelephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a null operator name is skipped; an empty name is still sent.
		if (lTelephonyManager.getNetworkOperatorName() != null) {
			deviceAttrParam.add(new Pair("car", lTelephonyManager
					.getNetworkOperatorName()));
		}
		PackageManager packageManager = mContext.getApplicationContext()
				.getPackageManager();
		deviceAttrParam.add(new Pair("bdl", mContext.getPackageName()));
		try {
			// If the package lookup fails, only "apver" is dropped and the remaining device
			// parameters are still added.
			PackageInfo packageInfo = packageManager.getPackageInfo(
					mContext.getPackageName(), 0);

			deviceAttrParam
					.add(new Pair("apver", String.valueOf(packageInfo.versionCode)));

		} catch (PackageManager.NameNotFoundException exception) {
			RFMLog.e("RFMAdRequest", "error",
					"Errors while gathering device info "
							+ exception.getLocalizedMessage());
			if (RFMLog.canLogVerbose()) {
				exception.printStackTrace();
			}
		}
		deviceAttrParam.add(new Pair("mak", Build.MANUFACTURER));
		deviceAttrParam.add(new Pair("model", Build.MODEL));
		deviceAttrParam.add(new Pair("osver", String.valueOf(Build.VERSION.SDK_INT)));
		deviceAttrParam.add(new Pair("osn", "Android"));// hardcoded::os name
		deviceAttrParam.add(new Pair("ln", getDeviceLanguage(mContext)));

		// add connectivity type
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// "con" carries the ConnectivityManager type constant and is omitted when there is no
		// active network.
		if (activeNetInfo != null) {
			deviceAttrParam.add(new Pair("con", String.valueOf(activeNetInfo.getType())));
		}

		return deviceAttrParam;
	}

	private List<Pair> createVideoParams(Context mContext) {

		List<Pair> videoParams = new ArrayList<Pair>();
		videoParams.add(new Pair("ctInc", "vast2"));
		videoParams.add(new Pair("mimes", getSupportedMimes()));
		videoParams.add(new Pair("prtcl", getSupportedProtocols()));
		// The value is an Integer, not a String. The URL builder appends it through its string
		// form.
		videoParams.add(new Pair("bps",
				Integer.valueOf(RFMUtils.getMaxBitrateForVideo(mContext))));
		videoParams.add(new Pair("box", "1"));
		videoParams.add(new Pair("dlv",
				VASTUtils.supportedDelivery.get("progressive")));
		return videoParams;
	}

	private String getSupportedMimes() {
		StringBuilder mMimes = new StringBuilder();
		try {
			// Returns an empty string when the map is null or empty. Order follows the map's
			// values iteration.
			if (VASTUtils.supportedMIMES != null && VASTUtils.supportedMIMES.size() > 0) {
				Collection<String> mimes = VASTUtils.supportedMIMES.values();
				for (String mString : mimes) {
					if (mMimes.length() > 0) {
						mMimes.append(",").append(mString);
					} else {
						mMimes.append(mString);
					}
				}
			}
		} catch (Exception exception) {
			if (RFMLog.canLogVerbose()) {
				exception.printStackTrace();
			}
		}
		return mMimes.toString();
	}

	private String getSupportedProtocols() {
		StringBuilder mProtocols = new StringBuilder();
		if (VASTUtils.supportedProtocols != null && VASTUtils.supportedProtocols.size() > 0) {
			Collection<String> protocols = VASTUtils.supportedProtocols.values();
			for (String mString : protocols) {
				if (mProtocols.length() > 0) {
					mProtocols.append(",").append(mString);
				} else {
					mProtocols.append(mString);
				}
			}
		}
		return mProtocols.toString();

	}

	/**
	 * 
	 * @param mContext
	 * @return language
	 */
	private String getDeviceLanguage(Context mContext) {
		// The language from the resources configuration wins. Locale.getDefault is used only when
		// that locale is null or its language is blank.
		Locale locale = null;
		Configuration config;
		String language = null;
		language = Locale.getDefault().getLanguage();
		config = mContext.getResources().getConfiguration();
		locale = config.locale;
		if (locale != null) {
			language = (!locale.getLanguage().trim().isEmpty()) ? locale
					.getLanguage().trim() : language;
		}
		return language;
	}

	/**
	 * 
	 * @param data
	 * @return adInfoAsParams
	 */
	static List<Pair> createAdvertisingInfoParams(HashMap<String, String> data) {

		// The result is stored in a static field and replaced on every call. Null or empty data
		// yields an empty list, so getAdInfoAsParams returns null only before the first call.
		if (data != null && data.size() > 0) {
			adInfoAsParams = new ArrayList<Pair>(data.size());
			String advertisingId = data.get("AdvertisingId");
			if (advertisingId != null) {
				adInfoAsParams.add(new Pair("udid", advertisingId));
				// "tud" is sent only together with "udid".
				adInfoAsParams.add(new Pair("tud", "4"));
			}

			// "ntrk" is added only when the value equals "true", ignoring case.
			if (data.get("LimitedAdTracking") != null
					&& data.get("LimitedAdTracking").equalsIgnoreCase(
							Boolean.TRUE.toString()))
				adInfoAsParams.add(new Pair("ntrk", "1"));

		} else {
			RFMLog.e("RFMAdRequest", "error",
					"Advertising Info not available from Google play sevices");
			adInfoAsParams = new ArrayList<Pair>(0);
		}
		return adInfoAsParams;
	}

	public void performRequest(AdResponseHandler adResponseHandler, int adSpotId) {
		RFMLog.v("RFMAdRequest", "adRequest",
				"adResponseHandler ");
	}
	
	/**
	 * True for any mode other than default or test, ignoring case; a null mode gives false.
	 */
	public boolean hasRequestedCustomData(){
		return rfmAdMode != null && !rfmAdMode.equalsIgnoreCase("default") && !rfmAdMode.equalsIgnoreCase("test");
	}

}
