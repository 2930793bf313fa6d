package com.syrodex.sdk.vast.elements;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the InLine or Wrapper child of one Ad; either is null when absent.
 */
public class Ad {

	
	public final static String XML_ROOT_NAME = "Ad";
	
	private InLine inLine;
	private Wrapper wrapper;
	
	
	public Ad(XmlPullParser parser) throws IOException, XmlPullParserException {
		
		parser.require(XmlPullParser.START_TAG, null, XML_ROOT_NAME);

		String id = parser.getAttributeValue(null, "id");
		String sequence = parser.getAttributeValue(null, "sequence");
		int sequenceNumber = sequence == null ? 0 : Integer.parseInt(sequence);

		// Ends at the first end tag, so each branch must consume its whole child.
		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				
				String name = parser.getName();
	            if (name.equals(InLine.XML_ROOT_NAME)) {
		            inLine = new InLine(parser);
	            } else if (name.equals("Wrapper")) {
	            	wrapper = new Wrapper(parser);
	            } else {
		            VASTXmlHelper.skipTag(parser);
	            }
            }
            
		}

	}


	/**
	 * True once a Wrapper was seen, even alongside an InLine.
	 */
	public boolean isWrapper() {
		
		return wrapper != null;

	}
	
	public InLine getInLine() {
		return inLine;
	}
	
	public Wrapper getWrapper() {
		return wrapper;
	}
	

}
