/*
 * Reads an AdSystem element: the version attribute, plus the text of an Error child when one
 * appears; other children go to VASTXmlHelper.skipTag.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdSystem implements Serializable {
	public static final String XML_ROOT_NAME = "AdSystem";
	
	private String version;
	private String errorMessage;

	public AdSystem(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, AdSystem.XML_ROOT_NAME);
		
		version = eventParser.getAttributeValue(null, "version");
		
		// Text events are passed over by the continue, so only child start tags are dispatched; a
		// repeated Error child overwrites the earlier message.
		while (eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();
			
			if (name.equals("Error")) {
				errorMessage = VASTXmlHelper.readElementString(eventParser);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}
}
