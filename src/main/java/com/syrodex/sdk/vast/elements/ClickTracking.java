/*
 * Holds the URL text of one ClickTracking element, read by VASTXmlHelper.readElementString after
 * require confirms the parser sits on that start tag; require throws XmlPullParserException
 * otherwise.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClickTracking implements Serializable {
	public static final String XML_ROOT_NAME = "ClickTracking";
	
	private String clickTrackingUrl;

	public ClickTracking(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, ClickTracking.XML_ROOT_NAME);
		clickTrackingUrl = VASTXmlHelper.readElementString(eventParser);
	}
	
	public String getClickTrackingUrl() {
		return clickTrackingUrl;
	}
}
