/*
 * Bundles what the player needs to replay one record file: the search result, the DVR's address,
 * port and login, and a date. It is a plain mutable holder with no checks, so each getter returns
 * null or 0 until its setter has run.
 */
package com.RenroZa;

import com.Player.Source.Utility;
import com.SearchSource.FileInfoSearchRet;

/**
 * The record file to play and the DVR that holds it.
 */
public class VodPlayInfo {
	private FileInfoSearchRet fileInfoSearchRet;
	private String address;
	private int port;
	private String username;
	private String password;
	private Utility.Owsp_DATE date;

	public FileInfoSearchRet getFileInfoSearchRet() { return fileInfoSearchRet; }
	public void setFileInfoSearchRet(FileInfoSearchRet fileInfoSearchRet) { this.fileInfoSearchRet = fileInfoSearchRet; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public Utility.Owsp_DATE getDate() { return date; }
	public void setDate(Utility.Owsp_DATE date) { this.date = date; }
}
