package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selritia.jxhd.ykt.R;

import org.junit.Test;

public class AlbumClassTest extends AlbumTestBase {

	@Test
	public void classAlbumsAndSchoolAlbumShowWhatWasSharedWithThem() {
		openAlbums("parent1");
		tab("班级", "班级活动");
		// teacher1's album shared with class 101, and parent1's own photo shared to it
		assertTrue(runner.screen(), shows("班级分享") && shows("共1个") && shows("共2个") && shows("王丽"));

		runner.tap("学校相册");
		waitFor("校园一角");
		assertTrue(!shows("班级活动"));
		runner.tap("班级相册");
		assertTrue(shows("班级活动") && !shows("校园一角"));
		// tapping the tab already shown keeps it
		runner.tap("班级相册");
		assertTrue(shows("班级活动") && !shows("校园一角"));
		// the activity tab still loads after the school album was built
		tab("活动", "春季运动会摄影展");
	}

	@Test
	public void anotherClassDoesNotSeeTheAlbumsSharedWithClassOne() {
		openAlbums("parent2");
		runner.tap("班级");
		View loading = runner.current.findViewById(R.id.class_album).findViewById(R.id.progressbar);
		until(() -> loading.getVisibility() == View.GONE);
		assertTrue(runner.screen(), loading.getVisibility() == View.GONE && !shows("班级活动") && !shows("班级分享"));
	}
}
