/*
 * Runs a four-tile live video viewer in which each tile has its own MEPlayerCore, its own channel,
 * its own device Record and its own page of channel buttons, all held in parallel arrays indexed
 * by tile. CurrentSelectPlayer picks the tile that the play, pause, snapshot, group, channel and
 * PTZ controls act on. A background thread polls every player's state twice a second and posts one
 * Message per tile to a main-thread Handler. That Handler updates the status bar, restarts tiles
 * after network errors, stops them after login errors, and unlocks rotation while anything plays.
 * onCreate restores the four tiles from StreamData.myPlaybacksRecList, and the back key writes
 * them to the playbacks XML before finishing.
 */
package com.RenroZa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RenroZa.Device.ReadXML;
import com.RenroZa.Device.Record;
import com.RenroZa.Device.SaveRecord;
import com.Player.Core.MEPlayerCore;
import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Live4Preview extends Activity implements View.OnClickListener,View.OnTouchListener{

	static final String OWSP_AEBELL_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_1";
	static final String OWSP_HBGK_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_2";
	static final String OWSP_HHDIGITAL_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_3";
	static final String OWSP_JINGHUI_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_4";
	static final String OWSP_JIUANGD_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_5";
	static final String OWSP_KANGTOP_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_6";
	static final String OWSP_NEWRAYSHARP_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_7";
	static final String OWSP_RAYSHARP_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_8";
	static final String OWSP_SZSTREAMING_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_9";
	static final String OWSP_XIONGMAI_P2P_COMPANY_IDENTITY = "YOUR_P2P_COMPANY_IDENTITY_10";

	private LinearLayout StatuLinear,PlayFourViewLinear,TitleLinear;
	private ImageButton mPlay, mPause, mSnap, mSettings, mAbout, mGroup,mFull,
			mGroup_Back;

	public TextView mStatusBar;
	private TextView mTitle;
	private LinearLayout mCLinear, mPlayLinear;
	/**
	 * PTZ command codes in the same order as IButtonPtz_List, so the PTZ button at index i sends
	 * PTZ_List[i] while pressed.
	 */
	private int [] PTZ_List={MD_UP,MD_DOWN,MD_LEFT,MD_RIGHT,ACTION_ZOOMADD,ACTION_ZOOMReduce,ACTION_FOCUSADD,ACTION_FOCUSReduce,ACTION_Circle_Add,ACTION_Circle_Reduce};
	private int [] IButtonPtz_List={R.id.ch1,R.id.ch2,R.id.ch3,R.id.ch4,
									R.id.ch5,R.id.ch6,R.id.ch7,R.id.ch8,
									R.id.ch9,R.id.ch10};
	/**
	 * Ids of the channel buttons that show one page of channels; the array needs at least
	 * ChannelNumEveryGroup entries because onCreate looks up that many.
	 */
	private int [] IButton_List={R.id.ch11,R.id.ch12,R.id.ch13,R.id.ch14};
	/**
	 * Page size for channel buttons; every group, label and highlight calculation divides or takes
	 * the remainder by this value.
	 */
	int ChannelNumEveryGroup=4;
	/**
	 * PTZ buttons, filled from IButtonPtz_List in onCreate; each press is honoured only while the
	 * selected tile is playing.
	 */
	private Button[] mCHPtz = new Button[10];
	private Button[] mCHChanel = new Button[ChannelNumEveryGroup];
	/**
	 * Per tile, the zero-based page of channel buttons currently shown.
	 */
	int[] mGroupNbr=new int[4];
	/**
	 * Per tile, the page count, rounded up from ChannelNum: 10 channels give 10 / 4 = 2 with
	 * remainder 2, so 3 pages.
	 */
	int[] GroupNum=new int[4];
	/**
	 * Per tile, the device's channel count parsed from the Record's MaxChannel; 24 is only the
	 * value before the records are read.
	 */
	int[] ChannelNum=new int[4];
	/**
	 * Passed to every tile's player through SetCompanyIdentity in onCreate.
	 */
	public String CompanyID = OWSP_SZSTREAMING_P2P_COMPANY_IDENTITY ;
	/**
	 * When false, onCreate hides the ad view.
	 */
	public boolean BADviewEnable = true;
	/**
	 * Return value of onTouch for channel buttons: set to false on a press and true on a release,
	 * and left unchanged for moves.
	 */
	public boolean flag = false;
	public boolean IMEILicense = false;
	public ImageView mImageView[]=new ImageView[4];
	private LinearLayout[] ImageLinearLayout=new LinearLayout[4];
	private LinearLayout[] LinearLayout_Group=new LinearLayout[2];
	/**
	 * Consulted before repainting tile borders, so a tile whose animation is running keeps its
	 * background; a null entry counts as not running.
	 */
	public AnimationDrawable[] tileAnimation =new AnimationDrawable[4];
	private AdView adView ;
    public MEPlayerCore[] mPlayerCore=new MEPlayerCore[4];
    /**
     * Per tile, the zero-based channel being played; button labels show it plus one.
     */
    public int[] Player_Chanel=new int[4];
    public String[] Player_Title=new String[4];
    public Record[] CurrentRecord=new Record[4];
    /**
     * Index, from 0 to 3, of the tile the controls act on; it is changed only by pressing a tile.
     */
    int CurrentSelectPlayer=0;
	int screenWidth = 0;
	int screenHeight = 0;
	PowerManager powerManager = null;
	/**
	 * Full wake lock acquired in onResume and released in onPause, so the screen stays on while
	 * this screen is in front.
	 */
	PowerManager.WakeLock wakeLock = null;
	private Handler myhandler=null;
	/**
	 * Keeps the polling loop and its 500 ms cycle alive; cleared on back, destroy, confirmed exit
	 * and license failure.
	 */
	private boolean ThreadisTrue=false;
	/**
	 * Drag origin in the selected tile, recorded on ACTION_DOWN; curposindex and curposindexy
	 * count the 10-pixel steps already sent as PTZ pulses.
	 */
	public int curposx=0;
	public int curposy=0;
	public int curposindex=0;
	public int curposindexy=0;
	/**
	 * Double-tap state: count taps on tile whichView, with firClick and secClick holding their
	 * times in milliseconds.
	 */
	int count=0;
	int whichView=0;
	long firClick=0;
	long secClick=0;
	/**
	 * Sent after every timed PTZ pulse and on button or drag release to halt the camera.
	 */
	public final static byte MD_STOP = 0x00;
	public final static byte MD_UP=0x09;
	public final static byte MD_DOWN=0x0A;
	public final static byte MD_LEFT=0x0B;
	public final static byte MD_RIGHT=0x0C;		
	public final static byte ACTION_ZOOMADD=0x06;
	public final static byte ACTION_ZOOMReduce=0x05;
	public final static byte ACTION_FOCUSADD=0x07;
	public final static byte ACTION_FOCUSReduce=0x08;
	public final static byte ACTION_Circle_Add=0x0D;
	public final static byte ACTION_Circle_Reduce=0x0E;
    
	/**
	 * Static flag cleared while DeviceList is open; while false, the polling thread posts no state
	 * messages.
	 */
	public static boolean IsinPlayerView=true;
	
	private static final String LOG_TAG = "AndroidV2";
    /**
     * Request codes for startActivityForResult; onActivityResult acts on RESULT_MangerDeviceList
     * and only logs RESULT_SNAP.
     */
    public final static int RESULT_HISTORY = 1;
	public final static int RESULT_MangerDeviceList = 2;
	public final static int RESULT_SNAP = 5;
 	
	/**
	 * Builds the UI, loads saved connection and tile data, configures the four players, wires the
	 * controls, and then starts the state-polling and license threads; those threads start last
	 * because they use myhandler and mPlayerCore.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait until a stream plays: the Handler switches to sensor orientation on state 1 and
		// back to portrait when no tile reports 1.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.live4preview);
		StreamData.mContext=this;
		mPlay = (ImageButton) findViewById(R.id.play);
		mPause = (ImageButton) findViewById(R.id.pause);
		mSnap = (ImageButton) findViewById(R.id.snap);
		mSettings = (ImageButton) findViewById(R.id.settings);
		mGroup = (ImageButton) findViewById(R.id.group);
		mGroup_Back = (ImageButton) findViewById(R.id.group1);
		mAbout = (ImageButton) findViewById(R.id.about);
		mTitle= (TextView) findViewById(R.id.maintitlebar);
		mCLinear = (LinearLayout) findViewById(R.id.controllinear);
		mPlayLinear=(LinearLayout) findViewById(R.id.playerlinear);
		PlayFourViewLinear=(LinearLayout) findViewById(R.id.Linear_Fourview);
		StatuLinear=(LinearLayout) findViewById(R.id.Statulinear);
		TitleLinear=(LinearLayout) findViewById(R.id.Titilelinear);
		mImageView[0]=(ImageView) findViewById(R.id.imageview);
		mImageView[1]=(ImageView) findViewById(R.id.imageview1);
		mImageView[2]=(ImageView) findViewById(R.id.imageview2);
		mImageView[3]=(ImageView) findViewById(R.id.imageview3);
		ImageLinearLayout[0]=(LinearLayout) findViewById(R.id.LinearLayout_Image0);
		ImageLinearLayout[1]=(LinearLayout) findViewById(R.id.LinearLayout_Image1);
		ImageLinearLayout[2]=(LinearLayout) findViewById(R.id.LinearLayout_Image2);
		ImageLinearLayout[3]=(LinearLayout) findViewById(R.id.LinearLayout_Image3);
		LinearLayout_Group[0]=(LinearLayout) findViewById(R.id.LinearLayout_Group0);
		LinearLayout_Group[1]=(LinearLayout) findViewById(R.id.LinearLayout_Group1);
		
		// Tile 0 is drawn as selected to match the initial CurrentSelectPlayer of 0.
		ImageLinearLayout[0].setBackgroundResource(R.drawable.fourview_1);
		ImageLinearLayout[1].setBackgroundResource(R.drawable.fourview_0);
		ImageLinearLayout[2].setBackgroundResource(R.drawable.fourview_0);
		ImageLinearLayout[3].setBackgroundResource(R.drawable.fourview_0);
		
		mStatusBar=(TextView) findViewById(R.id.statusbar);
		mStatusBar.setText(StreamData.versionName);
        adView = (AdView)findViewById(R.id.ad);
        if(adView!=null&&!BADviewEnable)
        {
        	adView.setVisibility(View.GONE);
        }
    	WindowManager wm = getWindowManager();
    	Display display=wm.getDefaultDisplay();
	    this.screenWidth=display.getWidth();
	    this.screenHeight=display.getHeight();
		// Each tile routes touches to onTouch, which handles selection, double tap and
		// drag-to-pan.
		for (int i = 0; i < 4; i++) {
			mImageView[i].setVisibility(View.VISIBLE);
			mImageView[i].setScaleType(ImageView.ScaleType.FIT_XY);
			mImageView[i].setClickable(true);
			mImageView[i].setOnTouchListener(this);
		}	
		for (int i = 0; i < 10; i++) {
			mCHPtz[i] = (Button) findViewById(IButtonPtz_List[i]);
			mCHPtz[i].setOnTouchListener(this);
		}
		for (int i = 0; i < ChannelNumEveryGroup; i++) {
			mCHChanel[i] = (Button) findViewById(IButton_List[i]);
			mCHChanel[i].setText(String.valueOf(i + 1));
			mCHChanel[i].setOnTouchListener(this);
		}
		// A missing history file is created empty; an existing one is parsed, and its first record
		// seeds the StreamData connection fields.
		try {
			File file = new File(StreamData.RecordXmlname);// 读取xml文件并解析xml
			if (!file.exists()) { // 判断文件是否存在
				file.createNewFile();
			} else {
				FileInputStream inputStream = new FileInputStream(file);
				// The finally block closes the stream even when parsing throws; an IOException is
				// printed and onCreate carries on.
				try {
					StreamData.myHistoryRecList = ReadXML.ReadoutXML(inputStream);
				} finally {
					inputStream.close();
				}
				if (StreamData.myHistoryRecList.size() > 0) {
					StreamData.ADDRESS = StreamData.myHistoryRecList.get(0).getAd();
					StreamData.PORT = StreamData.myHistoryRecList.get(0).getPt();
					StreamData.USERID = StreamData.myHistoryRecList.get(0).getUn();
					StreamData.PASSWORD = StreamData.myHistoryRecList.get(0).getPw();
					StreamData.SHOWNAME = StreamData.myHistoryRecList.get(0).getSn();
					StreamData.MaxChannel = StreamData.myHistoryRecList.get(0).getMC();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
		try {
			ThreadisTrue=true;
			// Defaults for every tile: page 0, one page, 24 channels and a fresh Record, before
			// any saved playbacks are applied.
			for (int i = 0; i < CurrentRecord.length; i++) {
				mGroupNbr[i]=0;
				GroupNum[i]=1;
				ChannelNum[i]=24;
				mPlayerCore[i] = new MEPlayerCore(this);
				CurrentRecord[i]=new Record();
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		// Saved playback records replace the defaults only when there are exactly four of them,
		// one per tile in tile order.
		if(StreamData.myPlaybacksRecList.size()==CurrentRecord.length)
		{
        	for (int i = 0; i < CurrentRecord.length; i++) {
        		CurrentRecord[i]=StreamData.myPlaybacksRecList.get(i);
			}
		}
    	for(int i=0;i<4;i++)
    	{
    		// Port, CurrentC and MaxChannel are parsed with Integer.parseInt, and this loop is
    		// outside any try, so a non-numeric value throws NumberFormatException out of
    		// onCreate.
    		mPlayerCore[i].InitParam(CurrentRecord[i].Address, Integer.parseInt(CurrentRecord[i].Port), CurrentRecord[i].UserName, CurrentRecord[i].Password);
			mPlayerCore[i].SetBADviewEnable(false);
			mPlayerCore[i].SetCompanyIdentity(CompanyID); 
    		Player_Chanel[i]=Integer.parseInt(CurrentRecord[i].CurrentC);
    		ChannelNum[i]=Integer.parseInt(CurrentRecord[i].MaxChannel);
    		// Rounds the page count up: MaxChannel 10 gives 2 full pages plus one for the
    		// remainder, covering labels 1 to 12.
    		GroupNum[i]= ChannelNum[i]/ChannelNumEveryGroup;
    		if(ChannelNum[i]%ChannelNumEveryGroup!=0)
    		{
    			GroupNum[i]+=1;
    		}
    		Log.d("11111111","CurrentRecord[i].MaxChannel is"+CurrentRecord[i].MaxChannel);

    		Player_Title[i]=CurrentRecord[i].ShowName;
    	}
        if (mTitle != null) {
        	mTitle.setText(Player_Title[0]);
        }
        // Shows the page holding the selected tile's channel: channel 5 gives page 5 / 4 = 1,
        // labels 5 to 8, and highlights button 5 % 4 = 1, labelled 6.
        mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup;
        for (int i = 0; i < ChannelNumEveryGroup; i++) {
			mCHChanel[i].setText(String.valueOf(mGroupNbr[CurrentSelectPlayer]*ChannelNumEveryGroup+i+1));
			mCHChanel[i].setBackgroundResource(R.drawable.ch11_0);
			if(mGroupNbr[CurrentSelectPlayer]==Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup&&i==Player_Chanel[CurrentSelectPlayer]%ChannelNumEveryGroup)
			mCHChanel[i].setBackgroundResource(R.drawable.ch11_1);
		}
		
        if(adView!=null)
        {
	        // The ad and the title share the top bar: tapping the ad hides it and restores the
	        // title, and a received ad hides the title while the ad is visible.
	        adView.setOnClickListener(
	            new View.OnClickListener()
	            {
	        		@Override
	            	public void onClick(View sender)
	            	{
	            		adView.setVisibility(View.GONE);
	            		if (mTitle != null) {
	            			mTitle.setVisibility(View.VISIBLE);
	            		}
	            	}
	            }
	        );
	        adView.setAdListener(new AdListener()
	        {
				@Override
				public void onReceiveRefreshedAd(AdView arg0) {	
					Log.d("AD","Receive Refresh AD");
				}
				@Override
				public void onReceiveAd(AdView arg0) {
					if(adView.getVisibility() == View.VISIBLE)
					{
						 if (mTitle != null) {
		        			mTitle.setVisibility(View.GONE);
		        		  }
						Log.d("AD","Receive AD");
					}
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
		mSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent DeviceListview = new Intent(Live4Preview.this,DeviceList.class);
				// Clearing the flag pauses state messages until onActivityResult sets it again.
				IsinPlayerView = false;
				startActivityForResult(DeviceListview,RESULT_MangerDeviceList);
			}
		});

		mPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				   // Starts the selected tile's current channel, drawing into that tile's
				   // ImageView.
				   mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer],mImageView[CurrentSelectPlayer]);
			}
		});
		mPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 // 1: playing
				 if(mPlayerCore[CurrentSelectPlayer].GetPlayerState()==1)
				 {
					 mPlayerCore[CurrentSelectPlayer].Player_Stop();
				 }
			}
		});
		mSnap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A snapshot is requested only when the selected tile reports state 1 and external
				// storage is mounted; otherwise a toast explains the reason.
				if(GetPlayerState(CurrentSelectPlayer)==1)
				{
					 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
					 {
						 mPlayerCore[CurrentSelectPlayer].SetSnapPicture(true);
						 Toast.makeText(Live4Preview.this, R.string.savetips , Toast.LENGTH_SHORT).show();
	    		     }
	                 else
	                 {
	                	 Toast.makeText(Live4Preview.this, R.string.NoSdcard, Toast.LENGTH_SHORT).show();
	                 }
				}
				else 
				{
					Toast.makeText(Live4Preview.this, R.string.nopictips, Toast.LENGTH_SHORT).show();
				}
			}
		});
		mGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			 {
				 // Advances to the next page with wrap-around: with 3 pages and page 2 shown, the
				 // loop stops at i = 2 and sets (2 + 1) % 3 = 0, then relabels the buttons. If the
				 // stored page is not below the page count, no index matches and nothing changes.
				 for(int i=0;i<GroupNum[CurrentSelectPlayer];i++)
				 {
					if(GroupNum[CurrentSelectPlayer]==1)
					{
						mGroupNbr[CurrentSelectPlayer]=0;
					}
					if(i==mGroupNbr[CurrentSelectPlayer])
					{
						mGroupNbr[CurrentSelectPlayer]=(mGroupNbr[CurrentSelectPlayer]+1)%(GroupNum[CurrentSelectPlayer]);
						 if(mGroupNbr[CurrentSelectPlayer]>(GroupNum[CurrentSelectPlayer]-1))
						 {
							 mGroupNbr[CurrentSelectPlayer]=0;
						 }
						
						for (int j = 0; j < ChannelNumEveryGroup; j++) {
							mCHChanel[j].setText(String.valueOf(mGroupNbr[CurrentSelectPlayer]*ChannelNumEveryGroup+j+1));
							mCHChanel[j].setBackgroundResource(R.drawable.ch11_0);
							if(mGroupNbr[CurrentSelectPlayer]==Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup&&j==Player_Chanel[CurrentSelectPlayer]%ChannelNumEveryGroup)
							mCHChanel[j].setBackgroundResource(R.drawable.ch11_1);
						}
						break;
					}
				 }
			 }
			}
		});
		mGroup_Back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			{
				 for(int i=0;i<GroupNum[CurrentSelectPlayer];i++)
				 {
					if(GroupNum[CurrentSelectPlayer]==1)
					{
						mGroupNbr[CurrentSelectPlayer]=0;
					}
					if(i==mGroupNbr[CurrentSelectPlayer])
					{
						// Java's remainder keeps the sign, so going back from page 0 gives (0 - 1)
						// % 3 = -1, which the check below wraps to page 2.
						mGroupNbr[CurrentSelectPlayer]=(mGroupNbr[CurrentSelectPlayer]-1)%(GroupNum[CurrentSelectPlayer]);
						 if(mGroupNbr[CurrentSelectPlayer]<0)
						 {
							 mGroupNbr[CurrentSelectPlayer]=GroupNum[CurrentSelectPlayer]-1;
						 }
						
						for (int j = 0; j < ChannelNumEveryGroup; j++) {
							mCHChanel[j].setText(String.valueOf(mGroupNbr[CurrentSelectPlayer]*ChannelNumEveryGroup+j+1));
							mCHChanel[j].setBackgroundResource(R.drawable.ch11_0);
							if(mGroupNbr[CurrentSelectPlayer]==Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup&&j==Player_Chanel[CurrentSelectPlayer]%ChannelNumEveryGroup)
							mCHChanel[j].setBackgroundResource(R.drawable.ch11_1);
						}
						break;
					}
				 }
			 }
			}
		});
		mAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent about = new Intent(Live4Preview.this, About.class);
					startActivity(about);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// msg.what: player state, msg.arg1: player index
		myhandler=new Handler(){
	    	// Runs on the main thread, so it may touch views; state changes for other tiles only
	    	// act on their players, leaving the status bar and buttons alone.
	    	public void handleMessage(Message msg) {				
				int ret=msg.what;
				if(ret==0)//停止
	        	{

					if (msg.arg1 == CurrentSelectPlayer) {
						mStatusBar.setText(StreamData.versionName);
						mPlay.setVisibility(View.VISIBLE);
						mPause.setVisibility(View.GONE);
					}
				}
				else if(ret==3)//延时连接次数超过限制
				{
					 // Stops the tile before telling the user the connection failed.
					 mPlayerCore[msg.arg1].Player_Stop();
					 openOptionsDialog(getResources().getString(R.string.connectserverfail));
				}
				else if(ret==-9)//网络错误
	        	{
	    			if (msg.arg1 == CurrentSelectPlayer) {
	    				mStatusBar.setText(R.string.networkerro);
	    			}
	        		// A network error restarts the same tile on its current channel; codes -10 and
	        		// -11 below restart it the same way.
	        		mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1]);
	        	}
	        	else if (ret == -11) {
	        		Log.e("Reconect", "SDKError.Exception_ERRO");
	        		mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],
	        				mImageView[msg.arg1]);

	        	} else if (ret == -10) {
	    			if (msg.arg1 == CurrentSelectPlayer) {
	    				mStatusBar.setText(R.string.noresponse);
	    			}
	        		mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],
	        				mImageView[msg.arg1]);// 网络重连。

	        	}
	        	else if (ret==1) {//正在播放
					if (msg.arg1 == CurrentSelectPlayer) {
						mStatusBar.setText(R.string.play);
						mPlay.setVisibility(View.GONE);
						mPause.setVisibility(View.VISIBLE);
					}
	        		// Any playing tile unlocks rotation; state 2 relocks portrait once no tile
	        		// reports 1.
	        		Live4Preview.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        	}
	        	else if(ret==-1)
	        	{
	        		// Login errors show a dialog and stop the tile; code -3 shows its dialog
	        		// without stopping.
	        		openOptionsDialog(getResources().getString(R.string.passworderro));
	        		mPlayerCore[msg.arg1].Player_Stop();
	        	}
	        	else if(ret==-2)//没有这个用户
	        	{
	        		openOptionsDialog(getResources().getString(R.string.usererro));
	        		mPlayerCore[msg.arg1].Player_Stop();
	        	}
	        	else if(ret==-3)//无法连接到服务器
	        	{
	        		openOptionsDialog(getResources().getString(R.string.loginfail));
	        	}
	        	else if(ret==-5)//用户被锁定
	        	{
	        		openOptionsDialog("Locked user");
	        		mPlayerCore[msg.arg1].Player_Stop();
	        	}
	        	else if(ret==-16)//用户权限错误
	        	{
	        		openOptionsDialog(getResources().getString(R.string.havenorighterro));
	        		mPlayerCore[msg.arg1].Player_Stop();
	        	}
				else if (ret == 4) {
					if (msg.arg1 == CurrentSelectPlayer) {
						mStatusBar.setText(R.string.connectserver);

					}
				} else if (ret == 5) {
					if (msg.arg1 == CurrentSelectPlayer) {
						mStatusBar.setText(R.string.connectserversucess);
					}
				}
				else if(ret==-12)
	        	{				
					openOptionsDialog(getResources().getString(R.string.invaliddevice));
					mPlayerCore[msg.arg1].Player_Stop();
	        	}
				else if (ret == -13) {
					openOptionsDialog(getResources().getString(R.string.Maxchannel));
					mPlayerCore[msg.arg1].Player_Stop();
				}
				else if (ret == 2) {
					if (msg.arg1 == CurrentSelectPlayer) {
						mStatusBar.setText(R.string.stop);
						mPlay.setVisibility(View.VISIBLE);
						mPause.setVisibility(View.GONE);

					}
					// Polls all four tiles, so the orientation is relocked only when none is
					// playing.
					boolean HavealivePlayer = false;
					for (int i = 0; i < 4; i++) {
						int ret1 = GetPlayerState(i);
						if (ret1 == 1) {
							HavealivePlayer = true;
							break;
						}
					}
					if (!HavealivePlayer) {

						Live4Preview.this
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
				super.handleMessage(msg);
	        }
		};
		  // Polls at just below normal priority, so the UI thread is favoured; it loops until
		  // ThreadisTrue is cleared.
		  Thread ThreadGetStatu=new Thread(new Runnable(){
			    @Override
				public synchronized void run(){
		  	GetPlayerStateThread();
			    	}
			    });
			    ThreadGetStatu.setPriority(Thread.NORM_PRIORITY - 1);
				ThreadGetStatu.start();
				// A negative license result stops polling and the selected player, then ends the
				// process.
				Thread ThreadGetP2plicense=new Thread(new Runnable(){
				    @Override
					public synchronized void run(){

					int ret=P2plicense.Getp2pLicense();
					if(ret<0)
					{
						ThreadisTrue=false;
						mPlayerCore[CurrentSelectPlayer].Player_Stop();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				    	}
				    });
				ThreadGetP2plicense.start();
	}

	/**
	 * Handles the return from DeviceList: when StreamData holds a device, the selected tile is
	 * pointed at it, its page and title are refreshed, its Record is updated, and it starts
	 * playing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_MangerDeviceList == requestCode) {
			try {
				// Polling resumes whatever DeviceList returned, including a cancel.
				IsinPlayerView = true;
				if (StreamData.SHOWNAME != "" && StreamData.ADDRESS != ""
						&& StreamData.PORT != ""&&StreamData.MaxChannel!="") {
				        Player_Title[CurrentSelectPlayer]=StreamData.SHOWNAME;
				        if (mTitle != null) {
				        	mTitle.setText(Player_Title[CurrentSelectPlayer]);
				        }
						// Same rounded-up page count as onCreate, from the chosen device's channel
						// count.
						ChannelNum[CurrentSelectPlayer]=Integer.parseInt(StreamData.MaxChannel);
						GroupNum[CurrentSelectPlayer]=ChannelNum[CurrentSelectPlayer]/ChannelNumEveryGroup;
						if(ChannelNum[CurrentSelectPlayer]%ChannelNumEveryGroup!=0)
						{
							GroupNum[CurrentSelectPlayer]+=1;
						}
						// The page is moved so that the chosen channel's button is visible and
						// highlighted.
						Player_Chanel[CurrentSelectPlayer]=StreamData.CurrentChannel;
						mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup;
				        for (int i = 0; i < ChannelNumEveryGroup; i++) {
							mCHChanel[i].setText(String.valueOf(mGroupNbr[CurrentSelectPlayer]*ChannelNumEveryGroup+i+1));
							mCHChanel[i].setBackgroundResource(R.drawable.ch11_0);
							if(mGroupNbr[CurrentSelectPlayer]==Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup&&i==Player_Chanel[CurrentSelectPlayer]%ChannelNumEveryGroup)
							mCHChanel[i].setBackgroundResource(R.drawable.ch11_1);
						}
						// If PORT is not numeric, parseInt throws here and the catch below
						// swallows it; the title and buttons keep their new values, but the player
						// and Record keep the old device.
						mPlayerCore[CurrentSelectPlayer].InitParam(StreamData.ADDRESS, Integer.parseInt(StreamData.PORT), StreamData.USERID, StreamData.PASSWORD);
						// Mirrors the device into the tile's Record so that the back key saves it
						// to the playbacks file.
						CurrentRecord[CurrentSelectPlayer].Address=StreamData.ADDRESS;
						CurrentRecord[CurrentSelectPlayer].Port=StreamData.PORT;
						CurrentRecord[CurrentSelectPlayer].UserName=StreamData.USERID;
						CurrentRecord[CurrentSelectPlayer].Password=StreamData.PASSWORD;
						CurrentRecord[CurrentSelectPlayer].ShowName=StreamData.SHOWNAME;
						CurrentRecord[CurrentSelectPlayer].CurrentC= String.valueOf(Player_Chanel[CurrentSelectPlayer]);
						CurrentRecord[CurrentSelectPlayer].MaxChannel=String.valueOf(ChannelNum[CurrentSelectPlayer]);
						mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer],mImageView[CurrentSelectPlayer]);
				}
			} catch (Exception e) {

			}
		}
		else if(RESULT_SNAP == requestCode)
		{
			Log.i(LOG_TAG, "RESULT_SNAP");

		}
	}
	
	@Override
	public void onClick(View v) {

	}

	/**
	 * Single touch handler for tiles, channel buttons and PTZ buttons; a pressed tile is selected
	 * first, so channel and PTZ actions in the same event use the new CurrentSelectPlayer. Channel
	 * buttons return flag, and every other view returns false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			for(int i=0;i<4;i++)
			{
				if(v==mImageView[i])
				{
					CurrentSelectPlayer=i;

					// A running animation owns the tile background, so only idle tiles get the
					// selected or unselected border.
					if(tileAnimation[i]!=null)
					{
						if(!tileAnimation[i].isRunning())
						{
							 ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_1);
						}
					}
					else
					{
						 ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_1);
					}
					for(int j=0;j<4;j++)
					{
						if(i!=j)
						{
							if(tileAnimation[j]!=null)
							{
								if(!tileAnimation[j].isRunning())
								{
									ImageLinearLayout[j].setBackgroundResource(R.drawable.fourview_0);
								}
							}
							else
							{
								ImageLinearLayout[j].setBackgroundResource(R.drawable.fourview_0);
							}
						}
					}
					
					 if (mTitle != null) {
			        	mTitle.setText(Player_Title[CurrentSelectPlayer]);
			         }
					 mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup;
					 for (int j = 0; j < ChannelNumEveryGroup; j++) {
						mCHChanel[j].setText(String.valueOf(mGroupNbr[CurrentSelectPlayer]*ChannelNumEveryGroup+j+1));
						mCHChanel[j].setBackgroundResource(R.drawable.ch11_0);
						if(mGroupNbr[CurrentSelectPlayer]==Player_Chanel[CurrentSelectPlayer]/ChannelNumEveryGroup&&j==Player_Chanel[CurrentSelectPlayer]%ChannelNumEveryGroup)
						mCHChanel[j].setBackgroundResource(R.drawable.ch11_1);
					 }
					 //simulate double click  
					if(whichView==CurrentSelectPlayer){
							count++;

					}else{
							 count=1;
							 firClick=0;
						     secClick=0;

					}

					whichView=CurrentSelectPlayer;
						if(count==1){

							firClick=System.currentTimeMillis();
						}else if(count>=2){

								secClick=System.currentTimeMillis();
							// Two taps under 800 ms apart count as a double tap: taps at t and t +
							// 500 toggle the layout, while t + 900 makes the second tap the new
							// first tap.
							if(secClick-firClick<800)
							{
								// True only when every other tile is visible, meaning the
								// four-tile layout is showing.
								boolean BOneS=true;
								for(int m=0;m<4;m++)
								{
									if(mImageView[m]!=v&&mImageView[m].getVisibility()==View.GONE)
									{
										BOneS=false;
										break;
									}
								}
								
								if(GetPlayerState(CurrentSelectPlayer)==1)
								{
									// Toggles layouts: visible tiles are hidden and hidden ones
									// are shown, and the row not holding this tile is hidden
									// (tiles 0 and 1 form row 0, tiles 2 and 3 form row 1).
									for(int m=0;m<4;m++)
									{
										if(mImageView[m]!=v)
										{
											if(mImageView[m].getVisibility()==View.GONE)
											{
												BOneS=false;
												mImageView[m].setVisibility(View.VISIBLE);
												 ImageLinearLayout[m].setVisibility(View.VISIBLE);
											}
											else 
											{
												mImageView[m].setVisibility(View.GONE);
												ImageLinearLayout[m].setVisibility(View.GONE);
											}
										}
										else 
										{
											if(m<2)
											{
												LinearLayout_Group[1].setVisibility(View.GONE);
											}
											else
											{
												LinearLayout_Group[0].setVisibility(View.GONE);
											}
										}
									}
									// After switching to a single tile, every border gets the
									// fourview_2 style; after going back to four tiles, both rows
									// are shown again.
									if(BOneS)
									{
										ImageLinearLayout[0].setBackgroundResource(R.drawable.fourview_2);
										ImageLinearLayout[1].setBackgroundResource(R.drawable.fourview_2);
										ImageLinearLayout[2].setBackgroundResource(R.drawable.fourview_2);
										ImageLinearLayout[3].setBackgroundResource(R.drawable.fourview_2);
									}
									else
									{
										LinearLayout_Group[0].setVisibility(View.VISIBLE);
										LinearLayout_Group[1].setVisibility(View.VISIBLE);
									}
								}
								else
								{
									// For a tile that is not playing, a double tap in single view
									// restores four tiles, and in four-tile view it opens
									// DeviceList to pick a device for this tile.
									if(!BOneS)
									{
										for(int m=0;m<4;m++)
										{
											if(mImageView[m]!=v)
											{
												if(mImageView[m].getVisibility()==View.GONE)
												{
													BOneS=false;
													mImageView[m].setVisibility(View.VISIBLE);
													 ImageLinearLayout[m].setVisibility(View.VISIBLE);
												}
												else 
												{
													mImageView[m].setVisibility(View.GONE);
													ImageLinearLayout[m].setVisibility(View.GONE);
												}
											}
											else 
											{
												if(m<2)
												{
													LinearLayout_Group[1].setVisibility(View.GONE);
												}
												else
												{
													LinearLayout_Group[0].setVisibility(View.GONE);
												}
											}
										}
										if(BOneS)
										{
											ImageLinearLayout[0].setBackgroundResource(R.drawable.fourview_2);
											ImageLinearLayout[1].setBackgroundResource(R.drawable.fourview_2);
											ImageLinearLayout[2].setBackgroundResource(R.drawable.fourview_2);
											ImageLinearLayout[3].setBackgroundResource(R.drawable.fourview_2);
										}
										else
										{
											LinearLayout_Group[0].setVisibility(View.VISIBLE);
											LinearLayout_Group[1].setVisibility(View.VISIBLE);
										}
									}
									else
									{
										Intent DeviceListview = new Intent(Live4Preview.this,DeviceList.class);
										IsinPlayerView = false;
										startActivityForResult(DeviceListview,RESULT_MangerDeviceList);
									}
								}
								// Resets the detector, so a third quick tap starts a new pair.
								count=0;
								firClick=0;
							    secClick=0;
				          
							}else{
								count=1;
								firClick=secClick;
								secClick=0;

							}
					}
					break;
				}
			}
		}
		// State of the selected tile, read once and used both for the channel restart rule and for
		// gating PTZ.
		int ret=GetPlayerState( CurrentSelectPlayer);
		for (int i = 0; i < ChannelNumEveryGroup; i++) {
			if (v == mCHChanel[i]) {
				// Zero-based channel for the button: page 2, button 1 gives 1 + 2 * 4 = 9,
				// labelled 10.
				int SelectChanel=i+mGroupNbr[CurrentSelectPlayer]*ChannelNumEveryGroup;
				// A different channel always restarts the stream; the same channel starts only on
				// a press, not on the moves and release after it, when the tile is not playing.
				if(Player_Chanel[CurrentSelectPlayer]!=SelectChanel)
				{
					Player_Chanel[CurrentSelectPlayer]=SelectChanel;
					CurrentRecord[CurrentSelectPlayer].CurrentC= String.valueOf(Player_Chanel[CurrentSelectPlayer]);
					mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer], mImageView[CurrentSelectPlayer]);
				}
				else 
				{
					Player_Chanel[CurrentSelectPlayer]=SelectChanel;
					CurrentRecord[CurrentSelectPlayer].CurrentC= String.valueOf(Player_Chanel[CurrentSelectPlayer]);
					if(!(ret==1)&&event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer], mImageView[CurrentSelectPlayer]);
					}
				}
				// The pressed button grows and the released one returns to normal size; a 240 by
				// 320 screen uses 22 and 16 instead of 30 and 22.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCHChanel[i].setBackgroundResource(R.drawable.ch11_1h);
					if(screenHeight==320&&screenWidth==240)
					mCHChanel[i].setTextSize(22f);
					else
					mCHChanel[i].setTextSize(30f);
					flag = false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mCHChanel[i].setBackgroundResource(R.drawable.ch11_1);	
					if(screenHeight==320&&screenWidth==240)
						mCHChanel[i].setTextSize(16f);
					else
					mCHChanel[i].setTextSize(22f);
					flag = true;
				}
				// Only the touched button keeps a highlighted background.
				for (int j = 0; j < ChannelNumEveryGroup; j++) {
					if(j!=i)
					mCHChanel[j].setBackgroundResource(R.drawable.ch11_0);
				}
				return flag;
			}
		}
		// PTZ buttons and drag-to-pan act only while the selected tile reports state 1.
		if(ret==1)
		{
			for (int i = 0; i < 10; i++) {
				if (v == mCHPtz[i]) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// The command runs from press to release, when MD_STOP is sent; the 200 ms
						// sleep holds the touch handler after each press.
						mPlayerCore[CurrentSelectPlayer].SetPtz(PTZ_List[i]);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.w("test", "ptzcode is "+PTZ_List[i]);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP);
						Log.w("test", "STOP");
					}
					break;
				}
			}
			// dragging on the selected view steps the PTZ once per 10 pixels
			if(mImageView[CurrentSelectPlayer]==v)
			{
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					int x = (int) event.getX();
					int y = (int) event.getY();
					curposx=x;
					curposy=y;
					curposindex=0;
					curposindexy=0;
					Log.i(".......", "x is"+x+"y is"+y);
				}
				else if(event.getAction()==MotionEvent.ACTION_MOVE)
				{
					int x = (int) event.getX();
					int y = (int) event.getY();
					// Rightward drags send MD_LEFT and leftward drags send MD_RIGHT, one 100 ms
					// pulse per event: from x = 100 a move to 125 gives step 2, above 0, so one
					// pulse and curposindex becomes 2. Division truncates toward zero, so -5
					// counts as step 0.
					int tmpcurposindex =(x-curposx)/10;
					if(tmpcurposindex>curposindex)
					{
						curposindex = tmpcurposindex;
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_LEFT);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP);
						Log.i(".......", "x1 is"+x+"y1 is"+y);
					}
					else if(tmpcurposindex<curposindex)
					{
						curposindex = tmpcurposindex;
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_RIGHT);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP);

						Log.i(".......", "x1 is"+x+"y1 is"+y);
					}

					// The same stepping applies vertically: a downward drag sends MD_UP and an
					// upward drag sends MD_DOWN.
					tmpcurposindex =(y-curposy)/10;
					if(tmpcurposindex>curposindexy)
					{
						curposindexy = tmpcurposindex;
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_UP);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP);
						Log.i(".......", "x1 is"+x+"y1 is"+y);
					}
					else if(tmpcurposindex<curposindexy)
					{
						curposindexy = tmpcurposindex;
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_DOWN);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP);
						Log.i(".......", "x1 is"+x+"y1 is"+y);
					}
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					int x = (int) event.getX();
					int y = (int) event.getY();
					Log.i(".......", "x2 is"+x+"y2 is"+y);
					// Releasing halts any motion left from the drag.
					mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP);

				}
				 

			}

		}
		return false;
	}
	/**
	 * Returns 0 for a tile whose player was never created; otherwise it returns the player's own
	 * state code, where 1 means playing.
	 */
	public int GetPlayerState(int i)
    {
    	int ret=0;
		if (this.mPlayerCore[i] != null) {
			ret = this.mPlayerCore[i].GetPlayerState();
		}
		return ret;
    }
	
	/**
	 * Posts one Message per tile every 500 ms, with what set to the state and arg1 to the tile
	 * index, while on this screen; any exception, including an interrupt during sleep, ends the
	 * loop for good.
	 */
	public  void GetPlayerStateThread()
	{  
		
		try {
			Log.i("GetPlayerStateThread first", "player statu is:");
		    while(ThreadisTrue)
		    {
		    	if(IsinPlayerView)
		    	{
		    		for(int i=0;i<4;i++)
			    	{
			    		int ret=GetPlayerState(i);
			    		Log.i("GetPlayerStateThread", "player statu is:"+ret);
			    		Message message=new Message();
			    		message.what=ret;
						message.arg1=i;
						myhandler.sendMessage(message);	
			    	}
		    	}
	    		Thread.sleep(500);
		    }			
		} catch (Exception e) {

			e.printStackTrace();
		}	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		  // Landscape hides the status, title, control and player bars, leaving the tiles on
		  // screen; portrait shows them again.
		  if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
		        StatuLinear.setVisibility(View.GONE);
				if (TitleLinear != null)
					TitleLinear.setVisibility(View.GONE);
				mCLinear.setVisibility(View.GONE);
				mPlayLinear.setVisibility(View.GONE);
				int i=0;
				for(i=0;i<4;i++)
				{
					if(mImageView[i].getVisibility()==View.GONE)
				   {
					   break;
				   }
				}
				i=0;
				for(i=0;i<4;i++)
				{
					if(mImageView[i].getVisibility()==View.VISIBLE)
					{
						
					}
				}
		    } else {  
		    	StatuLinear.setVisibility(View.VISIBLE);
				if (TitleLinear != null)
					TitleLinear.setVisibility(View.VISIBLE);
				mCLinear.setVisibility(View.VISIBLE);
				mPlayLinear.setVisibility(View.VISIBLE);
				int i=0;
				for(i=0;i<4;i++)
				if(mImageView[i].getVisibility()==View.GONE)
			   {
				   break;
			   }
				i=0;
					for(i=0;i<4;i++)
					{
						if(mImageView[i].getVisibility()==View.VISIBLE)
						{
							
						}
					}
		    } 
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back saves the four tile Records in tile order to the playbacks file, which onCreate
		// uses only when four are present, then stops polling and any playing tile before
		// finishing. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			StreamData.myPlaybacksRecList.clear();
			for (int i = 0; i < 4; i++) {
				StreamData.myPlaybacksRecList.add(i,CurrentRecord[i]);
			}
			SaveRecord.saveRecordXml(StreamData.PlaybacksXmlname,StreamData.myPlaybacksRecList);
			ThreadisTrue = false;
         	for(int i=0;i<4;i++)
	        {
	         	if(mPlayerCore[i].GetPlayerState()==1)
				{
					mPlayerCore[i].Player_Stop();
				}
	        }
			saveFavoriteRecord();
			this.finish();
			return true;
		}
			return super.onKeyDown(keyCode, event);
		
	}
	@Override
	protected void onDestroy() {
		// Clears the flag so that the polling thread exits at its next check.
		ThreadisTrue=false;
		 super.onDestroy();
	}
	/**
	 * Information dialog whose OK button only closes it.
	 */
	private void openOptionsDialog(String MessageTip) 
	{
        new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.message))
        .setMessage(MessageTip)
        .setPositiveButton(getResources().getString(R.string.Okao), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {

            }
        }).show();
    }
	/**
	 * Dialog whose OK button ends the whole process.
	 */
	private void openOptionsDialogExit(String MessageTip) 
	{
        new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.message))
        .setMessage(MessageTip)
        .setPositiveButton(getResources().getString(R.string.Okao), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).show();
    }
	/**
	 * Confirmation dialog: OK stops polling and every playing tile, then ends the process, and
	 * Cancel just closes the dialog.
	 */
	protected void ExitDialog(){  
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.ExitMessage));
			builder.setTitle( getResources().getString(R.string.message) );  
			builder.setPositiveButton( getResources().getString(R.string.Okao), 
			new android.content.DialogInterface.OnClickListener()  
			{  
				public void onClick(DialogInterface dialog, int which)  
				{  	
					dialog.dismiss();
					ThreadisTrue=false;
					for(int i=0;i<4;i++)
					{
						if(mPlayerCore[i].GetPlayerState()==1)
					   {
						mPlayerCore[i].Player_Stop();
					    }
					}
				 	saveFavoriteRecord();
					android.os.Process.killProcess(android.os.Process.myPid());
				}  
			});  
			builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener()  
			{  
				public void onClick(DialogInterface dialog, int which)  
				{  					
					dialog.dismiss();
				}  
			});  
			builder.create().show();  
		}
    private void saveFavoriteRecord() {

    }

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the release in onPause, so the lock is held only while the activity is
		// resumed.
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();	
		wakeLock.release();
	}
}
