/*
 * Holds one saved DVR entirely as strings, in the form the XML attributes store them. Callers
 * parse Port, MaxChannel and CurrentC when they need numbers.
 */
package com.RenroZa.Device;

/**
 * One saved device. Port, MaxChannel and CurrentC hold decimal numbers as text.
 */
public class Record {
	public String Address;
	public String Port;
	public String ShowName;
	public String UserName;
	public String Password;
	public String MaxChannel;
	public String CurrentC;

	public Record() {
		// The defaults are port "0", 4 channels, current channel "0" and empty text everywhere
		// else.
		this(0, "", "0", "", "", "", "4", "0");
	}

	/**
	 * id is the caller's number for the record; it is not kept.
	 */
	public Record(int id, String address, String port, String showName, String userName,
			String password, String maxChannel, String currentC) {
		Address = address;
		Port = port;
		ShowName = showName;
		UserName = userName;
		Password = password;
		MaxChannel = maxChannel;
		CurrentC = currentC;
	}

	public String getAd() { return Address; }
	public String getPt() { return Port; }
	public String getSn() { return ShowName; }
	public String getUn() { return UserName; }
	public String getPw() { return Password; }
	public String getMC() { return MaxChannel; }
}
