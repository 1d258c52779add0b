/*
 * Shows live video from a remote recorder in one Activity, with channel buttons, PTZ controls,
 * snapshots and a path to a device list. onCreate reads the connection settings from StreamData,
 * builds an MEPlayerCore, starts the current channel into mImageView and wires every button. A
 * background thread polls the player state every 500 ms and posts it to myhandler on the main
 * thread, which updates the status bar, the play and stop buttons and the orientation, and
 * restarts or stops the player depending on the code. A second thread runs a license check and
 * ends the process when it fails. The zero-based channel lives in the static CurrentChannel and is
 * exchanged with StreamData on create, on return from the device list, on pause and on destroy.
 */
package com.RenroZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenroZa.Device.Record;
import com.Player.Core.MEPlayerCore;
import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

public class LivePreview extends Activity implements OnClickListener,
		OnTouchListener {
	private static final String LOG_TAG = "LivePreview";

	/**
	 * Request code for the device list; onActivityResult matches on it to reload the settings and
	 * restart playback.
	 */
	public static final int RESULT_MangerDeviceList = 2;
	public static final int RESULT_SNAP = 5;
	public static final int RESULT_SETTINGS = 4;
	private static final int PDBACK = 1;
	/**
	 * PTZ command codes reach MEPlayerCore.SetPtz through PTZ_List; MD_STOP is the code sent when
	 * a PTZ button is released.
	 */
	public static final byte ACTION_ZOOMReduce = 5;
	public static final byte ACTION_ZOOMADD = 6;
	public static final byte ACTION_FOCUSADD = 7;
	public static final byte ACTION_FOCUSReduce = 8;
	
	public static final byte ACTION_Circle_Add = 13;
	public static final byte ACTION_Circle_Reduce = 14;

	public static final byte MD_STOP = 0;
	public static final byte MD_UP = 9;
	public static final byte MD_DOWN = 10;
	public static final byte MD_LEFT = 11;
	public static final byte MD_RIGHT = 12;
	
	public static String DEF_ADDRESS = "dvr-demo.example";

	
	/**
	 * Zero-based, while the buttons show it plus one, so channel 0 is labelled "1".
	 */
	public static short CurrentChannel = 0;

	public static MEPlayerCore mPlayerCore=null;
	private ImageButton mPlay;
	private ImageButton mStop;
	private ImageButton mSnap;
	private ImageButton mSettings;
	private ImageButton mGroup;
	private ImageButton mGroup_Back;
	private TextView mTitle;
	private LinearLayout mTtileLinear;
	private LinearLayout mCLinear;
	private LinearLayout mPlayLinear;
	private LinearLayout mStatusLinear;
	public ImageView mImageView;
	public TextView mStatusBar;

	/**
	 * While false, onCreate hides the ad view, and the same flag is passed to the player.
	 */
	public boolean BADviewEnable = false;
	private AdView adView;
	public String CompanyID="60B28CC3B6F0125F";
	private FrameLayout FramePtz;
	
	// P2P company identities
	static final String OWSP_KANGTOP_P2P_COMPANY_IDENTITY = "84389BBE7DF3F074";

	static final String OWSP_RAYSHARP_P2P_COMPANY_IDENTITY = "C820E379BAF5B8EA";
	static final String OWSP_NEWRAYSHARP_P2P_COMPANY_IDENTITY = "B0F33B739DE76D79";

	static final String OWSP_HBGK_P2P_COMPANY_IDENTITY = "95F3E43B01FB1C4D";

	static final String OWSP_HHDIGITAL_P2P_COMPANY_IDENTITY = "F4CD4AC5D08C6D20";

	static final String OWSP_SZSTREAMING_P2P_COMPANY_IDENTITY = "60B28CC3B6F0125F";

	static final String OWSP_XIONGMAI_P2P_COMPANY_IDENTITY = "12BC932C3BE2C0CF";

	static final String OWSP_AEBELL_P2P_COMPANY_IDENTITY = "A83AEEB4C0ABD55B";

	static final String OWSP_JINGHUI_P2P_COMPANY_IDENTITY = "6A696E67687569FF";

	/**
	 * Index i here pairs with IButtonPtz_List[i]: ch1 sends MD_UP (9), and ch10 sends
	 * ACTION_Circle_Reduce (14).
	 */
	private int[] PTZ_List = new int[] {
			MD_UP, MD_DOWN, MD_LEFT, MD_RIGHT, 
			ACTION_ZOOMADD, ACTION_ZOOMReduce, 
			ACTION_FOCUSADD, ACTION_FOCUSReduce,
			ACTION_Circle_Add,ACTION_Circle_Reduce
			};

	private int[] IButtonPtz_List = { 
			R.id.ch1, R.id.ch2, R.id.ch3, R.id.ch4, R.id.ch5,
			R.id.ch6, R.id.ch7, R.id.ch8, R.id.ch9, R.id.ch10 
			};

	/**
	 * The first ChannelNumEveryGroup entries are channel buttons; with 8 per group, ch19 (index 8)
	 * toggles the PTZ panel and ch20 (index 9) shows the next group.
	 */
	private int[] IButton_List = {
			R.id.ch11, R.id.ch12, R.id.ch13, R.id.ch14, R.id.ch15, 
			R.id.ch16, R.id.ch17, R.id.ch18, R.id.ch19, R.id.ch20, 			
			};
	
	/**
	 * Zero-based index of the group shown; with GroupNum 2 and 8 channels per group, the buttons
	 * can show channels 1 to 16.
	 */
	int mGroupNbr = 0;
	int GroupNum = 2;
	int ChannelNumEveryGroup = 8;

	private Button[] mCHPtz = new Button[10];
	/**
	 * Two slots past the channel buttons hold the PTZ toggle and next-group buttons.
	 */
	private Button[] mCHChanel = new Button[ChannelNumEveryGroup+2];		
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;

	private Handler myhandler = null;
	/**
	 * Loop flag of the polling thread; the back key and a failed license check clear it.
	 */
	private boolean ThreadisTrue = false;

	int screenWidth = 0;
	int screenHeight = 0;

	/**
	 * While false, the polling thread keeps running but posts nothing; it is false while the
	 * device list is open.
	 */
	public boolean IsinPlayerView = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Playback state 1 switches to sensor orientation and state 2 returns to portrait, so a
		// stopped player is always shown upright.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.livepreview);
		mPlay = (ImageButton) findViewById(R.id.play);
		mStop = (ImageButton) findViewById(R.id.stop);
		mSnap = (ImageButton) findViewById(R.id.snap);
		mSettings = (ImageButton) findViewById(R.id.settings);
		mGroup = (ImageButton) findViewById(R.id.group);
		mGroup_Back = (ImageButton) findViewById(R.id.group1);
		mTitle = (TextView) findViewById(R.id.maintitlebar);
		mTtileLinear = (LinearLayout) findViewById(R.id.titilelinear);
		mCLinear = (LinearLayout) findViewById(R.id.controllinear);
		mPlayLinear = (LinearLayout) findViewById(R.id.playerlinear);
		mStatusLinear = (LinearLayout) findViewById(R.id.StatusLinear);
		mImageView = (ImageView) findViewById(R.id.imageview);
		mStatusBar = (TextView) findViewById(R.id.statusbar);
		mStatusBar.setText("v" + StreamData.versionName);
		adView = (AdView) findViewById(R.id.ad);
		if (adView != null && BADviewEnable == false) {
			adView.setVisibility(View.GONE);
		}

		FramePtz = (FrameLayout) findViewById(R.id.framePtz);
		
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// The screen size is used only by onTouch, to choose smaller text on a 240x320 display.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the screen stays on only while this
		// activity is in front.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock"); 
		
		// Touch rather than click listeners, so a press can start a PTZ move and the release can
		// stop it.
		for (int i = 0; i < 10; i++) {
			mCHPtz[i] = (Button) findViewById(IButtonPtz_List[i]);
			mCHPtz[i].setOnTouchListener(this);
		}
		
		for (int i = 0; i < ChannelNumEveryGroup; i++) {
			mCHChanel[i] = (Button) findViewById(IButton_List[i]);
			mCHChanel[i].setText(String.valueOf(i + 1));
			mCHChanel[i].setOnTouchListener(this);
		}

		mCHChanel[ChannelNumEveryGroup] = (Button) findViewById(IButton_List[ChannelNumEveryGroup]);// PTZ
		mCHChanel[ChannelNumEveryGroup+1] = (Button) findViewById(IButton_List[ChannelNumEveryGroup+1]);
		
		StreamData.mContext = this;
		if (mTitle != null)
			mTitle.setText(StreamData.SHOWNAME);

		// Set before the polling thread starts, or its loop would end at once.
		ThreadisTrue = true;

		mGroupNbr = 0;
		mCHChanel[0].setBackgroundResource(R.drawable.ch11_1);
		// no.1 channel
		CurrentChannel = (short) StreamData.CurrentChannel;
		// Example: StreamData.CurrentChannel 10 gives group 1, so the buttons read 9 to 16 and
		// button index 2, labelled 11, is highlighted.
		mGroupNbr = CurrentChannel / ChannelNumEveryGroup;
		for (int ii = 0; ii < ChannelNumEveryGroup; ii++) {
			int ActiveChannel = ChannelNumEveryGroup*mGroupNbr + ii;
			mCHChanel[ii].setText(String.valueOf(ActiveChannel + 1));
			mCHChanel[ii].setBackgroundResource(R.drawable.ch11_0);
			if (ii == CurrentChannel%ChannelNumEveryGroup) {
				mCHChanel[ii].setBackgroundResource(R.drawable.ch11_1);
			}
		}
	
		// install SDK
		mPlayerCore = new MEPlayerCore(this);
		
		// Integer.parseInt throws NumberFormatException if PORT is not numeric, which would end
		// onCreate here.
		mPlayerCore.InitParam(StreamData.ADDRESS, Integer.parseInt(StreamData.PORT),StreamData.USERID, StreamData.PASSWORD);
		mPlayerCore.SetBADviewEnable(BADviewEnable);
		mPlayerCore.SetCompanyIdentity(CompanyID);
		// Playback starts on its own only when an address is stored.
		if (!"".equals(StreamData.ADDRESS)) {
			mPlayerCore.Player_Start(CurrentChannel, mImageView);
		}

		
		mSettings.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent DeviceListview = new Intent();
				DeviceListview.setClass(LivePreview.this, DeviceList.class);
				
				// The player is stopped only if playing (state 1); polling is paused before the
				// device list opens, and onActivityResult turns it back on.
				if (mPlayerCore.GetPlayerState() == 1)
				{
					mPlayerCore.Player_Stop();
				}
				IsinPlayerView = false;
				mPlayerCore.SetIsinPlayerView(IsinPlayerView);//Pause or Stop the Get Pthread
				LivePreview.this.startActivityForResult(DeviceListview,
						LivePreview.RESULT_MangerDeviceList);

			}
		});

		mPlay.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Settings are read again on each press, so edits made in StreamData apply to the
				// next start.
				mPlayerCore.InitParam(StreamData.ADDRESS, Integer
						.parseInt(StreamData.PORT), StreamData.USERID,
						StreamData.PASSWORD);
				mPlayerCore.Player_Start(CurrentChannel, mImageView);
			}
		});

		mStop.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mPlayerCore.Player_Stop();
			}
		});

		if (adView != null) {

			// Tapping the ad hides it and shows the title again in its place.
			adView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					adView.setVisibility(View.GONE);
					if (mTitle != null)
						mTitle.setVisibility(View.VISIBLE);
				}
			});

			adView.setAdListener(new AdListener() {

				@Override
				public void onReceiveRefreshedAd(AdView arg0) {
					Log.d("AD", "Receive Refresh AD");
				}

				@Override
				public void onReceiveAd(AdView arg0) {
					// The title is hidden only while the ad is visible, so one of the two shows at
					// a time.
					if (adView.getVisibility() == View.VISIBLE) {
						if (mTitle != null)
							mTitle.setVisibility(View.GONE);
					}
					Log.d("AD", "Receive AD");
				}

				@Override
				public void onFailedToReceiveRefreshedAd(AdView arg0) {
					Log.d("AD", " failed to refrewsh Receive AD");
				}

				@Override
				public void onFailedToReceiveAd(AdView arg0) {
					Log.d("AD", " failed to  Receive AD");
				}
			});
		}

		mSnap.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A snapshot is requested only while playing and with external storage mounted;
				// SetSnapPicture(true) asks the player to save the next picture.
				if (GetPlayerState() == 1) {
					String sDStateString = android.os.Environment.getExternalStorageState();
				 
					if(sDStateString.equals(android.os.Environment.MEDIA_MOUNTED)){
						mPlayerCore.SetSnapPicture(true);
						Toast toast = Toast.makeText(LivePreview.this,R. string.savetips, 
									Toast.LENGTH_SHORT);
						toast.show();
					}else{
						Toast toast = Toast.makeText(LivePreview.this, R.string.NoSdcard, 
							Toast.LENGTH_SHORT);
						toast.show();
					}  
				} else {
					Toast toast = Toast.makeText(LivePreview.this,R.string.nopictips, 
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		
		// Next group: relabel the channel buttons
		mCHChanel[ChannelNumEveryGroup+1].setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The loop only finds the index equal to mGroupNbr, then advances once and
				// returns, so each press moves one group forward.
				for (int iii = 0; iii < GroupNum; iii++) {
					if (GroupNum == 1) {
						mGroupNbr = 0;
					}
					if (iii == mGroupNbr) {
						// With GroupNum 2, group 0 becomes 1 and group 1 wraps back to 0.
						mGroupNbr = (mGroupNbr+1)%GroupNum;
						if(mGroupNbr>(GroupNum-1)){
							mGroupNbr = 0;
						}
						for (int ii = 0; ii < ChannelNumEveryGroup; ii++) {
							mCHChanel[ii].setText(String
									.valueOf(mGroupNbr * ChannelNumEveryGroup	+ ii + 1));
							mCHChanel[ii].setBackgroundResource(R.drawable.ch11_0);
							// The highlight returns only when the group shown holds
							// CurrentChannel; otherwise every button shows as unselected.
							if (mGroupNbr == CurrentChannel/ ChannelNumEveryGroup 
									&& ii ==  (CurrentChannel%ChannelNumEveryGroup)) {
								mCHChanel[ii].setBackgroundResource(R.drawable.ch11_1);
							}
						}							
						return;
					} else {
						continue;
					}
				}
			}
		});
		
		// PTZ
		mCHChanel[ChannelNumEveryGroup].setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each press flips the PTZ panel between visible and gone.
				if (FramePtz.getVisibility() != View.VISIBLE) {
					FramePtz.setVisibility(View.VISIBLE);
				}else{
					FramePtz.setVisibility(View.GONE);
				}
			}
		});		

		mGroup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The next group, as the next-group button shows it.
				mCHChanel[ChannelNumEveryGroup+1].performClick();
			}
		});
		

		// The back-group button may be absent from the layout, hence the null check.
		if (mGroup_Back != null) {
			mGroup_Back.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					for (int iii = 0; iii < GroupNum; iii++) {
						if (GroupNum == 1) {
							mGroupNbr = 0;
						}
						if (iii == mGroupNbr) {
							// group
							mGroupNbr = (mGroupNbr-1)%GroupNum;
							// From group 0, (0 - 1) % 2 is -1 in Java, so this wraps to GroupNum -
							// 1, group 1.
							if(mGroupNbr<0){
								mGroupNbr = GroupNum - 1;
							}
							// Relabels the buttons as the next-group button does.
							for (int ii = 0; ii < ChannelNumEveryGroup; ii++) {
								mCHChanel[ii].setText(String.valueOf(mGroupNbr * ChannelNumEveryGroup + ii + 1));
								mCHChanel[ii].setBackgroundResource(R.drawable.ch11_0);
								if (mGroupNbr == CurrentChannel / ChannelNumEveryGroup
										&& ii == CurrentChannel % ChannelNumEveryGroup) {
									mCHChanel[ii].setBackgroundResource(R.drawable.ch11_1);
								}
							}
							return;
						} else {
							continue;
						}
					}
				}
			});	
		}

		// Handles the player state codes posted by GetPlayerStateThread
		myhandler = new Handler() {
			// Created on the main thread in onCreate, so view updates here are allowed. Codes 3,
			// -9, -10 and -11 reconnect by a stop then a start; login and rights failures show a
			// dialog and stop; codes 1 and 2 switch the play and stop buttons and the orientation.
			public void handleMessage(Message msg) {
				int ret = msg.what;
				if (ret == 3) {
					Log.e("Reconect", "SDKError.Statue_ConnectFail");
					
					mStatusBar.setText(R.string.connectserverfail);
					mPlay.setVisibility(View.VISIBLE);
					mStop.setVisibility(View.GONE);
					
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel, mImageView);

				} else if (ret == -9) {
					Log.e("Reconect", "SDKError.Exception_ERRO");
					mStatusBar.setText(R.string.networkerro);
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel, mImageView);

				} else if (ret == -10) {

					mStatusBar.setText(R.string.noresponse);
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel, mImageView);

				} else if (msg.what == -11) {
					Log.e("Reconect", "SDKError.Exception_ERRO");
					mStatusBar.setText(R.string.networkerro);
					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel, mImageView);

				} else if (msg.what == -15) {
					Log.e("Reconect", "SDKError.Statue_RecordFileOver");
					mPlayerCore.Player_Stop();

				} else if (msg.what == 6) {
					Log.e("Reconect", "SDKError.Statue_PAUSE");
					mStatusBar.setText(R.string.paused);

				} else if (ret == 1) {
					mStatusBar.setText(R.string.play);
					mPlay.setVisibility(View.GONE);
					mStop.setVisibility(View.VISIBLE);
					// While playing, turning the device to landscape lets onConfigurationChanged
					// hide the controls around the video.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR );
					
				} else if (ret == -1) {
					mStatusBar.setText(R.string.passworderro);
					openOptionsDialog(getResources().getString(R.string.passworderro));
					mPlayerCore.Player_Stop();

				} else if (ret == -2) {
					mStatusBar.setText(R.string.usererro);
					openOptionsDialog(getResources().getString(R.string.usererro));
					mPlayerCore.Player_Stop();

				} else if (ret == -3) {
					openOptionsDialog(getResources().getString(R.string.loginfail));
					mPlayerCore.Player_Stop();
				} else if (ret == -5) {
					mStatusBar.setText("Locked user!");
					mPlayerCore.Player_Stop();
				} else if (ret == -16) {
					openOptionsDialog(getResources().getString(R.string.havenorighterro));
					mPlayerCore.Player_Stop();
				} else if (ret == -14) {
					openOptionsDialog(getResources().getString(R.string.maxusererro));
					mPlayerCore.Player_Stop();
				} else if (ret == 4) {
					mStatusBar.setText(R.string.connectserver);
				} else if (ret == 5) {
					mStatusBar.setText(R.string.connectserversucess);
				} else if (ret == -12) {
					openOptionsDialog(getResources().getString(R.string.invaliddevice));
					mPlayerCore.Player_Stop();

				} else if (ret == -13) {
					openOptionsDialog(getResources().getString(R.string.Maxchannel));
					mPlayerCore.Player_Stop();
				}else if (ret == 2) {
					mStatusBar.setText(R.string.stop);	
					mPlay.setVisibility(View.VISIBLE);
					mStop.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				super.handleMessage(msg);
			}
		};

		Thread ThreadGetStatu = new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				GetPlayerStateThread();

			}

		});
		// One step below normal priority, so the polling thread yields to the UI.
		ThreadGetStatu.setPriority(Thread.NORM_PRIORITY - 1);
		ThreadGetStatu.start();
		// Kill the app if the P2P license check fails
		Thread ThreadGetP2plicense = new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				// Runs beside playback; a negative result stops polling and the player, then ends
				// the whole process.
				int ret=P2plicense.Getp2pLicense();
				if(ret<0){
					ThreadisTrue = false;
					mPlayerCore.Player_Stop();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}		
		});
		ThreadGetP2plicense.start();
	}

	
	@Override								    
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		// The result code is not checked, so any return from the device list reloads the settings
		// and restarts playback.
		if(RESULT_MangerDeviceList == requestCode){
			if(mTitle != null)
				mTitle.setText(StreamData.SHOWNAME);

			// Posting is re-enabled before the restart, so the states of the new connection reach
			// myhandler.
			IsinPlayerView = true;
			mPlayerCore.SetIsinPlayerView(IsinPlayerView);

			CurrentChannel = (short) StreamData.CurrentChannel;
			mGroupNbr = CurrentChannel / ChannelNumEveryGroup;
			// Same relabel as in onCreate: the group holding CurrentChannel is shown and its
			// button highlighted.
			for (int ii = 0; ii <ChannelNumEveryGroup; ii++) {// 0-7
				int ActiveChannel = ChannelNumEveryGroup*mGroupNbr + ii;
				mCHChanel[ii].setText(String.valueOf(ActiveChannel + 1));
				mCHChanel[ii].setBackgroundResource(R.drawable.ch11_0);
				
				if (ii == CurrentChannel%ChannelNumEveryGroup) {
					mCHChanel[ii].setBackgroundResource(R.drawable.ch11_1);
					
				}
			}
					
			
			mPlayerCore.InitParam(StreamData.ADDRESS, Integer.parseInt(StreamData.PORT),
					StreamData.USERID, StreamData.PASSWORD);
			
			mPlayerCore.Player_Start(CurrentChannel, mImageView);
			return;
		}
		
		
		// A snapshot result is only logged.
		if (RESULT_SNAP == requestCode) {
			Log.i(LOG_TAG, "RESULT_SNAP");
		}
	
	}
	
	/**
	 * Empty; each button has its own listener, and touches go through onTouch.
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns true for channel buttons, consuming the event, and false for the others so their
	 * normal handling continues.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// The state is read once per event, before any start this call may trigger.
		int ret=GetPlayerState();
		
		for (int i = 0; i < ChannelNumEveryGroup; i++) {
			
			if (v == mCHChanel[i]) {
				// Example: group 1 and button index 2 give channel 10, shown as "11".
				int SelectChanel = i+mGroupNbr*ChannelNumEveryGroup;
				// Touch events of every action reach this code, not only presses. The first event
				// on a new channel switches it; a press on the same channel restarts only if the
				// player is not in state 1, and the moves and release after it never do.
				if (CurrentChannel != SelectChanel) {
					CurrentChannel = (short) SelectChanel;
					mPlayerCore.Player_Start(CurrentChannel, mImageView);
				} else {
					CurrentChannel = (short) SelectChanel;
					if (ret != 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
						mPlayerCore.Player_Start(CurrentChannel, mImageView);
					}
				}
				
				// The button is enlarged while held and restored on release.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCHChanel[i].setBackgroundResource(R.drawable.ch11_1h);
					// On a 240x320 screen the text is 22 while held and 16 after release; other
					// screens use 30 and 22.
					if(screenHeight==320&&screenWidth==240){//QVGA
						mCHChanel[i].setTextSize(22);
					}else{//other size
						mCHChanel[i].setTextSize(30);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mCHChanel[i].setBackgroundResource(R.drawable.ch11_1);
					if(screenHeight==320&&screenWidth==240){//QVGA
						mCHChanel[i].setTextSize(16);
					}else{//other size
						mCHChanel[i].setTextSize(22);
					}
				}

				// Only the touched button keeps a highlight.
				for (int ii = 0; ii < ChannelNumEveryGroup; ii++) {
					if (ii != i) {
						mCHChanel[ii].setBackgroundResource(R.drawable.ch11_0);
					}
				}
				
				return true;
			}
		}
		
		// PTZ buttons only work while playing
		if(ret==1){
			for (int i = 0; i < 10; i++) {
				if (v == mCHPtz[i]) {
					// A press sends PTZ_List[i] and then sleeps 200 ms on the calling thread; the
					// release sends MD_STOP, so the camera moves only while the button is held.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mPlayerCore.SetPtz( PTZ_List[i]);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.w("test", "ptzcode is "+PTZ_List[i]);
						break;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						mPlayerCore.SetPtz(MD_STOP);
						Log.w("test", "STOP");

						break;
					}
				}

			}
		}
		
		return false;
	}
		

	/**
	 * Returns 0 without a player, which no caller treats as playing.
	 */
	public int GetPlayerState() {
		if (mPlayerCore != null) {
			return mPlayerCore.GetPlayerState();
		}
		return 0;
	}

	// Polls the player state every 500 ms and posts it to myhandler
	public void GetPlayerStateThread() {
		// The state is posted on every tick even when unchanged; any exception, including an
		// interrupt during sleep, ends polling after the stack trace.
		try {
			int ret = 0;
			Log.i("GetPlayerStateThread first", "player statu is:");
			while (ThreadisTrue) {
				if (IsinPlayerView == true) {
					ret = GetPlayerState();
					Log.i("GetPlayerStateThread", "player statu is:" + ret);
					Message message = new Message();
					message.what = ret;
					myhandler.sendMessage(message);
				}
				Thread.sleep(500);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/* newConfig.orientation
		* 1:PORTRAIT		
		* 2:LANDSCAPE		
		*/
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape leaves only the video, stretched with FIT_XY; portrait brings the bars
			// back, with FIT_CENTER keeping the aspect ratio.
			mStatusLinear.setVisibility(View.GONE);
			if (mTtileLinear != null)
				mTtileLinear.setVisibility(View.GONE);
			mCLinear.setVisibility(View.GONE);
			mPlayLinear.setVisibility(View.GONE);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			mStatusLinear.setVisibility(View.VISIBLE);
			if (mTtileLinear != null)
				mTtileLinear.setVisibility(View.VISIBLE);
			mCLinear.setVisibility(View.VISIBLE);
			mPlayLinear.setVisibility(View.VISIBLE);
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {

		// Saved so that onDestroy and the next start pick up the channel last shown.
		StreamData.CurrentChannel = CurrentChannel;
		wakeLock.release(); 
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Shows the PDBACK progress dialog, then stops the player off the main thread; returning
	    // true stops the default back handling from finishing at once.
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
			showDialog(PDBACK);
			backActivity();
			return true;
	    }
	    return super.onKeyDown(keyCode, event);
	 }
	
	// Stops the player on a background thread, then finishes
	private void backActivity() {
		// Polling ends first, so no state is posted while the player is stopping.
		ThreadisTrue = false;
		Thread t = new Thread(backThread);
       	t.start();   	
	}
	
	/**
	 * Player_Stop runs on this worker thread; backHandler then dismisses the dialog and finishes
	 * on the main thread.
	 */
	private Runnable backThread = new Runnable(){
		public void run() {
			if(mPlayerCore != null){
				mPlayerCore.Player_Stop(); 
			}
			backHandler.sendEmptyMessage(1);
	   	}
	    };
	
	/**
	 * Built while the activity is constructed, on the main thread, so dismissDialog and finish run
	 * there.
	 */
	private Handler backHandler = new Handler(){
		public void handleMessage(Message msg) {
			dismissDialog(PDBACK);
			LivePreview.this.finish();
	   		super.handleMessage(msg);
	   	}
	 };
	
	@Override
	protected void onDestroy() {
		// Replaces the playback record list with one Record built from the current connection
		// settings and the channel that onPause saved.
		StreamData.myPlaybacksRecList.clear();  
		StreamData.myPlaybacksRecList.add(new Record(0,StreamData.ADDRESS,
				StreamData.PORT,StreamData.SHOWNAME,StreamData.USERID,
				StreamData.PASSWORD,StreamData.MaxChannel,String.valueOf(StreamData.CurrentChannel))); 
		mPlayerCore.Player_Stop(); 
		super.onDestroy();
	}

	// AlertDialog
	private void openOptionsDialog(String MessageTip) {
		// The OK button does nothing beyond closing the dialog.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.message))
				.setMessage(MessageTip)
				.setPositiveButton(
						getResources().getString(R.string.Okao),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch (id) {
				case PDBACK:
					ProgressDialog pd = new ProgressDialog(this);
					// Not cancelable and indeterminate, so it stays up until backHandler dismisses
					// it.
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					dialog = pd;
					break;
				default:
					dialog =  super.onCreateDialog(id);
			}
			
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the release in onPause.
		wakeLock.acquire();
	}
}
