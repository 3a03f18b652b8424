/*
 * Runs the chat screen of one message dialog. It fills each MessageDialog row of a ListViewHelper
 * list, records a voice note while the button is held, and sends text, voice and picture messages
 * through a host-supplied RecordOperate. New messages pass through addMessageToList, which appends
 * them to the helper's PageData, then marks them as sending, refreshes the list and hands them to
 * RecordOperate.sendMessage. Recording is a small state machine in RECORD_STATE that onTouch on
 * the UI thread shares with a timer thread, which posts amplitude ticks and a time-limit stop to
 * recordHandler. The host must assign listViewHelper, and getPageData must run before any touch on
 * the record button, because that is where the audio player is created.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.activity.member.MemberDetailActivity;
import com.selritia.jxhd.client.yxt.activity.work.AudioRecorder;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.datamodel.message.MessageDialog;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLAudioPlayer;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLViewPageViewer;
import com.selritia.jxhd.ykt.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordListener implements ListViewListener, OnTouchListener, OnClickListener
{
	/**
	 * Public row layout id. initViewHolder looks up ids such as ll_left, ll_right and iv_resend,
	 * so any row passed to setItemView must contain them.
	 */
	public static final int LAYOUTITEMID = R.layout.sms_dialog_listview_item;
	
	/**
	 * Assigned from outside. addMessageToList, setItemView and the removal code all use it, and
	 * getPageData passes it to the audio player, so it must be set before the list loads.
	 */
	public ListViewHelper listViewHelper;
	
	private BaseActivity activity;
	private RecordOperate mRecordOperate;
	/**
	 * Handles picture picking for onClick, and onActivityResult reads its mFilePictures for
	 * request code 2.
	 */
	public ObtainPicturesCall obtainPicturesCall;
	
	/**
	 * recordHandler message codes: SUCCEED is a timer tick with a fresh amplitude, FAIL means
	 * MAX_TIME was reached.
	 */
	private static final int SUCCEED = 1;
	private static final int FAIL = 0;
	private AudioRecorder ar; // 录音
	private NLAudioPlayer mAudioPlayer;
	private String path; // 录音文件地址
	
	private ImageView dialog_img;
	private Dialog dialog;
	
	private EditText etContent;
	private NLViewPageViewer mNLViewPageViewer;// 图片查看器
	
	/**
	 * 最大允许录音时间
	 */
	private static final int MAX_TIME = 120;
	/**
	 * 最短录音时间
	 */
	private static final int MIX_TIME = 1;
	
	private final int RECORD_NO = 0; // 不在录音
	private final int RECORD_ING = 1; // 正在录音
	private final int RECORD_ED = 2; // 完成录音
	/**
	 * Written on the UI thread and read by the timer thread, so it is volatile. ACTION_DOWN
	 * refuses only RECORD_ING, so RECORD_NO and RECORD_ED both let a new recording start.
	 */
	private volatile int RECORD_STATE = 0;
	/**
	 * Seconds recorded so far. The timer thread adds 0.2 to it, and the UI thread reads it on
	 * release.
	 */
	private volatile float recordTime;
	/**
	 * Marks the live timer. A timer thread that no longer equals this field leaves its loop, so a
	 * new press retires any older timer.
	 */
	private volatile Thread timeThread;
	/**
	 * Last amplitude from the recorder. recordHandler draws it, and it is reset to 0.0 after each
	 * stop.
	 */
	private double voiceValue;
	/**
	 * Set when the finger slides up to cancel or when recording fails to start. It stops SUCCEED
	 * ticks and makes ACTION_UP discard the clip, and the dialog's dismiss listener clears it.
	 */
	private boolean isCancel;
	/**
	 * 触发移动事件的最小距离
	 */
	private int touchSlop;
	/**
	 * Raw y where the press began, or where it last switched between send and cancel.
	 */
	private float yDown;
	/**
	 * Background timer for one recording. It ticks every 200 ms and adds 0.2 to recordTime, so
	 * MAX_TIME of 120 is reached after about 600 ticks. The loop ends when another thread
	 * moves RECORD_STATE away from RECORD_ING or a newer timer thread is started.
	 */
	private Runnable timeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reset here because every timer thread reuses this same Runnable instance.
			recordTime = 0;
			while (RECORD_STATE == RECORD_ING && Thread.currentThread() == timeThread)
			{
				// Once the limit is reached the loop does not sleep. It keeps posting FAIL until
				// the handler moves RECORD_STATE off RECORD_ING, and that ends the loop.
				if (recordTime >= MAX_TIME)
				{
					recordHandler.sendEmptyMessage(FAIL);
				} else
				{
					try
					{
						Thread.sleep(200);
						// A newer press may replace timeThread during the sleep. Without this
						// check, the stale timer would add 0.2 to the new recording's time.
						if (Thread.currentThread() != timeThread)
						{
							break;
						}
						recordTime += 0.2;
						if (RECORD_STATE == RECORD_ING)
						{
							// The amplitude is read only while still recording, because ar may
							// already be stopped.
							voiceValue = ar.getAmplitude();
							// While the user is cancelling, no tick is posted, so the cancel panel
							// is not switched back to send.
							if (!isCancel)
							{
								recordHandler.sendEmptyMessage(SUCCEED);
							}
						}
					} catch (Exception e)
					{
						Tools.printStackTrace("RecordListener", e);
					}
				}
			}
		}
	};
	
	/**
	 * A Handler built without a Looper binds to the looper of the thread that creates this
	 * listener, so the dialog and views are touched on that thread rather than the timer thread.
	 */
	public Handler recordHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case FAIL:
				// Several FAIL messages may be queued from the timer loop, and only the first one
				// acts.
				if (RECORD_STATE == RECORD_ING)
				{
					// Setting RECORD_ED ends the timer loop. The later ACTION_UP then skips its
					// branch, so ACTION_UP does not add a recording stopped here to the list.
					RECORD_STATE = RECORD_ED;
					if (dialog.isShowing())
					{
						dialog.dismiss();
					}
					try
					{
						ar.stop();
						voiceValue = 0.0;
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					// Same minimum as MIX_TIME, written as a literal. A clip under one second
					// returns to RECORD_NO.
					if (recordTime < 1)
					{
						Utils.showToast("时间太短,录音失败");
						RECORD_STATE = RECORD_NO;
					}
				}
				break;
			case SUCCEED:
				// Each tick shows the send panel and lets Tools.setDialogImage choose the dialog
				// image from voiceValue.
				setSendVisibility(View.VISIBLE);
				Tools.setDialogImage(dialog_img, voiceValue);
				break;
			}
		}
	};
	
	/**
	 * Looks up et_content and imageViewViewer in the activity, so the activity's content view must
	 * already be set. The touch slop is doubled, so a platform slop of 8 px gives touchSlop 16.
	 */
	public RecordListener(BaseActivity activity, RecordOperate mRecordOperate)
	{
		this.activity = activity;
		this.mRecordOperate = mRecordOperate;
		obtainPicturesCall = new ObtainPicturesCall(activity);
		etContent = (EditText) activity.findViewById(R.id.et_content);
		mNLViewPageViewer = (NLViewPageViewer) activity.findViewById(R.id.imageViewViewer);
		
		final ViewConfiguration configuration = ViewConfiguration.get(activity);
		touchSlop = configuration.getScaledTouchSlop() * 2;
	}
	
	/**
	 * 发送后将消息同步显示,加入
	 * 
	 * @param message
	 */
	private void addMessageToList(final MessageDialog message)
	{
		// If the helper has no PageData, the UnCatchException is caught below and the user is
		// asked to refresh, so the message is neither listed nor sent. Exceptions from sendMessage
		// end up in the same handler.
		try
		{
			PageData mPageData = listViewHelper.getPageData();
			if (mPageData != null)
			{
				// Appended before sending so that the refresh in sendMessage already shows the new
				// row with its progress bar.
				mPageData.getList().add(message);
				sendMessage(message);
			} else
			{
				throw new UnCatchException();
			}
		} catch (Exception e)
		{
			Tools.printStackTrace(activity, e);
			ApplicationUtils.toastMakeTextLong("请刷新后重试");
		}
	}
	
	/**
	 * 将内容发送
	 * 
	 * @param message
	 */
	private void sendMessage(MessageDialog message)
	{
		// isSendingMsg makes setItemView show the progress bar and removes long-click on voice and
		// image rows. The refresh redraws the row before RecordOperate performs the send.
		message.isSendingMsg = true;
		listViewHelper.refreshList();
		mRecordOperate.sendMessage(message);
	}
	
	private void resendMessage(final MessageDialog message)
	{
		// The Runnable given to Tools.getDialog re-sends the same object through sendMessage, so
		// it is not appended to the list a second time.
		Runnable mRunnable = new Runnable()
		{
			public void run()
			{
				sendMessage(message);
			}
		};
		
		Dialog dialog = Tools.getDialog(activity, mRunnable, null);
		((TextView) dialog.findViewById(R.id.tv_title)).setText("重新发送");
		TextView content = (TextView) dialog.findViewById(R.id.tv_content);
		content.setVisibility(View.VISIBLE);
		content.setText("您确认重新发送！");
		dialog.show();
	}
	
	private void showVoiceDialog()
	{
		// The dialog is built once and reused for every recording, and mllSend and mllCancel are
		// looked up only on that first build.
		if (dialog == null)
		{
			dialog = new Dialog(activity, R.style.record_dialog_style);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.setContentView(R.layout.record_dialog);
			// 对话框消失时恢复为发送状态
			dialog.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Returns the next recording to its default: send panel shown and isCancel
					// false.
					setSendVisibility(View.VISIBLE);
					isCancel = false;
				}
			});
			
			mllSend = dialog.findViewById(R.id.ll_voice_send);
			mllCancel = dialog.findViewById(R.id.ll_voice_cancel);
		}
		// dialog_img is refreshed on every show.
		dialog_img = (ImageView) dialog.findViewById(R.id.dialog_img);
		dialog.show();
	}
	
	public boolean isNLImageViewViewerVisible()
	{
		// True only when the viewer exists and is currently visible.
		return mNLViewPageViewer != null && mNLViewPageViewer.getVisibility() == View.VISIBLE;
	}
	
	public void closeNLImageViewViewerZoomAnim()
	{
		if (mNLViewPageViewer != null)
		{
			mNLViewPageViewer.closeZoomAnim();
		}
	}
	
	/**
	 * Serves both the list and the record button. List touches only hide the keyboard and return
	 * false so scrolling still works, and every other view is treated as the record button.
	 * mAudioPlayer must already exist, and getPageData creates it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// 如果是点击到listview
		if (v.getId() == R.id.listview)
		{
			// 点击到listview
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				Tools.hideSoftInput(activity, etContent);
			}
			return false;
		}
		// 如果正在播放录音
		if (mAudioPlayer.isPlaying())
		{
			// Touches on the record button are swallowed while a clip plays, so no recording
			// starts over playback.
			return true;
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// A second ACTION_DOWN while a recording is running is ignored.
			if (RECORD_STATE == RECORD_ING)
			{
				return false;
			}
			yDown = event.getRawY();
			RECORD_STATE = RECORD_ING;
			recordTime = 0;
			// Each press records to a new blank file, and path is kept for the message built on
			// release.
			path = Tools.getBlankAudioFile().getAbsolutePath();
			ar = new AudioRecorder(path);
			// The dialog is shown before start so the failure path below can dismiss it.
			showVoiceDialog();
			try
			{
				ar.start();
				// 开始录音
				timeThread = new Thread(timeRunnable);
				timeThread.start();
			} catch (Exception e)
			{
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				isCancel = true;
				// With RECORD_NO, the release that follows does nothing.
				RECORD_STATE = RECORD_NO;
				Tools.printStackTrace(activity, e);
			}
			break;
		case MotionEvent.ACTION_UP:
			// 手指松开
			if (RECORD_STATE == RECORD_ING)
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
				try
				{
					ar.stop();
					voiceValue = 0.0;
				} catch (Exception e)
				{
					Tools.printStackTrace("RecordListener", e);
				}
				// For example, releasing after 0.8 s shows the toast and sends nothing.
				if (recordTime < MIX_TIME)
				{
					Utils.showToast("时间太短,录音失败");
					RECORD_STATE = RECORD_NO;
					break;
				}
				// A clip released after sliding up is dropped, and the state returns to RECORD_NO.
				if (isCancel)
				{
					RECORD_STATE = RECORD_NO;
					break;
				} else
				{
					RECORD_STATE = RECORD_ED;
					MessageDialog message = (MessageDialog) mRecordOperate.getMessageInstance();
					message.fileAddress = path;
					// The cast truncates, so 3.8 s is stored as 3.
					message.recordTime = (int) recordTime;
					// contentType codes used throughout: 0 text, 1 voice, 2 image.
					message.contentType = 1;
					addMessageToList(message);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up. For example, yDown 900 and rawY 800 give diffY
			// 100.
			int diffY = (int) (yDown - event.getRawY());
			// The threshold is five doubled slops, so touchSlop 16 needs more than 80 px of upward
			// travel. yDown then moves so the next change is measured from here.
			if (diffY > touchSlop * 5)
			{
				setSendVisibility(View.GONE);
				yDown = event.getRawY();
				isCancel = true;
				
			} else if (diffY < 0 && Math.abs(diffY) > touchSlop)
			{
				// Moving back down by more than touchSlop, for example 17 px with touchSlop 16,
				// restores the send state.
				setSendVisibility(View.VISIBLE);
				yDown = event.getRawY();
				isCancel = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// On a system cancel the recording stops as RECORD_ED. Nothing is sent, and no
			// too-short check is made.
			if (RECORD_STATE == RECORD_ING)
			{
				RECORD_STATE = RECORD_ED;
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
				try
				{
					ar.stop();
					voiceValue = 0.0;
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			break;
		}
		return false;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// obtainPicturesCall sees every result first. Only request code 2 with RESULT_OK then
		// sends the file in mFilePictures as a picture message.
		if (obtainPicturesCall != null)
		{
			obtainPicturesCall.handleActivityForResult(requestCode, resultCode, data);
		}
		if (requestCode == 2 && resultCode == Activity.RESULT_OK)
		{
			MessageDialog message = (MessageDialog) mRecordOperate.getMessageInstance();
			message.fileAddress = obtainPicturesCall.mFilePictures.getAbsolutePath();
			message.contentType = 2;
			addMessageToList(message);
		}
	}
	
	/**
	 * Null until showVoiceDialog first builds the dialog, which is why setSendVisibility checks
	 * them.
	 */
	private View mllSend, mllCancel;
	
	/**
	 * Shows exactly one of the two panels: VISIBLE shows send and hides cancel, and any other
	 * value does the reverse.
	 */
	private void setSendVisibility(int visibility)
	{
		if (mllSend != null)
		{
			mllSend.setVisibility(visibility);
		}
		if (mllCancel != null)
		{
			mllCancel.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}
	
	/*
	 * 下面方法是添加点击事件的，该方法是拍照和确认的方法
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_add_picture)
		{ // 点击拍照按扭
			obtainPicturesCall.showAlertDialog();
		} else if (v.getId() == R.id.btn_sure)
		{ // 点击确认时发送内容
			// Empty text is refused with a toast, and nothing is built.
			if (Tools.isEmpty(etContent))
			{
				ApplicationUtils.toastMakeTextLong(R.string.text_is_empty);
			} else
			{
				MessageDialog message = (MessageDialog) mRecordOperate.getMessageInstance();
				message.setSmsContent(Tools.getText(etContent));
				message.contentType = 0;
				// The draft is cleared only when the message can join the list.
				if (listViewHelper.getPageData() != null)
				{
					etContent.setText("");
				}
				addMessageToList(message);
			}
		}
	}
	
	public void stopPlayer()
	{
		mAudioPlayer.stopPlayer();
	}
	
	@Override
	public PageData getPageData(int pageSize, int pageNum)
	{
		// The player is created lazily and bound to listViewHelper, so that helper must be
		// assigned by now.
		if (mAudioPlayer == null)
		{
			mAudioPlayer = new NLAudioPlayer(activity, listViewHelper);
		}
		
		// 获取记录条目
		final PageData mPageData = mRecordOperate.getList();
		return mPageData;
	}
	
	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
	{
		// Row clicks do nothing; interaction lives on the child views wired in setItemView.
		return;
	}
	
	@Override
	public void setItemView(View view, int i)
	{
		// Recycled rows keep their holder in the tag, so the views are looked up only once per row
		// view.
		if (view.getTag() == null)
		{
			initViewHolder(view);
		}
		final ViewHolder holder = (ViewHolder) view.getTag();
		final MessageDialog item = (MessageDialog) listViewHelper.getPageDataItem(i);
		// Must run before the branches below, because it points the face and content aliases at
		// the correct side and resets the indicators.
		setViewVisibility(holder, item);
		
		if (item.contentType == 0)
		{ // 是0文本
			holder.content.setVisibility(View.VISIBLE);
			holder.llImage.setVisibility(View.GONE);
			holder.recordPlay.setVisibility(View.GONE);
			holder.content.setText(item.smsContentFormat);
			// Zero width with weight 1 lets the text fill the remaining row width.
			LayoutParams mLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
			mLayoutParams.weight = 1;
			holder.content.setLayoutParams(mLayoutParams);
			
			Tools.addOnLongClickListenerCopy(holder.content);
			
			// 详情跳转 是发出去的信息
			showUnitySendDetail(holder, item);
		} else if (item.contentType == 1)
		{ // 是1录音
			holder.content.setVisibility(View.GONE);
			holder.llImage.setVisibility(View.GONE);
			holder.recordPlay.setVisibility(View.VISIBLE);
			mAudioPlayer.setAnimationDrawable(item, holder.recordPlay, holder.progressBar, holder.record);
			holder.recordPlay.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 本地是否已经下载下来了
					boolean isHava = mAudioPlayer.isRecordFileExist(item);
					if (isHava)
					{
						mAudioPlayer.playAudio(item);
					} else
					{
						mAudioPlayer.downloadAudio(item);
					}
				}
			});
			
			// The duration is shown only when it is positive; otherwise it stays GONE from
			// setViewVisibility.
			if (item.getAmrDuration() > 0)
			{
				holder.recordTime.setText(item.getAmrDuration() + "\"");
				holder.recordTime.setVisibility(View.VISIBLE);
			}
			
			
		} else if (item.contentType == 2)
		{ // 是2图片
			
			holder.content.setVisibility(View.GONE);
			holder.llImage.setVisibility(View.VISIBLE);
			holder.recordPlay.setVisibility(View.GONE);
			
			// The thumbnail is bounded by a third of the screen width and 50 dp.
			AsyncImageLoader.loadDrawable(holder.image, item.getSmallImageUrl(), AsyncImageLoader.screenWidth / 3, Tools.dip2px(50));
			
			holder.llImage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Tools.hideSoftInput(activity);
					
					Bundle bundle = new Bundle();
					// Counts images with a file in list order. For example, in [text, image A,
					// image B] a tap on B gives result [A, B] and fromIndex 1.
					int mFromIndex = -1;
					// 获取全部的url
					ArrayList<String> result = new ArrayList<String>();
					ArrayList<MessageDialog> list = listViewHelper.getPageData().getList();
					for (MessageDialog mItem : list)
					{
						if (mItem.contentType == 2 && !TextUtils.isEmpty(mItem.fileAddress))
						{
							result.add(mItem.fileAddress);
							mFromIndex++;
							if (mItem == item)
							{
								bundle.putInt("fromIndex", mFromIndex);
							}
						}
					}
					// mFromIndex is -1 only when no image qualified. If the tapped item has no
					// fileAddress, fromIndex is never put.
					if (result.size() > 0 && mFromIndex != -1)
					{
						bundle.putSerializable("listImageUrl", result);
						mNLViewPageViewer.showZoomTutorial(bundle, activity.findViewById(R.id.viewRoot), v);
					}
				}
			});
		}
		
		if (item.isNewMsg)
		{
			// A new message shows a progress bar while sending, or a resend button once it is no
			// longer sending.
			if (item.isSendingMsg)
			{
				holder.progressBar.setVisibility(View.VISIBLE);
			} else
			{
				holder.resend.setVisibility(View.VISIBLE);
				holder.resend.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						resendMessage(item);
					}
				});
			}
		} else if (TextUtils.isEmpty(item.messageId))
		{
			// A message that is not new but has no messageId gets the isNew marker.
			holder.isNew.setVisibility(View.VISIBLE);
		}
		
		// position 1 marks a received message, drawn on the left with the sender's face.
		if (item.position == 1)
		{
			// 收到的消息显示在左侧，加载对方头像
			AsyncImageLoader.loadDrawableSuitableImage(holder.face, item.sendUserFace);
			
			holder.face.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// 跳转到详情
					Member mMember = new Member();
					mMember.setId(Long.valueOf(item.sendUserId));
					mMember.setUsername(item.sendUserName);
					mMember.setImgUrl(item.sendUserFace);
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("isNeedToGetUserInfo", true);
					mBundle.putSerializable("member", mMember);
					mBundle.putBoolean("isHideSendMsg", true);
					Utils.startActivity(activity, MemberDetailActivity.class, mBundle);
				}
			});
		} else
		{
			// The listener is cleared because a recycled row may still hold a received message's
			// listener.
			holder.face.setOnClickListener(null);
			AsyncImageLoader.loadDrawableSuitableImage(holder.face, UserInfoService.UserInfo_2.getPhotoUrl());
		}
		
		showAddTime(holder, item);
		setOnItemLongClickListener(view, item);
	}
	
	private void showAddTime(final ViewHolder holder, MessageDialog item)
	{
		// Scheduled messages hide both lines and show the set-time icon, the isNew marker and the
		// scheduled time.
		if (item.isSetTime)
		{
			holder.leftLine.setVisibility(View.GONE);
			holder.rightLine.setVisibility(View.GONE);
			// 定时发送
			holder.addTime.setText(activity.getString(R.string.message_set_time, Tools.formatDateNotSecond(item.setTime)));
			holder.setTime.setVisibility(View.VISIBLE);
			holder.isNew.setVisibility(View.VISIBLE);
		} else if (item.isNewMsg)
		{
			// 显示现在的时间
			holder.addTime.setText(Tools.formatSmsDateTime(Tools.getLocalDateTime(), true));
		} else
		{
			holder.addTime.setText(item.timeFormat);
		}
	}
	
	private void setOnItemLongClickListener(View view, final MessageDialog item)
	{
		// While a message is sending, the voice and image long-click listeners are cleared so that
		// row cannot be deleted.
		if (item.isNewMsg && item.isSendingMsg)
		{
			((ViewHolder) view.getTag()).recordPlay.setOnLongClickListener(null);
			((ViewHolder) view.getTag()).llImage.setOnLongClickListener(null);
			return;
		}
		final ViewHolder holder = (ViewHolder) view.getTag();
		View mView = null;
		// 判断是否就需要添加长按监听
		if (item.contentType == 1)
		{
			// Voice rows get a direct delete-confirm listener; mView stays null, so no choice
			// dialog is attached.
			holder.recordPlay.setOnLongClickListener(getOnLongClickDeleteListener(view, item));
		}
		// 如果是txt类型的
		else if (item.contentType == 0)
		{
			mView = holder.content;
		} else if (item.contentType == 2)
		{
			mView = holder.llImage;
		}
		
		if (mView != null)
		{
			mView.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					Dialog mDialog = Tools.getChooseDialog(activity, R.layout.pop_sms_remove_choice, new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								if (v.getId() == R.id.ll_remove)
								{
									// 删除
									removeMsg(view, item);
								} else if (v.getId() == R.id.ll_copy)
								{
									Tools.copyToClipboard(activity, item.smsContent);
								} else if (v.getId() == R.id.ll_share)
								{
									shareMsg(item);
								}
							} catch (Exception e)
							{
								Tools.printStackTrace(activity, e);
							}
						}
					});
					
					// Copy is offered only for text rows.
					if (item.contentType != 0)
					{
						mDialog.findViewById(R.id.ll_copy).setVisibility(View.GONE);
					}
					
					mDialog.show();
					
					return true;
				}
			});
		}
	}
	
	/**
	 * 获取长按监听-删除消息
	 */
	private OnLongClickListener getOnLongClickDeleteListener(final View view, final MessageDialog item)
	{
		String content;
		// Label shown in the delete confirmation: a fixed tag for voice or image, otherwise the
		// formatted text.
		if (item.contentType == 1)
		{
			content = "[语音]";
		} else if (item.contentType == 2)
		{
			content = "[图片]";
		} else
		{
			content = item.smsContentFormat;
		}
		
		final String s = content;
		
		OnLongClickListener mOnLongClickListener = new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Tools.deleteConfiremDialog(activity, s, new Runnable()
				{
					@Override
					public void run()
					{
						// 删除
						removeMsg(view, item);
					}
				}, null);
				
				return true;
			}
		};
		
		return mOnLongClickListener;
	}
	
	private void removeMsg(final View view, final MessageDialog item)
	{
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Deletion needs a server messageId or a visible resend button, which appears only for new
		// messages no longer sending.
		if (!TextUtils.isEmpty(item.messageId) || holder.resend.getVisibility() == View.VISIBLE)
		{
			// The clip is stopped first if this voice message is the one playing.
			if (item.contentType == 1 && mAudioPlayer.isCurrentMsgPlaying(item))
			{
				stopPlayer();
			}
			Utils.showProgressDialog(activity, 5000);
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("MessageId", String.valueOf(item.messageId));
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs off the UI thread. On a false result only the progress dialog is
					// dismissed, and the row stays.
					final boolean result = new MessageService().removeMsg3Times(map);
					Utils.dismissProgressDialog();
					if (result)
					{
						// List changes must be made back on the UI thread.
						Utils.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// 删除列表
								animationForRemove(view, item);
							}
						});
					}
				}
			}).start();
		} else
		{
			// 已经正在发送，不可删除
			ApplicationUtils.toastMakeTextLong("正在等待发送，不可删除");
		}
	}
	
	private void shareMsg(MessageDialog item)
	{
		try
		{
			// 开启分享
			activity.initNLShareUtil();
			
			// Voice messages match neither branch, so sharing does nothing for them.
			if (item.contentType == 0)
			{
				// 当前信息类型
				activity.mNLShareUtil.openShare(item.smsContentFormat);
			} else if (item.contentType == 2)
			{// 图片类型
				// 分享图片
				activity.mNLShareUtil.openShareImage(item.fileAddress);
			}
		} catch (Exception e)
		{
			Tools.printStackTrace(activity, e);
		}
	}
	
	/**
	 * 移除 MessageDialog 需要自己更新刷新操作
	 */
	private void animationForRemove(final View view, final MessageDialog item)
	{
		try
		{
			// Hides the row view first, and the list is changed only in the callback given with
			// 300.
			Tools.animHideShowView(view, new Runnable()
			{
				@Override
				public void run()
				{
					// 删除操作
					try
					{
						// The item is removed from the page data and the list is refreshed with
						// false.
						listViewHelper.removePageDataItem(item);
						listViewHelper.refreshList(false);
					} catch (Exception e)
					{
						Tools.printStackTrace(activity, e);
					}
				}
			}, 300);
		} catch (Exception e)
		{
			Tools.printStackTrace(activity, e);
		}
	}
	
	/**
	 * 单体消息详情
	 * 
	 */
	private void showUnitySendDetail(ViewHolder holder, final MessageDialog item)
	{
		// 是发送的消息
		if (item.position != 1)
		{
			// getExtras must not be null, because getString is called on it directly.
			String groupKey = activity.getIntent().getExtras().getString("GroupKey");
			if (!TextUtils.isEmpty(groupKey) && !TextUtils.isEmpty(item.messageId))
			{
				holder.content.setBackgroundResource(R.drawable.chatto_bg_select);
				holder.content.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The click opens a detail screen only when the item is a SysMsg.
						if (item instanceof SysMsg)
						{
							SysMsgOpenUtils.openSendSmsDetail(activity, (SysMsg) item);
						}
					}
				});
			} else
			{
				holder.content.setBackgroundResource(R.drawable.chatto_bg_normal);
				holder.content.setOnClickListener(null);
				holder.content.setClickable(false);
			}
		}
	}
	
	/** View holder for the views. */
	private class ViewHolder
	{
		/**
		 * Side-specific views, each looked up once in initViewHolder.
		 */
		public LinearLayout left;
		public ImageView leftFace;
		public TextView leftContent;
		public ImageView leftImage;
		public LinearLayout llLeftImage;
		public LinearLayout leftRecordPlay;
		public ImageView leftRecord;
		public TextView leftRecordTime;
		public ProgressBar leftProgressBar;
		
		public LinearLayout right;
		public ImageView rightFace;
		public TextView rightContent;
		public LinearLayout llRightImage;
		public ImageView rightImage;
		public LinearLayout rightRecordPlay;
		public ImageView rightRecord;
		public TextView rightRecordTime;
		public ProgressBar rightProgressBar;
		
		public TextView addTime;
		public ImageView setTime;
		public ImageView leftLine;
		public ImageView rightLine;
		public ImageView isNew;
		
		public ImageView resend;
		
		/**
		 * Aliases for the active side, assigned on every bind by setViewVisibility and null until
		 * the first one.
		 */
		public ImageView face;
		public TextView content;
		public LinearLayout llImage;
		public ImageView image;
		public LinearLayout recordPlay;
		public ImageView record;
		public TextView recordTime;
		public ProgressBar progressBar;
	}
	
	private void initViewHolder(View view)
	{
		// Only the side-specific fields are filled here; the aliases wait for setViewVisibility.
		ViewHolder holder = new ViewHolder();
		
		holder.left = (LinearLayout) view.findViewById(R.id.ll_left);
		holder.leftFace = (ImageView) view.findViewById(R.id.iv_left_face);
		holder.leftContent = (TextView) view.findViewById(R.id.tv_left_content);
		holder.leftImage = (ImageView) view.findViewById(R.id.iv_left_image);
		holder.llLeftImage = (LinearLayout) view.findViewById(R.id.ll_left_image);
		
		holder.leftRecordPlay = (LinearLayout) view.findViewById(R.id.ll_left_record_play);
		holder.leftRecord = (ImageView) view.findViewById(R.id.iv_left_record);
		holder.leftRecordTime = (TextView) view.findViewById(R.id.tv_left_record_time);
		holder.leftProgressBar = (ProgressBar) view.findViewById(R.id.left_pb);
		
		holder.right = (LinearLayout) view.findViewById(R.id.ll_right);
		holder.rightFace = (ImageView) view.findViewById(R.id.iv_right_face);
		holder.rightContent = (TextView) view.findViewById(R.id.tv_right_content);
		holder.llRightImage = (LinearLayout) view.findViewById(R.id.ll_right_image);
		holder.rightImage = (ImageView) view.findViewById(R.id.iv_right_image);
		
		holder.rightRecordPlay = (LinearLayout) view.findViewById(R.id.ll_right_record_play);
		holder.rightRecord = (ImageView) view.findViewById(R.id.iv_right_record);
		holder.rightRecordTime = (TextView) view.findViewById(R.id.tv_right_record_time);
		holder.rightProgressBar = (ProgressBar) view.findViewById(R.id.right_pb);
		
		holder.addTime = (TextView) view.findViewById(R.id.tv_addTime);
		holder.setTime = (ImageView) view.findViewById(R.id.iv_setTime);
		
		// 线条
		holder.leftLine = (ImageView) view.findViewById(R.id.iv_leftLine);
		holder.rightLine = (ImageView) view.findViewById(R.id.iv_rightLine);
		
		holder.resend = (ImageView) view.findViewById(R.id.iv_resend);
		holder.isNew = (ImageView) view.findViewById(R.id.iv_new);
		
		// The tag is what lets setItemView skip this lookup on recycled rows.
		view.setTag(holder);
	}
	
	private void setViewVisibility(ViewHolder holder, MessageDialog item)
	{
		// Received messages use the left set, and everything else uses the right set.
		if (item.position == 1)
		{
			holder.right.setVisibility(View.GONE);
			holder.left.setVisibility(View.VISIBLE);
			holder.face = holder.leftFace;
			holder.content = holder.leftContent;
			
			holder.llImage = holder.llLeftImage;
			holder.image = holder.leftImage;
			
			holder.recordPlay = holder.leftRecordPlay;
			holder.record = holder.leftRecord;
			holder.recordTime = holder.leftRecordTime;
			holder.progressBar = holder.leftProgressBar;
		} else
		{
			holder.left.setVisibility(View.GONE);
			holder.right.setVisibility(View.VISIBLE);
			holder.face = holder.rightFace;
			holder.content = holder.rightContent;
			
			holder.llImage = holder.llRightImage;
			holder.image = holder.rightImage;
			
			holder.recordPlay = holder.rightRecordPlay;
			holder.record = holder.rightRecord;
			holder.recordTime = holder.rightRecordTime;
			holder.progressBar = holder.rightProgressBar;
		}
		// Reset on every bind because recycled rows carry indicators from their previous item.
		holder.resend.setVisibility(View.GONE);
		holder.setTime.setVisibility(View.GONE);
		holder.recordTime.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		
		holder.isNew.setVisibility(View.GONE);
		
		holder.leftLine.setVisibility(View.VISIBLE);
		holder.rightLine.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 需要实现的类
	 * 
	 * <br>
	 * PageData getList() <br>
	 * MessageDialog getMessageInstance() <br>
	 * void sendMessage(MessageDialog message) <br>
	 * 
	 * 
	 */
	public static interface RecordOperate
	{
		/**
		 * Supplies the full message list for getPageData.
		 */
		PageData getList();
		
		/**
		 * Returns a new message for this dialog, which the listener then fills with content.
		 */
		MessageDialog getMessageInstance();
		
		/**
		 * Performs the actual send after the row has been added and marked as sending.
		 */
		void sendMessage(MessageDialog mMessageDialog);
	}
	
	public boolean isContentEmpty()
	{
		// True when the text box holds no text, by the same test onClick uses before sending.
		return Tools.isEmpty(etContent);
	}
}
