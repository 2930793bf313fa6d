/*
 * Reads a VideoClicks XML element from a pull parser positioned on its start tag. It keeps the
 * ClickThrough text as a URL, collects ClickTracking and CustomClick children into lists in
 * document order, and skips any other child.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoClicks implements Serializable {
	public static final String XML_ROOT_NAME = "VideoClicks";
	
	private String clickThroughUrl;
	private List<ClickTracking> clickTrackingList;
	private List<CustomClick> customClicks;
	
	public VideoClicks(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		customClicks = new ArrayList<CustomClick>();
		clickTrackingList = new ArrayList<ClickTracking>();
		parser.require(XmlPullParser.START_TAG, null, XML_ROOT_NAME);
		// The loop stops at the next END_TAG the parser reports after a child is handled, so each
		// child reader must leave the parser on that child's own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = parser.getName();
			if (tagName.equals("ClickThrough")) {
				// If several ClickThrough elements appear, the last one wins; the URL stays null
				// when there is none.
				clickThroughUrl = VASTXmlHelper.readElementString(parser);
			} else if (tagName.equals("ClickTracking")) {
				clickTrackingList.add(new ClickTracking(parser));
			} else if (tagName.equals("CustomClick")) {
				customClicks.add(new CustomClick(parser));
			} else {
				VASTXmlHelper.skipTag(parser);
			}
		}
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public List<ClickTracking> getClickTrackingList() {
		return clickTrackingList;
	}

}
