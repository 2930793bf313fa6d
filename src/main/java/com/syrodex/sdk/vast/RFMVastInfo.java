/*
 * Holds the per-ad settings used when playing a VAST video: the parsed VAST data, the chosen media
 * URI, the ad size, the full-screen and rewarded flags, the cache state and a map of server
 * parameters. It is made of plain getters and setters with no validation. Because it is
 * Serializable, serializing it also serializes the VAST data and every server parameter value.
 */
package com.syrodex.sdk.vast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class stores the information needed by the SDK for
 * processing VAST ads.
 */
public class RFMVastInfo implements Serializable{

    private VASTXMLInfo vastXmlInfo;
    private String bestMatchUri;

    private int adHeight;
    private int adWidth;
    /**
     * Defaults to true, so an ad counts as full screen unless a caller clears the flag.
     */
    private boolean fullScreen = true;
    /**
     * getServerParams hands out this live map, and setServerParams swaps in the caller's map as
     * is, so changes made by either side are seen by the other.
     */
    private Map<String,Object> serverParams = new HashMap<String, Object>();
    private boolean rewardedVideo = false;
    private boolean cacheableAd;
    private String cachedVideoUri;

    public boolean isCacheableAd() {
        return cacheableAd;
    }

    public void setCacheableAd(boolean cacheableAd) {
        this.cacheableAd = cacheableAd;
    }
    public boolean isfullScreen() {
        return fullScreen;
    }

    public void setIsfullScreen(boolean isfullscreen) {
        this.fullScreen = isfullscreen;
    }
    public int getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(int mAdHeight) {
        this.adHeight = mAdHeight;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(int mAdWidth) {
        this.adWidth = mAdWidth;
    }

    public void setVASTXMLInfo(VASTXMLInfo mXMLInfo) {
        this.vastXmlInfo = mXMLInfo;
    }

    public VASTXMLInfo getVASTXMLInfo() {
        return vastXmlInfo;
    }

    public static final String VAST_CONFIG = "RFMVastInfo";

    public Map<String,Object> getServerParams() {
        return  serverParams;
    }

    public void setServerParams(Map<String, Object> params) { serverParams = params;}

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    public void setIsRewardedVideo(boolean mIsRewardedVideo) {
        this.rewardedVideo = mIsRewardedVideo;
    }

    public String getCachedVideoURI() {
        return cachedVideoUri;
    }

    public void setCachedVideoURI(String cachedVideoURI) {
        this.cachedVideoUri = cachedVideoURI;
    }

    public String getBestMatchUriStr() {
        return bestMatchUri;
    }

    public void setBestMatchUriStr(String bestMatchUriStr) {
        this.bestMatchUri = bestMatchUriStr;
    }
}
