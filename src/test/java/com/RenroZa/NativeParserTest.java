/*
 * Drives MEPlayerCore directly with a company identity set, against a DvrStandIn. It plays channel
 * 2, checks state 1 while playing, sends a PTZ code that the server logs, and checks state 2 after
 * stopping. It then restarts with a wrong password and waits for state -1.
 */
package com.RenroZa;

import static com.RenroZa.ScreenTestSupport.shows;
import static com.RenroZa.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import com.Player.Core.MEPlayerCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeParserTest {
	@Test
	public void theNativeParserPlaysAChannelSendsPtzStopsAndReportsAWrongPassword() throws Exception {
		ScreenTestSupport support = new ScreenTestSupport();
		support.startDvr("");
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		MEPlayerCore core = new MEPlayerCore(RuntimeEnvironment.getApplication());
		core.SetCompanyIdentity("zsxw");
		core.InitParam("127.0.0.1", support.port, "admin", "admin");
		// Index 1 is channel 2, as both the server's colour and its PTZ log show.
		core.Player_Start(1, view);
		waitFor("channel 2's picture", () -> shows(view, 1));
		assertEquals(1, core.GetPlayerState());
		core.SetPtz(10);
		waitFor("the PTZ code", () -> support.dvrOutput().contains("PTZ code 10 channel 2"));
		core.Player_Stop();
		assertEquals(2, core.GetPlayerState());

		core.InitParam("127.0.0.1", support.port, "admin", "wrong");
		core.Player_Start(1, view);
		waitFor("the wrong password", () -> core.GetPlayerState() == -1);
		core.Player_Stop();
		support.dvr.Stop();
	}
}
