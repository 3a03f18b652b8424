/*
 * Exercises homework end to end. Teachers publish, search, check and grade homework, and message
 * students by progress state. Parents filter, answer with a photo, leave words and set progress.
 * Each test logs in through AppRunner, acts through taps and the private helpers, then asserts on
 * toasts, screen text and the server's Works objects. row() looks up a single ToUsers entry of a
 * work by work id and transaction id. switchUser logs out the app's way and back in, so one test
 * can check what a second account sees of the same server state.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.message.SmsSendActivity;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkAccessory;
import com.selritia.jxhd.client.yxt.util.SystemUtils;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** Homework, each job run from the app's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherListsAndSearchesHomework() {
		runner.open("teacher1", "家庭作业");
		String list = runner.screen();
		// The teacher's list shows the 03-05 English and 03-03 Chinese homework but no maths
		// homework.
		assertTrue(list, list.contains("英语作业 03-05") && list.contains("语文作业 03-03") && !list.contains("数学作业"));
		menu("搜索作业");
		// Searching from 2025-03-01 with subject 英语 leaves only the 03-05 English homework.
		text(R.id.et_work_timeFrom, "2025-03-01");
		click(R.id.et_subject);
		runner.tap("英语");
		submit();
		assertTrue(runner.current instanceof WorkActivity);
		assertTrue(runner.screen().contains("英语作业 03-05") && !runner.screen().contains("语文作业"));

		back();
		// Back on the search form, subject is reset to 不限 and type set to 普通作业, which leaves only
		// the 03-03 Chinese homework.
		click(R.id.et_subject);
		runner.tap("不限");
		click(R.id.et_type);
		runner.tap("普通作业");
		submit();
		assertTrue(runner.screen().contains("语文作业 03-03") && !runner.screen().contains("英语作业"));

		back();
		// A start of 2099-01-01 lies after the end date, so the search is refused with a toast and
		// the form stays open.
		text(R.id.et_work_timeFrom, "2099-01-01");
		submit();
		assertEquals("结束时间不能比开始时间早", ShadowToast.getTextOfLatestToast());
		assertTrue(runner.current instanceof WorkSearchActivity);
	}

	@Test
	public void publishedHomeworkReachesTheParents() throws Exception {
		runner.open("teacher1", "家庭作业");
		menu("布置作业");
		// Builds a homework for 英语 and 一年级(1)班 from typed text, a photo and a voice recording,
		// with progress tracking ticked.
		click(R.id.et_work_subject);
		runner.tap("英语");
		runner.tap("一年级(1)班");
		runner.tap("确定");
		text(R.id.et_content, "朗读第二单元课文");
		// btn_sure takes the typed text; the photo and the recording later become the work's two
		// Accessories.
		click(R.id.btn_sure);
		click(R.id.btn_add_picture);
		runner.tap("拍照");
		takePhoto();
		record();
		click(R.id.cb_set_progress);
		submit();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(runner.current instanceof WorkActivity);
		assertTrue(runner.screen(), runner.screen().contains("朗读第二单元课文"));
		assertTrue("the saved login stays", new File(runner.current.getFilesDir(), "UserInfo.dat").isFile());

		List<JSONObject> works = runner.server.state().objects("Works");
		// The newly published work is the last one in the server's list.
		JSONObject work = works.get(works.size() - 1);
		assertEquals("[101]", work.getJSONArray("ClassIds").toString());
		assertEquals(3, work.getInt("SubjectId"));
		assertTrue(work.getBoolean("IsSetProgress"));
		// Two ToUsers rows are created for the single class chosen.
		assertEquals(2, work.getJSONArray("ToUsers").length());
		JSONArray media = work.getJSONArray("Accessories");
		assertEquals(2, media.length());
		// The order of the two accessories is not fixed, so the voice entry is the one with
		// ContentType 1. If the first has it, index 0 is used; otherwise index 1.
		JSONObject voice = media.getJSONObject(media.getJSONObject(0).getInt("ContentType") == 1 ? 0 : 1);
		assertEquals(1, voice.getInt("ContentType"));
		// The 1.5 s hold in record() must give a RecordTime of at least 1.
		assertTrue(voice.getInt("RecordTime") >= 1);

		switchUser("parent1", "123456a");
		// As parent1, the home screen already shows the new homework text prefixed with '-'.
		assertTrue(runner.screen(), runner.screen().contains("-朗读第二单元课文"));
		runner.tapMenu("家庭作业");
		assertTrue(runner.screen().contains("朗读第二单元课文"));
	}

	@Test
	public void detailShowsCountsToTheTeacherAndProgressToTheParent() throws Exception {
		runner.open("teacher1", "家庭作业");
		runner.tap("语文作业 03-03");
		assertTrue(runner.current instanceof HomeWorkGradeActivity);
		String detail = runner.screen();
		// The teacher's detail view shows counts per class: for 一年级(1)班, one done and one not
		// done.
		assertTrue(detail, detail.contains("一年级(1)班") && detail.contains("已完成: 1") && detail.contains("未完成: 1"));
		runner.tap("作业留言");
		assertTrue(runner.screen(), runner.screen().contains("孩子已经会背了，谢谢老师！"));
		assertFalse("teachers only read", runner.current.findViewById(R.id.et_word_content).isShown());

		switchUser("parent1", "123456a");
		runner.tapMenu("家庭作业");
		runner.tap("英语作业 03-05");
		runner.tap("查看完成情况");
		detail = runner.screen();
		// The parent's view shows the child 王丽 at 50% in progress, and row 1106 of work 3 has
		// ParentCheck set.
		assertTrue(detail, detail.contains("王丽") && detail.contains("进行中\n　50%"));
		assertTrue(row(3, 1106).getBoolean("ParentCheck"));
	}

	@Test
	public void parentFiltersBySubjectAndSetsProgressTheTeacherSees() throws Exception {
		runner.open("parent1", "家庭作业");
		runner.tap("全部作业");
		runner.tap("数学");
		assertTrue(runner.screen().contains("数学作业 03-04") && !runner.screen().contains("英语作业"));

		back();
		runner.tapMenu("作业进度");
		runner.tap("英语");
		click(R.id.btn_set_progress);
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekbar)).setProgress(80);
		runner.tap("确定");
		back();
		assertTrue(runner.screen(), runner.screen().contains("进行中\n　80%"));
		assertEquals(80, row(3, 1106).getInt("Progress"));

		switchUser("teacher1", "123456a");
		runner.tapMenu("作业进度");
		runner.tap("英语");
		// The teacher's progress list then shows 张小明 in progress at 80, the value the parent set.
		assertTrue(runner.screen(), runner.screen().contains("张小明\n  进行中\n  80"));
	}

	@Test
	public void teacherSeesProgressAndMessagesTheStudentsOfOneState() {
		runner.open("teacher1", "作业进度");
		runner.tap("英语");
		assertTrue(runner.screen(), runner.screen().contains("张小明\n  进行中\n  50\n  陈小刚\n  未开始\n  0"));
		menu("给已完成的学生发消息");
		// No student is in the completed state, so that menu entry only toasts and stays on the
		// page.
		assertEquals("暂时没有“已完成”的学生", ShadowToast.getTextOfLatestToast());

		menu("给进行中的学生发消息");
		assertTrue(runner.current instanceof SmsSendActivity);
		assertTrue(runner.screen().contains("共1人：张小明"));
		// Only 张小明 is in progress, so the message screen's EXTRA_ID must equal the one-element set
		// holding 3001.
		assertEquals(Collections.singleton(3001L), runner.current.getIntent().getSerializableExtra("EXTRA_ID"));
	}

	@Test
	public void teacherChecksAndGradesAndSeesItAgain() throws Exception {
		runner.open("teacher1", "家庭作业");
		// A long press, unlike a tap, opens the check screen.
		runner.longPress("英语作业 03-05");
		assertTrue(runner.current instanceof WorkCheckActivity);
		click(R.id.et_state);
		runner.tap("按时完成");
		click(R.id.et_grade);
		runner.tap("优");
		// Picking 按时完成 and 优 is stored at once, with no submit, as State 2 and Grade 5 on row
		// 1106.
		assertEquals(2, row(3, 1106).getInt("State"));
		assertEquals(5, row(3, 1106).getInt("Grade"));

		back();
		runner.longPress("英语作业 03-05");
		assertTrue(runner.screen(), runner.screen().contains("张小明\n  按时完成\n  优\n  陈小刚\n  未查看\n  未评分"));
	}

	@Test
	public void parentAnswersWithPhotoAndLeavesWords() throws Exception {
		runner.open("parent1", "家庭作业");
		runner.tap("英语作业 03-05");
		assertTrue(runner.current instanceof HomeWorkParentItemActivity);
		runner.tap("提交答案");
		click(R.id.mButton_answers_send);
		// Sending before any photo is taken is refused with a toast.
		assertEquals("请先拍照上传答案图片", ShadowToast.getTextOfLatestToast());
		click(R.id.mButton_photo);
		runner.tap("拍照");
		takePhoto();
		text(R.id.mEditText_answers_content, "单词都会读了");
		click(R.id.mButton_answers_send);
		assertEquals("答案提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("单词都会读了", row(3, 1106).getString("Answer"));
		// After the photo upload, AnswerFile holds a non-empty value beside the typed answer.
		assertFalse(row(3, 1106).getString("AnswerFile").isEmpty());

		back();
		runner.tap("英语作业 03-05");
		assertTrue(runner.screen(), runner.screen().contains("单词都会读了"));
		runner.tap("查看完成情况");
		runner.tap("作业留言");
		click(R.id.btn_send);
		// An empty words field is refused with a toast before anything is sent.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		text(R.id.et_word_content, "已经读完了，请老师检查");
		click(R.id.btn_send);
		assertTrue(runner.screen(), runner.screen().contains("张伟") && runner.screen().contains("已经读完了，请老师检查"));
		// Works index 2 is the third work in the server list; its LeaveWords must hold the single
		// new entry.
		assertEquals(1, runner.server.state().objects("Works").get(2).getJSONArray("LeaveWords").length());
	}

	@Test
	public void publishRefusesNoClassThenNoContent() throws Exception {
		runner.open("teacher1", "家庭作业");
		menu("布置作业");
		click(R.id.et_work_subject);
		runner.tap("英语");
		// Confirming the subject dialog without ticking a class leaves no class chosen. Submit is
		// therefore refused first for the class, then btn_sure for empty text, then submit again
		// for no content at all; the server still holds its three works.
		runner.tap("确定");
		submit();
		assertEquals("请选择班级", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_class);
		runner.tap("一年级(1)班");
		runner.tap("确定");
		click(R.id.btn_sure);
		assertEquals("请输入作业内容", ShadowToast.getTextOfLatestToast());
		submit();
		assertEquals("请添加作业内容", ShadowToast.getTextOfLatestToast());
		assertEquals(3, runner.server.state().objects("Works").size());
	}

	@Test
	public void publishFromTheProgressPageTracksProgressAndRefreshesIt() {
		runner.open("teacher1", "作业进度");
		menu("布置作业");
		// Opened from the progress page, the publish screen starts with progress tracking already
		// ticked.
		assertTrue(((android.widget.CheckBox) runner.current.findViewById(R.id.cb_set_progress)).isChecked());
		text(R.id.et_content, "背诵乘法口诀");
		click(R.id.btn_sure);
		submit();
		// After publishing, the app returns to the progress page rather than the homework list.
		assertTrue(runner.current instanceof WorkProgressTeacherActivity);
		// The new 语文 homework shows 0 done, 0 in progress and 2 not started.
		assertTrue(runner.screen(), runner.screen().contains("语文\n  已完成 \n  0\n  进行中 \n  0\n  未开始 \n  2"));
	}

	/** The back key: the screen closes (its result, if asked for, goes to the one below). */
	private void back() {
		runner.current.finish();
		runner.follow();
	}

	/** Switches account the app's way (its logout, confirmed with 切换, to the login screen) and logs in. */
	private void switchUser(String account, String password) {
		new SystemUtils(runner.current).logout();
		runner.tap("切换");
		runner.login(account, password);
	}

	private void text(int id, String text) {
		((EditText) runner.current.findViewById(id)).setText(text);
	}

	private void submit() {
		// The topbar submit icon is the send action on every form these tests fill.
		click(R.id.iv_topbar_submit);
	}

	private void click(int id) {
		// Every click is followed by follow(), so any screen it opens is handled before the next
		// step.
		runner.current.findViewById(id).performClick();
		runner.follow();
	}

	/** An item of the topbar's popup; the finger on it first reaches the popup's touch interceptor, which closes it. */
	private void menu(String item) {
		click(R.id.iv_topbar_write);
		// The popup opened by the write button is the latest one the application's shadow
		// recorded.
		PopupWindow popup = shadowOf(runner.app()).getLatestPopupWindow();
		// PopupWindow has a setter for its touch interceptor but no getter, so the field is read
		// by reflection.
		View.OnTouchListener finger = ReflectionHelpers.getField(popup, "mTouchInterceptor");
		finger.onTouch(popup.getContentView(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		runner.tap(item);
	}

	/** The camera writes its picture where the app asked; the app's crop screen keeps it whole. */
	private void takePhoto() throws Exception {
		// The last outside intent is the camera request; its EXTRA_OUTPUT URI names the file the
		// picture must be written to.
		Intent camera = runner.outside.get(runner.outside.size() - 1);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			// A 40x30 JPEG at quality 90 gives the crop screen a real image to load.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// The camera result is delivered with no data intent, because the picture is already in
		// the file the app named.
		shadowOf(runner.current).receiveResult(camera, Activity.RESULT_OK, null);
		runner.follow();
		// The crop screen's save button finishes it with the picture uncropped.
		click(R.id.save);
	}

	/** Holds the record button 1.5 s; Robolectric has no microphone, so the file gets a phone's AMR header. */
	private void record() throws Exception {
		View button = runner.current.findViewById(R.id.btn_press_record);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A real sleep gives the recording a measurable length, which the publish test checks as
		// RecordTime of at least 1.
		Thread.sleep(1500);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		runner.settle(100);
		ListView list = (ListView) runner.current.findViewById(R.id.listview);
		// The newest entry in the accessory list is the recording just made, and its fileAddress
		// is the file to write.
		WorkAccessory voice = (WorkAccessory) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		Files.write(Paths.get(voice.fileAddress), "#!AMR\n".getBytes());
	}

	/**
	 * Finds the ToUsers entry with the given TransatctId inside the work with the given WorkId. It
	 * throws AssertionError instead of returning null, so a missing row fails the test with its id
	 * in the message.
	 */
	private JSONObject row(int workId, long transatctId) throws Exception {
		for (JSONObject work : runner.server.state().objects("Works"))
			if (work.getInt("WorkId") == workId)
				for (int i = 0; i < work.getJSONArray("ToUsers").length(); i++)
					if (work.getJSONArray("ToUsers").getJSONObject(i).getLong("TransatctId") == transatctId)
						return work.getJSONArray("ToUsers").getJSONObject(i);
		throw new AssertionError("no row " + transatctId);
	}
}
