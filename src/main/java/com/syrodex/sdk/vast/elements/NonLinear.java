/*
 * Parses one NonLinear element into its id, size, scaling and duration attributes. It then reads
 * the resource children and the click-through and click-tracking texts. NonLinearAds builds one of
 * these for each NonLinear child it finds.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NonLinear implements Serializable {
	public static final String XML_ROOT_NAME = "NonLinear";
	

	private String nonLinearId;
	private int width;
	private int height;
	private int expandedWidth;
	private int expandedHeight;
	private boolean scalable;
	private boolean maintainAspectRatio;
	private String minSuggestedDuration;
	private String apiFramework;
	
	private String iFrameResource;
	private String htmlResource;
	private StaticResource staticResource;
	private String nonLinearClickThrough;
	private String nonLinearClickTracking;

	public NonLinear(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, NonLinear.XML_ROOT_NAME);
		
		nonLinearId = eventParser.getAttributeValue(null, "id");
		String temp;
		temp = eventParser.getAttributeValue(null, "width");
		// Each size attribute defaults to 0 when absent. A value such as "auto" makes
		// Integer.parseInt throw NumberFormatException, which leaves the constructor and aborts
		// the enclosing NonLinearAds parse as well.
		temp = (temp != null)  ? temp : "0";
		width = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "height");
		temp = (temp != null)  ? temp : "0";
		height = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "expandedWidth");
		temp = (temp != null)  ? temp : "0";
		expandedWidth = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "expandedHeight");
		temp = (temp != null)  ? temp : "0";
		expandedHeight = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "scalable");
		// Missing scaling flags become false; Boolean.parseBoolean returns true only for "true"
		// ignoring case, so "1" also gives false.
		temp = (temp != null)  ? temp : "false";
		scalable = Boolean.parseBoolean(temp);
		
		temp = eventParser.getAttributeValue(null, "maintainAspectRatio");
		temp = (temp != null)  ? temp : "false";
		maintainAspectRatio = Boolean.parseBoolean(temp);
		
		// Kept as the attribute's raw text without parsing.
		minSuggestedDuration = eventParser.getAttributeValue(null, "minSuggestedDuration");
		apiFramework = eventParser.getAttributeValue(null, "apiFramework");
		
		// Only child start tags are dispatched: text between children is skipped by the continue,
		// and a repeated child overwrites the earlier value.
		while(eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();
			// The three resource branches each fill their own field, so an element carrying both
			// an IFrameResource and an HTMLResource keeps both.
			if (name.equals("IFrameResource")) {
				iFrameResource = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("HTMLResource")) {
				htmlResource = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals(StaticResource.XML_ROOT_NAME)) {
				staticResource = new StaticResource(eventParser);
			} else if (name.equals("NonLinearClickThrough")) {
				nonLinearClickThrough = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("NonLinearClickTracking")) {
				nonLinearClickTracking = VASTXmlHelper.readElementString(eventParser);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}

}
