/*
 * Lets the user pick a saved device, record type, channel, one day and a start and end time,
 * searches that device for recordings on a background thread, and lists the results. The spinner
 * and picker listeners write their choices into one shared TLV_SearchRequest, and Search checks
 * the times, opens a new SearchRecordSource, shows a progress dialog and starts the videoLoading
 * thread. That thread polls the source and posts VIDEO_OK or VIDEO_ERROR to mHandler, which fills
 * the list, shows the count and stops the source on the UI thread. Tapping a result copies it and
 * the device's connection details into StreamData.VODPlayInfo and opens VodPreview.
 */
package com.RenroZa;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.RenroZa.Device.Record;
import com.SearchSource.FileInfoSearchRet;
import com.SearchSource.SearchRecordSource;
import com.SearchSource.TLV_SearchRequest;

import java.util.Calendar;
import java.util.Date;

public class VideoSearch extends Activity implements OnItemClickListener,OnClickListener {
	
	private ListView lvResult;
	
	private Spinner spDevice, spVideoType, spChannel;
	
	private Button btnSearch, btnDate, btnStart, btnEnd, back;

	/**
	 * Times of day for the search window; CheckTime compares them as minutes since midnight, and
	 * InitView sets them to run from 00:00 to the current time.
	 */
	private int startHour = 0, startMinute = 0, endHour = 0, endMinute = 0;
	
	/**
	 * Shown as year-month-day with no zero padding and a 1-based month.
	 */
	private String owspDate;
	
	private LinearLayout layoutSearchSettings;
	
	private Button mVisibility;
	
	private TextView tvCount;
	
	private Context mContext;
	
	private SearchAdapter searchAdapter = null;
	
	/**
	 * Written by the loading thread and read on the UI thread only after a handler message
	 * arrives.
	 */
	private FileInfoSearchRet recordVideoArray[];
	
	/**
	 * One request reused by every search; each listener overwrites only its own field.
	 */
	private TLV_SearchRequest search = new TLV_SearchRequest();
	
	private Handler mHandler;
	
	/**
	 * Also the dialog id that showDialog and onCreateDialog use for the progress dialog.
	 */
	private static final int PDLOADING = 1;
	
	private static final int VIDEO_OK = 2;
	
	private static final int VIDEO_ERROR = 3;
	
	/**
	 * Replaced on every Search and stopped by the handler once each search ends.
	 */
	private SearchRecordSource SearchSource;
	
	private String address, username, password;
	
	private int port;
	
