/*
 * Drives the app as if another app had shared PNG pictures with it, then checks what the fake
 * server stored. share writes the files and sends the intent, and upload fills the title on
 * AlbumAddPhotoActivity and submits. photos counts the server's Photos records with that name and
 * album id. One test shares while logged in. The other shares while logged out, so the upload
 * screen only appears after login.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import schoolserver.Http;

public class ReceiveShareImageTest extends AlbumTestBase {

	/** Another app shares these pictures (ACTION_SEND for one, ACTION_SEND_MULTIPLE for more). */
	private void share(String... names) throws Exception {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String name : names) {
			// Each picture is written as a real 40x30 PNG under the app's files dir, so the file
			// Uri points at bytes the app can read.
			File file = new File(runner.app().getFilesDir(), name);
			Files.write(file.toPath(), Http.png("#3366CC", 40, 30));
			uris.add(Uri.fromFile(file));
		}
		// One name gives ACTION_SEND with a single Uri. Two or more give ACTION_SEND_MULTIPLE with
		// the list. Zero names would also take the multiple branch, with an empty list.
		Intent send = new Intent(names.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("image/png");
		if (names.length == 1)
			send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		else
			send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		runner.startFrom(send);
	}

	private void upload(String title) {
		until(() -> runner.current instanceof AlbumAddPhotoActivity);
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText(title);
		// The add screen is kept in a local so the finishing check still refers to it after
		// runner.current moves on.
		Activity add = runner.current;
		add.findViewById(R.id.iv_topbar_submit).performClick();
		until(() -> add.isFinishing());
	}

	private int photos(String title, long album) throws Exception {
		int n = 0;
		// The count is taken while holding the state object's monitor, so it cannot interleave
		// with other code that locks the same object.
		synchronized (runner.server.state()) {
			for (JSONObject p : runner.server.state().objects("Photos"))
				if (p.optString("Name").equals(title) && p.optLong("AlbumId") == album)
					n++;
		}
		return n;
	}

	@Test
	public void picturesSharedByAnotherAppUploadWhenLoggedIn() throws Exception {
		runner.start();
		runner.login("teacher1", "123456a");
		until(() -> runner.current instanceof MainPanelActivity);
		share("x.png", "y.png");
		upload("分享来的照片");
		// Two shared files under one title must give two Photos records in album 501.
		assertEquals(2, photos("分享来的照片", 501));
	}

	@Test
	public void picturesSharedWhileLoggedOutUploadAfterLogin() throws Exception {
		share("z.png");
		until(() -> runner.current instanceof LoginActivity);
		// A share made while logged out lands on the login screen with returnLogin set to true.
		assertTrue(runner.current.getIntent().getBooleanExtra("returnLogin", false));
		runner.login("parent1", "123456a");
		// the login opens the main panel and, under it, the upload screen with the shared picture
		until(() -> runner.current instanceof MainPanelActivity);
		// The main panel is on top, so the loop points runner.current at the AlbumAddPhotoActivity
		// opened beneath it (the last such one, if several).
		for (Activity opened : runner.opened())
			if (opened instanceof AlbumAddPhotoActivity)
				runner.current = opened;
		upload("登录后上传");
		assertEquals(1, photos("登录后上传", 503));
	}
}
