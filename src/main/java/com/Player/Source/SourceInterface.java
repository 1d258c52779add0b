/*
 * Defines the calls a player core makes on a frame source. The core sets it up with SetDvrInfo,
 * SetCurChanel or SetRecordFileName, runs it with Source_Start and Source_Stop, and follows its
 * progress through the numeric states read and written by GetSourceState and SetSourceState.
 */
package com.Player.Source;

import com.Player.Core.MEPlayerCore;

/**
 * A source of H.264 frames for MEPlayerCore: it puts them into the core's mPacket queue.
 * States: 0 not started, 1 playing, 2 stopped, 3 connect failed, 4 connecting, 5 logging in,
 * 6 paused, and negative codes for errors.
 */
public interface SourceInterface {
	boolean Source_Init(MEPlayerCore obj);

	void SetDvrInfo(String tempAdrress, int tempPort, String tempUsername, String tempPassword);

	void SetCurChanel(int tempCurChanelIndex);

	void SetRecordFileName(String RecordFileName);

	boolean Source_Start();

	void Source_Stop();

	void Source_Seek(Utility.Owsp_DATE startdate, Utility.Owsp_TIME startime, int offerset);

	void SetPtz(int cmdCode);

	int GetSourceState();

	void SetSourceState(int tempStatu);
}
