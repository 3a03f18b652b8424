/*
 * Edits the title, description and sharing permission of a Photo passed in the photo extra, and
 * saves it through AlbumService. initData fills the form, and errorReload calls it again if
 * loading threw. On submit the update runs on a worker thread. A successful save returns the
 * edited photo with result code 11 and closes the screen.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLShareDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;

import org.bunny.myqq.R;

public class EditActivity extends BaseActivity implements NLTopbar.OnSubmitListener,
		NLTopbar.OnReloadListener {

	private Photo photo;
	private NLEditText etTitle;
	private NLEditText etContent;
	private NLEditText etPermission;

	private AlbumService service = new AlbumService();

	private NLShareDialog mNLShareDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initWidget();
		initData();
	}

	private void initView() {
		setContentView(R.layout.abc_action_bar_tabbar);
		mNLTopbar.setSubmitListener("提交", this);
	}

	private void initWidget() {
		etTitle = (NLEditText) findViewById(com.selritia.jxhd.ykt.R.id.etTitle);
		etContent = (NLEditText) findViewById(com.selritia.jxhd.ykt.R.id.etContent);
		etPermission = (NLEditText) findViewById(com.selritia.jxhd.ykt.R.id.etPermission);
	}

	private void initData() {

		try {
			photo = (Photo) getIntent().getSerializableExtra("photo");
			etTitle.setText(photo.getPhotoName());
			etContent.setText(photo.getDescribe());
			etPermission.isShowClear = false;
			// The share dialog writes its choice into the permission field. Its square-sharing
			// state starts on only when the photo's permission value equals 64.
			mNLShareDialog = new NLShareDialog(this,
					etPermission.getEditText(), photo.getId(),
					2);
			mNLShareDialog.setShareSquareState(photo.getPermission() == 64);
			etPermission.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mNLShareDialog.show();
				}
			});
		} catch (Exception e) {
			// Any failure while filling the form, such as a null photo extra, goes to the top
			// bar's error view; its reload comes back through errorReload.
			mNLTopbar.doErrorReload(e);
		}
	}

	@Override
	public void TbSubmit() {
		// An empty title shows a hint, and nothing is submitted.
		if (!Tools.isEmptyShowHint(etTitle)) {
			// The local photo is changed before the request, so these edits stay on it even if the
			// save fails.
			photo.setPhotoName(etTitle.getText());
			photo.setDescribe(etContent.getText());

			final long beginTime = System.currentTimeMillis();
			Utils.showSubmitProgressDialog(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						Photo result = service.update(photo,
								NLShareDialog.getValue(mNLShareDialog));
						// Pads the whole submit to about two seconds so the progress dialog does
						// not just flash. If the update took 500 ms, the thread sleeps 1500 ms.
						Tools.threadSleep(2000
								- (System.currentTimeMillis() - beginTime));
						if (result == null) {
							ApplicationUtils
									.toastMakeTextLong(com.selritia.jxhd.ykt.R.string.yxt_bad);
						} else {
							Utils.showSubmitSuccessToast();

							Intent intent = new Intent();
							// The edited local photo is returned, not the object the service gave
							// back.
							intent.putExtra("photo", photo);
							setResult(11, intent);
							finish();
						}

					} catch (Exception e) {
						Tools.printStackTrace(EditActivity.this, e);
					} finally {
						Utils.dismissProgressDialog();
					}
				}
			}).start();
		}
	}

	@Override
	public void errorReload() {
		initData();
	}
}
