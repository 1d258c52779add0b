/*
 * Carries one received frame from the demux, through MEPacketQueue, to the decode thread.
 */
package com.Player.Source;

/**
 * One H.264 frame (Annex-B) of iLen bytes, its kind (1 key frame, 0 other) and its time of day
 * in seconds.
 */
public class TSourceFrame {
	public byte[] iData;
	public int iLen;
	public int Framekind;
	public int iTime;
}
