/*
 * Covers searching recorded files in VideoSearch and playing one in VodPreview, against a
 * DvrStandIn given three records, two of them on channel 1. Before each test the server is saved
 * as the only history device and onCreate is rerun so StreamData loads it. VideoSearch is then
 * opened and its end time set to 23:59 through the time-picker callback. Each test then picks a
 * start time, searches, and follows a result into VodPreview.
 */
package com.RenroZa;

import static com.RenroZa.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.RenroZa.Device.Record;
import com.RenroZa.Device.SaveRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	private final ScreenTestSupport support = new ScreenTestSupport();
	private VideoSearch search;

	@Before
	public void openVideoSearch() throws Exception {
		support.startDvr("1 1 today 00:00:10 00:00:20, 1 2 today 00:00:30 00:00:36, 2 1 today 00:00:10 00:00:20");
		SaveRecord.saveRecordXml(StreamData.RecordXmlname, Collections.singletonList(new Record(0, "127.0.0.1",
				String.valueOf(support.port), "Stand-in", "admin", "admin", "4", "0")));
		RuntimeEnvironment.getApplication().onCreate();
		search = Robolectric.buildActivity(VideoSearch.class).setup().get();
		// TimeCallBack is an inner class, so it needs the screen instance; onTimeSet with a null
		// picker sets the end button to 23:59.
		search.new TimeCallBack((Button) search.findViewById(R.id.btnEnd)).onTimeSet(null, 23, 59);
	}

	@After
	public void stopDvr() throws Exception {
		support.dvr.Stop();
	}

	private String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aStartAfterTheEndIsRefusedAndNothingIsSent() {
		// A start equal to the 23:59 end is refused as well: the search shows error_time, and no
		// progress dialog opens.
		search.new TimeCallBack((Button) search.findViewById(R.id.btnStart)).onTimeSet(null, 23, 59);
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals(search.getString(R.string.error_time), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aSearchThatMatchesNothingSaysSoWithTheAnswer() throws Exception {
		// No record falls between 23:00 and 23:59, so the answer is an empty list, giving a count
		// of 0 and error_video.
		search.new TimeCallBack((Button) search.findViewById(R.id.btnStart)).onTimeSet(null, 23, 0);
		search.findViewById(R.id.btnSearch).performClick();
		waitFor("the message", () -> search.getString(R.string.error_video).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", text(search, R.id.tvCount));
	}

	@Test
	public void theFoundFileOfChannelOnePlaysPausesJumpsAndStopsAtItsEnd() throws Exception {
		// The default start finds both channel-1 files, while the channel-2 record stays out.
		search.findViewById(R.id.btnSearch).performClick();
		waitFor("the search's count", () -> text(search, R.id.tvCount).equals("2"));
		ListView list = search.findViewById(R.id.lvResult);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 ends with the channel label, the number 1 and the second file's times.
		assertTrue(((TextView) list.getAdapter().getView(1, null, list)).getText().toString()
				.endsWith(search.getString(R.string.channel) + "1   00:00:30 - 00:00:36"));

		// Item 0 is the 00:00:10–00:00:20 file, and its intent opens VodPreview with those times
		// as labels.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
		VodPreview vod = Robolectric.buildActivity(VodPreview.class, intent).setup().get();
		assertEquals("00:00:10", text(vod, R.id.vodstarttime));
		assertEquals("00:00:20", text(vod, R.id.vodendtime));
		SeekBar bar = vod.findViewById(R.id.buffer_seekbar);
		// The bar and the label move together: the 00:00:10 start plus 2 gives 00:00:12.
		waitFor("the bar moving", () -> bar.getProgress() >= 2 && text(vod, R.id.vodstarttime).compareTo("00:00:12") >= 0);

		vod.findViewById(R.id.pause).performClick();
		waitFor("the paused status", () -> text(vod, R.id.statusbar).equals(vod.getString(R.string.paused)));
		String pausedAt = text(vod, R.id.vodstarttime);
		ImageView picture = vod.findViewById(R.id.imageview);
		Drawable held = picture.getDrawable();
		// While playback is paused, 1.5 s of UI work must not replace the shown drawable.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(held, picture.getDrawable());
		vod.findViewById(R.id.play).performClick();
		waitFor("playing on", () -> text(vod, R.id.vodstarttime).compareTo(pausedAt) > 0);
		// Playback resumes from where it paused rather than jumping ahead, so it is still before
		// 00:00:17.
		assertTrue(text(vod, R.id.vodstarttime).compareTo("00:00:17") < 0);

		// Dragging to 8 gives 00:00:10 + 8 s = 00:00:18.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(8);
		drag.onStopTrackingTouch(bar);
		waitFor("the jump", () -> text(vod, R.id.vodstarttime).compareTo("00:00:18") >= 0);
		// The file ends at 00:00:20, after which the status shows stop.
		waitFor("the end of the file", () -> text(vod, R.id.statusbar).equals(vod.getString(R.string.stop)));
	}
}
