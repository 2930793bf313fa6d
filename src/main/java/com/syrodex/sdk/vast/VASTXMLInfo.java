/*
 * Accumulates the trackers gathered across a VAST wrapper chain and the final InLine, plus the ad
 * size and the wrapper redirect count. The lists are created in the constructor and only appended
 * to, so each level's entries follow the previous level's. The adders and setters are
 * package-private, so only the VAST package fills an instance, while the getters return the live
 * lists.
 */
package com.syrodex.sdk.vast;

import com.syrodex.sdk.vast.elements.Impression;
import com.syrodex.sdk.vast.elements.InLine;
import com.syrodex.sdk.vast.elements.TrackingEvents;
import com.syrodex.sdk.vast.elements.VideoClicks;
import com.syrodex.util.RFMLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class stores the information collected while
 * processing a VAST xml and its wrappers.
 */
public class VASTXMLInfo implements Serializable{

    private List<Impression> impressions;
    private InLine inLine;
    private int wrapperRedirectCount;
    private List<VideoClicks> videoClicks;
    private List<TrackingEvents> trackingEvents;
    private final String logTag = "VASTXMLInfo";

    private int adHeight;
    private int adWidth;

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
    public VASTXMLInfo() {
        impressions = new ArrayList<Impression>();
        videoClicks = new ArrayList<VideoClicks>();
        trackingEvents = new ArrayList<TrackingEvents>();
    }

    public List<Impression> getImpressions() {
        return impressions;
    }

    /**
     * Appends the whole list in order; a null list is ignored with a verbose log, so earlier
     * entries are never lost.
     */
    void addImpressions(List<Impression> impressionTrackers) {
        if (impressionTrackers != null) {
            this.impressions.addAll(impressionTrackers);
        } else {
            if(RFMLog.canLogVerbose()) {
                RFMLog.v(logTag, "adRequestStatus", "impressionTrackers cannot be null");
            }
        }
    }

    public List<VideoClicks> getVideoClicks() {
        return videoClicks;
    }

    /**
     * Adds one VideoClicks per level, so a chain of two wrappers and an InLine can yield three
     * entries; null is ignored.
     */
    void addVideoClicks(VideoClicks linearVideoClick) {
        if (linearVideoClick != null) {
            this.videoClicks.add(linearVideoClick);
        } else {
            if(RFMLog.canLogVerbose()) {
                RFMLog.v(logTag, "adRequestStatus", "LinearVideoClick cannot be null");
            }
        }
    }

    public List<TrackingEvents> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * Same rule as addVideoClicks: one entry per level that supplied tracking events, and null is
     * skipped.
     */
    void addTrackingEvents(TrackingEvents linearTrackingEvents) {
        if (linearTrackingEvents != null) {
            this.trackingEvents.add(linearTrackingEvents);
        } else {
            if(RFMLog.canLogVerbose()) {
                RFMLog.v(logTag, "adRequestStatus", "linearTrackingEvents cannot be null");
            }
        }
    }

    public InLine getInLine() {
        return inLine;
    }

    /**
     * Set only once the InLine level is reached, so it stays null while wrappers are still being
     * followed.
     */
    void setInLine(InLine inLine) {
        this.inLine = inLine;
    }

    public int getWrapperRedirectCount() {
        return wrapperRedirectCount;
    }

    void setWrapperRedirectCount(int wrapperRedirectCount) {
        this.wrapperRedirectCount = wrapperRedirectCount;
    }
}
