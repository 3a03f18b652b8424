/*
 * Opens teacher1's 班级活动 album grid, checks that it lists that album's photos, then switches albums
 * through the top bar's spinner popup.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selritia.jxhd.ykt.R;

import org.junit.Test;

public class AlbumGridTest extends AlbumTestBase {

	@Test
	public void albumGridShowsItsPhotosAndSwitchesAlbum() {
		openAlbums("teacher1");
		tab("个人", "班级活动");
		runner.tap("班级活动");
		until(() -> shows("课间操"));
		assertTrue(runner.current instanceof AlbumGridViewActivity);
		assertTrue(runner.screen(), shows("升旗仪式") && !shows("校园一角"));
		View spinner = runner.current.findViewById(R.id.rl_spinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());

		spinner.performClick();
		// The popup lists albums with their counts; anywhere searches every window, so it also
		// finds the popup, which lies outside the activity's screen.
		until(() -> anywhere("共1个"));
		runner.tap("手机相册");
		until(() -> shows("校园一角"));
		assertTrue(!shows("课间操"));
		assertEquals("手机相册", ((TextView) runner.current.findViewById(R.id.tv_spinner)).getText().toString());
	}
}
