/*
 * Plays back a recorded video file from a remote device, using the record chosen earlier in
 * StreamData.VODPlayInfo (its start time, channel, file name, date and login). onCreate sets up an
 * MEPlayerCore that draws into an ImageView, then starts a background thread that reads the player
 * state every 500 ms and posts each code to a Handler on the main thread. That handler updates the
 * status text, the play and pause buttons, the seek bar and the time label; it restarts the player
 * on connection errors and stops it on login or permission errors. The seek bar counts seconds
 * from the start of the file: dragging it pauses playback, and releasing it seeks. Leaving the
 * screen shows a progress dialog while a worker thread stops the player, then the activity
 * finishes.
 */
package com.RenroZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Player.Core.MEPlayerCore;
import com.Player.Source.Utility;
import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

public class VodPreview extends Activity{

	static final String OWSP_HHDIGITAL_P2P_COMPANY_IDENTITY      = "F4CD4AC5D08C6D20";
	static final String OWSP_AEBELL_P2P_COMPANY_IDENTITY = "A83AEEB4C0ABD55B";
	static final String OWSP_KANGTOP_P2P_COMPANY_IDENTITY        = "84389BBE7DF3F074";
	static final String OWSP_NEWRAYSHARP_P2P_COMPANY_IDENTITY    = "B0F33B739DE76D79";
	static final String OWSP_SZSTREAMING_P2P_COMPANY_IDENTITY    = "60B28CC3B6F0125F";
	static final String OWSP_HBGK_P2P_COMPANY_IDENTITY           = "95F3E43B01FB1C4D";
	static final String OWSP_RAYSHARP_P2P_COMPANY_IDENTITY		 ="C820E379BAF5B8EA";
	static final String  OWSP_JINGHUI_P2P_COMPANY_IDENTITY				="6A696E67687569FF";
	static final String  OWSP_XIONGMAI_P2P_COMPANY_IDENTITY			="12BC932C3BE2C0CF";
	
	
	
