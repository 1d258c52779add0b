/*
 * Serves as the app's Application object and as a static store for all screens. It holds the
 * chosen device's connection fields, the two saved device lists with their file paths, and the
 * record file to replay. onCreate resolves both paths under the app's private files directory and
 * then loads them, so the lists are empty and the paths null until the process has started.
 */
package com.RenroZa;

import android.app.Application;
import android.content.Context;

import com.RenroZa.Device.ReadXML;
import com.RenroZa.Device.Record;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The state that the screens share. As the application object it loads both saved lists once,
 * when the app's process starts.
 */
public class StreamData extends Application {
	public static String versionName = "1.0";
	public static Context mContext;

	/** The chosen device. PORT always holds a number, since the screens parse it at once. */
	public static String SHOWNAME = "";
	public static String ADDRESS = "";
	public static String PORT = "0";
	public static String USERID = "";
	public static String PASSWORD = "";
	public static String MaxChannel = "";
	public static int CurrentChannel = 0;

	/** The saved devices, and the four tiles of Live4Preview. */
	public static List<Record> myHistoryRecList = new ArrayList<Record>();
	public static List<Record> myPlaybacksRecList = new ArrayList<Record>();
	public static String RecordXmlname;
	public static String PlaybacksXmlname;

	/** The record file chosen in VideoSearch, for VodPreview. */
	public static VodPlayInfo VODPlayInfo = new VodPlayInfo();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// The paths are built first because LoadRecords needs them, and so do later saves.
		RecordXmlname = new File(getFilesDir(), "record.xml").getPath();
		PlaybacksXmlname = new File(getFilesDir(), "playbacks.xml").getPath();
		myHistoryRecList = LoadRecords(RecordXmlname);
		myPlaybacksRecList = LoadRecords(PlaybacksXmlname);
	}

	/** The records saved in a file, or none when it is missing. */
	private static List<Record> LoadRecords(String xmlname) {
		// try-with-resources closes the stream whether parsing succeeds or not.
		try (FileInputStream inputStream = new FileInputStream(xmlname)) {
			return ReadXML.ReadoutXML(inputStream);
		} catch (IOException e) {
			// A missing or unreadable file, or one that fails to parse, yields an empty list.
			return new ArrayList<Record>();
		}
	}
}
