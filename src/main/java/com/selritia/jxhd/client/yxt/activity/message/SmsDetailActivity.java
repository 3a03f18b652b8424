/*
 * Shows message details in a swipeable pager backed by the page data passed in the intent extras
 * under "list". Each page is a DetailFragment that fetches the full message from MessageService on
 * a worker thread and fills its views through a Handler. The activity also supplies further pages
 * through loadMordData, reusing the type, messageType and optional time range from the extras. It
 * acts as the top-bar submit listener too: it opens a reply for received messages (type 2) and
 * shares the content otherwise. refreshView stores the current page's message in item, and
 * TbSubmit reads item, so the top-bar action always uses the page last refreshed.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.message.Message;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

public class SmsDetailActivity extends BaseFragmentActivity implements
		NLTopbar.OnSubmitListener, PageDataSerializable.LoadMordDataListener {

	MessageService service = new MessageService();
	/**
	 * Matches SmsListViewListener's type. With 0, each page shows the receiver list and a share
	 * button; with 2, it shows the sender row and a reply button. A missing "type" extra reads as
	 * 0.
	 */
	int type;// zero Send Sms
	private ViewPager viewPager;
	private String timeFrom;
	private String timeTo;
	private int messageType;
	private Message item = null;
	private long smsId;
	/**
	 * Deserialised from the "list" extra and handed this activity, which implements
	 * LoadMordDataListener.
	 */
	PageDataSerializable mPageData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initViewPageAdapter();
	}

	private void initView() {
		this.setContentView(R.layout.sms_detail);
	}

	/**
	 * Needs the extras type, messageType, timeFrom, timeTo and list; the list must be present or
	 * setActivity fails on null.
	 */
	private void initViewPageAdapter() {
		Bundle bundle = this.getIntent().getExtras();
		type = bundle.getInt("type");
		messageType = bundle.getInt("messageType");
		timeFrom = bundle.getString("timeFrom");
		timeTo = bundle.getString("timeTo");
		mPageData = (PageDataSerializable) bundle.getSerializable("list");
		mPageData.setActivity(this);
		viewPager = (ViewPager) this.findViewById(R.id.pager);
		mViewPagerAdapter = new ViewPagerAdapter(this, viewPager,
				mPageData.recordCount);
	}

	private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter {
		public ViewPagerAdapter(BaseFragmentActivity mBaseFragmentActivity,
				ViewPager mViewPager, int mSize) {
			super(mBaseFragmentActivity, mViewPager, mPageData);
		}

		@Override
		public void refreshView() {
			int position = viewPager.getCurrentItem();
			item = ((Message) mPageData.get(position));
			smsId = item.getId();
			Tools.setRead(smsId);
		}

		@Override
		public Fragment getFragment() {
			// Each page gets a new fragment tied to this activity.
			return new DetailFragment(SmsDetailActivity.this);
		}
	}

	/**
	 * Static, with a no-argument constructor, so it can be recreated without the activity;
	 * initData sets context from getActivity either way.
	 */
	public static class DetailFragment extends NLDetailFragment {
		TextView tvSenderName;
		TextView tvSmsContent;
		TextView tvSendTime;
		TextView tvState;
		TextView tvReceiverList;
		Message item = null;
		SmsDetailActivity context;

		public DetailFragment() {
		}

		public DetailFragment(SmsDetailActivity context) {
			this.context = context;
		}

		@Override
		protected int getFragmentLayoutResource() {
			return R.layout.sms_detail_fragment;
		}

		@Override
		protected void initView() {
			tvSenderName = (TextView)  this
					.findViewByIdFromFragment(R.id.tv_message_sendername);
			tvSmsContent = (TextView)  this
					.findViewByIdFromFragment(R.id.tv_message_smscontent);
			tvSendTime = (TextView)  this
					.findViewByIdFromFragment(R.id.tv_message_sendtime);
			tvState = (TextView)  this
					.findViewByIdFromFragment(R.id.tv_message_state);
			tvReceiverList = (TextView)  this
					.findViewByIdFromFragment(R.id.tv_message_receiverlist);
			Tools.setTextViewCanCopy(tvSmsContent);
		}

		@Override
		protected void initData() {
			context = (SmsDetailActivity) getActivity();
			new Thread(new Runnable() {
				@Override
				public void run() {
					item = context.service.get(((Message) context.mPageData.get(getPosition())).getId());
					updateHandler.sendEmptyMessage(0);
				}
			}).start();
		}

		/**
		 * Does nothing when the fetch returned null. Each fragment sets the shared top-bar
		 * listener when its load finishes, so the page that finishes last decides the button.
		 * Types other than 0 and 2 only show the common fields.
		 */
		Handler updateHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				if (item != null) {
					tvSenderName.setText(item.getSenderName());
					// Two full-width spaces indent the first line of the content.
					tvSmsContent.setText("　　" + item.getSmsContent());
					tvSendTime.setText(Tools.formatDateNotSecond(item
							.getSendTime()));
					tvState.setText(item.getState());
					if (context.type == 0) {
						findViewByIdFromFragment(R.id.ll_receiverlist)
								.setVisibility(View.VISIBLE);
						tvReceiverList.setText(item.getReceiverList());
						context.mNLTopbar.setSubmitListener(
								R.drawable.topbar_share_normal, context);
					} else if (context.type == 2) {
						findViewByIdFromFragment(R.id.ll_sender)
								.setVisibility(View.VISIBLE);
						context.mNLTopbar.setSubmitListener("回复", context);
					}
				}
			}
		};
	}

	@Override
	public PageData loadMordData(int pageSize, int pageNum) {
		PageData pageData;
		if (timeFrom != null && timeTo != null) {
			pageData = service.getList(pageSize, pageNum, type, messageType,
					timeFrom, timeTo);
		} else {
			pageData = service.getList(pageSize, pageNum, type, messageType);
		}
		return pageData;
	}

	@Override
	public void TbSubmit() {
		// The reply target is the sender of item, the message that refreshView stored for the
		// current page.
		if (type == 2) {// receive
			Bundle b = new Bundle();
			b.putInt("messageType", messageType);
			b.putString("replyName", item.getSenderName());
			b.putLong("replyId", item.getSenderId());
			Utils.startActivity(this, SmsReplyActivity.class, b);
		} else {
			initNLShareUtil();
			mNLShareUtil.openShare(item.getSmsContent());
		}
	}
}
