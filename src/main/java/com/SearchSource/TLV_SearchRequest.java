/*
 * Collects the search criteria through setters and serializes them into the 17-byte SEARCH value.
 * Until set, the time range is 00:00 to 00:00, the type covers all records, the mask selects only
 * the first channel, and both dates have year, month and day 0.
 */
package com.SearchSource;

import com.Player.Source.Utility;

import java.nio.ByteBuffer;

/**
 * A search for record files: a date range, a time range within each day, a mask of channels
 * (bit 0 is the first channel) and a record type (1 timer, 2 alarm, 3 all).
 */
public class TLV_SearchRequest {
	private final Utility.Owsp_DATE startDate = new Utility.Owsp_DATE();
	private final Utility.Owsp_DATE endDate = new Utility.Owsp_DATE();
	private int startHour, startMinute, endHour, endMinute;
	private byte filetype = 3;
	/**
	 * 1 selects channel 0 alone; channels 0 and 2 together would be 5, binary 101.
	 */
	private int channelMask32 = 1;

	public void setStartDate(int year, int month, int day) {
		startDate.m_year = year;
		startDate.m_month = month;
		startDate.m_day = day;
	}

	public void setEndDate(int year, int month, int day) {
		endDate.m_year = year;
		endDate.m_month = month;
		endDate.m_day = day;
	}

	public void setStartTime(int hour, int minute) {
		startHour = hour;
		startMinute = minute;
	}

	public void setEndTime(int hour, int minute) {
		endHour = hour;
		endMinute = minute;
	}

	public void setFiletype(byte filetype) {
		this.filetype = filetype;
	}

	public void setChannelMask32(int channelMask32) {
		this.channelMask32 = channelMask32;
	}

	/**
	 * Returns the stored object itself, so changing it changes the request.
	 */
	public Utility.Owsp_DATE getStartDate() {
		return startDate;
	}

	/**
	 * Start and end date (year short, month, day bytes each), start and end time (hour, minute
	 * bytes each), record type (byte), channel mask (int).
	 */
	public byte[] ToBytes() {
		// The 17 bytes are two 4-byte dates, four time bytes, the type byte and the 4-byte mask.
		return ByteBuffer.allocate(17)
				.putShort((short) startDate.m_year).put((byte) startDate.m_month).put((byte) startDate.m_day)
				.putShort((short) endDate.m_year).put((byte) endDate.m_month).put((byte) endDate.m_day)
				.put((byte) startHour).put((byte) startMinute).put((byte) endHour).put((byte) endMinute)
				.put(filetype).putInt(channelMask32).array();
	}
}
