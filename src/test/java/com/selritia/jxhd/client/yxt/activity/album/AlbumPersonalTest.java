/*
 * Takes one personal album through its life as teacher1: it is created from the more menu,
 * renamed, shared with a class and deleted, and the server's Albums record is checked after each
 * step.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AlbumPersonalTest extends AlbumTestBase {

	private void rename(String album, String to) {
		row(album).findViewById(R.id.album_rename).performClick();
		// Gives the rename dialog 300 ms to come up before its field is taken from the newest
		// dialog.
		runner.settle(300);
		((EditText) dialog().findViewById(R.id.tv_name)).setText(to);
		runner.tap("确定");
	}

	@Test
	public void personalAlbumIsCreatedRenamedSharedAndDeleted() throws Exception {
		openAlbums("teacher1");
		tab("个人", "手机相册");
		more("新建相册");
		((NLEditText) runner.current.findViewById(R.id.etName)).setText("春游");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		until(() -> runner.current instanceof AlbumActivity && shows("春游"));
		JSONObject album = record("Albums", "春游");
		assertEquals(1001, album.optLong("OwnerId"));

		more("管理相册");
		rename("春游", "手机相册");
		// A system album's name is refused with a toast, and the album keeps its name.
		assertEquals("“手机相册”为系统相册名，请换一个名称", ShadowToast.getTextOfLatestToast());
		rename("春游", "秋游");
		waitFor("秋游");
		assertEquals("秋游", album.optString("Name"));

		row("秋游").findViewById(R.id.album_share).performClick();
		until(() -> inDialog("一年级(2)班"));
		runner.tap("一年级(2)班");
		runner.tap("确定");
		until(() -> album.optJSONArray("ClassIds").length() == 1);
		assertEquals(102, album.getJSONArray("ClassIds").getLong(0));

		row("秋游").findViewById(R.id.album_delete).performClick();
		// This is the delete confirm's button; the two built-in albums stay listed afterwards.
		runner.tap("删除");
		until(() -> !shows("秋游"));
		assertNull(record("Albums", "秋游"));
		assertTrue(shows("手机相册") && shows("班级活动"));
	}
}
