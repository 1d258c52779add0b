/*
 * Covers the app's screens and device storage. The tests check the launcher entries and that each
 * activity sets up. They check that devices entered in DeviceList reach LivePreview and
 * Live4Preview and are saved to and reloaded from the XML record files through StreamData. They
 * also check that DeviceList rejects bad input, that SaveRecord and ReadXML round-trip awkward
 * characters, and that LivePreview's group buttons relabel its channel buttons.
 */
package com.RenroZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.RenroZa.Device.ReadXML;
import com.RenroZa.Device.Record;
import com.RenroZa.Device.SaveRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Uses admin as the password; ScreenTestSupport.addDevice sets the user name itself.
	 */
	private static void addDevice(Activity caller, String name, String address, String port, String channels) {
		ScreenTestSupport.addDevice(caller, name, address, port, "admin", channels);
	}


	@Test
	public void everyScreenOpensFromTheManifest() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.RenroZa");
		// Three activities in this package answer the launcher intent.
		assertEquals(3, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).size());
		for (Class<? extends Activity> screen : Arrays.asList(LivePreview.class, VideoSearch.class,
				DeviceList.class, About.class)) {
			// Each screen is only built through setup, so a crash in create, start or resume fails
			// the test.
			Robolectric.buildActivity(screen).setup();
		}
		Live4Preview four = Robolectric.buildActivity(Live4Preview.class).setup().get();
		// Idling lets layout run so that the first tile has a measured height.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the first tile has room", four.findViewById(R.id.imageview).getHeight() > 0);
		ScreenTestSupport.awaitLicenceRefusal();
	}

	@Test
	public void devicesAddedInTheListReachBothLiveScreensAndAreReloaded() throws Exception {
		LivePreview live = Robolectric.buildActivity(LivePreview.class).setup().get();
		// Settings opens DeviceList for a result, and addDevice picks up that pending request, so
		// each click must come before its addDevice.
		live.findViewById(R.id.settings).performClick();
		addDevice(live, "Shop", "127.0.0.1", "1", "4");
		live.findViewById(R.id.settings).performClick();
		addDevice(live, "Home", "127.0.0.2", "2", "8");
		// The last device added becomes the current one: its name becomes the title, and its
		// address and port go into the static player core, with the port parsed to the int 2.
		assertEquals("Home", ((TextView) live.findViewById(R.id.maintitlebar)).getText().toString());
		assertEquals("127.0.0.2", LivePreview.mPlayerCore.myAdrress);
		assertEquals(2, LivePreview.mPlayerCore.myPort);

		Live4Preview four = Robolectric.buildActivity(Live4Preview.class).setup().get();
		four.findViewById(R.id.settings).performClick();
		Intent request = shadowOf(four).getNextStartedActivityForResult().intent;
		DeviceList list = Robolectric.buildActivity(DeviceList.class, request).setup().get();
		// Item 0 is Shop, the first saved device, chosen here for the four-tile screen.
		shadowOf(list.<android.widget.ListView>findViewById(R.id.lvDevices)).performItemClick(0);
		shadowOf(four).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("Shop", ((TextView) four.findViewById(R.id.maintitlebar)).getText().toString());
		assertEquals("127.0.0.1", four.mPlayerCore[0].myAdrress);
		// The record keeps the port as the string "1", while LivePreview's core held it as an int.
		assertEquals("1", four.CurrentRecord[0].Port);
		// Pressing Back ends the four-tile screen before the lists are cleared and reloaded.
		four.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Clearing the static lists and rerunning onCreate forces a reload from the XML files. The
		// sizes below therefore come from disk: two history devices in the order they were added,
		// and four playback slots with Shop in the first.
		StreamData.myHistoryRecList = new ArrayList<Record>();
		StreamData.myPlaybacksRecList = new ArrayList<Record>();
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(2, StreamData.myHistoryRecList.size());
		assertEquals("Home", StreamData.myHistoryRecList.get(1).getSn());
		assertEquals(4, StreamData.myPlaybacksRecList.size());
		assertEquals("Shop", StreamData.myPlaybacksRecList.get(0).ShowName);
		// A fresh Live4Preview takes its title from the reloaded first slot.
		Live4Preview again = Robolectric.buildActivity(Live4Preview.class).setup().get();
		assertEquals("Shop", ((TextView) again.findViewById(R.id.maintitlebar)).getText().toString());
		ScreenTestSupport.awaitLicenceRefusal();
	}

	@Test
	public void aDeviceWithoutAddressOrWithATextPortIsRefused() {
		DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
		((EditText) list.findViewById(R.id.etPort)).setText("80");
		((EditText) list.findViewById(R.id.etChannels)).setText("4");
		// The first click has a port and channels but no address; the second has an address but a
		// text port. Neither may finish the screen, add a record or create the record file.
		list.findViewById(R.id.btnAdd).performClick();
		((EditText) list.findViewById(R.id.etAddress)).setText("127.0.0.1");
		((EditText) list.findViewById(R.id.etPort)).setText("eighty");
		list.findViewById(R.id.btnAdd).performClick();
		assertFalse(list.isFinishing());
		assertTrue(StreamData.myHistoryRecList.isEmpty());
		assertFalse(new File(StreamData.RecordXmlname).exists());
	}

	@Test
	public void savedRecordsReadBackAsWrittenAndAnEmptyFileHoldsNone() throws Exception {
		// An empty stream must yield an empty list rather than an exception.
		assertTrue(ReadXML.ReadoutXML(new ByteArrayInputStream(new byte[0])).isEmpty());
		// Values with &, <, >, quotes and an apostrophe check that saving escapes them and that
		// reading restores every field exactly.
		List<Record> records = Arrays.asList(new Record(0, "a&b", "80", "<x> \"y\"", "u", "p'w", "16", "9"));
		SaveRecord.saveRecordXml(StreamData.RecordXmlname, records);
		Record read = ReadXML.ReadoutXML(new java.io.FileInputStream(StreamData.RecordXmlname)).get(0);
		assertEquals(Arrays.asList("a&b", "80", "<x> \"y\"", "u", "p'w", "16", "9"), Arrays.asList(read.Address,
				read.Port, read.ShowName, read.UserName, read.Password, read.MaxChannel, read.CurrentC));
	}

	@Test
	public void livePreviewGroupButtonsStepThroughTheChannelLabels() throws Exception {
		LivePreview live = Robolectric.buildActivity(LivePreview.class).setup().get();
		Button first = live.findViewById(R.id.ch11);
		// group moves the first button's label to 9, and group1 then toggles it between 1 and 9,
		// as the asserts show.
		live.findViewById(R.id.group).performClick();
		assertEquals("9", first.getText().toString());
		live.findViewById(R.id.group1).performClick();
		assertEquals("1", first.getText().toString());
		live.findViewById(R.id.group1).performClick();
		assertEquals("9", first.getText().toString());
		// ch19 brings up the PTZ frame.
		live.findViewById(R.id.ch19).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.framePtz).getVisibility());
		ScreenTestSupport.awaitLicenceRefusal();
		// Idling drains UI work posted during the wait, so it runs within this test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
