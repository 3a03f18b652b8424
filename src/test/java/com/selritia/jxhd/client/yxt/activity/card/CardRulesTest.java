/*
 * Checks the edge rules of the attendance jobs in the running app. It covers the date search
 * refusing an end before its begin, and a day without swipes. It covers the absent list of a past
 * day, a student's own view, and a recorded swipe sent to the outside player. It also checks that
 * an empty word is not sent. Dates come from CardSteps' day and label, so expectations move with
 * today.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.ykt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the card jobs rest on: the search range, days without swipes, absent students, roles, the recorded video. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest extends CardSteps {
	@Test
	public void searchRefusesABeginAfterTheEndAndADayWithoutSwipesOpensNothing() {
		runner.open("parent1", "考勤刷卡");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		((EditText) runner.current.findViewById(R.id.et_card_timeFrom)).setText(day(-1));
		((EditText) runner.current.findViewById(R.id.et_card_timeTo)).setText(day(-2));
		runner.tap("搜索");
		assertEquals("结束时间不能比开始时间早", ShadowToast.getTextOfLatestToast());
		assertTrue(runner.screen(), runner.screen().startsWith("CardDailySearchActivity"));

		// Finishing the search screen returns to the parent's day list.
		runner.current.finish();
		runner.follow();
		ListView list = (ListView) runner.current.findViewById(R.id.listview);
		// Row 3 of the list is three days ago, and its label comes from the same parseTime the
		// list uses.
		assertEquals(label(-3), ((android.widget.TextView) list.getAdapter().getView(3, null, list)
				.findViewById(R.id.tv_date)).getText().toString());
		runner.tapItem(list, 3);
		// A day with no swipes only toasts and leaves the day list open.
		assertEquals("没有打卡记录", ShadowToast.getTextOfLatestToast());
		assertTrue(runner.screen(), runner.screen().startsWith("CardDailyStudentActivity"));
	}

	@Test
	public void absentStudentsOfAPastDay() {
		runner.open("teacher1", "考勤刷卡");
		pickDate(day(-1));
		runner.tap("缺勤");
		// Yesterday's absent list holds just 陈小刚.
		assertEquals("CardDailyDayActivity\n  " + label(-1) + "-缺勤\n  下拉刷新\n  陈小刚\n", runner.screen());
	}

	@Test
	public void aStudentSeesHisOwnDays() {
		runner.open("student3", "考勤刷卡");
		// A student goes straight to his own day list, with today first and then yesterday.
		assertTrue(runner.screen(), runner.screen().startsWith("CardDailyStudentActivity\n  考勤记录\n  陈小刚\n  今天\n  " + label(-1) + "\n"));
		assertEquals("8:12 迟到, 15:50 早退", timeline("今天"));
		// Yesterday's row draws no swipes.
		assertEquals("", timeline(label(-1)));
	}

	@Test
	public void aRecordedSwipePlaysInTheCardPlayerAroundItsTime() {
		PackageInfo player = new PackageInfo();
		player.packageName = "com.selritia.homeca.demo";
		player.versionCode = 2;
		// Installing a package under that name at version 2 makes the app's package lookup find a
		// player, so the tap starts it.
		shadowOf(runner.app().getPackageManager()).installPackage(player);
		runner.open("teacher1", "视频考勤");
		runner.tap("陈小刚");
		runner.tap("今天");
		((ListView) runner.current.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.im_player).performClick();
		runner.follow();
		Intent play = runner.outside.get(runner.outside.size() - 1);
		assertEquals("com.dyne.homeca.playrecord.RemoteRecordPlayActivity", play.getComponent().getClassName());
		assertEquals("gate-1", play.getStringExtra("Camerain"));
		// The begin and end times are yyyyMMddHHmmss, 10 seconds apart around the 8:12 swipe, from
		// 081200 to 081210.
		assertEquals(day(0).replace("-", "") + "081200", play.getStringExtra("beginTime"));
		assertEquals(day(0).replace("-", "") + "081210", play.getStringExtra("endTime"));
	}

	@Test
	public void anEmptyWordIsNotSent() throws Exception {
		runner.open("parent1", "考勤留言");
		runner.tap("发送");
		assertEquals(runner.app().getString(R.string.text_is_empty), ShadowToast.getTextOfLatestToast());
		// The comment list keeps its one seeded entry, so the empty send reached nothing.
		assertEquals(1, runner.server.state().seed.getJSONArray("CardComments").length());
	}
}
