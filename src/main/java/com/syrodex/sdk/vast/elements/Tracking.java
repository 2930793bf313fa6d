/*
 * Holds one Tracking element: the event attribute naming when to fire and the URL read from its
 * text.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Tracking implements Serializable {
	public static final String XML_ROOT_NAME = "Tracking";
	/**
	 * Event names that the result of getEventType can be compared against. Matching by equals is
	 * case-sensitive, so an event written as Start matches none of them.
	 */
	public static final String TRACKING_EVENT_CREATIVE_VIEW = "creativeView";
	public static final String TRACKING_EVENT_START = "start";
	public static final String TRACKING_EVENT_FIRST_QUARTILE = "firstQuartile";
	public static final String TRACKING_EVENT_MIDPOINT = "midpoint";
	public static final String TRACKING_EVENT_THIRD_QUARTILE = "thirdQuartile";
	public static final String TRACKING_EVENT_COMPLETE = "complete";
	public static final String TRACKING_EVENT_MUTE = "mute";
	public static final String TRACKING_EVENT_UNMUTE = "unmute";
	public static final String TRACKING_EVENT_PAUSE = "pause";
	public static final String TRACKING_EVENT_RESUME = "resume";
	public static final String TRACKING_EVENT_REWIND = "rewind";
	public static final String TRACKING_EVENT_EXPAND = "expand";
	public static final String TRACKING_EVENT_COLLAPSE = "collapse";

	private String event;
	private String trackingUrl;

	public Tracking(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, Tracking.XML_ROOT_NAME);
		// The event stays as the raw attribute string, null if absent. It is not checked against
		// the constants above, so unknown events are kept too.
		event = eventParser.getAttributeValue(null, "event");
		trackingUrl = VASTXmlHelper.readElementString(eventParser);
	}

	public String getEventType() {
		return event;
	}

	public String getTrackingUrl() {
		return trackingUrl;
	}
}
