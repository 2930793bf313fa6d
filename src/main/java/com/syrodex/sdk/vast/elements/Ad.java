/*
 * Builds one ad from an Ad element of a VAST pull-parser stream. An InLine or Wrapper child is
 * handed to that type's constructor, and every other child goes to VASTXmlHelper.skipTag. Each
 * child handler must return on its own end tag, so the loop's next() stops at the Ad end tag.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ad implements Serializable {
	public static final String XML_ROOT_NAME = "Ad";
	
	private String adId;
	private int sequence;
	
	// One of the two elements will be populated
	private InLine inLine;
	private Wrapper wrapper;

	public Ad(XmlPullParser eventParser) throws IOException, XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, Ad.XML_ROOT_NAME);
		
		adId = eventParser.getAttributeValue(null, "id");
		String attributeSequence = eventParser.getAttributeValue(null, "sequence");
		
		attributeSequence = (attributeSequence != null)  ? attributeSequence : "0";
		// A missing sequence becomes 0, while a non-numeric value makes Integer.parseInt throw
		// NumberFormatException out of the constructor.
		sequence = Integer.parseInt(attributeSequence);
		
		while (eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();
			
			if (name.equals(InLine.XML_ROOT_NAME)) {
				inLine = new InLine(eventParser);
			} else if (name.equals("Wrapper")) {
				wrapper = new Wrapper(eventParser);
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}
	
	/**
	 * Only the wrapper field is checked, so the answer does not depend on whether an InLine child
	 * was also parsed.
	 */
	public boolean isWrapper() {
		if (wrapper != null) {
			return true;
		}
		return false;
	}
	
	public InLine getInLine() {
		return inLine;
	}
	
	public Wrapper getWrapper() {
		return wrapper;
	}
}
