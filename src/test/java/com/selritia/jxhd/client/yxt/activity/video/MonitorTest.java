/*
 * Opens the three monitoring entries from a logged-in parent's menu and checks where each tap
 * goes. RTSP rows send an intent to an installed player package. Camera rows open HM_MainActivity
 * inside the app. Watch-device rows send an action intent that carries the device's login. Intents
 * sent out of the app collect in runner.outside, and lastOutside reads the newest one.
 * playgroundOpens edits the server's device data before a tap, so the same row can be tested
 * inside and outside its opening hours.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.huamaitel.server.HM_MainActivity;
import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;

/** The monitoring jobs from the app's start: the RTSP devices, the cameras, the watch devices. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	Intent lastOutside() {
		// Fails with an index error if nothing has been sent out yet, since size() - 1 is then -1.
		return runner.outside.get(runner.outside.size() - 1);
	}

	/** The playground camera (9002) opens from an hour after now for an hour, or from an hour ago. */
	void playgroundOpens(int hoursFromNow) throws Exception {
		// Seconds and nanos are zeroed so the range prints as HH:MM-HH:MM. At 10:30, hoursFromNow
		// -1 gives 09:30-11:30, which contains now. hoursFromNow +1 gives 11:30-13:30, which does
		// not.
		LocalTime from = LocalTime.now().plusHours(hoursFromNow).withSecond(0).withNano(0);
		// The change is made while holding the state object's monitor, the same lock the other
		// tests take before editing server data.
		synchronized (runner.server.state()) {
			for (JSONObject d : runner.server.state().objects("VideoDevices"))
				if (d.optLong("DeviceId") == 9002)
					d.put("OpenTime", new JSONArray().put(from + "-" + from.plusHours(2)));
		}
	}

	@Test
	public void rtspDevicesSearchAndOpenWithinTheirHours() throws Exception {
		// The player package is installed first; the play intent below names its
		// VideoPlayerActivity.
		runner.install("com.selritia.yxt.oplayer", 1);
		runner.open("parent1", "视频监控");
		assertTrue(runner.screen(), runner.screen().endsWith("\n  校门口\n  操场\n  阳光实验小学东校区\n  食堂\n"));
		((EditText) runner.current.findViewById(R.id.et_search)).setText("东校区");
		runner.follow();
		// After the search only the last two rows remain. The text is then cleared and followed
		// again, so the taps below see the full list.
		assertTrue(runner.screen(), runner.screen().endsWith("\n  阳光实验小学东校区\n  食堂\n"));
		((EditText) runner.current.findViewById(R.id.et_search)).setText("");
		runner.follow();

		// The window opened an hour ago and is still running, so the tap sends the device's RTSP
		// path and title to the player.
		playgroundOpens(-1);
		runner.tapRow("操场");
		assertEquals("com.selritia.yxt.oplayer.ui.VideoPlayerActivity", lastOutside().getComponent().getClassName());
		assertEquals("rtsp://127.0.0.1/cam/9002|操场", lastOutside().getStringExtra("path") + "|" + lastOutside().getStringExtra("title"));

		// Now the window starts an hour ahead, so the tap only toasts and outside still holds just
		// the one intent from the first tap.
		playgroundOpens(1);
		runner.tapRow("操场");
		assertEquals("抱歉,视频不在开放时间段内,无法观看", ShadowToast.getTextOfLatestToast());
		assertEquals(1, runner.outside.size());
	}

	@Test
	public void aCameraOpensInTheVendorsViewer() {
		runner.open("parent1", "监控摄像头");
		assertTrue(runner.screen(), runner.screen().endsWith("\n  一年级(1)班教室\n  一年级(2)班教室\n"));
		runner.tapRow("一年级(2)班教室");
		// The camera viewer is an activity in this app, so it becomes runner.current rather than
		// an entry in outside.
		assertTrue(runner.screen(), runner.current instanceof HM_MainActivity);
		assertTrue(runner.screen(), runner.screen().contains("设备：一年级(2)班教室\n账号：hm102\n密码：hm102pw"));
	}

	@Test
	public void watchDevicesHandOverToTheViewerApp() throws Exception {
		synchronized (runner.server.state()) {
			// Renaming the first platform and installing the globaleye package set up the case
			// where the tap sends yxt.globaleye.action with the device's username and password.
			runner.server.state().platforms.get(0).put("Name", "江西家校平台");
		}
		runner.install("com.selritia.jxhd.client.yxt.activity.globaleye", 2);
		runner.open("parent1", "看护设备");
		assertTrue(runner.screen(), runner.screen().endsWith("\n  GE-101-01\n  GE-102-01\n"));
		runner.tapRow("GE-102-01");
		assertEquals("yxt.globaleye.action", lastOutside().getAction());
		assertEquals("ge102|ge102pw", lastOutside().getStringExtra("username") + "|" + lastOutside().getStringExtra("password"));
	}

	@Test
	public void elsewhereTheQqyViewerStartsOnce() {
		runner.open("parent1", "看护设备");
		// With no rename and no package installed, merely opening the entry already sends exactly
		// one intent, to h264.com.LoginActivity.
		assertEquals(1, runner.outside.size());
		assertEquals("h264.com.LoginActivity", lastOutside().getComponent().getClassName());
	}
}
