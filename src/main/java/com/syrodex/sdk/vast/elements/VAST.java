package com.syrodex.sdk.vast.elements;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Root element of a VAST response. Parse errors are printed and leave the ad unset.
 */
public class VAST {
	
	public final static String XML_ROOT_NAME = "VAST";

	private Ad ad;

	public VAST(String vastAdResponseStr) {
		
		try {
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(new ByteArrayInputStream(vastAdResponseStr.getBytes("UTF-8")), null);
		    // A document cut short ends in END_DOCUMENT instead of an error, and the element loops
		    // would then wait for their end tag forever, so such a document is rejected first.
		    while (parser.next() != XmlPullParser.END_DOCUMENT) {
		    }
		    if (parser.getDepth() != 0) {
		        throw new XmlPullParserException("Unexpected end of VAST document");
		    }
		    parser.setInput(new ByteArrayInputStream(vastAdResponseStr.getBytes("UTF-8")), null);
		    // Skips the XML declaration and whitespace to the first start tag, which must be VAST.
		    parser.nextTag();
		    parser.require(XmlPullParser.START_TAG, null, XML_ROOT_NAME);
	    	
	    	String version = parser.getAttributeValue(null, "version");
	    	
	    	// A later Ad replaces an earlier one.
	    	while (parser.next() != XmlPullParser.END_TAG) {

	    		if (parser.getEventType() == XmlPullParser.START_TAG) {
	    			
	    			String name = parser.getName();
		            if (name.equals("Error")) {
			            VASTXmlHelper.readElementString(parser);
		            } else if (name.equals(Ad.XML_ROOT_NAME)) {
		            	//This element contains a description of the ad supplied by the ad server
		            	this.ad = new Ad(parser);
		            } else {
			            VASTXmlHelper.skipTag(parser);
		            }
	            }
	    	}
		    
		    
		} catch (XmlPullParserException e) {
		    // Any parse or read failure ends parsing here; an Ad fully built before the failure
		    // stays set.
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
	}
	
	public Ad getAd() {
		return ad;
	}
}
