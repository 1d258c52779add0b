/*
 * Describes one record file found by a search, with its times held as separate hour, minute and
 * second fields. ToBytes and Read are the two halves of its wire form, which SearchRecordSource
 * reads inside a SEARCH_ANSWER. The only mutable state is the selected flag that the list screen
 * shows.
 */
package com.SearchSource;

import com.Player.Source.OwspSourceDemux;

import java.nio.ByteBuffer;

/**
 * One record file of a DVR: its channel (from 0), record type, start and end time of day, and
 * its name on the DVR.
 */
public class FileInfoSearchRet implements Cloneable {
	private final int channel, type, start_hour, start_min, start_sec, end_hour, end_min, end_sec;
	private final String fileName;
	/**
	 * 1 marks the file chosen in the list; anything else counts as not chosen.
	 */
	private int selected = 0;

	public FileInfoSearchRet(int channel, int type, int start_hour, int start_min, int start_sec,
			int end_hour, int end_min, int end_sec, String fileName) {
		this.channel = channel;
		this.type = type;
		this.start_hour = start_hour;
		this.start_min = start_min;
		this.start_sec = start_sec;
		this.end_hour = end_hour;
		this.end_min = end_min;
		this.end_sec = end_sec;
		this.fileName = fileName;
	}

	/** Channel (short), type, start and end hour, minute, second (bytes), name (string). */
	public byte[] ToBytes() {
		byte[] name = OwspSourceDemux.PutString(fileName);
		// The 9 fixed bytes are a 2-byte channel and seven single bytes, followed by the name's
		// length and text.
		return ByteBuffer.allocate(9 + name.length).putShort((short) channel).put((byte) type)
				.put((byte) start_hour).put((byte) start_min).put((byte) start_sec)
				.put((byte) end_hour).put((byte) end_min).put((byte) end_sec)
				.put(name).array();
	}

	public static FileInfoSearchRet Read(ByteBuffer value) {
		// Java evaluates arguments left to right, so the fields are read in ToBytes' order. Single
		// bytes are read signed, and hours, minutes and seconds fit within 0 to 127.
		return new FileInfoSearchRet(value.getShort(), value.get(), value.get(), value.get(), value.get(),
				value.get(), value.get(), value.get(), OwspSourceDemux.GetString(value));
	}

	public int getChannel() { return channel; }
	public int getStart_hour() { return start_hour; }
	public int getStart_min() { return start_min; }
	public int getStart_sec() { return start_sec; }
	public String getFileNameStr() { return fileName; }
	public int getSelected() { return selected; }
	public void setSelected(int selected) { this.selected = selected; }

	/** The file's length in seconds. */
	public int getDifferTimeBySec() {
		// Both ends become seconds since midnight: 10:15:00 to 10:45:30 gives 38730 - 36900 =
		// 1830.
		return (end_hour * 3600 + end_min * 60 + end_sec) - (start_hour * 3600 + start_min * 60 + start_sec);
	}

	public String getStartTime() {
		// Each field is zero-padded to two digits, so 9, 5 and 0 give "09:05:00".
		return String.format("%02d:%02d:%02d", start_hour, start_min, start_sec);
	}

	public String getEndTime() {
		return String.format("%02d:%02d:%02d", end_hour, end_min, end_sec);
	}

	@Override
	public Object clone() {
		try {
			// The copy is shallow: the name string is shared, while selected is copied, so a clone
			// can be marked without changing the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
