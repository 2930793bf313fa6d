/*
 * Holds one Impression element: its optional id attribute and its URL text.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Impression implements Serializable {
	public static final String XML_ROOT_NAME = "Impression";
	
	private String impressionId;
	private String impressionUrl;

	public Impression(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, Impression.XML_ROOT_NAME);
		
		// XmlPullParser exposes attributes only while positioned on the start tag, so the id is
		// read before the text is consumed.
		impressionId = eventParser.getAttributeValue(null, "id");
		impressionUrl = VASTXmlHelper.readElementString(eventParser);
	}
	
	public String getImpressionUrl() {
		return impressionUrl;
	}
}
