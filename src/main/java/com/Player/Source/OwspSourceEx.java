/*
 * Source that hands the connection to OwspStreamParser and turns its frames into packets on the
 * player's mPacket queue. Source_Start stops any earlier parser, prepares a new one with the DVR
 * details and channel, starts play and then starts the receive thread. That thread pulls whole
 * frames into a reused 64 KB buffer, copies each into its own TSourceFrame and queues it, waiting
 * while 150 or more packets are queued. Once a parser exists, the reported state is its status;
 * before that it is CurStatu, which starts at 4 (connecting).
 */
package com.Player.Source;

import android.util.Log;

import com.Player.Core.MEPlayerCore;
import com.stream.OwspStreamParser;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class OwspSourceEx implements SourceInterface {
	
	public MEPlayerCore PlayerCore;
	public int checkconnection = 0;
	public Thread dataRecivethread = null;
	
	public int CurChanelIndex = 0;
	public int ChanelToalNum = 8;
	
	private int CurStatu = 4; //0 未开始, 1 正 在播放, 2 停止, 3 异常, 4 连接中, 5 登录中, 6 缓冲
	private volatile boolean ThreadisTrue = false;
	
	/**
	 * 65536 bytes reused for every frame; its position is reset to 0 before each GetOneFrame and
	 * again before the frame is copied out.
	 */
	public ByteBuffer pInBuffer264 = ByteBuffer.allocate(64*1024);
	private OwspStreamParser StreamParser = null;
	
	public String Address = null;
	public int Port = 0;
	public String Username = null;
	public String Password = null;
	
	protected static class URLParser {
		String addr;
		String res;
		int port;
		boolean lock = false;
		
		public URLParser(String url) {
			int index = url.indexOf(':');
			int index2 = url.indexOf('/');
			if (index == -1) {
				port = 80;
				if(index2==-1) { res = "/";addr = url;}
				else{
					res = url.substring(index2);
					addr = url.substring(0, index2);
				}
			} else {
				addr = url.substring(0, index);
				index++;
				if (index2==-1){
					port = Integer.parseInt(url.substring(index));
					res = "/";
				}
				else {
					port = Integer.parseInt(url.substring(index, index2));
					res = url.substring(index2);
				}
			}
		}
		public String getAddress() { return addr; }
		public String getResource() { return res; }
		public int getPort() { return port; }
		
	}
	
	public Runnable doReciveThreadProcessing=new Runnable() {   
			@Override  
			public void run() {  
					try {
						ReciveThreadProcessing();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}                
			}  
	}; 
	
	public OwspSourceEx(){
		dataRecivethread=new Thread(null, doReciveThreadProcessing, "ReciveThread");  
		dataRecivethread.setPriority(Thread.NORM_PRIORITY);
	}
	
	public boolean Source_Init(MEPlayerCore obj) {
		this.PlayerCore = obj;
		return false;
	}

	public synchronized boolean Source_Start() {
		
		try {
			// On the first start there is no parser yet, so this only resets the flag and counter.
			Source_Stop();
			Thread.sleep(200);
			StreamParser = new OwspStreamParser();
			
			if (StreamParser == null){
				SetSourceState(3);
				return false;
			}

			// Prepare must come before Play, because Play uses the address, credentials and
			// channel given here.
			StreamParser.Prepare(Address, Port, Username, Password, CurChanelIndex);
			
			Log.d("TCP", "connecting......");
			
			StreamParser.Play();
			
			Log.d("TCP", "connected!!!!");

			ThreadisTrue = true;
			Thread.sleep(200);
			dataRecivethread.start();
		
			// Returns true whenever Prepare and Play do not throw; later progress shows through
			// the parser's status.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void Source_Pause() {
		
	}
	
	public void Source_Resume() {

	}
	
	public void SetPtz(int cmdCode){
		try{
			// PTZ commands are ignored until a parser exists.
			if (StreamParser != null){
				StreamParser.SetPtzCmd(cmdCode, 0,this.CurChanelIndex);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int Source_GetChanelnum() {
		return ChanelToalNum;
	}
	
	public void Source_Seek(Utility.Owsp_DATE startdate,Utility.Owsp_TIME startime,int offerset){

	}
	
	public synchronized void Source_Stop() {
		try{
			ThreadisTrue = false;
			
			// The parser object is kept after Stop and Cleanup, so GetSourceState keeps reporting
			// its status after a stop.
			if (StreamParser != null){
				StreamParser.Stop();
				StreamParser.Cleanup();
			}
			
			Thread.sleep(100);
			checkconnection = 0;
			Log.d("TCP", "disconnect");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
	}

	public void Source_GetCurrentVideoFrame() {
		
	}
	
	public void ReciveThreadProcessing() throws InterruptedException {
		try{
			int Readdatasize = 0;
			boolean tag = true;
			// The inner loop drains frames until GetOneFrame returns 0; the outer loop then counts
			// an idle poll and sleeps 30 ms before trying again.
			while (tag && ThreadisTrue){
				while (ThreadisTrue){
					((Buffer) pInBuffer264).position(0);
					Readdatasize = StreamParser.GetOneFrame(pInBuffer264);
					
					if (Readdatasize == 0){
						break;
					}
					
					checkconnection = 0;
					((Buffer) pInBuffer264).position(0);
					TSourceFrame mFrame = new TSourceFrame();
					
					// Each frame gets its own array, so reusing pInBuffer264 for the next frame
					// cannot overwrite data already queued.
					mFrame.iData = new byte[Readdatasize]; //临时存储的数组
					Log.d("GetOneFrame", "GetOneFrame length:"+Readdatasize );
					
					pInBuffer264.get(mFrame.iData,0,Readdatasize);
					mFrame.iLen = Readdatasize;
					mFrame.Framekind = 1;
					
					// Back-pressure: waits in 20 ms steps while 150 or more packets are queued;
					// when the flag is cleared, the wait ends but the current frame is still
					// enqueued.
					while (PlayerCore.mPacket.size() >= 150 && ThreadisTrue) {
						Thread.sleep(20);
					}
					PlayerCore.mPacket.enQueue(mFrame);
				}
				checkconnection++;
				Thread.sleep(30);
			}
		}
		catch(Exception e){
			// A failure ends the thread without changing CurStatu.
			e.printStackTrace();
		}
	}

	@Override
	public void SetDvrInfo(String tempAdrress, int tempPort,
			String tempUsername, String tempPassword) {
		Address = tempAdrress;
		Port = tempPort;
		Username = tempUsername;
		Password = tempPassword;
	}
	
	@Override
	public void SetRecordFileName(String RecordFileName) {
	}

	@Override
	public void SetCurChanel(int tempCurChanelIndex) {
		CurChanelIndex = tempCurChanelIndex;
	}

	@Override
	public int GetSourceState() {
		// Parser status takes precedence, so a value stored with SetSourceState shows only while
		// no parser exists.
		int State = CurStatu;
		if (StreamParser != null){
			State = StreamParser.GetStatus();
		}
		return State;
	}

	@Override
	public void SetSourceState(int tempStatu) {
		this.CurStatu = tempStatu;
	}  
}
