/*
 * Creates an album from a name and a description. Submitting from the top bar requires a non-empty
 * name, shows a progress dialog and calls AlbumService.updateAlbum on a background thread. The
 * outcome reaches updateHandler as message 1 (saved) or 2 (failed or threw), delayed so the dialog
 * stays up about two seconds in total. On success the screen returns RESULT_OK and finishes.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class AlbumAddActivity extends BaseActivity implements NLTopbar.OnSubmitListener {

	/**
	 * Looked up in initWidgetEvent, which onCreate calls after initView sets the layout.
	 */
	private NLEditText etName, etContent;
	AlbumService service = new AlbumService();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initView();
		this.initWidgetEvent();
	}
	
	private void initView(){
		setContentView(org.bunny.myqq.R.layout.abc_action_bar_decor_include);
		mNLTopbar.setSubmitListener("提交", this);
	}

	private void initWidgetEvent() {
		etName = (NLEditText)findViewById(R.id.etName);
		etContent = (NLEditText)findViewById(R.id.etContent);
	}
	
	@Override
	public void TbSubmit() {
		// Nothing is submitted while the name field is empty.
		if (!Tools.isEmptyShowHint(etName)) 
		{
			final Album item = new Album();
			item.setName(etName.getText());
			item.setDescn(etContent.getText());
			// Start time used to pad the progress dialog to about two seconds.
			final long beginTime = System.currentTimeMillis();
			Utils.showSubmitProgressDialog(this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (service.updateAlbum(item)) {
							// Delay is 2000 minus the elapsed ms, e.g. a 500 ms call posts after
							// 1500 ms; if the call took over 2000 ms, Handler treats the negative
							// delay as zero.
							updateHandler.sendEmptyMessageDelayed(1, 2000 - (System.currentTimeMillis() - beginTime));
						}
						else {
							updateHandler.sendEmptyMessageDelayed(2, 2000 - (System.currentTimeMillis() - beginTime));
						}
					} catch (Exception e) {
						Tools.printStackTrace(AlbumAddActivity.this, e);
						updateHandler.sendEmptyMessageDelayed(2, 2000 - (System.currentTimeMillis() - beginTime));
					}
				}
			}).start();
		}
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * dismiss dialogs and finish.
	 */
	protected Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Utils.dismissProgressDialog();
				Utils.showSubmitSuccessToast();
				setResult(RESULT_OK);
				finish();
			} else if (msg.what == 2) {
				Utils.dismissProgressDialog();
				Utils.showToast(AlbumAddActivity.this, R.string.yxt_bad);
			}
		}
	};
}
