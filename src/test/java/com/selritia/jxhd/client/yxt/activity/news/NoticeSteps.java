/*
 * The base of both notice test classes. It owns the runner, stops it after each test, and gives
 * the shared steps: tapping a topbar popup item, filling the title and content fields, and finding
 * a stored notice by title in the server's seed.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

/** The app under test and the steps the notice tests share. */
abstract class NoticeSteps {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** Taps an item of the topbar's "more"/"write" popup. */
	void tapPopup(int item) {
		NLTopbar bar = (NLTopbar) runner.current.findViewById(R.id.topbar);
		bar.findViewById(R.id.iv_topbar_write).performClick();
		// The popup's content is used only after the write icon's click, which the topbar answers
		// by showing it.
		bar.popupWindow.getContentView().findViewById(item).performClick();
		runner.follow();
	}

	void fill(String title, String content) {
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText(title);
		((NLEditText) runner.current.findViewById(R.id.etContent)).setText(content);
	}

	/**
	 * Returns the first notice whose Title matches, or null; a caller reading a field then throws
	 * NullPointerException.
	 */
	JSONObject notice(String title) throws Exception {
		JSONArray all = runner.server.state().seed.getJSONArray("Notices");
		for (int i = 0; i < all.length(); i++)
			if (title.equals(all.getJSONObject(i).optString("Title")))
				return all.getJSONObject(i);
		return null;
	}
}
