package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selritia.jxhd.client.yxt.datamodel.album.Photo;

import org.junit.Test;

/**
 * Nothing in the app starts AlbumMoveActivity (the album screen keeps a MOVE_ALBUM request code for it); here the
 * album screen starts it as such a caller would.
 */
public class AlbumMoveTest extends AlbumTestBase {

	@Test
	public void moveScreenOpensButHasNoListToShow() {
		AlbumActivity albums = openAlbums("teacher1");
		Photo photo = new Photo();
		photo.setId(602);
		photo.setUrl_L(runner.server.baseUrl() + "files/photo_602.png");
		albums.startActivityForResult(new Intent(albums, AlbumMoveActivity.class).putExtra("photo", photo)
				.putExtra("type", AlbumMoveActivity.MOVE_PHOTO), AlbumActivity.MOVE_ALBUM);
		runner.follow();
		assertTrue(runner.current instanceof AlbumMoveActivity);
		// its list has no source (Listener.getPageData gives null): the screen reports the load as failed
		assertTrue(runner.screen(), shows("数据加载失败，请检查网络后重试"));
		runner.tap("重新加载");
		assertTrue(shows("数据加载失败，请检查网络后重试") && !runner.current.isFinishing());
	}
}
