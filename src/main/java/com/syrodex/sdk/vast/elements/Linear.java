/*
 * Parses a Linear creative: the skipoffset attribute, the Duration text, and the TrackingEvents,
 * VideoClicks and MediaFiles children, each built by its own constructor. Anything else goes to
 * VASTXmlHelper.skipTag.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Linear implements Serializable {
	public static final String XML_ROOT_NAME = "Linear";

	/**
	 * Kept as the raw Duration text; no time parsing is done here.
	 */
	private String duration;
	private String skipOffset;

	private MediaFiles mediaFiles;
	private VideoClicks videoClicks;
	private TrackingEvents trackingEvents;

	public Linear(XmlPullParser eventParser) throws IOException,
			XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, Linear.XML_ROOT_NAME);
		
		// The attribute is looked up as lower-case skipoffset, and the lookup is case-sensitive,
		// so another spelling yields null.
		skipOffset = eventParser.getAttributeValue(null, "skipoffset");

		while (eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = eventParser.getName();
			if (name.equals("Duration")) {
				duration = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("TrackingEvents")) {
				trackingEvents = new TrackingEvents(eventParser);
			} else if (name.equals("VideoClicks")) {
				videoClicks = new VideoClicks(eventParser);
			} else if (name.equals(MediaFiles.XML_ROOT_NAME)) {
				mediaFiles = new MediaFiles(eventParser);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}

	public VideoClicks getVideoClicks() {
		return videoClicks;
	}

	public TrackingEvents getTrackingEvents() {
		return trackingEvents;
	}

	/**
	 * Null when the Linear element had no MediaFiles child.
	 */
	public MediaFiles getMediaFiles() {
		return mediaFiles;
	}
}
