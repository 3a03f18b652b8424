/*
 * Checks the album square's sort orders and its banner, the upload button of open and closed
 * activity albums, and the square's paging, called directly on its list listener.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.util.ui.NLAdvertiseView;
import com.selritia.jxhd.ykt.R;

import org.junit.Test;

public class AlbumSquareTest extends AlbumTestBase {

	/**
	 * Lists which of names appear, in screen order, as whole lines indented by two spaces; a
	 * repeated line repeats the name.
	 */
	private String order(String... names) {
		String screen = runner.screen();
		StringBuilder seen = new StringBuilder();
		for (String line : screen.split("\n"))
			for (String name : names)
				if (line.equals("  " + name))
					seen.append(name).append(' ');
		return seen.toString().trim();
	}

	@Test
	public void squareSortsByNewCommentsPraiseAndBannerOpensActivityAlbum() {
		openAlbums("teacher1");
		// The square opens on 最新 and gives this order; 赞最多 and 评论最多 reorder the same three photos.
		assertEquals("运动会接力 运动会起跑 升旗仪式", order("运动会接力", "运动会起跑", "升旗仪式"));
		assertTrue(shows("赞(2)") && shows("评论(2)"));

		runner.tap("赞最多");
		assertEquals("运动会起跑 升旗仪式 运动会接力", order("运动会接力", "运动会起跑", "升旗仪式"));
		runner.tap("评论最多");
		assertEquals("运动会接力 升旗仪式 运动会起跑", order("运动会接力", "运动会起跑", "升旗仪式"));

		NLAdvertiseView banner = (NLAdvertiseView) runner.current.findViewById(R.id.advertice);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Clicks the first banner image that has a click listener, which opens the 春季运动会摄影展
		// activity album.
		for (ImageView ad : AppRunner.views(banner, ImageView.class))
			if (ad.hasOnClickListeners()) {
				ad.performClick();
				break;
			}
		until(() -> shows("运动会接力"));
		assertTrue(runner.current instanceof AlbumThemeActivity);
		assertTrue(runner.screen(), shows("春季运动会摄影展") && shows("运动会起跑") && !shows("升旗仪式"));
	}

	@Test
	public void activityAlbumsListTheirPhotosAndOnlyOpenOnesTakeUploads() {
		openAlbums("parent1");
		tab("活动", "我的寒假生活");
		runner.tap("春季运动会摄影展");
		until(() -> shows("运动会接力"));
		assertTrue(runner.current instanceof AlbumThemeActivity);
		assertTrue(shows("运动会起跑") && shows("发令枪一响") && shows("赞(2)"));
		assertEquals(View.VISIBLE, runner.current.findViewById(R.id.iv_topbar_write).getVisibility());

		runner.current.onBackPressed();
		// Back leaves the activity album, and follow lets the app return to the list.
		runner.follow();
		runner.tap("我的寒假生活");
		assertTrue(runner.current instanceof AlbumThemeActivity);
		assertTrue(runner.screen(), shows("我的寒假生活") && !shows("运动会起跑"));
		// A closed activity album hides the upload button that an open one shows.
		assertTrue(runner.current.findViewById(R.id.iv_topbar_write).getVisibility() != View.VISIBLE);
	}

	@Test
	public void squarePagesByTheLastPhotoShownInTheChosenOrder() {
		AlbumActivity albums = openAlbums("parent2");
		AlbumSquareListViewListener square = new AlbumSquareListViewListener(albums, 0);
		square.orderBy = AlbumSquareListViewListener.ORDER_BY_PRAICE;
		// With two photos per page sorted by praise, page 1 holds 运动会起跑 and 升旗仪式 out of 3 in all,
		// and page 2 holds only 运动会接力.
		PageData first = square.getPageData(2, 1);
		assertEquals(3, first.getRecordCount());
		assertEquals("运动会起跑", ((Photo) first.getList().get(0)).getPhotoName());
		assertEquals("升旗仪式", ((Photo) first.getList().get(1)).getPhotoName());
		PageData second = square.getPageData(2, 2);
		assertEquals(1, second.getList().size());
		assertEquals("运动会接力", ((Photo) second.getList().get(0)).getPhotoName());
		// Asking for page 1 again starts from the top, not after the last photo handed out.
		assertEquals("运动会起跑", ((Photo) square.getPageData(2, 1).getList().get(0)).getPhotoName());
	}
}
