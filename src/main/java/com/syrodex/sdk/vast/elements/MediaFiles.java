/*
 * Collects each MediaFile child of a MediaFiles element, in document order, into a list that
 * starts empty; other children are skipped.
 */
package com.syrodex.sdk.vast.elements;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFiles implements Serializable {

	public static final String XML_ROOT_NAME = "MediaFiles";
	private List<MediaFile> mediaFileList = new ArrayList<MediaFile>();

	public MediaFiles(XmlPullParser eventParser) throws IOException,
			XmlPullParserException {
		eventParser.require(XmlPullParser.START_TAG, null, MediaFiles.XML_ROOT_NAME);
		// The loop ends at the first end tag that next() returns, which relies on each MediaFile
		// constructor returning on its own end tag.
		while (eventParser.next() != XmlPullParser.END_TAG) {
			if (eventParser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = eventParser.getName();

			if (name.equals(MediaFile.XML_ROOT_NAME)) {
				mediaFileList.add(new MediaFile(eventParser));
			} else {
				VASTXmlHelper.skipTag(eventParser);
			}
		}
	}

	/**
	 * Returns the field itself; it is empty, not null, when the element held no MediaFile
	 * children.
	 */
	public List<MediaFile> getMediaFileList() {
		return mediaFileList;
	}
}
