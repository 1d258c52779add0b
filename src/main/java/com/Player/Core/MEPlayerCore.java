/*
 * Plays one channel by wiring a source object to a decoder that draws into an ImageView.
 * Player_Start stops any earlier session, picks a source implementation from CompanyIdentity and
 * gives it the DVR details and channel. It then binds a fresh decoder and runs the source's start
 * on a background thread. When that start succeeds and the player is still in view, a message to
 * h264handler starts decoding. The sources write received data into mQueue or mPacket, reaching
 * them through this object, and Player_Stop clears both after shutting down the decoder and the
 * source. Isopening keeps a second start from overlapping one still in progress.
 */
package com.Player.Core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.Player.Source.ArrayQueue;
import com.Player.Source.MEPacketQueue;
import com.Player.Source.OwspSource;
import com.Player.Source.RecordSource;
import com.Player.Source.SourceInterface;
import com.Player.Source.Utility;
import com.Player.Source.OwspSourceEx;
import com.video.h264.DecodeDisplay;

public class MEPlayerCore {	
	/**
	 * Stays true until the first Player_Stop; Player_Start calls Player_Stop, so after any start
	 * GetPlayerState reports 2 (stopped) rather than 0 when no source exists.
	 */
	public boolean firststate = true;
	public boolean ThreadisTrue = false;
	
	public String myAdrress;
	public int myPort;
	public String myUsername;
	public String myPassword;
	
	private SourceInterface mSourceControl = null;
	/**
	 * Set while a start is in flight; cleared by the handler, by a failed start, by leaving the
	 * view or by an exception in Player_Start.
	 */
	private boolean Isopening = false;
	public  Context mContext;
	private DecodeDisplay decoder;
	
	public boolean IsSnapPicture = false;
	public boolean IsSnapVideo = false;
	
	/**
	 * Byte queue of 131072 bytes that OwspSource fills; mPacket holds framed packets from
	 * OwspSourceEx, which waits once 150 of its 200 slots are used.
	 */
	public ArrayQueue mQueue = new ArrayQueue(128*1024);
	public MEPacketQueue mPacket = new MEPacketQueue(200);
	public String RecordFileName = "/stm/disk/1/p1/2011-11-11/ch00000000000001-111111-000000-000000-02p101000000.nvr";
	
