/*
 * Parses a Creative element, keeping its id, sequence, AdID and apiFramework attributes and
 * whichever of the Linear, CompanionAds or NonLinearAds children it contains. getCreativeType then
 * labels the creative by which child was found, and Creatives uses that label as its map key.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Creative implements Serializable {
	public static final String XML_ROOT_NAME = "Creative";
	public static final String CREATIVE_TYPE_LINEAR = "linear";
	public static final String CREATIVE_TYPE_NONLINEAR = "nonLinear";
	public static final String CREATIVE_TYPE_COMPANION = "companion";
	public static final String CREATIVE_TYPE_UNKNOWN = "unknown";
	
	private String creativeId;
	private int sequence;
	private String adId;
	private String apiFramework;
	
	private Linear linear;
	private CompanionAds companionAds;
	private NonLinearAds nonLinearAds;


	public Creative(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, Creative.XML_ROOT_NAME);
		
		creativeId = eventParser.getAttributeValue(null, "id");
		String tempSequence = eventParser.getAttributeValue(null, "sequence");
		
		// A missing sequence attribute counts as 0; a non-numeric one throws NumberFormatException
		// from the constructor.
		tempSequence = (tempSequence != null) ? tempSequence : "0";
		sequence = Integer.parseInt(tempSequence);
		
		
		// The attribute name is matched with exact case, AdID, unlike the lower-case id read
		// above.
		adId = eventParser.getAttributeValue(null, "AdID");
		apiFramework = eventParser.getAttributeValue(null, "apiFramework");
		while(eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = eventParser.getName();
			if (name.equals(Linear.XML_ROOT_NAME)) {
				linear = new Linear(eventParser);
			} else if (name.equals(CompanionAds.XML_ROOT_NAME)) {
				companionAds = new CompanionAds(eventParser);
			} else if (name.equals(NonLinearAds.XML_ROOT_NAME)) {
				nonLinearAds = new NonLinearAds(eventParser);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}
	
	/**
	 * Checks in a fixed order: linear first, then nonLinear, then companion. A creative holding
	 * both Linear and CompanionAds children is therefore reported as linear, and one with none of
	 * the three is reported as unknown.
	 */
	public String getCreativeType() {
		if (linear != null) {
			return CREATIVE_TYPE_LINEAR;
		} else if (nonLinearAds != null) {
			return CREATIVE_TYPE_NONLINEAR;
		} else if (companionAds != null) {
			return CREATIVE_TYPE_COMPANION;
		} else {
			return CREATIVE_TYPE_UNKNOWN;
		}
	}
	
	public Linear getLinear() {
		return linear;
	}
	
	public CompanionAds getCompanionAds() {
		return companionAds;
	};

}
