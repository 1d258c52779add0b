/*
 * Holds the screen tests' shared helpers. An instance owns one DvrStandIn together with its port
 * and captured output. The static helpers wait on conditions while draining the main looper and
 * detect the licence refusal through ShadowProcess. They also restart a screen's polling by
 * reflection, add devices through DeviceList results, build touch events and match pictures by
 * channel colour.
 */
package com.RenroZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import dvr.DvrStandIn;

/** What the screen tests share: the DVR stand-in, waiting on the UI thread, and a user's taps. */
class ScreenTestSupport {
	/**
	 * The PrintStream built in startDvr flushes automatically into this buffer, so dvrOutput()
	 * sees each line as soon as the server prints it.
	 */
	final ByteArrayOutputStream dvrOutput = new ByteArrayOutputStream();
	DvrStandIn dvr;
	int port;

	/** A DVR stand-in on a free loopback port, with user admin, four channels and the given record files. */
	void startDvr(String records) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("users", "admin:admin");
		settings.setProperty("channels", "4");
		settings.setProperty("records", records);
		dvr = new DvrStandIn(settings, new PrintStream(dvrOutput, true));
		port = dvr.Start("127.0.0.1", 0);
		// These StreamData fields are static; resetting them gives each test the same start: no
		// address, port 0 and channel 0.
		StreamData.ADDRESS = "";
		StreamData.PORT = "0";
		StreamData.CurrentChannel = 0;
	}

	String dvrOutput() {
		return dvrOutput.toString();
	}

	/** Runs the UI thread until the condition holds, for at most 15 s. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before each sleep, so one that is already true returns at once.
		// Otherwise the main looper runs its posted work every 30 ms, which is how UI updates from
		// the player threads are applied.
		while (!condition.getAsBoolean()) {
			// Fails the test with the given description once 15 s have passed.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the licence stand-in has refused and the screen has asked to end the process. */
	static void awaitLicenceRefusal() throws InterruptedException {
		waitFor("the licence refusal", () -> ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Sets the screen's state polling going again, or stops it, as the screen's own code does. */
	static void setPolling(Activity screen, boolean on) throws Exception {
		// getDeclaredField looks only at the screen's own class, so ThreadisTrue must be declared
		// there, and it is private, hence setAccessible.
		Field running = screen.getClass().getDeclaredField("ThreadisTrue");
		running.setAccessible(true);
		running.setBoolean(screen, on);
		if (on) {
			// GetPlayerStateThread is run on its own thread so the caller is not blocked; a
			// reflection failure there ends that thread with an unchecked exception.
			new Thread(() -> {
				try {
					screen.getClass().getMethod("GetPlayerStateThread").invoke(screen);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}).start();
		}
	}

	/** Adds a device in a DeviceList that the screen opened for a result, and hands the result back. */
	static void addDevice(Activity caller, String name, String address, String port, String password, String channels) {
		// The caller must have just started DeviceList for a result, and the assert catches any
		// other next activity.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(DeviceList.class.getName(), request.getComponent().getClassName());
		DeviceList list = Robolectric.buildActivity(DeviceList.class, request).setup().get();
		((EditText) list.findViewById(R.id.etName)).setText(name);
		((EditText) list.findViewById(R.id.etAddress)).setText(address);
		((EditText) list.findViewById(R.id.etPort)).setText(port);
		((EditText) list.findViewById(R.id.etUser)).setText("admin");
		((EditText) list.findViewById(R.id.etPassword)).setText(password);
		((EditText) list.findViewById(R.id.etChannels)).setText(channels);
		list.findViewById(R.id.btnAdd).performClick();
		// A valid entry finishes DeviceList, and RESULT_OK with no data is then delivered to the
		// caller.
		assertTrue(list.isFinishing());
		shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
	}

	static void touch(View view, int action, float x, float y) {
		// Down time 0 and event time now, with no meta state; the view handles the event
		// synchronously.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A tap: a press and a release. */
	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
	}

	/** True when the view shows a decoded picture with the background of the stand-in's channel. */
	static boolean shows(ImageView view, int channel) {
		// A view with no picture yet, or with a drawable that is not a bitmap, counts as not
		// showing.
		if (!(view.getDrawable() instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Pixel (4, 4) samples the background, and the width check rules out bitmaps of another
		// size.
		return hasColourOf(picture.getPixel(4, 4), channel) && picture.getWidth() == DvrStandIn.WIDTH;
	}

	/** True when an RGB pixel is the background of the stand-in's channel. */
	static boolean hasColourOf(int pixel, int channel) {
		int expected = DvrStandIn.ChannelColour(channel).getRGB();
		// Compares blue, green and red (shifts 0, 8 and 16), each within 24 of the expected value,
		// which allows small differences after decoding; for example, an expected red of 200
		// accepts anything from 176 to 224.
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs((pixel >> shift & 0xff) - (expected >> shift & 0xff)) > 24) {
				return false;
			}
		}
		return true;
	}
}
