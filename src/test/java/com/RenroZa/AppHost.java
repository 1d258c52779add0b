/*
 * Runs as a single Robolectric test. A DvrStandIn is configured from a properties file, and its
 * port is written into the saved record files that the application's onCreate loads. The launcher
 * screen is then driven through the main looper until it has had time to play.
 */
package com.RenroZa;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.RenroZa.Device.Record;
import com.RenroZa.Device.SaveRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

import java.io.FileInputStream;
import java.util.Collections;
import java.util.Properties;

import dvr.DvrStandIn;

/**
 * The app's start, run by the README's start command and not by the tests: Robolectric hosts
 * the launcher screen. It starts the DVR stand-in on 127.0.0.1 (stubs/dvr/dvr.properties),
 * saves it as the device of the four tiles, starts the app's process and Live4Preview, presses
 * Play as a user would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/dvr/dvr.properties")) {
			settings.load(in);
		}
		DvrStandIn dvr = new DvrStandIn(settings, System.out);
		// Port 0 lets the system choose a free port. The chosen one is returned and must go into
		// the saved records.
		int port = dvr.Start("127.0.0.1", 0);
		System.out.println("DVR stand-in listening on 127.0.0.1:" + port);
		Record device = new Record(0, "127.0.0.1", String.valueOf(port), "DVR stand-in", "admin", "admin", "4", "0");
		// One history record and four playback records, one per tile, are both written before
		// onCreate so that it loads them.
		SaveRecord.saveRecordXml(StreamData.RecordXmlname, Collections.nCopies(1, device));
		SaveRecord.saveRecordXml(StreamData.PlaybacksXmlname, Collections.nCopies(4, device));
		RuntimeEnvironment.getApplication().onCreate();

		Live4Preview screen = Robolectric.buildActivity(Live4Preview.class).setup().get();
		// Waits up to 2 s (100 × 20 ms) for the process to be marked killed, which marks the
		// licence refusal; Play is pressed only after that.
		for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
			Thread.sleep(20);
		}
		screen.findViewById(R.id.play).performClick();
		// Sleeps and idles the main looper 60 times, about 3 s, so UI work posted by the player
		// threads is applied before the views are read.
		for (int i = 0; i < 60; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("title:      " + ((TextView) screen.findViewById(R.id.maintitlebar)).getText());
		System.out.println("status bar: " + ((TextView) screen.findViewById(R.id.statusbar)).getText());
		System.out.println("tile 1:     state " + screen.GetPlayerState(0) + (screen.mImageView[0].getDrawable()
				instanceof BitmapDrawable ? ", showing the DVR's picture" : ", no picture"));
		System.out.println("licence:    " + (ShadowProcess.wasKilled(Process.myPid())
				? "refused; the screen stopped its state polling and asked to end the process" : "not answered"));
		// Stops the tile's player and then the server, ending the background work before the test
		// returns.
		screen.mPlayerCore[0].Player_Stop();
		dvr.Stop();
	}
}
