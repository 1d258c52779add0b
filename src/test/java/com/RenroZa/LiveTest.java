/*
 * Runs live viewing end to end against a DvrStandIn on loopback. Each test starts the server
 * through ScreenTestSupport and drives LivePreview, Live4Preview or a bare MEPlayerCore. It then
 * waits either on decoded pictures, whose background colour identifies the channel, or on lines
 * the server prints, such as PTZ codes. The live screens stop their own state polling when the
 * licence is refused, so the tests wait for that refusal and restart polling by reflection before
 * playing.
 */
package com.RenroZa;

import static com.RenroZa.ScreenTestSupport.awaitLicenceRefusal;
import static com.RenroZa.ScreenTestSupport.hasColourOf;
import static com.RenroZa.ScreenTestSupport.setPolling;
import static com.RenroZa.ScreenTestSupport.shows;
import static com.RenroZa.ScreenTestSupport.tap;
import static com.RenroZa.ScreenTestSupport.touch;
import static com.RenroZa.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Player.Core.MEPlayerCore;
import com.RenroZa.Device.Record;
import com.video.h264.DecodeDisplay;

import org.jcodec.codecs.h264.BufferH264ES;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import dvr.DvrStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
	/**
	 * One support object per test instance gives each test its own server, port and captured
	 * output.
	 */
	private final ScreenTestSupport support = new ScreenTestSupport();
	/**
	 * Only tests that open LivePreview set this; stop() uses it to decide whether the static
	 * player needs stopping.
	 */
	private LivePreview live;

	@Before
	public void startDvr() throws Exception {
		support.startDvr("");
	}

	@After
	public void stop() throws Exception {
		if (live != null) {
			// Polling is switched off before the player stops, and the server is stopped last.
			setPolling(live, false);
			LivePreview.mPlayerCore.Player_Stop();
		}
		support.dvr.Stop();
	}

	/** LivePreview after the licence refusal, its polling going again, playing a device added in DeviceList. */
	private void openLivePreview(String password) throws Exception {
		live = Robolectric.buildActivity(LivePreview.class).setup().get();
		// Polling is restarted only after the refusal, because the refusal is what stops it;
		// turning it on earlier would be undone.
		awaitLicenceRefusal();
		setPolling(live, true);
		live.findViewById(R.id.settings).performClick();
		ScreenTestSupport.addDevice(live, "Stand-in", "127.0.0.1", String.valueOf(support.port), password, "4");
	}

	/**
	 * Reads the status bar, which the waits compare with the play and stop strings.
	 */
	private String status() {
		return ((TextView) live.findViewById(R.id.statusbar)).getText().toString();
	}

	@Test
	public void livePreviewPlaysTheChosenChannelAndStops() throws Exception {
		openLivePreview("admin");
		// Channel 1 is index 0, and shows matches that channel's background colour.
		waitFor("channel 1's picture", () -> shows(live.mImageView, 0));
		waitFor("the playing status", () -> status().equals(live.getString(R.string.play)));
		// ch13 selects index 2, which is channel 3.
		tap(live.findViewById(R.id.ch13));
		waitFor("channel 3's picture", () -> shows(live.mImageView, 2));
		live.findViewById(R.id.stop).performClick();
		waitFor("the stopped status", () -> status().equals(live.getString(R.string.stop)));
		assertEquals(View.VISIBLE, live.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aWrongPasswordAndAChannelPastTheCountAreRefused() throws Exception {
		openLivePreview("wrong");
		waitFor("the password dialog", () -> dialogSays(R.string.passworderro));
		// Clearing the recorded dialogs keeps the earlier password dialog from satisfying the
		// later channel-dialog wait.
		ShadowAlertDialog.reset();
		// Setting StreamData.PASSWORD lets the next Play log in correctly without adding the
		// device again.
		StreamData.PASSWORD = "admin";
		live.findViewById(R.id.play).performClick();
		waitFor("channel 1's picture", () -> shows(live.mImageView, 0));
		// After group, ch11 is labelled 9, as AppTest shows. That is past the device's four
		// channels, so the Maxchannel dialog appears.
		live.findViewById(R.id.group).performClick();
		tap(live.findViewById(R.id.ch11));
		waitFor("the channel dialog", () -> dialogSays(R.string.Maxchannel));
	}

	/**
	 * Compares the newest dialog's message with a string resource and returns false when no dialog
	 * has been shown.
	 */
	private boolean dialogSays(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && shadowOf(dialog).getMessage().toString().equals(live.getString(message));
	}

	@Test
	public void ptzUpReachesTheDvrWhilePlayingAndSnapSavesOnePicture() throws Exception {
		// Marks external storage as mounted so the snapshot can be written under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openLivePreview("admin");
		waitFor("channel 1's picture", () -> shows(live.mImageView, 0));
		live.findViewById(R.id.ch19).performClick();
		// With the PTZ frame open, tapping ch1 sends the press and the release, which the server
		// logs in order as code 9 and then code 0 on channel 1.
		tap(live.findViewById(R.id.ch1));
		waitFor("the PTZ codes", () -> support.dvrOutput().contains("PTZ code 9 channel 1\nPTZ code 0 channel 1"));
		live.findViewById(R.id.snap).performClick();
		File album = new File(Environment.getExternalStorageDirectory(), "album");
		// Waits for one file, then sleeps 500 ms and checks again that no second snapshot was
		// written.
		waitFor("the picture", () -> album.list() != null && album.list().length == 1);
		Thread.sleep(500);
		assertEquals(1, album.list().length);
		assertTrue(album.list()[0].endsWith(".jpg"));
	}

	@Test
	public void live4PreviewPlaysTwoTilesPausesOneSteersAndZooms() throws Exception {
		String port = String.valueOf(support.port);
		for (int i = 0; i < 4; i++) {
			// Four tiles use the same server. The second record's CurrentC "2" selects index 2
			// (channel 3); the others select channel 1.
			StreamData.myPlaybacksRecList.add(new Record(i, "127.0.0.1", port, "Tile", "admin", "admin", "4", i == 1 ? "2" : "0"));
		}
		Live4Preview four = Robolectric.buildActivity(Live4Preview.class).setup().get();
		awaitLicenceRefusal();
		setPolling(four, true);
		// Play starts the selected tile 0. Touching tile 1 selects it, and the second Play starts
		// it, so two channels play at once.
		four.findViewById(R.id.play).performClick();
		touch(four.mImageView[1], MotionEvent.ACTION_DOWN, 5, 5);
		four.findViewById(R.id.play).performClick();
		waitFor("two channels at once", () -> shows(four.mImageView[0], 0) && shows(four.mImageView[1], 2));
		Thread.sleep(900);

		// A 25-pixel drag to the right on tile 1 steers its camera: the server logs code 11 and
		// then code 0 on channel 3, tile 1's channel.
		touch(four.mImageView[1], MotionEvent.ACTION_DOWN, 50, 50);
		touch(four.mImageView[1], MotionEvent.ACTION_MOVE, 75, 50);
		touch(four.mImageView[1], MotionEvent.ACTION_UP, 75, 50);
		waitFor("the drag's PTZ codes", () -> support.dvrOutput().contains("PTZ code 11 channel 3\nPTZ code 0 channel 3"));

		Thread.sleep(900);
		// Two quick presses on tile 0 enlarge it, hiding the other tiles and the group buttons;
		// two more bring back the four-tile layout. The 900 ms sleep before them keeps them apart
		// from the earlier touches.
		touch(four.mImageView[0], MotionEvent.ACTION_DOWN, 5, 5);
		touch(four.mImageView[0], MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(View.GONE, four.mImageView[1].getVisibility());
		assertEquals(View.GONE, four.findViewById(R.id.LinearLayout_Group1).getVisibility());
		touch(four.mImageView[0], MotionEvent.ACTION_DOWN, 5, 5);
		touch(four.mImageView[0], MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(View.VISIBLE, four.mImageView[3].getVisibility());
		assertEquals(View.VISIBLE, four.findViewById(R.id.LinearLayout_Group1).getVisibility());

		// Pause acts on the last touched tile, 0: its state becomes 2 while tile 1 stays at 1.
		four.findViewById(R.id.pause).performClick();
		waitFor("tile 1 stopped", () -> four.GetPlayerState(0) == 2);
		assertEquals(1, four.GetPlayerState(1));
		// Tile 1 is still playing, so polling and its player are stopped here; stop() only handles
		// LivePreview.
		setPolling(four, false);
		four.mPlayerCore[1].Player_Stop();
	}

	@Test
	public void aChannelButtonConnectsOncePerPressWhileTheDvrIsSlowToAnswer() throws Exception {
		// This server accepts connections but never answers, so the login stays pending.
		try (ServerSocket slowDvr = new ServerSocket(0)) {
			for (int i = 0; i < 4; i++) {
				StreamData.myPlaybacksRecList.add(new Record(i, "127.0.0.1", String.valueOf(slowDvr.getLocalPort()), "Tile", "admin", "admin", "4", "0"));
			}
			Live4Preview four = Robolectric.buildActivity(Live4Preview.class).setup().get();
			awaitLicenceRefusal();
			View channel = four.findViewById(R.id.ch11);
			// Only the press happens here; the move and the release follow once the login has gone
			// out.
			touch(channel, MotionEvent.ACTION_DOWN, 5, 5);
			try (Socket first = slowDvr.accept()) {
				// State 5 is what the player reports after sending the login with no answer yet.
				waitFor("the login sent", () -> four.GetPlayerState(0) == 5);
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				// Finishing the press with a move and a release must not open a second connection,
				// so an accept limited to 1 s has to time out.
				touch(channel, MotionEvent.ACTION_MOVE, 6, 5);
				touch(channel, MotionEvent.ACTION_UP, 6, 5);
				slowDvr.setSoTimeout(1000);
				assertThrows(SocketTimeoutException.class, slowDvr::accept);
				four.mPlayerCore[0].Player_Stop();
			}
		}
	}

	@Test
	public void aRecordingBeginsAtAKeyFrameAndDecodesWhole() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		MEPlayerCore core = new MEPlayerCore(RuntimeEnvironment.getApplication());
		core.InitParam("127.0.0.1", support.port, "admin", "admin");
		// Player_Start takes index 2, which shows channel 3's colour.
		core.Player_Start(2, view);
		File videos = new File(RuntimeEnvironment.getApplication().getFilesDir(), "video");
		core.SetVideoPath(videos.getPath());
		waitFor("channel 3's picture", () -> shows(view, 2));
		// Recording starts only after a picture is already showing, so it begins mid-stream, yet
		// the file must still open with a key frame.
		core.SetSnapVideo(true, "ch3_");
		waitFor("the recording", () -> videos.list() != null && videos.list().length == 1);
		// About 2.5 s of recording gives at least the 10 frames asserted below.
		Thread.sleep(2500);
		core.SetSnapVideo(false);
		core.Player_Stop();
		// Waits briefly after stopping before the file is read.
		Thread.sleep(100);

		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(videos.listFiles()[0].toPath()));
		// Shifting the first 8 bytes right by 24 keeps the top 5. They must be the 4-byte start
		// code 00 00 00 01 followed by the NAL header 0x67, which marks an H.264 SPS.
		assertEquals("an SPS first", 0x00000001_67L, data.getLong(0) >>> 24);
		BufferH264ES frames = new BufferH264ES(data);
		H264Decoder decoder = new H264Decoder();
		// One picture buffer of the server's size is reused for every frame.
		byte[][] buffer = Picture.create(DvrStandIn.WIDTH, DvrStandIn.HEIGHT, ColorSpace.YUV420J).getData();
		int count = 0;
		for (Packet frame; (frame = frames.nextFrame()) != null; count++) {
			Picture picture = decoder.decodeFrame(frame.getData(), buffer);
			// Every frame, starting with the first, must decode to channel 3's colour at pixel (4,
			// 4).
			assertTrue("frame " + count, hasColourOf(DecodeDisplay.ToBitmap(picture).getPixel(4, 4), 2));
		}
		assertTrue(count + " frames", count >= 10);
	}
}