	public static String DEF_ADDRESS = "dvr-demo.example";
	/**
	 * Static, so it is shared by every instance. onCreate sets it from the chosen record, and
	 * every Player_Start call uses it.
	 */
	private static short CurrentChannel = 0;
	/**
	 * Static, and replaced on each onCreate. The polling thread, the UI handlers and the exit
	 * thread all use it.
	 */
	private static MEPlayerCore mPlayerCore = null;
	private TextView mStatusBar;
	private ImageView mImageView;
	private ImageButton back;
	private SeekBar bufferSeekBar;
	private TextView startTime;
	private TextView endTime;
	private RelativeLayout layout_buffer;
	private ImageButton mPlay;
	private ImageButton mPause;
	private AdView adView;
	/**
	 * Last position in seconds from GetCurrentPlayTime. The state handler subtracts the file's
	 * start time from it to get the offset shown on the seek bar.
	 */
	private int playTimeSev;
	/**
	 * Length of the record in seconds. It is the seek bar maximum and the offset past which
	 * playback is stopped.
	 */
	private int vodTimeSec;
	/**
	 * Start time of the record. It converts play time into an offset and is passed to
	 * SeekVideoFile when seeking.
	 */
	private Utility.Owsp_TIME owspTime;
	private TextView mTitle;
	private LinearLayout mTtileLinear;
	private LinearLayout mPlayLinear;
	private ImageButton mSnap;
	private boolean BADviewEnable= true;
	private String CompanyID = "rmvod";
	/**
	 * Built in setViews on the main thread, so handleMessage runs on the UI thread even though the
	 * polling thread posts to it.
	 */
	private Handler myhandler = null;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Loop flag for the polling thread. backActivity and onDestroy clear it.
	 */
	private boolean ThreadisTrue = false;
	private static final int PDBACK = 1;
	/**
	 * While false, the polling thread keeps looping but posts nothing. Only onCreate sets it.
	 */
	private boolean IsinPlayerView = true;
	public static final int RESULT_MangerDeviceList = 2;
	public static final int RESULT_SETTINGS = 4;
	public static final int RESULT_SNAP = 5;
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.vodpreview);
		// Copies the record's start time before setViews, which reads the record again for the
		// seek bar range.
		owspTime = new Utility.Owsp_TIME();
		owspTime.m_hour = StreamData.VODPlayInfo.getFileInfoSearchRet().getStart_hour();
		owspTime.m_minute = StreamData.VODPlayInfo.getFileInfoSearchRet().getStart_min();
		owspTime.m_second = StreamData.VODPlayInfo.getFileInfoSearchRet().getStart_sec();
		CurrentChannel = (short)StreamData.VODPlayInfo.getFileInfoSearchRet().getChannel();
		// Must run before the player starts and before the polling thread, because Player_Start
		// needs mImageView and the thread posts to myhandler.
		setViews();
		StreamData.mContext = this;
		ThreadisTrue = true;
		mPlayerCore = new MEPlayerCore(this);
		// The connection parameters must be set before Player_Start. The play button sets them
		// again before it restarts.
		mPlayerCore.InitParam(StreamData.VODPlayInfo.getAddress(),
				StreamData.VODPlayInfo.getPort(),StreamData.VODPlayInfo.getUsername(),StreamData.VODPlayInfo.getPassword());
		mPlayerCore.SetBADviewEnable(BADviewEnable);
		mPlayerCore.SetCompanyIdentity(CompanyID);
		IsinPlayerView = true;
		mPlayerCore.SetIsinPlayerView(IsinPlayerView);
		mPlayerCore.SetRecordFileName(StreamData.VODPlayInfo.getFileInfoSearchRet().getFileNameStr());
		mPlayerCore.Player_Start(CurrentChannel,mImageView);
		// Polls the player state until ThreadisTrue is cleared.
		Thread ThreadGetStatu = new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				GetPlayerStateThread();
			}
		});
		// Runs one step below normal priority, so polling yields to UI and decoding work.
		ThreadGetStatu.setPriority(Thread.NORM_PRIORITY-1);
		ThreadGetStatu.start();
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is only created here. onResume acquires it and onPause releases it, so the
		// screen stays on only while the activity is in front.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock"); 
	}
	private void setViews() {
		back = (ImageButton)findViewById(R.id.back);
		bufferSeekBar = (SeekBar)findViewById(R.id.buffer_seekbar);
		startTime = (TextView)findViewById(R.id.vodstarttime);
		endTime = (TextView)findViewById(R.id.vodendtime);
		layout_buffer = (RelativeLayout)findViewById(R.id.layout_buffer);
		mPlay = (ImageButton)findViewById(R.id.play);
		mPause = (ImageButton)findViewById(R.id.pause);
		mTitle = (TextView)findViewById(R.id.maintitlebar);
		mTtileLinear = (LinearLayout)findViewById(R.id.titilelinear);
		mPlayLinear = (LinearLayout)findViewById(R.id.playerlinear);
		mImageView = (ImageView)findViewById(R.id.imageview);
		mStatusBar = (TextView) findViewById(R.id.statusbar);
		mSnap = (ImageButton)findViewById(R.id.snap);
		adView = (AdView)findViewById(R.id.ad);
		// Reacts to the player state codes posted by GetPlayerStateThread
		myhandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				// The log tags and status strings below suggest what each code means: 1 playing, 2
				// stopped, 3 connect failed, 4 connecting, 5 connected, 6 paused; negative codes
				// are errors. A state is posted every 500 ms even when it has not changed, so each
				// branch runs again on every poll.
				int ret  =msg.what;
				if(ret ==3)
				{
					// Stops and restarts the player. While the state stays 3, this retry happens
					// on every poll.
					Log.e("Reconect","SDKError.Statue_ConnectFail");
					mStatusBar.setText(R.string.connectserverfail);
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel,mImageView);	
					//Reconect
				}
				else if(ret ==-9)
				{

					Log.e("Reconect","SDKError.Exception_ERRO");
					mStatusBar.setText(R.string.networkerro);
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel,mImageView);	
					//Reconect
				}
				else if(ret ==-10)
				{

					//Reconect
					mStatusBar.setText(R.string.noresponse);
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel,mImageView);	
				}
				else if(msg.what ==-11)
				{
					Log.e("Reconect","SDKError.Exception_ERROR");
					mStatusBar.setText(R.string.networkerro);
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel,mImageView);	

				}
				else if(msg.what ==-15)
				{
					Log.e("Reconect","SDKError.Statue_RecordFileOver");
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==6)
				{
					Log.e("Reconect","SDKError.Statue_PAUSE");
					mStatusBar.setText(R.string.paused);
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);

				}
				else if(ret == 1)
				{
					// File start as seconds of the day, e.g. 10:05:30 gives 36330.
					long TimeSec  = owspTime.m_hour*60*60+owspTime.m_minute*60+owspTime.m_second;
					bufferSeekBar.setEnabled(true);
					playTimeSev = mPlayerCore.GetCurrentPlayTime();
					// When the file starts at 00:00:00 and the reported time runs more than a
					// minute past the length, the position is treated as 0. For example, a length
					// of 600 and a reported 700 gives 0, so playback is not stopped.
					if((TimeSec==0)&&(playTimeSev>vodTimeSec+60))
					{
						playTimeSev = 0;
					}
					// Start 36330 and length 600: a reported 36900 is offset 570 and keeps
					// playing, while 36940 is offset 610 and stops the player.
					if(playTimeSev-(int)TimeSec>vodTimeSec)
					{
						// Played past the end of the record file
						mPlayerCore.Player_Stop();
					}
					else
					{
						bufferSeekBar.setProgress(playTimeSev - (int)TimeSec);	
						// The label shows the reported time of day, not the offset: 36900 is shown
						// as 10:15:00.
						long m_hour = playTimeSev/3600;
						long m_minute =  playTimeSev%3600/60;
						long m_second = playTimeSev%60;					
						Log.e("playTimeSev","playTimeSev is:"+playTimeSev);
						startTime.setText(getStartTime((int)m_hour, (int)m_minute, (int)m_second));
						mStatusBar.setText(R.string.play);
						mPlay.setVisibility(View.GONE);
						mPause.setVisibility(View.VISIBLE);
						// Rotation is allowed only while playing. The stop branch locks portrait
						// again, and onConfigurationChanged hides the controls in landscape.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
				else if(msg.what ==-1)
				{
					// Login and permission errors show a dialog and stop the player without
					// retrying.
					mStatusBar.setText(R.string.passworderro);
					openOptionsDialog(getResources().getString(R.string.passworderro));
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==-2)
				{
					mStatusBar.setText(R.string.usererro);
					openOptionsDialog(getResources().getString(R.string.usererro));
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==-3)
				{
					openOptionsDialog(getResources().getString(R.string.loginfail));
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==-5)
				{
					mStatusBar.setText("Locked user!");
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==-6)
				{
					openOptionsDialog("Server is busying now!");
					mPlayerCore.Player_Stop();
				} 
				else if(msg.what ==-16)
				{
					openOptionsDialog(getResources().getString(R.string.havenorighterro));
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==-14)
				{
					openOptionsDialog(getResources().getString(R.string.maxusererro));
					mPlayerCore.Player_Stop();
				} 
				else if(msg.what ==4)
				{
					mStatusBar.setText(R.string.connectserver);
				}
				else if(msg.what ==5)
				{
					mStatusBar.setText(R.string.connectserversucess);
				}
				else if(msg.what ==-12)
				{
					openOptionsDialog(getResources().getString(R.string.invaliddevice));
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==-13)
				{
					openOptionsDialog(getResources().getString(R.string.Maxchannel));
					mPlayerCore.Player_Stop();
				}
				else if(msg.what ==2)
				{
					mStatusBar.setText(R.string.stop);
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					bufferSeekBar.setEnabled(false);
				}
				// Any code other than playing or paused resets the stored position and the seek
				// bar to 0.
				if((ret != 1)&&(ret != 6))
				{
					playTimeSev = 0;
					bufferSeekBar.setProgress(playTimeSev);
				}
				super.handleMessage(msg);
			}
		};
		setViewsAttribute();
		setViewsEvent();
	}

	private void setViewsAttribute(){
		// The version text stays until a poll message replaces the status text.
		mStatusBar.setText("v"+StreamData.versionName);
		// The ad view is hidden only when ads are turned off.
		if((adView!=null)&&(BADviewEnable!=true))adView.setVisibility(View.GONE);
		if(mTitle!=null) mTitle.setText(R.string.vodpreview);
		vodTimeSec = StreamData.VODPlayInfo.getFileInfoSearchRet().getDifferTimeBySec();
		startTime.setText(StreamData.VODPlayInfo.getFileInfoSearchRet().getStartTime());
		endTime.setText(StreamData.VODPlayInfo.getFileInfoSearchRet().getEndTime());
		bufferSeekBar.setMax(vodTimeSec);
	}

	private void setViewsEvent(){
		mPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When paused, this resumes. Otherwise it sets the connection parameters again and
				// starts playback of the channel anew.
				if(mPlayerCore.GetPlayerState() ==6)
				{
					mPlayerCore.Player_Resume();
				}
				else
				{
					mPlayerCore.InitParam(StreamData.VODPlayInfo.getAddress(),
							StreamData.VODPlayInfo.getPort(),StreamData.VODPlayInfo.getUsername(),StreamData.VODPlayInfo.getPassword());
					mPlayerCore.Player_Start(CurrentChannel,mImageView);
				}
			}
		});

		mPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pause only takes effect while the player reports state 1.
				if(mPlayerCore.GetPlayerState() ==1)
					mPlayerCore.Player_Pause();
			}
		});
		if(adView!=null)
		{
			// Tapping the ad hides it and shows the title again. Receiving an ad hides the title
			// while the ad is visible.
			adView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					adView.setVisibility(View.GONE);
					if(mTitle!=null)mTitle.setVisibility(View.VISIBLE);
				}
			});
			adView.setAdListener(new AdListener() 
			{
				@Override
				public void onReceiveRefreshedAd(AdView arg0) {
					Log.d("AD","Receive Refresh AD");
				}

				@Override
				public void onReceiveAd(AdView arg0) {
					if((adView.getVisibility()==View.VISIBLE)&&(mTitle!=null))
					{
						mTitle.setVisibility(View.GONE);
					}
					Log.d("AD","Receive AD");
				}

				@Override
				public void onFailedToReceiveRefreshedAd(AdView arg0) {
					Log.d("AD"," failed to refrewsh Receive AD");
				}

				@Override
				public void onFailedToReceiveAd(AdView arg0) {
					Log.d("AD"," failed to  Receive AD");
				}


			});
		}
		mSnap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A snapshot needs the player in state 1 and mounted external storage.
				// SetSnapPicture only sets the request on the player core.
				if(GetPlayerState() ==1)
				{
					if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
					{
						mPlayerCore.SetSnapPicture(true);
						Toast.makeText(VodPreview.this, R.string.savetips, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(VodPreview.this, R.string.NoSdcard, Toast.LENGTH_SHORT).show();
					}

				}else
				{
					Toast.makeText(VodPreview.this, R.string.nopictips, Toast.LENGTH_SHORT).show();
				}
			}
		});
		bufferSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The progress is an offset in seconds from the file start. It is sent with the
				// record date and start time so the player can find that point.
				playTimeSev = seekBar.getProgress();
				mPlayerCore.SetCurrentPlayTime(playTimeSev);
				mPlayerCore.SeekVideoFile(StreamData.VODPlayInfo.getDate(), owspTime, playTimeSev);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Playback is paused while the thumb is being dragged.
				mPlayerCore.Player_Pause();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The exiting dialog stays up until the exit thread has stopped the player.
				showDialog(PDBACK);
				backActivity();
			}
		});
	}
	/**
	 * Returns 0 when no player exists. No branch of the state handler matches 0, apart from the
	 * seek bar reset.
	 */
	public int GetPlayerState()
	{
		if(mPlayerCore!=null)
		{
			return mPlayerCore.GetPlayerState();
		}
		else
		{
			return 0;
		}
	}
	public void GetPlayerStateThread()
	{
		try
		{
			Log.i("GetPlayerStateThread first","player statu is:");
			while(ThreadisTrue)
			{	
				if(IsinPlayerView)
				{
					int ret = GetPlayerState();
					Log.i("GetPlayerStateThread","player statu is:"+ret);
					// A new Message is sent for every poll.
					Message message = new Message();
					message.what = ret;
					myhandler.sendMessage(message);
				}
				// The loop also ends if sleep throws, for example when the thread is interrupted;
				// the exception is only printed.
				Thread.sleep(500);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape hides the seek bar, title and buttons and stretches the picture to fill the
		// screen. Portrait restores them and keeps the aspect ratio.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layout_buffer.setVisibility(View.GONE);
			if(mTtileLinear!=null) mTtileLinear.setVisibility(View.GONE);
			mPlayLinear.setVisibility(View.GONE);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}else {
			layout_buffer.setVisibility(View.VISIBLE);
			if(mTtileLinear!=null) mTtileLinear.setVisibility(View.VISIBLE);
			mPlayLinear.setVisibility(View.VISIBLE);
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bKeyDown = true;
		// The back key exits the same way as the back button. It returns true, so the default
		// handling, which would finish at once, is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(PDBACK);
			backActivity();
			bKeyDown = true;
		} else
			bKeyDown = super.onKeyDown(keyCode, event);
		return bKeyDown;
	}
	private void backActivity(){
		// The flag is cleared first so polling stops posting. Player_Stop then runs off the main
		// thread so the UI stays responsive.
		ThreadisTrue = false;
		Thread t = new Thread(backThread);
		t.start();
	}
	private Runnable backThread = new Runnable() {
		public void run() {
			mPlayerCore.Player_Stop();
			backHandler.sendEmptyMessage(1);
		}
	};
	/**
	 * Created on the main thread during construction, so dismissDialog and finish run on the UI
	 * thread.
	 */
	private Handler backHandler = new Handler() {
		public void handleMessage(Message msg) {
			dismissDialog(PDBACK);
			finish();
			super.handleMessage(msg);
		}
	};
	protected void onDestroy() {
		// Stops the player again in case the activity is destroyed without going through
		// backActivity.
		ThreadisTrue = false;
		mPlayerCore.Player_Stop();
		super.onDestroy();

	}
	/**
	 * The OK button does nothing except close the dialog.
	 */
	private void openOptionsDialog(String MessageTip)
	{
		new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.message))
		.setMessage(MessageTip)
		.setPositiveButton(getResources().getString(R.string.Okao), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}//end onClick
		}//end new DialogInterface.OnClickListener()
				)//end new setPositiveButton
				.show();
	}
	/**
	 * Builds the non-cancelable, indeterminate exiting dialog for PDBACK. Other ids are passed to
	 * the default implementation.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case PDBACK:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle(R.string.message);
			pd.setMessage(getString(R.string.exiting));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Pads each part below 10 with a leading zero, so (9, 5, 7) gives "09:05:07". Larger values
	 * are printed in full, so 100 hours gives "100".
	 */
	public String getStartTime(int hour, int min, int sec){
		String startHour = String.valueOf(hour);
		String startMin = String.valueOf(min);
		String startSec = String.valueOf(sec);
		if (hour < 10)
			startHour = "0" + startHour;
		if (min < 10)
			startMin = "0" + startMin;
		if (sec < 10)
			startSec = "0" + sec;
		return (startHour + ":" + startMin + ":" + startSec);
	}
	protected void onResume() {
		super.onResume();
		// Paired with the release in onPause.
		wakeLock.acquire();
	}

	protected  void onPause() {
		super.onPause();
		wakeLock.release();
	}
}
