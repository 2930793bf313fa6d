/*
 * Parses one Companion element into its size attributes, an optional resource, and its click and
 * tracking data. Numeric attributes are read first from the start tag. A loop then dispatches each
 * child start tag: resource and click elements are read as text, StaticResource and TrackingEvents
 * get their own constructors, and anything else goes to VASTXmlHelper.skipTag. Only the static
 * resource, click-through, click-tracking, width and height have getters.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Companion implements Serializable {
	public static final String XML_ROOT_NAME = "Companion";
	
	private String companionId;
	private int width;
	private int height;
	private int assetWidth;
	private int assetHeight;
	private int expandedWidth;
	private int expandedHeight;
	private String apiFramework;
	private String adSlotId;
	
	// Only one of them will be set
	private String iFrameResource;
	private String htmlResource;
	private StaticResource staticResource;
	
	private String altText;
	private String companionClickThrough;
	private String companionClickTracking;
	private TrackingEvents trackingEvents;

	public Companion(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, Companion.XML_ROOT_NAME);
		
		companionId = eventParser.getAttributeValue(null, "id");
		String temp;
		temp = eventParser.getAttributeValue(null, "width");
		// Each size attribute follows the same rule: when absent it becomes "0", so a companion
		// with no width attribute reports width 0. A value such as "300px" makes Integer.parseInt
		// throw NumberFormatException and aborts the whole companion.
		temp = (temp != null)  ? temp : "0";
		width = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "height");
		temp = (temp != null)  ? temp : "0";
		height = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "assetWidth");
		temp = (temp != null)  ? temp : "0";
		assetWidth = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "assetHeight");
		temp = (temp != null)  ? temp : "0";
		assetHeight = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "expandedWidth");
		temp = (temp != null)  ? temp : "0";
		expandedWidth = Integer.parseInt(temp);
		
		temp = eventParser.getAttributeValue(null, "expandedHeight");
		temp = (temp != null)  ? temp : "0";
		expandedHeight = Integer.parseInt(temp);
		
		apiFramework = eventParser.getAttributeValue(null, "apiFramework");
		adSlotId = eventParser.getAttributeValue(null, "adSlotId");
		
		// Each branch stores into a single field, so when a child element repeats, such as two
		// CompanionClickTracking entries, only the last one read is kept.
		while(eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();
			// Element names are matched case-sensitively with equals, so a differently cased tag
			// falls through to skipTag.
			if (name.equals("IFrameResource")) {
				iFrameResource = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("HTMLResource")) {
				htmlResource = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals(StaticResource.XML_ROOT_NAME)) {
				staticResource = new StaticResource(eventParser);
			} else if (name.equals("AltText")) {
				altText = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("CompanionClickThrough")) {
				companionClickThrough = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("CompanionClickTracking")) {
				companionClickTracking = VASTXmlHelper.readElementString(eventParser);
			} else if (name.equals("TrackingEvents")) {
				trackingEvents = new TrackingEvents(eventParser);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}
	

	public StaticResource getStaticResource() {
		return staticResource;
	}


	public String getCompanionClickThrough() {
		return companionClickThrough;
	}

	public String getCompanionClickTracking() {
		return companionClickTracking;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

}
