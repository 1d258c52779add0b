/*
 * Encodes the packets sent to a DVR and decodes the byte stream that comes back. The static
 * helpers Pack, PutString and GetString build and read the type-length-value framing. doOwspLogin
 * and doOwspptzcontrol read settings from the attached source's core, so SetParam must run first.
 * Notify drains complete packets from the core's mQueue: login answers and end of file become
 * source states, and video frames go into the core's mPacket queue for the decoder.
 */
package com.Player.Source;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Builds the packets an OwspSource sends and takes apart those it receives.
 *
 * The wire format between the viewer and a DVR, both ways over TCP: each packet is one
 * type-length-value record, a 2-byte type, a 4-byte length and that many bytes of value. Numbers
 * are big-endian; a string is a 2-byte length and its UTF-8 bytes; channels count from 0.
 *
 *   1 LOGIN         user, password (strings), channel (short), StreamType (byte: 1 live, 0 none),
 *                   FrameRate (byte: frames a second), VideoQuality (byte: 1 best)
 *   2 LOGIN_ANSWER  result (int): 1 accepted, -1 wrong password, -2 no such user,
 *                   -13 no such channel, -14 too many viewers
 *   3 VIDEO_FRAME   channel (short), time of day in seconds (int), kind (byte: 1 key frame,
 *                   0 other), then the frame's H.264 Annex-B data
 *   4 PTZ           channel (short), code (byte)
 *   5 SEARCH        a TLV_SearchRequest (no login needed)
 *   6 SEARCH_ANSWER count (int), then that many FileInfoSearchRet
 *   7 PLAY_FILE     file name (string): after a login, streams that record file from its start
 *   8 SEEK          date (year short, month, day bytes), start (hour, minute, second bytes),
 *                   offset in seconds (int): the playing file goes on from start + offset
 *   9 RECORD_OVER   no value: the record file played to its end
 */
public class OwspSourceDemux {
	public static final int LOGIN = 1;
	public static final int LOGIN_ANSWER = 2;
	public static final int VIDEO_FRAME = 3;
	public static final int PTZ = 4;
	public static final int SEARCH = 5;
	public static final int SEARCH_ANSWER = 6;
	public static final int PLAY_FILE = 7;
	public static final int SEEK = 8;
	public static final int RECORD_OVER = 9;
	/**
	 * Bytes before each value: 2 for the type and 4 for the length.
	 */
	public static final int HEADER = 6;

	private OwspSource owspSource;

	public void SetParam(OwspSource source) {
		this.owspSource = source;
	}

	/**
	 * The length field counts only the value, so a 3-byte value yields a 9-byte packet.
	 */
	public static byte[] Pack(int type, byte[] value) {
		return ByteBuffer.allocate(HEADER + value.length).putShort((short) type).putInt(value.length)
				.put(value).array();
	}

	/** A string as the wire holds it: its 2-byte length and its UTF-8 bytes; GetString reads it. */
	public static byte[] PutString(String text) {
		// A null string is sent as an empty one, which is just a 2-byte zero length.
		byte[] utf8 = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(2 + utf8.length).putShort((short) utf8.length).put(utf8).array();
	}

	public static String GetString(ByteBuffer value) {
		// Masking with 0xffff reads the length unsigned, so a length of 40000 does not turn
		// negative.
		byte[] text = new byte[value.getShort() & 0xffff];
		value.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	public byte[] doOwspLogin(String user, String password, short channel) {
		byte[] name = PutString(user), word = PutString(password);
		// The 5 extra bytes are the 2-byte channel and the three 1-byte settings that follow the
		// two strings.
		return Pack(LOGIN, ByteBuffer.allocate(5 + name.length + word.length).put(name).put(word)
				.putShort(channel).put(owspSource.PlayerCore.StreamType)
				.put((byte) owspSource.PlayerCore.FrameRate).put((byte) owspSource.PlayerCore.VideoQuality)
				.array());
	}

	public byte[] doOwspptzcontrol(byte cmd, int channel) {
		return Pack(PTZ, ByteBuffer.allocate(3).putShort((short) channel).put(cmd).array());
	}

	/**
	 * Takes every complete packet out of the core's byte queue: a login answer becomes the
	 * source's state, a video frame waits for room in the packet queue, and the end of a record
	 * file is state -15.
	 */
	public void Notify() throws InterruptedException {
		ArrayQueue queue = owspSource.PlayerCore.mQueue;
		byte[] header = new byte[HEADER];
		// Peeking leaves a partial header in the queue. The loop consumes a packet only once all
		// of it has arrived, and it stops when fewer than 6 bytes remain.
		while (queue.peek(header, HEADER)) {
			ByteBuffer fields = ByteBuffer.wrap(header);
			int type = fields.getShort();
			int length = fields.getInt();
			// A packet that is still arriving is left for the next call: a header giving length
			// 100 needs 106 bytes queued, so with 50 bytes after the header nothing is taken.
			if (queue.length() < HEADER + length) {
				return;
			}
			byte[] packet = new byte[HEADER + length];
			// The check above saw at least this many bytes queued.
			queue.dequeue(packet, packet.length);
			// The view's position starts after the header and its limit is the packet's end, so
			// remaining() counts only unread value bytes.
			ByteBuffer value = ByteBuffer.wrap(packet, HEADER, length);
			// Packets of any other type have already been taken from the queue and are dropped
			// here.
			if (type == LOGIN_ANSWER) {
				owspSource.SetSourceState(value.getInt());
			} else if (type == RECORD_OVER) {
				owspSource.SetSourceState(-15);
			} else if (type == VIDEO_FRAME) {
				TSourceFrame mFrame = new TSourceFrame();
				// The channel is read only to step over its two bytes.
				value.getShort();
				mFrame.iTime = value.getInt();
				mFrame.Framekind = value.get();
				// After the 7 bytes of channel, time and kind, the rest is frame data: a value of
				// 1007 bytes leaves 1000.
				mFrame.iLen = value.remaining();
				mFrame.iData = new byte[mFrame.iLen];
				value.get(mFrame.iData);
				// While 150 frames wait, this thread polls every 20 ms until the decoder takes
				// some or the core stops running. Meanwhile later bytes stay in mQueue.
				while (owspSource.PlayerCore.mPacket.size() >= 150 && owspSource.PlayerCore.ThreadisTrue) {
					Thread.sleep(20);
				}
				owspSource.PlayerCore.mPacket.enQueue(mFrame);
			}
		}
	}
}
