/*
 * Parses an InLine ad body. AdSystem, Creatives and each Impression get their own constructors;
 * the title, description, advertiser and error are read as text; other children are skipped.
 * Impressions accumulate in a list, while every other child keeps only its last occurrence.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InLine implements Serializable {
	public static final String XML_ROOT_NAME = "InLine";
	
	private AdSystem adSystem;
	private String adTitle;
	private String description;
	private String advertiser;
	private String error;
	private List<Impression> impressions = new ArrayList<Impression>();
	private Creatives creatives;

	public InLine(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, InLine.XML_ROOT_NAME);
		
		while(eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();
			
			if (name.equals(AdSystem.XML_ROOT_NAME)) {
				adSystem = new AdSystem(eventParser);
			} else if (name.equals("AdTitle")) {
				adTitle = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("Description")) {
				description = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("Advertiser")) {
				advertiser = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("Error")) {
				error = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals(Creatives.XML_ROOT_NAME)) {
				creatives = new Creatives(eventParser);
			} else if (name.equals(Impression.XML_ROOT_NAME)) {
				impressions.add(new Impression(eventParser));
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
			
		}
	}

	public Creatives getCreatives() {
		return creatives;
	}

	public List<Impression> getImpressions() {
		return impressions;
	}
	
	public VideoClicks getLinearCreativeVideoClicks() {
		// The null checks cover a missing Creatives element and an ad with no linear creative.
		// getLinear() itself is non-null here, because a creative is filed under the linear key
		// only when its Linear child was parsed. The result is still null when the Linear element
		// lacked a VideoClicks child.
		if (creatives != null && creatives.getLinearCreative() != null) {
			return creatives.getLinearCreative().getLinear().getVideoClicks();
		} else {
			return null;
		}
	}
	
	public TrackingEvents getLinearCreativeTrackingEvents() {
		// Same checks as above; the result is also null when the Linear element had no
		// TrackingEvents child.
		if (creatives != null && creatives.getLinearCreative() != null) {
			return creatives.getLinearCreative().getLinear().getTrackingEvents();
		} else {
			return null;
		}
	}
}
