/*
 * Uploads selected images with a title, description, share target and storage album. initData
 * reads intent extras: type 3 supplies a target album (albumId, albumName) and type 5 an activity
 * to share to (activityId, shareName). The share and position NLShareDialogs are created only on
 * the first tap of their field or on restore, and submit falls back to the intent values for any
 * dialog never opened. Submit runs on a background thread that calls AlbumService.update, pads to
 * about two seconds, then finishes or shows an error. saveInstanceState and restoreInstanceState
 * carry text, images and dialog choices across recreation.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLShareDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLMutilImageView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.bunny.myqq.R;

//添加图片页面
public class AlbumAddPhotoActivity extends BaseActivity implements NLTopbar.OnSubmitListener, NLTopbar.OnFinishConfiremListener, BaseActivity.SaveInstance{
	private NLMutilImageView mNLMutilImageView;
	private NLEditText etTitle, etContent, etPermission, etPosition;
	private NLShareDialog mNLShareDialog, mNLShareDialogPosition;
	private boolean isFromReceiveShareImage;//是否从外部分享图片
	private String shareName, albumName;
	/**
	 * activityId defaults to -1 and albumId to 0 when the intent lacks them.
	 */
	private long activityId, albumId;
	private int type;
	private AlbumService service = new AlbumService();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		// Order matters: initData writes into the views that initWidget finds.
		this.initView();
		this.initWidget();
		this.initWidgetEvent();
		this.initData();
	}
	
	private void initView(){
		setContentView(R.layout.image_grid_fragment);
		mNLTopbar.setSubmitListener("提交", this);
	}
	
	private void initWidget() {
		etTitle = (NLEditText)findViewById(com.selritia.jxhd.ykt.R.id.etTitle);
		etContent = (NLEditText)findViewById(com.selritia.jxhd.ykt.R.id.etContent);
		etPermission = (NLEditText)findViewById(com.selritia.jxhd.ykt.R.id.etPermission);
		etPosition = (NLEditText)findViewById(com.selritia.jxhd.ykt.R.id.etPosition);
		mNLMutilImageView = (NLMutilImageView)findViewById(com.selritia.jxhd.ykt.R.id.miv);
		mNLMutilImageView.setClearText(etTitle, etContent);
	}


	private void initWidgetEvent() {
		etPermission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNLShareDialog == null) {
					initNLShareDialog();
				} else if (Tools.isEmpty(etPermission)) {
					mNLShareDialog.setInitId("");
				}
				mNLShareDialog.show();
			}
		});
		etPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNLShareDialogPosition == null) {
					initNLShareDialogPosition();
				}
				mNLShareDialogPosition.show();
			}
		});
	}


	private void initNLShareDialog() {
		mNLShareDialog = new NLShareDialog(this, etPermission.getEditText(), 0, 1);
		// When opened for an activity (type 5), that activity is preselected.
		if(type == 5){
			mNLShareDialog.setInitId(String.valueOf(activityId));
		}
		mNLShareDialog.setOnResultListener(new NLShareDialog.OnResultListener() {
			@Override
			public void doResult() {
				// After a choice, the chosen text is wrapped in the "share to" prefix.
				etPermission.setText("分享到“" + etPermission.getText() + "”");
			}
		});
	}

	
	private void initNLShareDialogPosition() {
		mNLShareDialogPosition = new NLShareDialog(this, etPosition.getEditText(), 0, 3);
		// When opened for an album (type 3), that album is preselected.
		if(type == 3){
			mNLShareDialogPosition.setInitId(String.valueOf(albumId));
		}
		mNLShareDialogPosition.setOnResultListener(new NLShareDialog.OnResultListener() {
			@Override
			public void doResult() {
				etPosition.setText("存放在“" + etPosition.getText() + "”");
			}
		});
	}


	private void initData() {
		isFromReceiveShareImage = getIntent().getBooleanExtra("fromReceiveShareImage", false);
		// -1 when absent, so neither the type 3 nor the type 5 branch applies.
		type = getIntent().getIntExtra("type", -1);
		activityId = getIntent().getLongExtra("activityId", -1);
		shareName = getIntent().getStringExtra("shareName");
		albumId = getIntent().getLongExtra("albumId", 0);
		albumName = getIntent().getStringExtra("albumName");
		@SuppressWarnings("unchecked")
		ArrayList<ImageItem> list = (ArrayList<ImageItem>) getIntent().getSerializableExtra("imageSelected");
		mNLMutilImageView.setPhotoList(list);
		
		// The title defaults to the local date, so a fresh form passes the empty-title check.
		etTitle.setText(Tools.getLocalDate());
		etPosition.isShowClear = false;//存放位置选项不能清除，它的要么是指定专辑，要么是手机相册
		// Without a given album, the position shows the phone album.
		if (type == 3) {
			etPosition.setText("存放在\"" + albumName + "\"");
		}
		else {
			etPosition.setText("存放在\"手机相册\"");
		}
		if (type == 5 && !TextUtils.isEmpty(shareName)) {
			etPermission.setText("分享到\"" + shareName + "\"");
		}
	}
	
	
	@Override
	public void TbSubmit() {
		if(!Tools.isEmptyShowHint(etTitle))
		{
			// The title is checked first, then at least one image is required.
			if (mNLMutilImageView.isEmpty()) {
				ApplicationUtils.toastMakeTextLong("请选择图片");
				return;
			}
			final long beginTime = System.currentTimeMillis();
			Utils.showSubmitProgressDialog(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The parameters start from the share dialog's selection; if that dialog
						// was never opened and the screen came from an activity, that activity id
						// is added under ActivityIds instead.
						HashMap<String, Object> paramHashMap = NLShareDialog.getValue(mNLShareDialog);
						if(type == 5 && mNLShareDialog == null && activityId != -1){
							paramHashMap.put("ActivityIds", String.valueOf(activityId));
						}
						// An opened position dialog supplies the album id as a String; otherwise
						// the intent's long albumId (0 if absent) is sent.
						if (mNLShareDialogPosition != null) {
							paramHashMap.put("AlbumId", mNLShareDialogPosition.getShareIdByType(5));
						}
						else {
							paramHashMap.put("AlbumId", albumId);
						}
						Photo result = service.update(
								mNLMutilImageView.getFileSet(true), 
								0,
								etTitle.getText(),
								etContent.getText(), 
								paramHashMap
								);
						// Pads the wait to about two seconds, e.g. a 700 ms upload sleeps a
						// further 1300 ms.
						Tools.threadSleep(2000 - (System.currentTimeMillis() - beginTime));
						if (result == null) {
							ApplicationUtils.toastMakeTextLong(com.selritia.jxhd.ykt.R.string.yxt_bad);
						} 
						else if (isFromReceiveShareImage) {
							Utils.showSubmitSuccessToast();
							finish();
						} else {
							Utils.showSubmitSuccessToast();
							Intent mIntent = new Intent();
							if (mNLShareDialog != null && mNLShareDialog.isShareToClass()) {
								mIntent.putExtra("refreshClass", true);
							}
							setResult(RESULT_OK, mIntent);
							finish();
						}

					} catch (Exception e) {
						Tools.printStackTrace(AlbumAddPhotoActivity.this, e);
						ApplicationUtils.toastMakeTextLong(com.selritia.jxhd.ykt.R.string.yxt_bad);
					} finally {
						Utils.dismissProgressDialog();
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards picker results so newly added images reach the image view.
		mNLMutilImageView.handleActivityForResult(requestCode, resultCode, data);//添加图片返回
	}
	
	@Override
	public void saveInstanceState(Bundle outState) {
		mNLMutilImageView.saveInstance(outState);
		outState.putString("title", etTitle.getText());
		outState.putString("content", etContent.getText());
		// Dialog state is saved only for dialogs that were opened; restore uses these keys to
		// rebuild them.
		if (mNLShareDialog != null) {
			outState.putString("allSharedIds", mNLShareDialog.getShareIdByType(-1));
		}
		if (mNLShareDialogPosition != null) {
			outState.putString("albumId", mNLShareDialogPosition.getShareIdByType(5));
		}
	}
	
	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		mNLMutilImageView.restoreInstance(savedInstanceState);
		etTitle.setText(savedInstanceState.getString("title"));
		etContent.setText(savedInstanceState.getString("content"));
		final String sharedIds = savedInstanceState.getString("allSharedIds");
		// A saved selection recreates the dialog and applies the ids 500 ms later on the UI
		// thread.
		if (!TextUtils.isEmpty(sharedIds)) {
			initNLShareDialog();
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNLShareDialog.setInitId(sharedIds);
				}
			}, 500);
		}
		// This String shadows the long albumId field and holds the saved position choice.
		final String albumId = savedInstanceState.getString("albumId");
		if (!TextUtils.isEmpty(albumId)) {
			initNLShareDialogPosition();
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNLShareDialogPosition.setInitId(albumId);
				}
			}, 500);
		} else {
			// With no saved album choice, the position text is rebuilt from type as in initData.
			if (type == 3) {
				etPosition.isShowClear = false;
				etPosition.setText("存放在\"" + albumName + "\"");
			}
			else {
				etPosition.isShowClear = false;
				etPosition.setText("存放在\"手机相册\"");
			}
		}
	}

	/**
	 * Always answers true to the top bar's finish check.
	 */
	@Override
	public boolean isFinishConfirem() {
		return true;
	}	
}
