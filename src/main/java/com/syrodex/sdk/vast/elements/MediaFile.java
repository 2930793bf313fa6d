/*
 * Builds one MediaFile from its start-tag attributes and its URL text, and lets callers compare
 * files by type, size, delivery and bitrate.
 */
package com.syrodex.sdk.vast.elements;

import com.syrodex.util.RFMLog;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFile implements Serializable {
	public static final String XML_ROOT_NAME = "MediaFile";

	private String mediaFileId;
	private String delivery;
	private String bitrate;
	private boolean scalable;
	private boolean maintainAspectRatio;
	private String codec;
	private String apiFramework;
	private String videoUrl;

	private String type;
	private int width;
	private int height;

	public MediaFile(XmlPullParser eventParser) throws IOException,
			XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, MediaFile.XML_ROOT_NAME);
		mediaFileId = eventParser.getAttributeValue(null, "id");
		delivery = eventParser.getAttributeValue(null, "delivery");
		type = eventParser.getAttributeValue(null, "type");
		bitrate = eventParser.getAttributeValue(null, "bitrate");

		String temp;
		temp = eventParser.getAttributeValue(null, "width");
		// Width and height default to 0 when absent; a non-numeric value throws
		// NumberFormatException from the constructor.
		temp = (temp != null) ? temp : "0";
		width = Integer.parseInt(temp);

		temp = eventParser.getAttributeValue(null, "height");
		temp = (temp != null) ? temp : "0";
		height = Integer.parseInt(temp);

		temp = eventParser.getAttributeValue(null, "scalable");
		// Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or "yes"
		// gives false, as does a missing attribute.
		temp = (temp != null) ? temp : "false";
		scalable = Boolean.parseBoolean(temp);

		temp = eventParser.getAttributeValue(null, "maintainAspectRatio");
		temp = (temp != null) ? temp : "false";
		maintainAspectRatio = Boolean.parseBoolean(temp);

		codec = eventParser.getAttributeValue(null, "codec");
		apiFramework = eventParser.getAttributeValue(null, "apiFramework");

		// Every attribute is read before this call, because the parser reports attributes only
		// while it is on the start tag.
		videoUrl = VASTXmlHelper.readElementString(eventParser);

		// The null check guards trim against an element with no text; trim strips the line breaks
		// and indentation a formatted document places around the URL.
		if (videoUrl != null) {
			videoUrl = videoUrl.trim(); // Eliminate white spaces
		}
	}

	public String getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getBitrate() {
		return bitrate;
	}

	public String getDelivery() {
		return delivery;
	}

	/**
	 * Parses bitrate on each call. A missing attribute or a value such as "high" makes parseInt
	 * throw and the method returns -1, while "800" gives 800.
	 */
	public int getBitrateAsInt() {
		try {
			return Integer.parseInt(bitrate);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}

			return -1;
		}
	}
}
