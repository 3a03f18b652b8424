/*
 * Supplies the rows, row views and click handling for a card-swipe list run by ListViewHelper, in
 * one of two modes fixed by the constructor used. Teacher mode lists every student for a single
 * date. Student mode lists one student's days within the time range carried by a CardDaily. The
 * owning activity must assign mListViewHelper after construction, because row binding and clicks
 * read the current page through it. In Teacher mode a row's message button leads through a
 * type-choice dialog either to SmsSendActivity for a custom text or to a confirmation dialog that
 * sends a template on a worker thread, with sendMsgCurrentCardDaily carrying the chosen row
 * between these steps.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.message.SmsSendActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.service.CardService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.AttendanceView;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

import java.util.HashSet;

/**
 * 刷卡记录
 */
public class CardDailyListener implements ListViewListener {
	/**
	 * Student mode only: the student and starTime/endTime range handed to the parent query; the
	 * owning activity may change the range on this same object before a refresh.
	 */
	private CardDaily mCardDaily;
	/**
	 * Date used by the Teacher query; replaced by refresh.
	 */
	private String date;
	private Activity mActivity;

	public final static int Teacher = 1;
	public final static int Student = 2;

	/**
	 * Assigned by the owning activity after construction; onItemClick and setItemView read rows
	 * from it directly, while refresh skips reloading while it is still null.
	 */
	public ListViewHelper mListViewHelper;
	/**
	 * Both constructors overwrite this, so the initial value never survives construction.
	 */
	private int type = CardDailyListener.Student;
	// 发送考勤短信确认框
	private Dialog mDialog;
	private ImageView mDialogImage;
	private TextView mDialogContent;
	/**
	 * Built lazily on the first message tap and reused; its selected id (1, 2 or -1) decides what
	 * happens next and which template sendMsg sends.
	 */
	private NLChoiceDialog typeDialog;
	/**
	 * Row whose message button was tapped last; read by both dialogs and by the sending thread.
	 */
	private CardDaily sendMsgCurrentCardDaily;
	private CardService service = new CardService();
	/**
	 * Taken from the launching intent; Teacher mode forwards it to the per-student screen, Student
	 * mode uses it to pick the image and video screen.
	 */
	private boolean isFromVideoCard = false;

	/**
	 * 老师查询刷卡记录
	 * 
	 * @param activity
	 * @param date
	 */
	public CardDailyListener(Activity activity, String date) {
		this.date = date;
		type = Teacher;
		mActivity = activity;
		isFromVideoCard = mActivity.getIntent().getBooleanExtra("isFromVideoCard", false);
	}

	/**
	 * 家长查询刷卡记录
	 * 
	 * @param activity
	 * @param cardDaily
	 */
	public CardDailyListener(Activity activity, CardDaily cardDaily) {
		type = Student;
		mCardDaily = cardDaily;
		mActivity = activity;
		isFromVideoCard = mActivity.getIntent().getBooleanExtra("isFromVideoCard", false);
	}

	/**
	 * Stores the new date first, so the reload the helper triggers goes back through getPageData
	 * with it.
	 */
	public void refresh(String date) {
		this.date = date;
		if (mListViewHelper != null)
			mListViewHelper.refreshData();
	}

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		PageData mPageData = new PageData();
		if (type == Teacher) {
			// Teacher mode ignores pageSize and asks for Integer.MAX_VALUE rows so a single page
			// holds the whole list for the date; a non-empty result also updates the hosting
			// CardDailyActivity's search view and statistics.
			mPageData = service.getListTeacher(Integer.MAX_VALUE, pageNum, date);
			if (mPageData != null && mPageData.getList().size() > 0 && mActivity instanceof CardDailyActivity) {
				((CardDailyActivity) mActivity).initSearchView(mPageData);
				((CardDailyActivity) mActivity).statCard();
			}
		} else {
			mPageData = service.getListParent(pageSize, pageNum, mCardDaily);
		}

