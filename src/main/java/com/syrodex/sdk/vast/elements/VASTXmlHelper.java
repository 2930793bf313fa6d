package com.syrodex.sdk.vast.elements;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reading helpers shared by the VAST element classes. Both expect the parser on a START_TAG and
 * leave it on the matching END_TAG, so the callers' loops see only their direct children.
 */
public class VASTXmlHelper {

	/**
	 * Returns the text of the current element (text and CDATA joined, untrimmed), or null when it
	 * has none. Text inside nested elements is read too.
	 */
	public static String readElementString(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		int depth = parser.getDepth();
		StringBuilder text = new StringBuilder();
		while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
			if (parser.getEventType() == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		return text.length() > 0 ? text.toString() : null;
	}

	/**
	 * Skips the current element with all its children.
	 */
	public static void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_TAG:
					depth--;
					break;
			}
		}
	}
}
