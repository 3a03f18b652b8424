/*
 * Accepts images shared into the app by other apps and turns them into ImageItem entries. onCreate
 * reads EXTRA_STREAM and builds the list through getSelectedImageList and addImageItem. A worker
 * thread then opens the add-photo screen if a user is logged in; otherwise it opens the login
 * screen with the list plus extra flags. Any earlier failure shows a failure toast, and the
 * activity finishes itself on every path.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 
 * 处理外部分享到程序的图片
 */
public class ReceiveShareImageActivity extends Activity {

	private ArrayList<ImageItem> imageSelected;
	private Bundle mBundle;
	// 图片项的自增编号，从 1 开始
	private int id = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			mBundle = getIntent().getExtras();
			// No extras, no stream, or no resolvable image all throw, so the outer catch reports
			// the failure and closes.
			if (mBundle == null || mBundle.get(Intent.EXTRA_STREAM) == null) {
				throw new UnCatchException();
			}
			getSelectedImageList();
			// The list can still be empty when no shared URI resolves to a file path.
			if (imageSelected == null || imageSelected.isEmpty()) {
				throw new UnCatchException();
			}

			Utils.showProgressDialog(this, false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Bundle bundle = new Bundle();
						bundle.putSerializable("imageSelected", imageSelected);
						bundle.putBoolean("fromReceiveShareImage", true);
						if (UserInfoService.isInline()) {
							Utils.startActivity(ReceiveShareImageActivity.this,
									AlbumAddPhotoActivity.class, bundle);
						} else {
							bundle.putBoolean("returnLogin", true);
							bundle.putBoolean("isForChoicePlatform", true);
							Utils.startActivity(ReceiveShareImageActivity.this,
									LoginActivity.class, bundle);
						}
					} catch (Exception e) {
						Tools.printStackTrace(ReceiveShareImageActivity.this,
								e);
					} finally {
						Utils.dismissProgressDialog(500);
						finish();
					}
				}
			}).start();
		} catch (Exception e) {
			Tools.printStackTrace(ReceiveShareImageActivity.this, e);
			ApplicationUtils.toastMakeTextLong("操作失败！");
			finish();
		}
	}

	private void getSelectedImageList() {
		Tools.printBundle(mBundle);
		Object obj = mBundle.get(Intent.EXTRA_STREAM);
		if (obj instanceof Uri) {
			addImageItem((Uri) obj);
		} else if (obj instanceof ArrayList) {
			ArrayList<Uri> list = (ArrayList<Uri>) obj;
			int len = list.size();
			for (int i = 0; i < len; i++) {
				addImageItem(list.get(i));
				// The cap counts only images that resolved to a path. With 12 shared URIs, the
				// first 9 valid ones are kept, a toast is shown, and the rest are ignored.
				if (imageSelected.size() >= 9) {
					ApplicationUtils
							.toastMakeTextLong("一次最多分享9张！");
					return;
				}
			}
		}
	}

	/**
	 * Creates the list on first use, so it exists after any call even when the path is empty.
	 */
	private void addImageItem(Uri uri) {
		if (imageSelected == null) {
			imageSelected = new ArrayList<ImageItem>();
		}

		String path = Tools.getFilePathByUri(uri);
		if (!TextUtils.isEmpty(path)) {
			ImageItem imageItem = new ImageItem();
			// Ids are drawn only for added items, giving "1", "2", "3" in order. The same path
			// serves as both image and thumbnail.
			imageItem.imageId = String.valueOf(id++);
			imageItem.imagePath = path;
			imageItem.thumbnailPath = path;
			imageSelected.add(imageItem);
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including the one from the worker thread, uses this transition on devices
		// that pass the version check.
		if (ApplicationUtils.isSDK4_0_More()) {
			overridePendingTransition(R.anim.hold, org.bunny.myqq.R.anim.abc_fade_out);
		}
	}
}
