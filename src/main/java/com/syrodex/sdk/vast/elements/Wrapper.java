/*
 * Parses a VAST Wrapper element from a pull parser positioned on its start tag. It collects the
 * Error URL, the ad system, the VASTAdTagURI text, the creatives and any impressions, and it skips
 * unknown children. Two getters reach through the parsed creatives to the linear creative's video
 * clicks and tracking events.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Wrapper implements Serializable {
	public static final String XML_ROOT_NAME = "Wrapper";

	private AdSystem adSystem;
	private List<Impression> impressions;
	private String vastAdTagUri;
	private Creatives creatives;
	private String errorUrl;
	
	public Wrapper(XmlPullParser parser) throws IOException, XmlPullParserException{
		
		parser.require(XmlPullParser.START_TAG, null, XML_ROOT_NAME);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Error")) {
				errorUrl = VASTXmlHelper.readElementString(parser);
			}else if (name.equals("AdSystem")) {
				adSystem = new AdSystem(parser);
			}else if (name.equals("VASTAdTagURI")) {
				vastAdTagUri = VASTXmlHelper.readElementString(parser);
			}else if (name.equals("Creatives")) {
				creatives = new Creatives(parser);
			}else if (name.equals("Impression")) {
				// The list is created only when the first Impression appears, so getImpressions
				// returns null rather than an empty list when the element has none.
				if(impressions == null){
					impressions = new ArrayList<Impression>();
				}
				impressions.add(new Impression(parser));
			}else {
				VASTXmlHelper.skipTag(parser);
			}
		}
		
	}

	public String getVASTAdTagUri() {
		return vastAdTagUri;
	}
	
	public Creatives getCreatives() {
		return creatives;
	}
	
	public List<Impression> getImpressions() {
		return impressions;
	}

	public VideoClicks getLinearCreativeVideoClicks() {
		if (creatives != null) {
			// Returns null only when no Creatives element was parsed; otherwise it follows the
			// linear creative down to its Linear element.
			return creatives.getLinearCreative().getLinear().getVideoClicks();
		}
		else
		{
			return null;
		}
	}

	public TrackingEvents getLinearCreativeTrackingEvents() {
		if (creatives != null) {
			// Follows the same path as getLinearCreativeVideoClicks but ends at the tracking
			// events.
			return creatives.getLinearCreative().getLinear().getTrackingEvents();
		}
		else
		{
			return null;
		}
	}

}
