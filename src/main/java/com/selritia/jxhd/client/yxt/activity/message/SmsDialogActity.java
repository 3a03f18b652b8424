/*
 * Shows a conversation with one user or with a group and sends new messages to it. The extras
 * choose the peer: a nonzero userId, otherwise GroupKey. An optional messageId names a message to
 * scroll to, and messageType defaults to "sms". RecordListener handles the input buttons, list
 * touches and picture results; mRecordOperate gives it new message objects, sends them and loads
 * the list data. After a successful send, TbSubmit reloads the list, and mIsSendedRefresh stops
 * the refresh-success notice from showing for that reload.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.message.MessageDialog;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 会话
 */
public class SmsDialogActity extends BaseActivity implements
		NLTopbar.OnSubmitListener, BaseActivity.SaveInstance,
		NLTopbar.OnFinishConfiremListener {
	private ListViewHelper listViewHelper;
	/**
	 * A value of 0 means no single user, so sending and loading fall back to groupKey.
	 */
	private long fromUserId;
	private ListView mListView;
	private Button btnAddImage;
	private Button btnSure;
	private Button btnPressRecord;

	private String messageId;
	private String messageType;

	private RecordListener mRecordListener;
	private MessageService service = new MessageService();

	private String groupKey;

	/**
	 * Set just before the reload that follows a send; getList reads it to skip the success notice
	 * and then resets it.
	 */
	private boolean mIsSendedRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		// Order matters: initView reads messageId before iniMessageList uses it, and initWidget
		// creates mRecordListener before iniMessageList passes it to the helper.
		initView();
		initWidget();
		iniMessageList();
	}

	private void initView() {
		this.setContentView(R.layout.sms_dialog);
		Bundle bundle = getIntent().getExtras();
		fromUserId = bundle.getLong("userId");
		groupKey = bundle.getString("GroupKey");
		if (bundle.containsKey("messageId")) {
			messageId = bundle.getString("messageId");
		}
		if (bundle.containsKey("messageType")) {
			messageType = bundle.getString("messageType");
		} else {
			messageType = "sms";
		}
		mNLTopbar.setTitle(bundle.getString("userName"));
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_refresh, this);
		// Stays visible until getList hides it on the UI thread.
		mNLTopbar.setProgressBarVisibility(true);
	}

	private void initWidget() {
		btnAddImage = (Button) this.findViewById(R.id.btn_add_picture);
		btnSure = (Button) this.findViewById(R.id.btn_sure);
		btnPressRecord = (Button) this.findViewById(R.id.btn_press_record);
		mListView = (ListView) findViewById(R.id.listview);

		mRecordListener = new RecordListener(this, mRecordOperate);
		btnAddImage.setOnClickListener(mRecordListener);
		btnSure.setOnClickListener(mRecordListener);
		btnPressRecord.setOnTouchListener(mRecordListener);

		mListView.setOnTouchListener(mRecordListener);
	}

	private void iniMessageList() {
		listViewHelper = new ListViewHelper(this,
				R.layout.sms_dialog_listview_item, mListView, mRecordListener);
		mRecordListener.listViewHelper = listViewHelper;

		listViewHelper.setDivider(false);
		// Without messageId the list simply goes to the bottom. With one, a one-shot listener
		// searches the first bound list. For example, if the message sits at index 3 of 20 rows,
		// selection goes to 3; if it is absent, selection goes to index 19. The listener then
		// removes itself, and goBottom applies to later binds. When there is no data, the listener
		// is removed but goBottom stays unset.
		if (TextUtils.isEmpty(messageId)) {
			listViewHelper.goBottom = true;
		} else {
			listViewHelper
					.setOnBindDataFinishedListener(new ListViewHelper.OnBindDataFinishedListener() {
						@Override
						public void onBindDataFinished() {
							PageData mPageData = listViewHelper.getPageData();
							if (mListView != null && mPageData != null
									&& mPageData.getList() != null) {
								boolean isContain = false;
								@SuppressWarnings("unchecked")
								ArrayList<SysMsg> mSysMsgList = (ArrayList<SysMsg>) mPageData
										.getList();
								int len = mSysMsgList.size();
								for (int i = 0; i < len; i++) {
									SysMsg item = mSysMsgList.get(i);
									if (messageId.equals(item.messageId)) {
										mListView.setSelection(i);
										isContain = true;
										break;
									}
								}
								if (!isContain && len > 0) {
									mListView.setSelection(len - 1);
								}
								listViewHelper
										.setOnBindDataFinishedListener(null);
								listViewHelper.goBottom = true;
							} else {
								listViewHelper
										.setOnBindDataFinishedListener(null);
							}
						}
					});
		}
		listViewHelper.isShowNoData = false;
		listViewHelper.bindData(false);
	}

	@Override
	public void TbSubmit() {
		mNLTopbar.setProgressBarVisibility(true);
		listViewHelper.pullToRefreshData(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mRecordListener != null)
			mRecordListener.onActivityResult(requestCode, resultCode, data);
	}

	public RecordListener.RecordOperate mRecordOperate = new RecordListener.RecordOperate() {

		@Override
		public MessageDialog getMessageInstance() {
			MessageDialog msg = new MessageDialog();
			msg.smsContent = "";
			msg.setSendTime("");
			msg.isNewMsg = true;
			return msg;
		}

		@Override
		public void sendMessage(final MessageDialog msg) {
			Utils.showSubmitProgressDialog(SmsDialogActity.this);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean result = false;
						try {
							if (fromUserId != 0) {
								result = service.sendMsg(
										String.valueOf(fromUserId), null, msg);
							} else if (!TextUtils.isEmpty(groupKey)) {
								result = service.sendMsg(null, groupKey, msg);
							}

							if (!result) {
								// Turns a false result into the same failure path as an exception.
								throw new UnCatchException();
							}
							SmsActivity.refreshMessage(SmsDialogActity.this);
							msg.isNewMsg = false;
							msg.setSendTime(Tools.getLocalDateTime());
							if (msg.contentType == 0) {
								msg.setSmsContent(msg.smsContent);
							}
							Tools.hideSoftInput(SmsDialogActity.this);
							Utils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Set on the UI thread right before TbSubmit, so the getList
									// call that follows sees it.
									mIsSendedRefresh = true;
									TbSubmit();
								}
							});
						} catch (Exception e) {
							Utils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listViewHelper.refreshList();
								}
							});
							ApplicationUtils.toastMakeTextLong("发送失败");
							Tools.printStackTrace(SmsDialogActity.this, e);
						}
					} finally {
						msg.isSendingMsg = false;
						Utils.dismissProgressDialog();
					}
				}
			}).start();
		}

		@Override
		public PageData getList() {
			// A null user id, used when fromUserId is 0, leaves groupKey to select the
			// conversation.
			String mUserId = null;
			if (fromUserId != 0) {
				mUserId = String.valueOf(fromUserId);
			}
			final PageData mPageData = service.getMsgListByUserId(mUserId,
					groupKey, messageType);
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNLTopbar.setProgressBarVisibility(false);
					Tools.setGone(findViewById(R.id.progressbar));
					// The notice shows only for a manual refresh while the list adapter already
					// has rows.
					if (!mIsSendedRefresh && mListView != null
							&& mPageData != null
							&& mListView.getAdapter() != null
							&& mListView.getAdapter().getCount() > 0)
						Utils.showAppMsg(SmsDialogActity.this,
								R.string.refresh_success_msg);
					mIsSendedRefresh = false;// 跳出重置为原值
					View mCommentEditview = findViewById(R.id.nl_comment_editview);
					// The comment editor slides in only the first time; after that it is already
					// visible.
					if (mCommentEditview.getVisibility() != View.VISIBLE) {
						mCommentEditview.setVisibility(View.VISIBLE);
						mCommentEditview.startAnimation(AnimationUtils
								.loadAnimation(SmsDialogActity.this,
										R.anim.slide_up_in));
					}
				}
			});
			return mPageData;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any playback when the screen closes.
		mRecordListener.stopPlayer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open image viewer; otherwise normal key handling applies.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && mRecordListener != null
				&& mRecordListener.isNLImageViewViewerVisible()) {
			mRecordListener.closeNLImageViewViewerZoomAnim();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		// Picture-selection state is saved and restored by RecordListener's obtainPicturesCall.
		mRecordListener.obtainPicturesCall.saveInstance(savedInstanceState);
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		mRecordListener.obtainPicturesCall.restoreInstance(savedInstanceState);
	}

	@Override
	public boolean isFinishConfirem() {
		// Asks for confirmation before leaving only when unsent input exists.
		return mRecordListener != null && !mRecordListener.isContentEmpty();
	}
}
