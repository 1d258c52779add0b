/*
 * Parses the device file into Record objects with an XML pull parser, creating one Record for each
 * record element from its attributes.
 */
package com.RenroZa.Device;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the records that SaveRecord writes. An empty file holds no records.
 */
public class ReadXML {
	public static List<Record> ReadoutXML(InputStream inputStream) throws IOException {
		List<Record> records = new ArrayList<Record>();
		// A stream with nothing available is taken as an empty file, so it yields an empty list
		// instead of a parse error.
		if (inputStream.available() == 0) {
			return records;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("record")) {
					// A missing attribute comes through as null. The record's position in the list
					// is passed as its id.
					records.add(new Record(records.size(), parser.getAttributeValue(null, "address"),
							parser.getAttributeValue(null, "port"), parser.getAttributeValue(null, "name"),
							parser.getAttributeValue(null, "user"), parser.getAttributeValue(null, "password"),
							parser.getAttributeValue(null, "maxchannel"), parser.getAttributeValue(null, "channel")));
				}
			}
		} catch (XmlPullParserException e) {
			// Parse errors are rethrown as IOException, so StreamData's loader treats a malformed
			// file like a missing one.
			throw new IOException(e);
		}
		return records;
	}
}
