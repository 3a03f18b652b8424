/*
 * Walks the settings screen reached from the panel's settings icon and each screen it opens.
 * Results are checked on the fake server's user record or on screen. more() logs in and opens
 * settings, tap() clicks a view by id and follows to the next screen, and user() reads a user
 * record under the state's lock. Gallery, crop and dialer intents are not run: they appear in
 * runner.outside, and the test replies to the waiting screen with runner.answer().
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen (MoreActivity) and what it opens: profile, password, push switch, cache, about, hotline, exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Returns the settings screen after logging in with the shared test password.
	 */
	private Activity more(String account) {
		runner.start();
		runner.login(account, "123456a");
		runner.current.findViewById(R.id.iv_setting).performClick();
		return runner.follow();
	}

	/**
	 * Clicks the view with this id on the current screen and returns whatever screen follows.
	 */
	private Activity tap(int id) {
		runner.current.findViewById(id).performClick();
		return runner.follow();
	}

	private JSONObject user(String account) {
		synchronized (runner.server.state()) {
			return runner.server.state().userByAccount(account);
		}
	}

	private String text(int id) {
		return ((TextView) runner.current.findViewById(id)).getText().toString();
	}

	/**
	 * Reads a profile field through NLEditText.getContent; the cast fails if the view with this id
	 * is not that type.
	 */
	private static String content(Activity a, int id) {
		return ((NLEditText) a.findViewById(id)).getContent();
	}

	@Test
	public void profileEditedWithNewPhotoShowsOnNextOpen() throws Exception {
		more("teacher1");
		assertTrue(tap(R.id.information) instanceof PersonImageActivity);
		assertEquals("wangli@school.example", content(runner.current, R.id.etEmail));
		assertTrue(((RadioButton) runner.current.findViewById(R.id.rbFemale)).isChecked());

		// the gallery gives a picture, the crop screen gives it back as a 192x192 bitmap
		tap(R.id.btnPhoto);
		File picked = new File(runner.app().getFilesDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 60x60 PNG in the app's files folder is the gallery's pick, passed back as a file
			// URI.
			Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		runner.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The pick must lead to a crop request, the newest intent sent outside the app.
		assertEquals("com.android.camera.action.CROP", runner.outside.get(runner.outside.size() - 1).getAction());
		// The crop answers with a 192x192 bitmap in its data extra.
		runner.answer(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)));

		runner.current.findViewById(R.id.rbMale).performClick();
		((NLEditText) runner.current.findViewById(R.id.etBirthday)).setContent("1986-04-05");
		((NLEditText) runner.current.findViewById(R.id.etEmail)).setContent("wl@school.example");
		((NLEditText) runner.current.findViewById(R.id.etTelephone2)).setContent("13900000009");
		((NLEditText) runner.current.findViewById(R.id.etSign)).setContent("新学期加油");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		assertTrue(runner.follow() instanceof MoreActivity);

		JSONObject u = user("teacher1");
		// Choosing the male button is stored as Sex 2.
		assertEquals(2, u.getInt("Sex"));
		assertEquals("1986-04-05", u.getString("Birthday"));
		assertEquals("wl@school.example", u.getString("Email"));
		// The second phone is appended after the account's existing mobile, separated by a comma.
		assertEquals("13800000001,13900000009", u.getString("Mobile"));
		assertEquals("新学期加油", u.getString("Sign"));
		// The key saved as the user's face must name a file the server holds, so the photo was
		// uploaded.
		assertTrue(u.getString("Face"), runner.server.state().files.containsKey(u.getString("Face")));

		Activity again = tap(R.id.information);
		assertTrue(((RadioButton) again.findViewById(R.id.rbMale)).isChecked());
		assertEquals("1986-04-05", content(again, R.id.etBirthday));
		assertEquals("wl@school.example", content(again, R.id.etEmail));
		assertEquals("13900000009", content(again, R.id.etTelephone2));
		assertEquals("新学期加油", content(again, R.id.etSign));
	}

	private void password(String old, String pw, String again) {
		((EditText) runner.current.findViewById(R.id.modify_password_et_old_pw)).setText(old);
		((EditText) runner.current.findViewById(R.id.modify_password_et_new_pw)).setText(pw);
		((EditText) runner.current.findViewById(R.id.modify_password_et_new_pw_again)).setText(again);
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
	}

	private CharSequence error(int id) {
		return ((EditText) runner.current.findViewById(id)).getError();
	}

	@Test
	public void changedPasswordIsTheOneTheNextLoginTakes() {
		more("parent1");
		assertTrue(tap(R.id.modify) instanceof ModifyPassWord);
		password("123456a", "abc2468", "abc2468");
		assertTrue(runner.current instanceof MoreActivity);
		assertEquals("abc2468", user("parent1").optString("Password"));

		tap(R.id.change);
		runner.tap("切换");
		// After logging out, the old password is refused and the new one logs in.
		assertTrue(runner.login("parent1", "123456a") instanceof LoginActivity);
		assertTrue(runner.login("parent1", "abc2468") instanceof MainPanelActivity);
	}

	@Test
	public void passwordRulesRefuseBeforeAnyRequest() {
		more("parent1");
		tap(R.id.modify);
		// Each rule is broken in turn while the others are met: a wrong old password, a mismatched
		// repeat, fewer than six characters, digits only. Each sets an error on the field at
		// fault.
		password("654321a", "abc2468", "abc2468");
		assertEquals("旧密码不正确！", String.valueOf(error(R.id.modify_password_et_old_pw)));
		password("123456a", "abc2468", "abc2469");
		assertEquals("再次输入不正确！", String.valueOf(error(R.id.modify_password_et_new_pw_again)));
		password("123456a", "ab12", "ab12");
		assertEquals("密码长度不小于6位！", String.valueOf(error(R.id.modify_password_et_new_pw)));
		password("123456a", "2468024", "2468024");
		assertEquals("密码必须由数字和字母混合组成！", String.valueOf(error(R.id.modify_password_et_new_pw)));
		// a character other than a letter or digit is taken out as it is typed
		EditText field = runner.current.findViewById(R.id.modify_password_et_new_pw);
		field.setText("abc12#");
		assertEquals("abc12", field.getText().toString());

		assertTrue(runner.current instanceof ModifyPassWord);
		// None of the refused attempts changed the stored password.
		assertEquals("123456a", user("parent1").optString("Password"));
	}

	@Test
	public void pushSwitchSavedOnServer() {
		more("teacher1");
		assertEquals("(已开启)", text(R.id.tv_msg_push_state));
		tap(R.id.sb_msg_push);
		assertEquals("(已关闭)", text(R.id.tv_msg_push_state));
		// The label changes at once, but the server record changes only after the request, so the
		// test waits for IsAcceptPushMsg to become false, counting a missing key as true.
		runner.waitFor(() -> !user("teacher1").optBoolean("IsAcceptPushMsg", true));
		assertFalse(user("teacher1").optBoolean("IsAcceptPushMsg", true));
	}

	@Test
	public void pushSwitchRevertsWhenTheServerCannotBeReached() {
		more("teacher1");
		// With the server stopped the request cannot succeed. After the settle period the switch
		// must be back on and enabled, with the server record unchanged.
		runner.server.stop();
		tap(R.id.sb_msg_push);
		runner.settle(4000);
		assertEquals("(已开启)", text(R.id.tv_msg_push_state));
		assertTrue(runner.current.findViewById(R.id.sb_msg_push).isEnabled());
		assertTrue(user("teacher1").optBoolean("IsAcceptPushMsg", true));
	}

	@Test
	public void cacheAboutHotlineAndExit() {
		more("teacher1");
		String size = text(R.id.tv_cache_size);
		assertFalse(size.isEmpty());
		// Collects every bitmap shown by any open screen before clearing, so the test can check
		// afterwards that none was recycled.
		List<Bitmap> shown = new ArrayList<>();
		for (Activity opened : runner.opened())
			for (ImageView image : AppRunner.views(opened.getWindow().getDecorView(), ImageView.class))
				if (image.getDrawable() instanceof BitmapDrawable)
					shown.add(((BitmapDrawable) image.getDrawable()).getBitmap());
		tap(R.id.clear);
		// The clear entry opens a list in a top window; the file-cache row is chosen, then
		// confirmed, and settle lets the work finish before the toast is read.
		runner.tapRow(AppRunner.views(runner.topWindow(), ListView.class).get(0), "清理文件缓存");
		runner.tap("确定");
		runner.settle(2500);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// the pictures on screen can still be drawn
		for (Bitmap bitmap : shown)
			assertFalse(bitmap.isRecycled());
		// The shown cache size must change after clearing.
		assertNotEquals(size, text(R.id.tv_cache_size));

		tap(R.id.about);
		assertTrue(runner.dialog(), runner.dialog().contains("ykt_1.0"));

		tap(R.id.serverPhone);
		runner.tap("拨打");
		Intent call = runner.outside.get(runner.outside.size() - 1);
		// The dial intent uses the hotline string with its dashes removed.
		assertEquals("tel:" + runner.app().getString(R.string.server_phone).replace("-", ""), String.valueOf(call.getData()));

		tap(R.id.exit);
		runner.tap("退出");
		// Exiting finishes the settings screen and leaves no current activity.
		assertTrue(runner.current.isFinishing() || runner.current.isDestroyed());
		assertNull(ApplicationUtils.getCurrentActivity());
	}

	@Test
	public void logOutReturnsToLoginAndTheNextStartStaysThere() {
		more("teacher1");
		tap(R.id.change);
		assertTrue(runner.tap("切换") instanceof LoginActivity);
		// Logging out keeps the last account in the account field, and a new start stays on the
		// login screen.
		assertEquals("teacher1", ((TextView) runner.current.findViewById(R.id.et_login_uid)).getText().toString());
		assertTrue(runner.start() instanceof LoginActivity);
	}

	@Test
	public void switchAccountLogsTheChosenAccountIn() {
		more("teacher1");
		tap(R.id.change);
		runner.tap("切换");
		runner.login("parent1", "123456a");
		runner.current.findViewById(R.id.iv_setting).performClick();
		runner.follow();
		tap(R.id.change);
		// With two accounts used on the device, the switch dialog lists saved accounts with their
		// platform plus an entry back to the login page. Tapping teacher1's entry logs in with no
		// password typed.
		assertTrue(runner.dialog(), runner.dialog().contains("返回登录页"));
		assertTrue(runner.tap("teacher1  阳光实验小学家校平台") instanceof MainPanelActivity);
		assertTrue(runner.screen(), runner.screen().contains("王丽"));
	}
}
