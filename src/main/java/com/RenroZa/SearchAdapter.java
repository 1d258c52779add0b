/*
 * Adapts an array of search results to a ListView, one TextView per file. The array is held rather
 * than copied, so a change to a file's selected flag shows up when the list redraws.
 */
package com.RenroZa;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.SearchSource.FileInfoSearchRet;

/**
 * One row per record file: its channel, start and end time, and a mark on the chosen one.
 */
public class SearchAdapter extends BaseAdapter {
	private final Context mContext;
	private final FileInfoSearchRet[] files;

	public SearchAdapter(Context context, FileInfoSearchRet[] files) {
		this.mContext = context;
		this.files = files;
	}

	public int getCount() { return files.length; }
	public Object getItem(int position) { return files[position]; }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when it is a TextView, so scrolling does not create a new view
		// for every row.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		FileInfoSearchRet file = files[position];
		// Channels are shown counting from 1, so channel 0 appears as 1. A selected file gets a
		// check-mark prefix.
		row.setText((file.getSelected() == 1 ? "\u2713 " : "") + mContext.getString(R.string.channel)
				+ (file.getChannel() + 1) + "   " + file.getStartTime() + " - " + file.getEndTime());
		return row;
	}
}
