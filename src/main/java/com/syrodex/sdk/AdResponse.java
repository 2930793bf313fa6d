/*
 * Turns the ad server's JSON reply into a list of ad records and holds each record's fields.
 * parseAdResponses checks the top-level status, then reads the shared config (forensics, rewarded
 * video, VAST and native settings) and the fast-lane data once. It copies these into every entry
 * of the ads array whose own status is ok, along with that ad's URLs, timeouts and expiry. For
 * mediation and native ads the creative code is parsed a second time into partner or native
 * objects. createJSONString builds the smallest reply this parser accepts, so locally supplied
 * creative code can follow the same path.
 */
package com.syrodex.sdk;

import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.syrodex.sdk.video.VASTConfigInfo;
import com.syrodex.util.RFMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse { 

	/**
	 * Raw creative text from creativeCode; for the mp and native APIs this same text is also
	 * parsed as JSON.
	 */
	private StringBuffer 	creativeCode = null;
	private MediationPartnerInfo mediationPartnerInfo;

	public StringBuffer getCreativeCode() {
		return creativeCode;
	}

	public MediationPartnerInfo getMediationPartnerInfo() {
		return mediationPartnerInfo;
	}

	public String getCreativeApi() {
		return creativeApi;
	}

	public String getRspValid() {
		return rspValid;
	}

	public String getCustomTrackingURL() {
		return customTrackingURL;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public String getTrackingURL() {
		return trackingURL;
	}

	public String getFailTrackingURL() {
		return failTrackingURL;
	}

	public String getClickURL() {
		return clickURL;
	}

	public String getContentType() {
		return contentType;
	}

	public String getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}

	public String getForensicsServer() {
		return forensicsServer;
	}

	public boolean getForensics() {
		return forensics;
	}

	public boolean getForensicsAutoRedirectBlocked() {
		return forensicsAutoRedirectBlocked;
	}

	public String getFastLaneKey() {
		return fastLaneKey;
	}

	public String getFastLaneValue() {
		return fastLaneValue;
	}

	public boolean isRewardedVideo() {
		return rewardedVideo;
	}

	public String getReward() {
		return reward;
	}

	public long getAdTimeout() {
		return adTimeout;
	}

	public long getResponseTimeout() {
		return responseTimeout;
	}

	public VASTConfigInfo getVastConfigInfo() {
		return vastConfigInfo;
	}

	public NativeConfigInfo  getNativeConfigInfo() {
		return nativeConfigInfo;
	}

	public void setCreativeCode(StringBuffer adContent){
		this.creativeCode = adContent;
	}

	public void setCreativeApi(String rcreativeApi){
		this.creativeApi = rcreativeApi;
	}

	public void setRspValid(String rspValid){
		this.rspValid = rspValid;
	}

	public void setCustomTrackingURL(String customTrackingURL){
		this.customTrackingURL = customTrackingURL;
	}

	public void setDataFormat(String dataFormat){
		this.dataFormat = dataFormat;
	}

	public void setTrackingURL(String trackingURL){
		this.trackingURL = trackingURL;
	}

	public void setFailTrackingURL(String failTrackingURL){
		this.failTrackingURL = failTrackingURL;
	}

	public void setClickURL(String rspClickThroughURL){
		this.clickURL = rspClickThroughURL;
	}

	public void setContentType(String contentType){
		this.contentType = contentType;
	}

	public void setType(String type){
		this.type = type;
	}

	public void setStatus(String rspStatus){
		this.status = rspStatus;
	}

	public void setVastConfigInfo(VASTConfigInfo vastConfigInfoObj) {
		this.vastConfigInfo = vastConfigInfoObj;
	}

	public void setNativeConfigInfo(NativeConfigInfo _nativeConfigInfo){
		this.nativeConfigInfo = _nativeConfigInfo;
	}

	public RFMNativeAdResponse getNativeAdResponse() {
		return nativeAdResponse;
	}

	private String	 		creativeApi = null;
	private String			rspValid = null;
	private String 			customTrackingURL = null;
	private String			dataFormat = null;
	private VASTConfigInfo  vastConfigInfo;
	private String contentType = null;
	private String type = null;
	private String 			status = null;
	/**
	 * Width and height are not filled by parseAdResponses; only the setters below change them.
	 */
	private String			adWidth = null;
	private String			adHeight = null;
	private NativeConfigInfo nativeConfigInfo;
	private RFMNativeAdResponse nativeAdResponse;

	private long adTimeout;
	private long responseTimeout;
	/**
	 * In milliseconds: the parser multiplies the ad's expiry seconds by 1000, so 300 becomes
	 * 300000. It stays 0 when the value is absent or unreadable.
	 */
	private long cacheExpiry = 0;

	// forensics config info
	private String forensicsServer = null;
	private boolean forensics = false;
	private boolean forensicsAutoRedirectBlocked = false;

	// server tracking 
	private String trackingURL = null;
	private String failTrackingURL = null;
	private String clickURL = null;

	//fast lane info
	private String fastLaneKey = null;
	private String fastLaneValue = null;
	private boolean rewardedVideo = false;
	private String reward;

	public void setAdHeight(String adHeight){
		this.adHeight = adHeight;
	}

	public void setAdWidth(String adWidth){
		this.adWidth = adWidth;
	}

	public String getAdHeight(){
		return adHeight;
	}

	public String getAdWidth(){
		return adWidth;
	}

	public long getCacheExpiry() {
		return cacheExpiry;
	}

	public void setCacheExpiry(long cacheExpiry) {
		this.cacheExpiry = cacheExpiry;
	}

	/**
	 * Returns an empty list for null input, a non-ok status, malformed JSON or a missing ads
	 * array. If a JSONException is thrown partway through the ads loop, the ads already added are
	 * still returned.
	 */
	protected static List<AdResponse> parseAdResponses(String adContent) {
		List<AdResponse> rspList = new ArrayList<AdResponse>(0);
		if(adContent == null){
			return rspList;
		}

		try {
			JSONObject obj = new JSONObject(adContent);
			AdResponse rsp = null;

			// getString throws when status is absent, which goes to the outer catch and returns
			// the empty list.
			String status = obj.getString("status");
			if(status == null || 
					!"ok".equalsIgnoreCase(status)){
				if(RFMLog.canLogDebug()){
					RFMLog.d("AdResponse", "adRequestStatus", "Failed to fetch Ad response with status =" + status);
				}
				return rspList;
			}
			String forensicsServer = null;
			String forensics = null;
			String forensicsAutoRedirectBlocked = null;
			String rewardedVideoS = null;
			String rewardedVideoObjS = null;
			JSONObject configJSONObj = null;
			JSONObject rewardedVideoObj = null;
			int timeOut = 0;

			VASTConfigInfo vastConfigInfoObject = null;
			NativeConfigInfo nativeConfigInfoObject = null;

			// Without a config object, the VAST and native config stay null for every ad. With
			// one, a missing vast or native section becomes a default object instead.
			if(obj.has("config")){
				configJSONObj = obj.getJSONObject("config");
				forensicsServer = configJSONObj.has("forensicsServer")?configJSONObj.getString("forensicsServer"):null;
				forensics = configJSONObj.has("forensicsEnabled")?configJSONObj.getString("forensicsEnabled"):null;
				forensicsAutoRedirectBlocked = configJSONObj.has("forensicsAB")?configJSONObj.getString("forensicsAB"):null;

				// The presence of this key alone marks every ad as rewarded. The reward text is
				// the whole rewardedVideo object as JSON, and it is kept only when that object has
				// a reward key.
				if(configJSONObj.has("rewardedVideo")){
					rewardedVideoS = "true";
					rewardedVideoObj = configJSONObj.getJSONObject("rewardedVideo");

					if(rewardedVideoObj != null){
						if(rewardedVideoObj.has("reward"))
							rewardedVideoObjS = rewardedVideoObj.toString();
					}
				}

				if(configJSONObj.has("vast"))
					vastConfigInfoObject =  VASTConfigInfo.createObject(configJSONObj.getJSONObject("vast"));
				else
					vastConfigInfoObject = new VASTConfigInfo();
				if(configJSONObj.has("native"))
					nativeConfigInfoObject =  NativeConfigInfo.createObject(configJSONObj.getJSONObject("native"));
				else
					nativeConfigInfoObject = new NativeConfigInfo();
			}
			JSONObject rfmFl = null;
			String rfmFlKey = null;
			String rfmFlVal = null;
			// The fast-lane key and value are read once, shared by all ads, and copied only when
			// non-empty.
			if(obj.has("rfmFl")){
				rfmFl = obj.getJSONObject("rfmFl");
				rfmFlKey = rfmFl.has("rfmFlKey")?rfmFl.getString("rfmFlKey"):null;
				rfmFlVal = rfmFl.has("rfmFlVal")?rfmFl.getString("rfmFlVal"):null;
			}

			// getJSONArray throws if ads is missing, so that case also yields the empty list.
			JSONArray adResponses = obj.getJSONArray("ads");
			if(adResponses != null && adResponses.length() > 0){
				if(RFMLog.canLogVerbose()){
					RFMLog.v("AdResponse", "adRequestStatus", "Server responded with  " + adResponses.length() + " ads");
				}
				for(int ii = 0; ii < adResponses.length(); ii++){

					// Each array entry yields one AdResponse, even when the entry's own status
					// isn't ok; such an entry only gets its data format and content type set.
					rsp = new AdResponse();
					JSONObject adObj = adResponses.getJSONObject(ii);
					String adstatus = adObj.getString("status");
					// status and creativeCode are required for each ad; if either is missing, the
					// loop aborts and the earlier ads are kept.
					String adCreativeCode = adObj.getString("creativeCode");
					String contenttype=null;
					//Ad Response parsing
					long expiry = 0;
					String dataFormat = "full";
					// The data format is read from the top-level object, so every ad shares it;
					// the default is full.
					if(obj.has("dataFormat")){
						dataFormat = obj.getString("dataFormat");
					}
					rsp.setDataFormat(dataFormat);

					String api;
					// A missing or empty creativeApi falls back to rfm.
					try {
						api = adObj.getString("creativeApi");
						if(api == null || api.length() == 0){
							api = "rfm";
						}						
					}catch (JSONException e) {

						api = "rfm";
					}

					// An absent or empty contentType becomes html, while a read error becomes
					// image.
					try {
						if(adObj.has("contentType"))
							contenttype = adObj.getString("contentType");
						if(contenttype == null || contenttype.length() ==0){
							contenttype = "html";
						}
					} catch (JSONException e) {
						if(RFMLog.canLogErr()){
							Map <String, String> params = new WeakHashMap<String, String>();
							params.put("error", e.toString());
							params.put("type", "adload");
							RFMLog.formatLog("AdResponse", "error", params, RFMLog.ERR);
						}
						contenttype = "image";
					}
					rsp.setContentType(contenttype);
					String type;
					try {
						type = adObj.getString("type");
					} catch (JSONException e) {

						type = "html"; // for mediation ads = mediation
					}
					// The three tracking URLs default to an empty string when absent, never to
					// null.
					String trackingURL;
					try{
						trackingURL = adObj.getString("trackingURL");
					}catch (JSONException e) {

						trackingURL = "";
					}
					String failTrackingURL;
					try{
						failTrackingURL = adObj.getString("failureTrackingURL");
					}catch (JSONException e) {

						failTrackingURL = "";
					}

					String customTrackingURL;
					try{
						customTrackingURL = adObj.getString("customTrackingURL");
					}catch (JSONException e) {

						customTrackingURL = "";
					}

					String clickthroughurl; 
					// If the clickURL key is absent, getString throws before the sjs test runs, so
					// an sjs format alone does not make a link ad. For example, clickURL "" with
					// format sjs gives api rfm and type link, but with no clickURL key, api and
					// type stay as read.
					try{
						clickthroughurl = adObj.getString("clickURL"); 
						// a click URL or the "sjs" data format turns the ad into an rfm link ad
						if((clickthroughurl != null && clickthroughurl.length() > 0) ||
								dataFormat.equalsIgnoreCase("sjs")){
							api = "rfm";
							type = "link";
						}
					}catch(JSONException je){
						clickthroughurl = "";
					}

					try
					{
						// The server gives expiry in seconds, so 300 becomes 300000 ms. Any
						// failure, including a missing key, leaves 0.
						expiry = adObj.getLong("expiry");
						expiry *= 1000;
					}catch(Exception e){
						expiry = 0;
					}

					// The outer status is already known to be ok here, so the ad's own status
					// decides whether the remaining fields are filled.
					if("ok".equalsIgnoreCase(status) &&  "ok".equalsIgnoreCase(adstatus))
					{						
						rsp.setStatus(adstatus);
						rsp.setCreativeApi(api);
						rsp.setCreativeCode(new StringBuffer(adCreativeCode));
						rsp.setClickURL(clickthroughurl);
						rsp.setCustomTrackingURL(customTrackingURL);
						rsp.setTrackingURL(trackingURL);
						rsp.setFailTrackingURL(failTrackingURL);
						rsp.setType(type);
						rsp.setVastConfigInfo(vastConfigInfoObject);
						rsp.setNativeConfigInfo(nativeConfigInfoObject);
						rsp.setCacheExpiry(expiry);
						// For the mp API, the creative code must itself be JSON describing the
						// mediation partner. If it doesn't parse, mediationPartnerInfo stays null
						// and only a verbose log notes it.
						if(api != null && api.equalsIgnoreCase("mp")){
							//parse the creative code
							JSONObject mediationObj = null;
							try {
								mediationObj = new JSONObject(adCreativeCode);
							} catch (JSONException e) {
								if(RFMLog.canLogVerbose()){
									e.printStackTrace();
								}
							}catch (Exception e) {
								if(RFMLog.canLogVerbose()){
									e.printStackTrace();
								}
							}
							if(mediationObj != null){
								rsp.mediationPartnerInfo = MediationPartnerInfo.fromJson(mediationObj);
							}else{
								if(RFMLog.canLogVerbose()){
									RFMLog.v("AdResponse", "adRequestStatus", "Failed to parse mediation info from ad response ");
								}
							}
						} else if(rsp.getCreativeApi().equalsIgnoreCase("native")){
							rsp.nativeAdResponse = RFMNativeAdResponse.fromJSON(adCreativeCode);
							if(nativeConfigInfoObject != null){
								rsp.nativeAdResponse.setAdChoiceIcon(nativeConfigInfoObject.getAdChoicesImg());
								rsp.nativeAdResponse.setAdChoicesOptUrl(nativeConfigInfoObject.getAdChoicesOptURL());
								rsp.nativeAdResponse.setLayout(nativeConfigInfoObject.getLayout());
							}
						}
						if(forensicsServer != null && !TextUtils.isEmpty(forensicsServer))
							rsp.forensicsServer = forensicsServer;
						// Only the exact lowercase string true enables forensics or auto-redirect
						// blocking. Any other non-empty value sets false, and an empty or missing
						// value leaves the default false.
						if(forensics != null && !TextUtils.isEmpty(forensics))
							rsp.forensics = forensics.equals("true") ? true : false;
						if(forensicsAutoRedirectBlocked != null && !TextUtils.isEmpty(forensicsAutoRedirectBlocked))
							rsp.forensicsAutoRedirectBlocked = forensicsAutoRedirectBlocked.equals("true") ? true : false;
						if(rewardedVideoS != null && !TextUtils.isEmpty(rewardedVideoS))
							rsp.rewardedVideo = true;
						if(rewardedVideoObjS != null)
							rsp.reward = rewardedVideoObjS;
						// isNull is true for both a missing key and JSON null. Either of these, a
						// negative value or an unreadable one gives 30000 ms, while a value such
						// as 45000 is kept as is.
						try {
							if(adObj.isNull("responseTimeout"))
								rsp.responseTimeout = 30000L;
							else {
								rsp.responseTimeout = adObj.getLong("responseTimeout");
								if(rsp.responseTimeout < 0)
									rsp.responseTimeout = 30000L;
							}
						} catch (JSONException e) {
							rsp.responseTimeout = 30000L;
						}

						// The ad timeout must lie in 0..30000. A value such as 45000 or -1 falls
						// back to RFMConstants.MEDIATION_TIMEOUT, as does a missing or unreadable
						// value.
						try {
							if(adObj.isNull("timeout"))
								rsp.adTimeout = RFMConstants.MEDIATION_TIMEOUT;
							else {
								rsp.adTimeout = adObj.getLong("timeout");
								if(rsp.adTimeout < 0 || rsp.adTimeout > 30000L)
									rsp.adTimeout = RFMConstants.MEDIATION_TIMEOUT;
							}
						} catch (JSONException e) {
							rsp.adTimeout = RFMConstants.MEDIATION_TIMEOUT;
						}
						if(rfmFlKey != null && !TextUtils.isEmpty(rfmFlKey))
							rsp.fastLaneKey = rfmFlKey;
						if(rfmFlVal != null && !TextUtils.isEmpty(rfmFlVal))
							rsp.fastLaneValue = rfmFlVal;
					}

					if(RFMLog.canLogVerbose()){
						Map <String, String> params = new WeakHashMap<String, String>();
						params.put("contenttype", type);
						params.put("api", api);
						params.put("adtracking", trackingURL);
						params.put("adCustomTrackingURL", customTrackingURL);
						params.put("adclickthroughurl", clickthroughurl);
						params.put("type", "adload");
						RFMLog.formatLog("AdResponse" , "adRequestStatus", params, RFMLog.VERBOSE);
					}

					if(rsp != null)
						rspList.add(rsp);
				}
			}
		}catch (JSONException e) {

			if(RFMLog.canLogErr()){
				Map <String, String> params = new WeakHashMap<String, String>();
				params.put("error", e.toString());
				params.put("desc", "Failed to parse ad response");
				params.put("type", "adload");
				RFMLog.formatLog("AdResponse", "error", params, RFMLog.ERR);
			}
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
		}
		return rspList;
	}

	/*
	 * Creates a JSON response wrapping the passed in creativeCode and creativeAPI
	 * 
	 * @return the JSON response as a string
	 */
	public static String createJSONString(String creativeCode, String creativeAPI) {
		// The result passes parseAdResponses. For example, createJSONString("<div/>", null) parses
		// to one ad with creativeApi rfm (empty becomes rfm), contentType html and type html.
		JSONObject jsonObject = new JSONObject();
		JSONArray adResponses = new JSONArray();
		JSONObject adObj = new JSONObject();

		try {
			// Nulls become empty strings, because put with a null value would drop the key and
			// make the parser throw on creativeCode.
			if (creativeCode == null) creativeCode = "";
			if (creativeAPI == null) creativeAPI = "";

			jsonObject.put("status", "ok");
			adObj.put("creativeApi", creativeAPI);
			adObj.put("creativeCode", creativeCode);
			adObj.put("status", "ok");
			adResponses.put(adObj);
			jsonObject.put("ads", adResponses);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	@VisibleForTesting
	public static List<AdResponse> test_processJSONResponse(String response){
		// Calls the package-level parser unchanged, so tests can reach it.
		return parseAdResponses(response);
	}
}
