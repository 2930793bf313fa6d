/*
 * Parses a NonLinearAds element, gathering each NonLinear child into a list in document order and
 * building a TrackingEvents object from a TrackingEvents child.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NonLinearAds implements Serializable {
	public static final String XML_ROOT_NAME = "NonLinearAds";
	private TrackingEvents tracking;
	private List<NonLinear> nonLinears = new ArrayList<NonLinear>();

	public NonLinearAds(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, NonLinearAds.XML_ROOT_NAME);
		
		// Tag names are compared with equals against the XML_ROOT_NAME constants, so unknown or
		// differently cased children reach VASTXmlHelper.skipTag. A second TrackingEvents child
		// replaces the first.
		while (eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();
			
			if (name.equals(NonLinear.XML_ROOT_NAME)) {
				nonLinears.add(new NonLinear(eventParser));
			} else if (name.equals(TrackingEvents.XML_ROOT_NAME)) {
				tracking = new TrackingEvents(eventParser);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}
	
}
