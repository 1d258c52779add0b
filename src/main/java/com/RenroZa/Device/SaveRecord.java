/*
 * Writes the whole device list to the named file, replacing what was there, so callers must pass
 * the complete list every time. Output errors are printed and swallowed, which leaves the
 * in-memory list and any partly written file as they are.
 */
package com.RenroZa.Device;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes records as &lt;records&gt;&lt;record address="…" port="…" name="…" user="…"
 * password="…" maxchannel="…" channel="…"/&gt;…&lt;/records&gt;, the format ReadXML reads.
 */
public class SaveRecord {
	public static void saveRecordXml(String xmlname, List<Record> records) {
		// FileOutputStream truncates the file, and try-with-resources closes it even when
		// serializing throws.
		try (FileOutputStream out = new FileOutputStream(xmlname)) {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			// true marks the document as standalone in the XML declaration.
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "records");
			for (Record record : records) {
				serializer.startTag(null, "record");
				serializer.attribute(null, "address", record.Address);
				serializer.attribute(null, "port", record.Port);
				serializer.attribute(null, "name", record.ShowName);
				serializer.attribute(null, "user", record.UserName);
				serializer.attribute(null, "password", record.Password);
				serializer.attribute(null, "maxchannel", record.MaxChannel);
				serializer.attribute(null, "channel", record.CurrentC);
				serializer.endTag(null, "record");
			}
			serializer.endTag(null, "records");
			// endDocument closes any open tags and flushes the serializer, so the bytes reach the
			// file before the stream closes.
			serializer.endDocument();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
