/*
 * Runs the attendance card jobs end to end from login. For a teacher, it covers the class day with
 * counts and timelines, a name filter, another date, one kind of student, and sending SMS. For a
 * parent, it covers the child's days, a date-range search, one day's swipes, images and video, and
 * card words. Intents for other apps are read from runner.outside. Messages and comments are read
 * from the fake server's outbox and seed.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The attendance card jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CardTest extends CardSteps {
	@Test
	public void teacherSeesTheClassDaySearchesAndPicksAnotherDate() {
		runner.open("teacher1", "考勤刷卡");
		String screen = runner.screen();
		assertTrue(screen, screen.startsWith("CardDailyActivity\n  " + day(0)));
		// The summary shows 0 absent, 1 late and 1 early leave for today.
		assertTrue(screen, screen.contains("0\n  缺勤\n  1\n  迟到\n  1\n  早退"));
		// timeline reads the swipes each row's AttendanceView was given, as time and type pairs.
		assertEquals("7:42 进校, 16:45 离校", timeline("张小明"));
		assertEquals("8:12 迟到, 15:50 早退", timeline("陈小刚"));

		((EditText) runner.current.findViewById(R.id.et_search)).setText("陈");
		// Typing in the search box filters the rows, and follow lets the screen update before it
		// is read.
		runner.follow();
		assertTrue(runner.screen(), runner.screen().contains("陈小刚") && !runner.screen().contains("张小明"));

		((EditText) runner.current.findViewById(R.id.et_search)).setText("");
		pickDate(day(-1));
		screen = runner.screen();
		// Yesterday's counts flip to 1 absent, and 陈小刚's timeline is empty.
		assertTrue(screen, screen.contains(day(-1)) && screen.contains("1\n  缺勤\n  0\n  迟到\n  0\n  早退"));
		assertEquals("", timeline("陈小刚"));
	}

	@Test
	public void studentsOfOneKindOnTheDay() {
		runner.open("teacher1", "考勤刷卡");
		runner.tap("迟到");
		// The late list for today holds one row with the swipe time and the name.
		assertEquals("CardDailyDayActivity\n  今天-迟到\n  下拉刷新\n  8:12\n  陈小刚\n", runner.screen());
	}

	@Test
	public void sendAttendanceSmsOrACustomOne() {
		runner.open("teacher1", "考勤刷卡");
		tapInRow("陈小刚", R.id.im_send_msg);
		runner.tap("上午已进校短信");
		assertTrue(runner.dialog(), runner.dialog().contains("陈小刚"));
		runner.tap("发送");
		// The last outbox entry is the message just sent. It goes to 陈小刚's parent number and
		// starts with the attendance template.
		JSONObject sms = runner.server.state().outbox.get(runner.server.state().outbox.size() - 1);
		assertEquals("13900000003", sms.optString("Mobile"));
		assertTrue(sms.optString("Content"), sms.optString("Content").startsWith("【考勤】您的孩子陈小刚今天上午已进校"));

		tapInRow("张小明", R.id.im_send_msg);
		runner.tap("自定义");
		// Choosing the custom option opens the SMS composer for that student instead of sending.
		assertTrue(runner.screen(), runner.screen().startsWith("SmsSendActivity") && runner.screen().contains("张小明"));
	}

	@Test
	public void parentSeesTheChildsDaysSearchesAndOpensADay() {
		runner.open("parent1", "考勤刷卡");
		String screen = runner.screen();
		// A parent sees the child's own day list, newest first.
		assertTrue(screen, screen.startsWith("CardDailyStudentActivity\n  考勤记录\n  张小明\n  今天\n  " + label(-1) + "\n  " + label(-2) + "\n"));
		assertEquals("7:55 进校, 12:05 离校, 13:50 进校, 16:35 离校", timeline(label(-2)));

		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		((EditText) runner.current.findViewById(R.id.et_card_timeFrom)).setText(day(-31));
		((EditText) runner.current.findViewById(R.id.et_card_timeTo)).setText(day(-29));
		runner.tap("搜索");
		ListView list = (ListView) runner.current.findViewById(R.id.listview);
		// Header and footer views are left out of the count. The range from 31 to 29 days back
		// gives 3 day rows.
		assertEquals(runner.screen(), 3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("8:05 迟到, 16:31 离校", timeline(label(-30)));

		runner.tap(label(-30));
		// Opening a day lists its swipes as time and type lines.
		assertTrue(runner.screen(), runner.screen().startsWith("CardDailyDayActivity\n  张小明 [" + day(-30) + "]\n")
				&& runner.screen().endsWith("\n  8:05\n  迟到\n  16:31\n  离校\n"));
	}

	@Test
	public void cardImagesAndVideoOfTheDay() throws Exception {
		PackageInfo player = new PackageInfo();
		player.packageName = "com.selritia.yxt.oplayer";
		player.versionCode = 1;
		// The fake installed package makes the video tap start the outside player instead of doing
		// nothing.
		shadowOf(runner.app().getPackageManager()).installPackage(player);
		runner.open("parent1", "视频考勤");
		runner.tap("今天");
		assertEquals("CardImageAndVideoStudentActivity\n  " + day(0) + "\n  张小明\n  进校\n  7:42\n  离校\n  16:45\n",
				runner.screen());

		ListView list = (ListView) runner.current.findViewById(R.id.listview);
		list.getChildAt(0).findViewById(R.id.im_player).performClick();
		runner.follow();
		// The last outside intent is the player launch, with the stream path of swipe 5001.
		Intent play = runner.outside.get(runner.outside.size() - 1);
		assertEquals("com.selritia.yxt.oplayer.ui.VideoPlayerActivity", play.getComponent().getClassName());
		assertEquals("rtsp://127.0.0.1/gate1/5001", play.getStringExtra("path"));

		list.getChildAt(1).findViewById(R.id.im_image).performClick();
		runner.follow();
		// The image tap opens a viewer whose imageUrl is the server's base URL plus the file path.
		assertEquals(runner.server.baseUrl() + "files/card_5002.png", runner.current.getIntent().getStringExtra("imageUrl"));
	}

	@Test
	public void readAndLeaveWordsOnTheCard() throws Exception {
		runner.open("parent1", "考勤留言");
		assertTrue(runner.screen(), runner.screen().contains("放学后在校门口等爸爸。"));
		((EditText) runner.current.findViewById(R.id.et_content)).setText("记得带水杯。");
		runner.tap("发送");
		assertTrue(runner.screen(), runner.screen().contains("记得带水杯。"));
		JSONArray words = runner.server.state().seed.getJSONArray("CardComments");
		JSONObject last = words.getJSONObject(words.length() - 1);
		assertEquals("记得带水杯。", last.getString("MessageContent"));
		// The new word is stored with the typed content and receiver 3001.
		assertEquals(3001, last.getLong("ReceiveUserId"));
		// After a successful send, no row is marked 未发送.
		assertFalse(runner.screen().contains("未发送"));
	}
}