	/**
	 * Result count from the source; getIndex turns -1 into 0.
	 */
	private int index;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.search);
		mContext = this;
		InitView();
	}
	
	public void InitView(){
		setSpinners();
		tvCount = (TextView)findViewById(R.id.tvCount);
		tvCount.setText(String.valueOf(0));
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		layoutSearchSettings = (LinearLayout)findViewById(R.id.layout_searchsettings);
		mVisibility = (Button)findViewById(R.id.searchSettingsVisibility);
		mVisibility.setOnClickListener(this);
		lvResult = (ListView)findViewById(R.id.lvResult);
		lvResult.setOnItemClickListener(this);
		btnDate = (Button)findViewById(R.id.btnDate);
		btnDate.setOnClickListener(this);
		btnStart = (Button)findViewById(R.id.btnStart);
		btnStart.setOnClickListener(this);
		btnEnd = (Button)findViewById(R.id.btnEnd);
		btnEnd.setOnClickListener(this);
		back = (Button)findViewById(R.id.back);
		back.setOnClickListener(this);
		Date date=new Date();
    	//将Date类型转换Calendar类型.
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
		// Calendar.MONTH counts from 0, so March comes back as 2 and is written as "3".
		owspDate = new StringBuilder().append(c.get(Calendar.YEAR))
		.append("-").append(c.get(Calendar.MONTH)+1).append("-").append(c.get(Calendar.DAY_OF_MONTH)).toString();
		// Start and end date are the same day, so a search covers one calendar day.
		search.setStartDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
		search.setEndDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
		btnDate.setText(owspDate);
		// Minutes are not padded, so 9:05 shows as "9:5".
		String endStr = new StringBuilder().append(c.get(Calendar.HOUR_OF_DAY))
		.append(":").append(c.get(Calendar.MINUTE)).toString();
		startHour = 0;
		startMinute = 0;
		endHour = c.get(Calendar.HOUR_OF_DAY);
		endMinute = c.get(Calendar.MINUTE);
		btnStart.setText("00:00");
		btnEnd.setText(endStr);
		// Created on the UI thread, so handleMessage runs there even though the loading thread
		// posts the messages.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				if(VIDEO_OK == msg.what){
					searchAdapter = new SearchAdapter(VideoSearch.this,recordVideoArray);
					lvResult.setAdapter(searchAdapter);
					dismissDialog(PDLOADING);
				}else if(VIDEO_ERROR == msg.what){
					dismissDialog(PDLOADING);
					// On error the list is cleared with an empty array, so list positions never
					// point past the array, and the count with it.
					recordVideoArray = new FileInfoSearchRet[0];
					index = 0;
					searchAdapter = new SearchAdapter(VideoSearch.this,recordVideoArray);
					lvResult.setAdapter(searchAdapter);
					Toast.makeText(mContext, R.string.error_video, Toast.LENGTH_SHORT).show();
				}
				// Runs after both outcomes, so the count always matches the list just set.
				tvCount.setText(String.valueOf(getIndex()));
				SearchSource.Source_Stop();
				super.handleMessage(msg);
			}			
		};
	}
	
	/**设置Spinner控件
	 * 
	 */
	private void setSpinners(){
		spVideoType = (Spinner)findViewById(R.id.spVideoType);
		spVideoType.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner spinner = (Spinner)parent;
				// Spinner positions start at 0 and file types at 1, so position 2 becomes type 3.
				search.setFiletype((byte)(spinner.getSelectedItemPosition()+1));
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		spVideoType.setSelection(2);
		// Written directly as well, so the request holds type 3 even before the selection listener
		// runs.
		search.setFiletype((byte) 3);
		spChannel = (Spinner)findViewById(R.id.spChannel);
		spChannel.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// One bit per channel, so one channel is searched at a time: position 0 gives mask
				// 1, position 3 gives mask 8.
				search.setChannelMask32(1<<position);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		spDevice = (Spinner)findViewById(R.id.spDevice);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// With no saved devices the device spinner gets no adapter, and address, port and the
		// credentials stay unset.
		if(StreamData.myHistoryRecList.size() > 0){
			Record record;
			int end = StreamData.myHistoryRecList.size();
			for(int i = 0; i < end; i++){
				record = StreamData.myHistoryRecList.get(i);
				adapter.add(record.getSn());
			}
			spDevice.setAdapter(adapter);
			spDevice.setOnItemSelectedListener(new OnItemSelectedListener(){

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Positions match the list indexes because the serial numbers were added in
					// list order.
					Record record = StreamData.myHistoryRecList.get(position);
					address = record.getAd();
					// Integer.parseInt throws NumberFormatException if the stored port is not a
					// number.
					port = Integer.parseInt(record.getPt());
					username = record.getUn();
					password = record.getPw();
					ArrayAdapter<String> adapterChannel = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_item);
					adapterChannel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Each device selection rebuilds the channel list with one label per channel,
					// from 1 up to the stored count.
					int end = Integer.parseInt(record.getMC());
					for(int i = 0; i < end; i++){
						adapterChannel.add(getString(R.string.channel)+(i+1));
					}
					spChannel.setAdapter(adapterChannel);
				}

				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}	
	}
	
	/**
	 * 判断开始时间和结束时间的输入是否合法
	 * 合法为true,否则为false
	 */
	private boolean CheckTime(){
		// For example 8:30 gives 510 and 9:00 gives 540, so the check passes; equal times are
		// rejected.
		int start = startHour*60 + startMinute;
		int end = endHour*60 + endMinute;
		if(start < end)
			return true;
		else
			return false;
	}
	
	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.searchSettingsVisibility:
			// The toggle's state is read from its own text, so the two strings must stay
			// different.
			if(mVisibility.getText().toString().equals(getString(R.string.searchShow))){
				layoutSearchSettings.setVisibility(View.VISIBLE);
				mVisibility.setText(R.string.searchHide);
			}else{
				layoutSearchSettings.setVisibility(View.GONE);
				mVisibility.setText(R.string.searchShow);
			}
			break;
		case R.id.btnDate:
			ShowDateDialog();
			break;
		case R.id.btnStart:
			ShowTimeDialog(btnStart);
			break;
		case R.id.btnEnd:
			ShowTimeDialog(btnEnd);
			break;
		case R.id.btnSearch:
			// Clears the count and hides the settings before the new search starts.
			tvCount.setText(String.valueOf(0));
			layoutSearchSettings.setVisibility(View.GONE);
			mVisibility.setText(R.string.searchShow);
			Search();
			break;
		default:
			break;
		}
	}
	
	public class TimeCallBack implements OnTimeSetListener {
		
		/**
		 * onTimeSet compares this by reference with btnStart; any other button sets the end time.
		 */
		private Button caller;
		
		public TimeCallBack (Button caller){
			this.caller = caller;
		}
		
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if(caller == btnStart){
				startHour = hourOfDay;
				startMinute = minute;
				Log.d("startHour","startHour is"+ startHour);
			}else{
				endHour = hourOfDay;
				endMinute = minute;
			}		
			caller.setText(new StringBuilder().append(hourOfDay)
					.append(":").append(minute).toString());
		}
	}
	
	/**
	 * 选取开始或结束时间
	 */
	public void ShowTimeDialog(Button caller){
		Date date=new Date();
    	//将Date类型转换Calendar类型.
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);    	   	
    	// Opens at the current time in 24-hour mode, whichever button was pressed.
    	TimePickerDialog setTime = new TimePickerDialog(mContext, new TimeCallBack(caller), 
    			c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    	setTime.show();    	
	}
	
	public class DateCallBack implements OnDateSetListener {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear counts from 0, so 1 is added to match InitView.
			String s = new StringBuilder().append(year).append("-").append(monthOfYear+1)
			.append("-").append(dayOfMonth).toString();
			search.setStartDate(year, monthOfYear+1, dayOfMonth);
			search.setEndDate(year, monthOfYear+1, dayOfMonth);
			btnDate.setText(s);
		}
		
	}
	
	/**
	 * 日期选取
	 */
	public void ShowDateDialog(){
		Date date=new Date();
    	Calendar c = Calendar.getInstance();
    	c.setTime(date);
		DatePickerDialog setDate = new DatePickerDialog(mContext, new DateCallBack(),
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		setDate.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Refreshes the list on return from VodPreview so the selected flag set in onItemClick
		// shows.
		searchAdapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void Search(){
		// If the times are invalid, only a toast is shown and no search starts.
		if(CheckTime()){
			search.setStartTime(startHour, startMinute);
			search.setEndTime(endHour, endMinute);
			// The address and port come from the last device chosen in spDevice.
			SearchSource = new SearchRecordSource(address, port);
			showDialog(PDLOADING);
			Thread t = new Thread(videoLoading);
			t.start();
		}else{
			Toast.makeText(mContext, R.string.error_time, Toast.LENGTH_SHORT).show();
		}		
	}
	
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		if(PDLOADING == id){
			ProgressDialog pd = new ProgressDialog(mContext);
			pd.setTitle(getString(R.string.message));
			pd.setMessage(getString(R.string.searching));
			// Not cancelable, so the dialog stays until the handler dismisses it.
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			dialog = pd;
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Starts the search, then polls the source every 300 ms until the last reported entry is
	 * filled, the array is missing, or the attempts run out.
	 */
	private Runnable videoLoading = new Runnable(){
		
		public void run() {
			try{
				int tryindex = 0;
				boolean flag = SearchSource.Source_Start(search);
				if(flag){
					// tryindex goes from 1 to 151 before the while test fails, so there are 151
					// checks and about 45 seconds of sleep.
					do {
						tryindex = tryindex + 1;
		            	index = SearchSource.getIndex();
		            	recordVideoArray = SearchSource.getRecordVideoArray();
		            	// A null array ends the search at once as an error.
		            	if (recordVideoArray == null) {
		        			mHandler.sendEmptyMessage(VIDEO_ERROR);
		        			return;
		    			}
		            	
		            	// Done when the last reported slot is filled, so an index of 5 checks
		            	// element 4; a count that stays 0 polls until the timeout and ends as an
		            	// error.
		            	if ((index > 0) && (recordVideoArray[index - 1] != null)) {
		            		mHandler.sendEmptyMessage(VIDEO_OK);
		            		return;
		            	}
		            	Thread.sleep(300);
		            } while (tryindex <= 150);
					mHandler.sendEmptyMessage(VIDEO_ERROR);
				}else{
					mHandler.sendEmptyMessage(VIDEO_ERROR);
				}
			}catch(Exception e){
				// Any exception, including an interrupted sleep, is reported to the handler as an
				// error.
				e.printStackTrace();
				mHandler.sendEmptyMessage(VIDEO_ERROR);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The flag is set before cloning, so both the list item and the copy passed on carry it.
		recordVideoArray[position].setSelected(1);
		StreamData.VODPlayInfo.setFileInfoSearchRet((FileInfoSearchRet) recordVideoArray[position].clone());
		StreamData.VODPlayInfo.setAddress(address);
		StreamData.VODPlayInfo.setPort(port);
		StreamData.VODPlayInfo.setUsername(username);
		StreamData.VODPlayInfo.setPassword(password);
		// The start date is enough because the start and end dates are always set to the same day.
		StreamData.VODPlayInfo.setDate(search.getStartDate());
		
		Intent i = new Intent();
		i.setClass(mContext, VodPreview.class);
		// onActivityResult ignores the request code and result and only refreshes the list.
		startActivityForResult(i, 0);
	}

	/**
	 * 获取结果数目
	 */
	public int getIndex() {
		// Writes 0 back into index, so later reads also see 0.
		if(index == -1){
			index = 0;
		}
		return index;
	}
}
