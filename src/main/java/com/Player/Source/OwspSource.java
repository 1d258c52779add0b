/*
 * Raw TCP source that connects to the DVR, logs in and streams bytes into the player's shared
 * mQueue. Source_Start connects with a 12 s timeout, starts the receive thread and then sends a
 * login request built by OwspSourceDemux for the current channel. The receive thread polls the
 * socket every 30 ms, appends the bytes to mQueue and notifies the demuxer. CurStatu tracks
 * progress (4 connecting, 5 logging in, 2 stopped, 3 connect error), and negative codes are set on
 * send or receive failures. Source_Stop clears the loop flag before closing the socket.
 */
package com.Player.Source;

import android.util.Log;

import com.Player.Core.MEPlayerCore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OwspSource implements SourceInterface {
	
	/**
	 * Must be set by Source_Init before Source_Start, because the receive loop reads
	 * PlayerCore.mQueue.
	 */
	public MEPlayerCore PlayerCore;
	private OwspSourceDemux owspSourceDemux = new OwspSourceDemux();
	private Socket socket = null;
	protected DataOutputStream dos = null;  
	private DataInputStream dis;
	
	public boolean SocketIserr = false;
	/**
	 * Counts consecutive polls that read nothing; any received data resets it.
	 */
	public int checkconnection = 0;
	/**
	 * Built once in the constructor, and a Java Thread can be started only once, so each instance
	 * serves one Source_Start; MEPlayerCore creates a new source for every start.
	 */
	public Thread dataRecivethread = null;
	
	public int CurChanelIndex = 0;
	public int ChanelToalNum = 8;
	
	private int CurStatu = 0; //0 未开始, 1 正 在播放, 2 停止, 3 异常, 4 连接中, 5 登录中, 6 缓冲
	private volatile boolean ThreadisTrue = false;
	
	public String Address = null;
	public int Port = 0;
	public String Username = null;
	public String Password = null;
	
	/**
	 * Splits "host[:port][/path]"; for example "host:8000/live" gives addr host, port 8000 and res
	 * "/live", while a string with no colon gets port 80 and a non-numeric port throws
	 * NumberFormatException.
	 */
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
	
	public OwspSource(){
		dataRecivethread=new Thread(null, doReciveThreadProcessing, "ReciveThread");  
		dataRecivethread.setPriority(Thread.NORM_PRIORITY);
		// Gives the demuxer a reference to this source before any data arrives.
		this.owspSourceDemux.SetParam(this);
	}
	
	public boolean Source_Init(MEPlayerCore obj) {
		this.PlayerCore = obj;
		return false;
	}

	public synchronized boolean Source_Start() {
		
		try {
			Log.d("TCP", "connecting......");
			SetSourceState(4);
			
			socket = new Socket();
			socket.connect(new InetSocketAddress(this.Address, this.Port),12000);

			dos = new DataOutputStream(socket.getOutputStream());
			dis = new DataInputStream(socket.getInputStream());
			
			Log.d("TCP", "connected!!!!");

			// The flag is set before the thread starts, so its loop does not exit on its first
			// check.
			ThreadisTrue = true;
			Thread.sleep(200);
			dataRecivethread.start();
			SetSourceState(5);
			// Sent after the receive thread is running, so the login reply is read into the queue.
			Network_Send(cmdLoginRequest,(short) this.CurChanelIndex);
		
			// Network_Send catches its own errors and only sets state -9, so this still returns
			// true when the login write fails.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			SetSourceState(3);
		}
		return false;
	}
	
	public void Source_Pause() {
		
	}
	
	public void Source_Resume() {

	}
	
	private static final int cmdLoginRequest = 1;
	private static final int cmdChannelRequest = 2;
	
	/**
	 * Only the login request is built and sent; the channel request case does nothing.
	 */
	public void Network_Send(int type,short DChannel){
		switch (type) { 
			case cmdLoginRequest: 
				try{
					byte[] messes = owspSourceDemux.doOwspLogin(Username,Password,DChannel);
					Log.d("TCP", "send LoginRequest");
					int length = messes.length;
					dos.write(messes,0,length);
					dos.flush();	
				}
				catch(Exception e){
					e.printStackTrace();
					SetSourceState(-9);
				}
			break; 
			case cmdChannelRequest: 

			break; 	
		} 		
	}
	
	/**
	 * Before a connection, dos is null; the resulting exception is caught and the state is set to
	 * -9.
	 */
	public void SetPtz(int cmdCode){
		try{
			byte[] messes = owspSourceDemux.doOwspptzcontrol((byte)cmdCode, this.CurChanelIndex);
			if(messes != null){
				int length = messes.length;
				dos.write(messes,0,length);
				dos.flush();	
			}
		}
		catch(Exception e){
			e.printStackTrace();
			SetSourceState(-9);
		}
	}
	
	public int Source_GetChanelnum() {
		return ChanelToalNum;
	}
	
	public void Source_Seek(Utility.Owsp_DATE startdate,Utility.Owsp_TIME startime,int offerset){

	}
	
	/**
	 * Clears the loop flag first, then waits 100 ms so the receive loop can see it before the
	 * socket is closed.
	 */
	public synchronized void Source_Stop() {
		try{
			ThreadisTrue = false;
			SetSourceState(2);
			Thread.sleep(100);
			checkconnection = 0;
			Log.d("TCP", "disconnect");
			CloseConn();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	
	}

	public void Source_GetCurrentVideoFrame() {
		
	}
	
	/**
	 * Closes the socket only if it is connected and still open, but always drops the reference.
	 */
	private synchronized void CloseConn(){
		try{
			if(socket!=null && socket.isConnected() && !socket.isClosed()){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			socket = null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void ReciveThreadProcessing() throws InterruptedException {
		try{
			int Readdatasize = 0;
			boolean tag = true;
			// Free bytes in the shared queue. A read takes at most one 8196-byte chunk and no more
			// than fits; for example a size of 131072 with 125000 queued leaves 6072, so the read
			// takes up to 6072 bytes and a frame that big still completes.
			int left = PlayerCore.mQueue.size-PlayerCore.mQueue.length();
			byte[] datavideoEx = new byte[8196];
			// Ends when enqueue reports failure or when Source_Stop clears the flag.
			while (tag && ThreadisTrue){
				// Reads only bytes already available, so read does not block and the flag is
				// rechecked on every pass.
				if ( (dis.available() > 0) && (left > 0))
				{
					Readdatasize = dis.read(datavideoEx,0,Math.min(left,8196));
					
					if (Readdatasize > 0){
						checkconnection = 0;
						tag = PlayerCore.mQueue.enqueue(datavideoEx,Readdatasize);
						owspSourceDemux.Notify();
					}
					
					left = PlayerCore.mQueue.size-PlayerCore.mQueue.length();
				}
				else{
					left = PlayerCore.mQueue.size-PlayerCore.mQueue.length();
					checkconnection++;
					// At 30 ms per empty poll, 250 polls is about 7.5 s without data; the counter
					// is then reset, so state -10 is set again after each further 7.5 s of
					// silence.
					if (checkconnection >= 250){
						SetSourceState(-10);
						checkconnection = 0;
					}
				}
				Thread.sleep(30);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// Any other failure ends the thread with state -11.
			SetSourceState(-11);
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
		return this.CurStatu;
	}

	@Override
	public void SetSourceState(int tempStatu) {
		this.CurStatu = tempStatu;
	}  
}
