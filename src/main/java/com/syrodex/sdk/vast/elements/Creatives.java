/*
 * Groups the Creative children of a Creatives element by the label from Creative.getCreativeType,
 * so callers fetch a linear, non-linear or companion creative directly instead of scanning a list.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Creatives implements Serializable {
	public static final String XML_ROOT_NAME = "Creatives";

	// Creatives is a list of 3 different type. Hence saving them based on the creative type for easy retrieval
	private Map<String, Creative> creativeMap = new HashMap<String, Creative>();
	
	public Creatives(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, Creatives.XML_ROOT_NAME);
		while(eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = eventParser.getName();
			if (name.equals(Creative.XML_ROOT_NAME)) {
				Creative creative = new Creative(eventParser);
				String creativeType = creative.getCreativeType();
				// Map.put replaces any earlier entry with the same key, so with two linear
				// creatives the later one in the document is returned. Creatives labelled unknown
				// are stored too.
				creativeMap.put(creativeType, creative);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}
	
	/**
	 * Each of these getters returns null when no creative of that type was parsed.
	 */
	public Creative getLinearCreative() {
		return creativeMap.get(Creative.CREATIVE_TYPE_LINEAR);
	}
	
	public Creative getNonLinearCreative() {
		return creativeMap.get(Creative.CREATIVE_TYPE_NONLINEAR);
	}
	
	public Creative getCompanionCreative() {
		return creativeMap.get(Creative.CREATIVE_TYPE_COMPANION);
	}
	
}