		return mPageData;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the helper's currently loaded page list.
		CardDaily cardDaily = (CardDaily) mListViewHelper.getPageData().getList().get(position);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("cardDaily", cardDaily);
		if (type == Teacher) {
			mBundle.putBoolean("isFromVideoCard", isFromVideoCard);
			Utils.startActivity(mActivity,
					CardDailyStudentActivity.class,
					mBundle);
		} else if (type == Student) {
			// With the video-card flag the media screen opens for any row; otherwise only a day
			// with at least one swipe record opens the day view, and a null or empty record list
			// shows a toast instead.
			if (isFromVideoCard) {
				Utils.startActivity(mActivity,
						CardImageAndVideoStudentActivity.class, mBundle);
			} else {
				if (null != cardDaily && null != cardDaily.swingCardRecords
						&& cardDaily.swingCardRecords.size() != 0) {
					Utils.startActivity(mActivity, CardDailyDayActivity.class, mBundle);
				} else {
					ApplicationUtils.toastMakeText("没有打卡记录");
				}
			}
		}
	}

	/**
	 * Cached in the row's tag so the findViewById lookups run once per recycled row view.
	 */
	private class HolderView {
		LinearLayout llFaceAndName;
		TextView tvDate;
		TextView tvName;
		ImageView imFace;
		ImageView imSendMsgBtn;
		private AttendanceView attendanceView;
		private ImageView imIsImage;
		private ImageView imIsVideo;
	}

	@Override
	public void setItemView(View convertView, int position) {
		HolderView mHolderView = (HolderView) convertView.getTag();
		if (null == mHolderView) {
			mHolderView = new HolderView();
			mHolderView.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			mHolderView.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			mHolderView.imFace = (ImageView) convertView.findViewById(R.id.iv_face);
			mHolderView.imSendMsgBtn = (ImageView) convertView.findViewById(R.id.im_send_msg);
			mHolderView.imIsImage = (ImageView) convertView.findViewById(R.id.im_is_image);
			mHolderView.imIsVideo = (ImageView) convertView.findViewById(R.id.im_is_video);
			mHolderView.attendanceView = (AttendanceView) convertView.findViewById(R.id.attendanceView);
			mHolderView.llFaceAndName = (LinearLayout) convertView.findViewById(R.id.ll_face_and_name);
			convertView.setTag(mHolderView);
		} else {
			mHolderView = (HolderView) convertView.getTag();
		}

		final CardDaily item = (CardDaily) mListViewHelper.getPageData().getList().get(position);
		// The attendance strip is filled in both modes from the row's swipe records.
		mHolderView.attendanceView.setData(item.swingCardRecords);
		convertView.setBackgroundResource(R.drawable.listview_bg);
		if (type == Teacher) {
			mHolderView.tvDate.setVisibility(View.GONE);
			mHolderView.tvName.setText(item.studentName);
			AsyncImageLoader.loadDrawableSuitableImage(mHolderView.imFace, item.userFace);
			// A new listener is attached on every bind and captures this row's item, so a recycled
			// view always sends for the row it currently shows.
			mHolderView.imSendMsgBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendMsgCurrentCardDaily = item;
					sendMsgDialog();
				}
			});
		} else {
			mHolderView.llFaceAndName.setVisibility(View.GONE);
			mHolderView.tvDate.setText(CardDailyActivity.parseTime(item.swingCardDay));
			// Both branches set visibility explicitly because a recycled view keeps the icons of
			// the row it showed before.
			if (item.isImage) {
				mHolderView.imIsImage.setVisibility(View.VISIBLE);
			} else {
				mHolderView.imIsImage.setVisibility(View.GONE);
			}
			if (item.isVideo) {
				mHolderView.imIsVideo.setVisibility(View.VISIBLE);
			} else {
				mHolderView.imIsVideo.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 考勤短信类型选择
	 */
	private void sendMsgDialog() {
		// Created once with the choices 1, 2 and -1 (custom); later taps reuse it after
		// clearValue.
		if (typeDialog == null) {
			typeDialog = new NLChoiceDialog(mActivity, null, 10);
			typeDialog.setTitle("考勤短信类型");
			typeDialog.addItem("上午已进校短信", 1).addItem("下午已进校短信", 2).addItem("自定义", -1);
			typeDialog.setOnResultListener(new NLChoiceDialog.OnResultListener() {

				@Override
				public void doResult() {
					try {
						// -1 opens SmsSendActivity with a one-element id set holding this student
						// and the student's name; ids 1 and 2 go to the confirmation dialog; any
						// exception is only logged.
						if (Integer.valueOf(typeDialog.getId()) == -1) {
							HashSet<Long> mIdSet = new HashSet<Long>();
							mIdSet.add(sendMsgCurrentCardDaily.studentId);
							Bundle bundle = new Bundle();
							bundle.putCharSequence("EXTRA_NAME", sendMsgCurrentCardDaily.studentName);
							bundle.putSerializable("EXTRA_ID", mIdSet);
							bundle.putString("from", "OtherSendSms");
							bundle.putInt("messageType", 2);
							Utils.startActivity(mActivity, SmsSendActivity.class, bundle);
						} else {
							sendMsgConfiremDialog();
						}
					} catch (Exception e) {
						Tools.printStackTrace(mActivity, e);
					}
				}
			});

		} else {
			typeDialog.clearValue();
		}
		typeDialog.show();
	}

	private void sendMsgConfiremDialog() {
		// Built once: the custom content is added under ll_content and the yes button is
		// relabelled; later calls only refresh the title, face and text for the current row.
		if (mDialog == null) {
			mDialog = Tools.getDialog(mActivity, R.layout.pop_confirem_cotent, new Runnable() {

				@Override
				public void run() {
					sendMsg();

				}
			}, null);
			// 加载自定义数据
			View contentView = mActivity.getLayoutInflater().inflate(R.layout.card_send_msg_pop_confirem, null);
			mDialogImage = (ImageView) contentView.findViewById(R.id.iv_face);
			mDialogContent = (TextView) contentView.findViewById(R.id.tv_content);
			// -2 is WRAP_CONTENT for both width and height.
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(-2, -2);
			mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

			((Button) (mDialog.findViewById(R.id.btn_yes))).setText("发送");
			((LinearLayout) (mDialog.findViewById(R.id.ll_content))).addView(contentView, mLayoutParams);
		}
		((TextView) (mDialog.findViewById(R.id.tv_title))).setText(sendMsgCurrentCardDaily.studentName);
		AsyncImageLoader.loadDrawable(mDialogImage, sendMsgCurrentCardDaily.userFace);
		if (mDialogContent != null) {
			// Formats the chosen type's label into the confirmation text.
			mDialogContent.setText(mActivity.getString(R.string.card_send_msg_confirem, typeDialog.getText()));
		}
		mDialog.show();
	}

	private void sendMsg() {
		// Progress is shown on the calling thread and dismissed at the end of the worker thread on
		// both outcomes.
		Utils.showSubmitProgressDialog(mActivity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends the student id as a string with the chosen type id, which is 1 or 2 here
				// because -1 never reaches the confirmation dialog; success also refreshes
				// CardDailyActivity's statistics.
				if (service.sendMsg(sendMsgCurrentCardDaily.studentId + "",
						Integer.valueOf(typeDialog.getId()))) {
					Utils.showSubmitSuccessToast();
					if (mActivity instanceof CardDailyActivity) {
						((CardDailyActivity) mActivity).statCard();
					}
				} else {
					// The failure path waits one second before showing its toast.
					Tools.threadSleep(1000);
					ApplicationUtils.toastMakeTextLong("发送失败！");
				}
				Utils.dismissProgressDialog();
			}
		}).start();
	}
}
