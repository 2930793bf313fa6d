/*
 * Parses a TrackingEvents XML element from a pull parser positioned on its start tag. Each
 * Tracking child is stored under its event type so a caller can look one up by type, and any other
 * child element is skipped.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackingEvents implements Serializable {
	private Map<String, Tracking> trackingMap;
	public static final String XML_ROOT_NAME = "TrackingEvents";
	
	public TrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException{
		
		trackingMap = new HashMap<String, Tracking>();
		
		parser.require(XmlPullParser.START_TAG, null, XML_ROOT_NAME);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = parser.getName();
			if (tagName.equals("Tracking")) {
				Tracking tracking = new Tracking(parser);
				// A later Tracking with the same event type replaces the earlier one in the map.
				trackingMap.put(tracking.getEventType(), tracking);
			} else {
				VASTXmlHelper.skipTag(parser);
			}
		} 
		
	}
	
	public Tracking getTrackingMapByType(String eventType) {
		// Returns null when no Tracking with that event type was parsed.
		return trackingMap.get(eventType);
	}
}
