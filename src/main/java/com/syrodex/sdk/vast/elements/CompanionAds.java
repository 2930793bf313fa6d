/*
 * Collects every Companion child of a CompanionAds element into a list, in document order, and
 * keeps the raw required attribute string.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAds implements Serializable {
	public static final String XML_ROOT_NAME = "CompanionAds";
	
	private String required;
	/**
	 * Starts empty rather than null, so getCompanionList returns an empty list when the element
	 * has no Companion children.
	 */
	private List<Companion> companions = new ArrayList<Companion>();

	public CompanionAds(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, CompanionAds.XML_ROOT_NAME);
		
		required = eventParser.getAttributeValue(null, "required");
		
		while (eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();
			
			if (name.equals(Companion.XML_ROOT_NAME)) {
				companions.add(new Companion(eventParser));
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}
	
	/**
	 * Returns the field itself, so changes a caller makes to the list are seen by later callers.
	 */
	public List<Companion> getCompanionList(){
		return companions;
	}

}
