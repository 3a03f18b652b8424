/*
 * Shows upload progress on a circular button with a message line below it. createDialog applies
 * the NLProgressDialog style and calls init, which sets the content, centres the window and blocks
 * cancelling. setProgress maps 100 to a success message and negative values to a failure message,
 * making the dialog cancelable in both cases; otherwise it shows a formatted percentage. Tapping
 * the button closes the dialog only in those two final states.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.circularProgressButton.CircularProgressButton;
import com.selritia.jxhd.ykt.R;

/**
 * 圆形进度条
 */
public class NLCircularProgressDialog extends Dialog {
	public String title;
	private CircularProgressButton mCircularProgressButton;

	public NLCircularProgressDialog(Context context) {
		super(context);
	}
	
	/**
	 * 圆形进度条.
	 */
	public NLCircularProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public void init() {
		setContentView(R.layout.nl_circular_progress_dialog);
		
		getWindow().getAttributes().gravity = Gravity.CENTER;
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		mCircularProgressButton = (CircularProgressButton) findViewById(R.id.cpb_progress);
		
		mCircularProgressButton.setProgressStrokeWidth(Tools.dip2px(5));
		
		mCircularProgressButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during an upload, for example at progress 40, are ignored.
				if (mCircularProgressButton.getProgress() < 0 || mCircularProgressButton.getProgress() == 100) {
					dismiss();
				}
			}
		});
	}
	
	public void setMsg(String message) {
		// Looked up on each call; if the view is missing, nothing changes. An empty message hides
		// the line.
		TextView tvMsg = (TextView) findViewById(R.id.tv_msg);
		
		if (tvMsg != null) {
			if (TextUtils.isEmpty(message)) {
				tvMsg.setVisibility(View.GONE);
			} else {
				tvMsg.setVisibility(View.VISIBLE);
				tvMsg.setText(message);
			}
		}
	}
	
	public void setProgress(int progress) {
		// Looks the button up again if init has not stored it; if it is still not found, the
		// progress is ignored.
		if (mCircularProgressButton == null) {
			mCircularProgressButton = (CircularProgressButton) findViewById(R.id.cpb_progress);
		}
		
		if (mCircularProgressButton != null) {
			if (progress == 100) {
				setCancelable(true);
				setMsg("上传成功");
			} else if (progress < 0) {
				setCancelable(true);
				setMsg("上传失败");
			} else {
				setMsg(ApplicationUtils.getAppInstance().getString(R.string.file_uploading_precent, progress));
			}
			mCircularProgressButton.setProgress(progress);
		}
	}
	
	public int getProgress() {
		if (mCircularProgressButton == null)
			return 0;
		else
			return mCircularProgressButton.getProgress();
	}
	
	/**
	 * @param delayedTime 毫秒
	 */
	public void dismiss(long delayedTime) {
		// The dismiss is scheduled through Utils.runOnUiThread after delayedTime milliseconds, and
		// any exception from it is logged rather than thrown.
		Utils.runOnUiThread(new Runnable() {
			public void run() {
				try {
					dismiss();
				} catch (Exception e) {
					Tools.printStackTrace("NLCircularProgressDialog", e);
				}
			}
		}, delayedTime);
	}
	
	public static NLCircularProgressDialog createDialog(Context context) {
		NLCircularProgressDialog mNLProgressDialog = new NLCircularProgressDialog(context, R.style.NLProgressDialog);
		mNLProgressDialog.init();
		return mNLProgressDialog;
	}
	
	public static NLCircularProgressDialog createDialog(Context context, String title) {
		// init has already run here, so title is set on a ready dialog.
		NLCircularProgressDialog mNLProgressDialog = createDialog(context);
		
		mNLProgressDialog.title = title;
		
		return mNLProgressDialog;
	}
}
