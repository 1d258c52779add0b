/*
 * Checks that OwspSourceDemux rebuilds whole packets whatever the reads deliver. The first test
 * writes packed messages into a 64-byte ArrayQueue whose positions sit near its end. It splits
 * them over two Notify calls and checks that the login answer sets the source state and the video
 * frame reaches mPacket intact. The second test serves one large video frame from a local
 * ServerSocket to a started OwspSource and checks that all of it arrives.
 */
package com.Player.Source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.Player.Core.MEPlayerCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OwspSourceDemuxTest {
	@Test
	public void packetsSplitAcrossReadsOrSharingOneAreCutWholeAcrossTheRingsEnd() throws Exception {
		MEPlayerCore core = new MEPlayerCore(RuntimeEnvironment.getApplication());
		core.mQueue = new ArrayQueue(64);
		OwspSource source = new OwspSource();
		source.Source_Init(core);
		OwspSourceDemux demux = new OwspSourceDemux();
		demux.SetParam(source);
		// Writing and then reading 50 bytes moves the ring's positions to 50 of 64, so the writes
		// that follow wrap past the ring's end.
		byte[] filler = new byte[50];
		core.mQueue.enqueue(filler, 50);
		core.mQueue.dequeue(filler, 50);

		// The answer carries one 4-byte int, -13, which later shows up as the source state,
		// proving the answer was parsed.
		byte[] answer = OwspSourceDemux.Pack(OwspSourceDemux.LOGIN_ANSWER, ByteBuffer.allocate(4).putInt(-13).array());
		byte[] frame = OwspSourceDemux.Pack(OwspSourceDemux.VIDEO_FRAME,
				ByteBuffer.allocate(10).putShort((short) 2).putInt(3723).put((byte) 1).put(new byte[] {7, 8, 9}).array());
		byte[] both = ByteBuffer.allocate(answer.length + frame.length).put(answer).put(frame).array();
		// Only the first 7 bytes arrive, so after Notify the state must still be 0.
		core.mQueue.enqueue(both, 7);
		demux.Notify();
		assertEquals(0, source.GetSourceState());
		// The rest of both messages arrives in one write, so a single Notify must cut two packets
		// from it and leave the queue empty.
		core.mQueue.enqueue(Arrays.copyOfRange(both, 7, both.length), both.length - 7);
		demux.Notify();
		assertEquals(-13, source.GetSourceState());
		assertEquals(0, core.mQueue.length());
		TSourceFrame received = core.mPacket.deQueue();
		assertEquals(3723, received.iTime);
		assertArrayEquals(new byte[] {7, 8, 9}, received.iData);
		// Only one frame was packed, so a second dequeue yields null.
		assertNull(core.mPacket.deQueue());
	}

	@Test
	public void aFrameThatLeavesLessThanOneReadOfRoomInTheQueueStillArrivesWhole() throws Exception {
		MEPlayerCore core = new MEPlayerCore(RuntimeEnvironment.getApplication());
		// The frame is 125000 bytes with a marker in its last byte, so a frame cut short anywhere
		// fails assertArrayEquals.
		byte[] picture = new byte[125000];
		picture[124999] = 5;
		try (ServerSocket dvr = new ServerSocket(0)) {
			OwspSource source = new OwspSource();
			source.Source_Init(core);
			source.SetDvrInfo("127.0.0.1", dvr.getLocalPort(), "admin", "admin");
			source.Source_Start();
			try (Socket viewer = dvr.accept()) {
				viewer.getOutputStream().write(OwspSourceDemux.Pack(OwspSourceDemux.VIDEO_FRAME,
						ByteBuffer.allocate(7 + picture.length).putShort((short) 0).putInt(60).put((byte) 1).put(picture).array()));
				// Polls up to 100 times at 30 ms, about 3 s, then stops the source either way, so
				// the assertions run on whatever arrived.
				for (int wait = 0; wait < 100 && core.mPacket.size() == 0; wait++) {
					Thread.sleep(30);
				}
				source.Source_Stop();
			}
		}
		TSourceFrame received = core.mPacket.deQueue();
		assertNotNull("the frame", received);
		assertArrayEquals(picture, received.iData);
	}
}
