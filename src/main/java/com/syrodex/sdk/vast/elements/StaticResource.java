/*
 * Holds a StaticResource element's creativeType attribute and the resource URL read from its text.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StaticResource implements Serializable {
	public static final String XML_ROOT_NAME = "StaticResource";
	private String creativeType;
	private String url;

	public StaticResource(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, StaticResource.XML_ROOT_NAME);
		
		// Read before the text, since attributes are available only while the parser is on the
		// start tag; null when the attribute is absent.
		creativeType = eventParser.getAttributeValue(null, "creativeType");
		url = VASTXmlHelper.readElementString(eventParser);
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getCreativeType() {
		return creativeType;
	}
}
