package com.selritia.jxhd.client.yxt.activity.album;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.ykt.R;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The album tests' start (log in, open 班级相册) and look-ups; a tall screen, so that whole lists show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public abstract class AlbumTestBase {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** From the app's start: logs in and opens the album screen on its square. */
	AlbumActivity openAlbums(String account) {
		runner.start();
		runner.login(account, "123456a");
		until(() -> runner.current instanceof MainPanelActivity);
		runner.tapMenu("班级相册");
		waitFor("最新");
		return (AlbumActivity) runner.current;
	}

	/** Opens a tab of the album screen (广场, 活动, 班级, 个人) and waits for the text its list shows. */
	void tab(String name, String shows) {
		runner.tap(name);
		waitFor(shows);
	}

	void waitFor(String text) {
		until(() -> shows(text));
	}

	/** Follows the app until cond holds, which it must. */
	void until(BooleanSupplier cond) {
		runner.followUntil(cond);
		if (!cond.getAsBoolean())
			throw new AssertionError("not reached, on " + runner.screen());
	}

	boolean shows(String text) {
		return runner.screen().contains("  " + text + "\n");
	}

	/** Whether a window (screen, dialog or popup) shows a view with this text. */
	static boolean anywhere(String text) {
		for (View window : WindowManagerGlobal.getInstance().getWindowViews())
			for (TextView t : AppRunner.views(window, TextView.class))
				if (text.equals(t.getText().toString()) && t.isShown())
					return true;
		return false;
	}

	/** Taps the top bar's more button (its icon) and then the popup's item. */
	void more(String item) {
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.tap(item);
	}

	/** The shown list row (a child of a list or grid) holding this text. */
	View row(String text) {
		for (AdapterView<?> list : AppRunner.views(runner.current.getWindow().getDecorView(), AdapterView.class))
			for (int i = 0; i < list.getChildCount(); i++)
				for (TextView t : AppRunner.views(list.getChildAt(i), TextView.class))
					if (text.equals(t.getText().toString()) && t.isShown())
						return list.getChildAt(i);
		throw new AssertionError("no row " + text + " on " + runner.screen());
	}

	/** The newest dialog shown. */
	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Whether the newest dialog is up and shows this text. */
	boolean inDialog(String text) {
		if (dialog() == null || !dialog().isShowing())
			return false;
		for (TextView t : AppRunner.views(dialog().getWindow().getDecorView(), TextView.class))
			if (text.equals(t.getText().toString()) && t.isShown())
				return true;
		return false;
	}

	/** The server's record in the seed array key with this Name. */
	JSONObject record(String key, String name) throws Exception {
		synchronized (runner.server.state()) {
			for (JSONObject o : runner.server.state().objects(key))
				if (name.equals(o.optString("Name")))
					return o;
		}
		return null;
	}
}
