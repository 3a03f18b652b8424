/*
 * Lets the user answer a homework with text and a required picture, then submits both. The photo
 * button creates ObtainPicturesCall on first use, and later activity results go through it. A
 * successful request 2 records the picked file in filePath and shows it. Sending checks the
 * picture and the text, shows a progress dialog, and submits on a background thread through
 * WorkService.submitAnswers. The outcome goes to updateHandler, delayed so that the dialog stays
 * up for at least two seconds.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.io.File;

public class WorkAnswerActivity extends BaseActivity implements
		View.OnClickListener {

	private Button mButton_answers_send;
	private Button mButton_answers_cancel;

	private EditText mEditText_answers_content;
	private Button mButton_photo;
	private ImageView mImageView_answers_image;

	private WorkService service = new WorkService();
	private ObtainPicturesCall mPicturesCall;
	private long transatctId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
		initWidgetEvent();
	}

	private void initView() {
		setContentView(R.layout.work_answers);
	}

	private void initWidget() {
		mImageView_answers_image = (ImageView) findViewById(R.id.mImageView_answers_image);
		mEditText_answers_content = (EditText) findViewById(R.id.mEditText_answers_content);
		mButton_photo = (Button) findViewById(R.id.mButton_photo);
		mButton_answers_cancel = (Button) findViewById(R.id.mButton_answers_cancel);
		mButton_answers_send = (Button) findViewById(R.id.mButton_answers_send);
	}

	private void initWidgetEvent() {
		mButton_photo.setOnClickListener(this);
		mButton_answers_cancel.setOnClickListener(this);
		mButton_answers_send.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Without an ObtainPicturesCall no picture was requested, so there is nothing to handle.
		if (mPicturesCall == null) {
			return;
		}
		mPicturesCall.handleActivityForResult(requestCode, resultCode, intent);
		// Only request 2 supplies a picked file to show; other codes are only handed to
		// ObtainPicturesCall.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			filePath = mPicturesCall.mFilePictures.getAbsolutePath();
			AsyncImageLoader.loadDrawableSuitableImage(
					mImageView_answers_image, filePath);
		}
	}

	private String filePath;
	/**
	 * The handler is created with the activity, so its messages run on the main thread. what 0
	 * clears the form, shows the success toast and finishes; what 1 shows the failure toast and
	 * keeps the screen open.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Utils.dismissProgressDialog();
				mImageView_answers_image.setImageDrawable(null);
				mEditText_answers_content.setText("");
				ApplicationUtils
						.toastMakeTextLong(R.string.work_answers_submitsuccess);
				finish();
				break;
			case 1:
				Utils.dismissProgressDialog();
				ApplicationUtils.toastMakeTextLong("提交失败，请重新操作！");
				break;
			}
		};
	};

	/**
	 * 上传数据
	 */
	private void sendAnswers() {
		final String answers_content = mEditText_answers_content.getText()
				.toString();

		String photoName;
		// When no picture was picked, filePath is null and substring throws, so the upload name
		// falls back to the default. For /sd/a/b.jpg the name is b.jpg.
		try {
			photoName = filePath.substring(filePath.lastIndexOf("/") + 1,
					filePath.length());
		} catch (Exception e) {
			Log.e("WorkAnswerActivity",e.getMessage(),e);
			photoName = "答题";
		}
		// A picture is required. The text check depends on Tools.isEmpty returning false for the
		// content field.
		if (mImageView_answers_image.getDrawable() == null) {
			Utils.showToast(this, R.string.work_answers_imge);
		} else if (!Tools.isEmpty(mEditText_answers_content,
				getString(R.string.work_answers_clues))) {
			final String image_name = photoName;
			Utils.showProgressDialog(this, org.bunny.myqq.R.dimen.abc_search_view_preferred_width,
					R.string.submit_data);
			// 接收参数
			transatctId = getIntent().getExtras().getLong("transatctId");

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 开始时间
						long beginTime = System.currentTimeMillis();

						// 提交答题
						WorkData mWorkData = new WorkData();
						mWorkData.setTransatctId(transatctId);
						mWorkData.setAnswer(answers_content);
						mWorkData.setImageName(image_name);
						mWorkData.mFile = new File(filePath);

						if (service.submitAnswers(mWorkData)) {
							// 进度框至少显示 2 秒
							updateHandler.sendEmptyMessageDelayed(
									0,
									2000
											- (System.currentTimeMillis() - beginTime));
						} else {
							// 进度框至少显示 2 秒
							updateHandler.sendEmptyMessageDelayed(
									1,
									2000
											- (System.currentTimeMillis() - beginTime));
						}
					} catch (Exception e) {
						// After an exception no message is sent, so the dialog is dismissed with
						// no toast.
						Log.e("WorkAnswerActivity", e.getMessage(), e);
						Utils.dismissProgressDialog();
					}
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mButton_photo) {
			if (mPicturesCall == null) {
				mPicturesCall = new ObtainPicturesCall(this);
			}
			mPicturesCall.showAlertDialog();
		} else if (v.getId() == R.id.mButton_answers_cancel) {
			// Cancel clears the form and leaves without submitting.
			mEditText_answers_content.setText("");
			mImageView_answers_image.setImageBitmap(null);
			finish();
		} else if (v.getId() == R.id.mButton_answers_send) {
			sendAnswers();
		}
	}
}
