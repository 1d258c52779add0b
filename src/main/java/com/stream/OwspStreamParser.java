/*
 * Wraps a native library through JNI. The constructor gets a native handle from Initialize, and
 * each public method passes that handle and its own arguments to a static native method of the
 * same name. The handle is the only state the calls share.
 */
package com.stream;

import java.nio.ByteBuffer;

public class OwspStreamParser {   
			
	/**
	 * Opaque value from Initialize; the Java side only stores it and passes it back.
	 */
	private long owspStreamParser;

	static {
        // Runs once when the class is first initialized, so the library is loaded before any
        // constructor calls Initialize.
        System.loadLibrary("OwspStreamParser");
    }

	public  OwspStreamParser(){
		owspStreamParser = Initialize();
	}

	public void Cleanup(){
		Destroy(owspStreamParser);
	}

	public void Play(){
		Play(owspStreamParser);
	}

	public void Stop(){
		Stop(owspStreamParser);
	}

	public void Prepare(String serverip, int port,
			        String username, String password,
			        int channelID){
			Prepare(owspStreamParser, serverip, port, username, password, channelID);
	}

	public int GetStatus(){
		return GetStatus(owspStreamParser);
	}

	public void SetPtzCmd(int PtzCmd, int PtzData, int ChannelID){
		SetPtzCmd(owspStreamParser, PtzCmd, PtzData, ChannelID);
	}

	/**
	 * Returns the native int unchanged; the Java side does not touch the buffer's position or
	 * limit.
	 */
	public int GetOneFrame(ByteBuffer pOutBuffer){
		return GetOneFrame(owspStreamParser, pOutBuffer);
	}



    //初始化
    private static native long Initialize();
    /**
     * The native overloads take the handle first, which keeps them distinct from the public
     * methods with the same names.
     */
    private static native void Destroy(long owspStreamParserHandle);
    private static native void Play(long owspStreamParserHandle);
    private static native void Stop(long owspStreamParserHandle);
    //打开一个视频的通道
  	private static native void Prepare(long owspStreamParserHandle, final String serverip, int port,
  			                           final String username, final String password, int channelID);
  	
	private static native  void SetPtzCmd(long owspStreamParserHandle,int PtzCmd,int PtzData, int ChannelID);
  	private static native int GetStatus(long owspStreamParserHandle);
  	private static native int GetOneFrame(long owspStreamParserHandle, ByteBuffer pOutBuffer);
}