	public boolean IsinPlayerView = true;
	public boolean BADviewEnable = true;
	public boolean IsPausing = false;
	public String CompanyIdentity = "";
	/**
	 * Player_Start overwrites this: 0 for RecordSource, 1 for both network sources.
	 */
	public byte StreamType = 1;
	public int FrameRate = 5;
	public int VideoQuality = 1;
	public int CurrentChanel = 0;
	public String FilenamePrefix = "";

	
	public MEPlayerCore(Context tempmContext){
		mContext = tempmContext;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this object, so
	 * Decode_Start runs there and not on the background start thread.
	 */
	final Handler h264handler = new Handler(){
		public void handleMessage(Message msg) {
			if (MEPlayerCore.this.decoder != null){
				MEPlayerCore.this.decoder.Decode_Start();
			}
			MEPlayerCore.this.Isopening = false;
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Returns true only when a start is already in progress; a newly launched start returns false,
	 * so callers learn the outcome from GetPlayerState.
	 */
	public boolean Player_Start(int tempCurChanelIndex,ImageView ImageViewObj) {
		try{
			if (MEPlayerCore.this.Isopening){
				return true;
			}
			MEPlayerCore.this.Isopening = true;
			// Releases the previous decoder and source and empties both queues before a new source
			// is built.
			this.Player_Stop(); 
			
			this.ThreadisTrue = true;
			
			if (CompanyIdentity.equals("zsxw")){
				mSourceControl = new OwspSourceEx();
				this.StreamType = 1;
			}
			else if (CompanyIdentity.equals("rmvod")){
				mSourceControl = new RecordSource();
				this.mSourceControl.SetRecordFileName(RecordFileName);
				this.StreamType = 0;
			}
			else
			{
				mSourceControl = new OwspSource();
				this.StreamType = 1;
			}

			CurrentChanel = tempCurChanelIndex;
			mSourceControl.Source_Init(this);
			mSourceControl.SetDvrInfo(myAdrress, myPort, myUsername, myPassword);
			mSourceControl.SetCurChanel(tempCurChanelIndex);
			
			// Player_Stop has just set decoder to null, so each start gets a new DecodeDisplay.
			if(decoder == null){
				decoder = new DecodeDisplay();
			}
			decoder.SetParam(this,ImageViewObj);
			// Source_Start can block for the whole connect timeout (12 s in OwspSource), so it
			// runs off the caller's thread.
			Thread Threadplay = new Thread(new Runnable() {
				public synchronized void run() {
					if ( mSourceControl != null ){
						boolean ret = mSourceControl.Source_Start();
					    // If the view was left while connecting, the source just started is
					    // stopped at once instead of being decoded.
					    if (!IsinPlayerView){
					    	SourceInterface started = mSourceControl;
					    	if ( started != null ){
					    		started.Source_Stop();
					    	}
					    	MEPlayerCore.this.Isopening = false;
					    }
					    else{
					    	if (ret){ //解码函数
								h264handler.sendMessage(h264handler.obtainMessage()); 
							}
							else{
								MEPlayerCore.this.Isopening = false;
							}
					    }
					}
				}
			});
			
			Threadplay.start();
			
			return false;
		}
		catch(Exception e){
			e.printStackTrace();
			this.Isopening = false;
		}
		return false;		
	}
	
	/**
	 * Stops the decoder before the source, then waits 200 ms so the receive threads, which recheck
	 * their flag after each 30 ms sleep, stop writing before the queues are cleared.
	 */
	public synchronized void Player_Stop() {
		try{
			firststate = false;
			this.ThreadisTrue = false;
			this.IsPausing = false;	
			
			if ( decoder != null) {
				decoder.Decode_stop();
				decoder = null;
			}
			
			if ( mSourceControl != null) {
				mSourceControl.Source_Stop();
				mSourceControl = null;
			}
			
			Thread.sleep(200);
			mQueue.clear();
			mPacket.clear();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only the source's state value changes here; OwspSource's own Source_Pause and Source_Resume
	 * do nothing.
	 */
	public void Player_Pause() {
		try
		{
			if ( mSourceControl != null) {	
				mSourceControl.SetSourceState(6);
				this.IsPausing = true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void Player_Resume() {
		try
		{
			if ( mSourceControl != null) {	
				mSourceControl.SetSourceState(1);
				this.IsPausing = false;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void SetPtz(int PtzCmd){
		if ( mSourceControl != null) {
			mSourceControl.SetPtz(PtzCmd);
		}
	}
	
	public void InitParam(String tempAdrress, int tempPort, String tempUsername, String tempPassword){
		myAdrress = tempAdrress;
		myPort = tempPort;
		myUsername = tempUsername;
		myPassword = tempPassword;
	}
	
	/**
	 * Defers to the source while one exists; otherwise 0 means never stopped and 2 means stopped.
	 */
	public synchronized int GetPlayerState(){
		if(mSourceControl != null){
			return mSourceControl.GetSourceState();
		}else{
			if (this.firststate){
				return 0; //未开始
			}
			else{
				return 2; //停止
			}
		}
	}
	
	public void SetIsinPlayerView(boolean TempIsinPlayerView){
		this.IsinPlayerView = TempIsinPlayerView;
	}
	
	public void SetBADviewEnable(boolean TempBADviewEnable){
		this.BADviewEnable = TempBADviewEnable;
	}
	
	public void SetCompanyIdentity(String TempCompanyIdentity){
		this.CompanyIdentity = TempCompanyIdentity;
	}

	public void SetSnapPicture(boolean SnapPicture,String TempFilenamePrefix){
		this.IsSnapPicture = SnapPicture;
		this.FilenamePrefix = TempFilenamePrefix;
	}
	
	public void SetSnapPicture(boolean SnapPicture){
		this.IsSnapPicture = SnapPicture;
	}
	
	public boolean GetIsSnapPicture(){
		return this.IsSnapPicture;
	}
	
	public void SetSnapVideo(boolean SnapVideo,String TempFilenamePrefix){
		this.IsSnapVideo = SnapVideo;
		this.FilenamePrefix = TempFilenamePrefix;
	}
	
	public void SetSnapVideo(boolean SnapVideo){
		this.IsSnapVideo = SnapVideo;
	}
	
	public boolean GetIsSnapVideo(){
		return this.IsSnapVideo;
	}
	
	public void SetFrameRate(int tempFrameRate){
		this.FrameRate = tempFrameRate;
	}
	
	/**
	 * Reaches the decoder only after Player_Start has created one; a call made earlier is dropped.
	 */
	public void SetAlbumPath(String TempALBUM_PATH){
		if(decoder != null){
			decoder.SetAlbumPath(TempALBUM_PATH);
		}
	}
	
	public void SetVideoPath(String TempVIDEO_PATH){
		if(decoder != null){
			decoder.SetVideoPath(TempVIDEO_PATH);
		}
	}
	
	public void SetVideoQuality(int tempVideoQuality){
		this.VideoQuality = tempVideoQuality;
	}
	
	/**
	 * Play time in seconds is the start time plus the offset; for 01:02:03 and an offset of 10 it
	 * is 3600 + 120 + 3 + 10 = 3733.
	 */
	public void SeekVideoFile(Utility.Owsp_DATE startdate,Utility.Owsp_TIME startime,int offerset){
		if (mSourceControl != null){
			mSourceControl.Source_Seek(startdate, startime, offerset);
			decoder.SetCurrentPlayTime(startime.m_hour*3600 + startime.m_minute*60 + startime.m_second + offerset);
		}
		// Drops packets queued before the seek position.
		mPacket.clear();
	}
	
	public void SetRecordFileName(String TempRecordFileName){
		this.RecordFileName = TempRecordFileName;
	}
	
	public int GetCurrentPlayTime(){
		if (decoder != null){
			return decoder.GetCurrentPlayTime();
		}
		
		return 0;
	}

	public void SetCurrentPlayTime(int TempCurrentPlayTime){
		if (decoder != null){
			decoder.SetCurrentPlayTime(TempCurrentPlayTime);
		}		
	}
	
	public void SetFilenamePrefix(String TempFilenamePrefix){
		this.FilenamePrefix = TempFilenamePrefix;
	}
}
