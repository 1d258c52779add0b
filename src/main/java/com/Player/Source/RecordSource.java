/*
 * Adds record-file playback to OwspSource. Source_Start runs the parent's start and, only when
 * that succeeds, sends PLAY_FILE with the stored name, so SetRecordFileName must be called before
 * starting. Source_Seek and the private sender write to the parent's dos stream and report a
 * failed write as state -9.
 */
package com.Player.Source;

import java.nio.ByteBuffer;

/**
 * Plays one record file of a DVR. It is an OwspSource whose login asks for no live stream
 * (MEPlayerCore sets StreamType 0), followed by the file's name; the DVR then streams the file,
 * and its end arrives as state -15.
 */
public class RecordSource extends OwspSource {
	private String RecordFileName = "";

	@Override
	public void SetRecordFileName(String RecordFileName) {
		this.RecordFileName = RecordFileName;
	}

	@Override
	public synchronized boolean Source_Start() {
		// && short-circuits, so no PLAY_FILE is sent when the parent's start fails.
		return super.Source_Start() && Network_Send(OwspSourceDemux.Pack(OwspSourceDemux.PLAY_FILE,
				OwspSourceDemux.PutString(RecordFileName)));
	}

	/**
	 * Asks the DVR to go on from startime + offerset, and resumes a paused player, since the
	 * screens pause it while the bar is dragged.
	 */
	@Override
	public void Source_Seek(Utility.Owsp_DATE startdate, Utility.Owsp_TIME startime, int offerset) {
		// The 11 bytes are the year (2), month, day, hour, minute and second (1 each), and the
		// 4-byte offset.
		Network_Send(OwspSourceDemux.Pack(OwspSourceDemux.SEEK, ByteBuffer.allocate(11)
				.putShort((short) startdate.m_year).put((byte) startdate.m_month).put((byte) startdate.m_day)
				.put((byte) startime.m_hour).put((byte) startime.m_minute).put((byte) startime.m_second)
				.putInt(offerset).array()));
		PlayerCore.IsPausing = false;
		SetSourceState(1);
	}

	/**
	 * Returns false, with the state already set to -9, when the write or flush throws.
	 */
	private boolean Network_Send(byte[] messes) {
		try {
			dos.write(messes, 0, messes.length);
			dos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			SetSourceState(-9);
		}
		return false;
	}
}
