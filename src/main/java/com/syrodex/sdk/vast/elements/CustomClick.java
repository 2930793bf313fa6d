/*
 * Reads the text of one CustomClick element into url after require confirms the parser is on its
 * start tag; require throws XmlPullParserException otherwise.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomClick implements Serializable {
	public static final String XML_ROOT_NAME = "CustomClick";

	private String url;

	public CustomClick(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		
		eventParser.require(XmlPullParser.START_TAG, null, CustomClick.XML_ROOT_NAME);
		url = VASTXmlHelper.readElementString(eventParser);
	}
}
