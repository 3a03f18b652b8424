/*
 * Shows daily-performance messages of type 2005 on two swipeable pages, a received list and a sent
 * list, each a ListViewHelper fed by an SmsListViewListener. The received page is built in
 * onCreate. The sent page is built on its first visit or after a successful send from
 * SmsCommonActivity. A search screen returns a time range and a list type, which are written into
 * the matching listener before that list reloads.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 日常表现Activity
 */
public class SmsDailyActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	/**
	 * Passed both to the list listeners and, as the messageType extra, to SmsCommonActivity.
	 */
	public static final int messageType = 2005;
	private LayoutInflater inflater;
	private ViewPagerAdapter vpa;
	private ViewPager viewPager;
	private ArrayList<View> listViews = new ArrayList<View>();
	private SmsListViewListener listenerReceive;
	private SmsListViewListener listenerSend;
	private ListViewHelper lvhSmsReceive;
	private ListViewHelper lvhSmsSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTopView();
		initViewPager();
		initAlreadlyReceive();
		vpa.setFirstViewPage(true);
	}

	/*
	 * 初始化上工具条
	 */
	private void initTopView() {
		setContentView(R.layout.sms);
		mNLTopbar.setTitle("日常表现");
		// Only user type 40 gets the top-bar more menu; its popup hides the unified-send row and
		// shows search.
		int userinfo = UserInfoService.UserInfo_2.getUserType();
		inflater = LayoutInflater.from(this);
		if (userinfo == 40) {
			mNLTopbar.showMoreBtn(R.layout.sms_send_pop, new Runnable() {
				@Override
				public void run() {
					mNLTopbar.findViewByIdInPopWindow(R.id.rl_unitySendMsg)
							.setVisibility(View.GONE);
					mNLTopbar.findViewByIdInPopWindow(R.id.rl_search)
							.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	/*
	 * 初始化滑动视图 已接收,已发送的界面滑动
	 */
	private void initViewPager() {
		// Index 0 holds the received list and index 1 the sent list; the init methods and the page
		// handling rely on that order.
		listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh,
				null));
		listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh,
				null));
		viewPager = (ViewPager) this.findViewById(R.id.vPager);
		vpa = new ViewPagerAdapter(listViews, viewPager);
		mNLTopbar.showRadioButton(vpa, "接收列表", "发送列表");
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) { // 滑动执行的程序
				// The modulo keeps the index within the two pages, so position 3 maps to page 1.
				int pos = position % listViews.size();
				vpa.setCureentRadioButtontIndex(pos);
				mNLTopbar.setCheckRadioButton(pos);
				// The sent list is built lazily the first time its page is selected; the null
				// check keeps it from being built twice.
				if (pos == 1 && lvhSmsSend == null) { // 已经发送
					initAlreadlySend();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * 初始化已发送ListHelper
	 */
	private void initAlreadlySend() {
		lvhSmsSend = new ListViewHelper(this);
		lvhSmsSend.setLayoutItemId(R.layout.sms_receive_list);
		lvhSmsSend.setListView((ListView) listViews.get(1));
		// The listener gets 0 for the sent list and 2 for the received one, the same codes search
		// results carry in setSmsListParams.
		listenerSend = new SmsListViewListener(lvhSmsSend,
				0, messageType, this);
		lvhSmsSend.setListener(listenerSend);
		lvhSmsSend.setListViewOnItemLongClickListener(listenerSend);
		lvhSmsSend.bindData();
	}

	/**
	 * 初始化已接收ListHelper
	 */
	private void initAlreadlyReceive() {
		lvhSmsReceive = new ListViewHelper(this);
		lvhSmsReceive.setLayoutItemId(R.layout.sms_received_list);
		lvhSmsReceive.setListView((ListView) listViews.get(0));
		listenerReceive = new SmsListViewListener(lvhSmsReceive,
				2, messageType, this);
		lvhSmsReceive.setListener(listenerReceive);
		lvhSmsReceive.setListViewOnItemLongClickListener(listenerReceive);
		lvhSmsReceive.bindData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 发送短信
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			// After a successful send (RESULT_OK), switch to the sent page. It is built now if it
			// was never shown, otherwise reloaded.
			vpa.setViewPagesetCurrentItem(1);
			if (lvhSmsSend == null) {
				initAlreadlySend();
			} else {
				lvhSmsSend.refreshData();
			}
		}
		// Search replies with result code 12 and its range in the extras.
		if (2 == requestCode
				&& 12 == resultCode
				&& null != data.getExtras()) { // 搜索
			Bundle bundle = data.getExtras();
			setSmsListParams(bundle);
		}
	}

	@Override
	public void onClick(View view) {
		// 发消息
		if (view.getId() == R.id.rl_sendMsg) {
			Bundle bundle = new Bundle();
			// Marks the compose screen as coming from daily messages; request code 1 brings its
			// RESULT_OK back to onActivityResult.
			bundle.putString("from", SmsCommonActivity.SmsDailySMS);
			bundle.putInt("messageType", messageType);
			Utils.startActivityForResult(this, SmsCommonActivity.class, bundle,
					1);
		} else if (view.getId() == R.id.rl_search) { // 搜索
			Utils.startActivityForResult(this, SmsSearchActivity.class,
					2);
		}
	}

	private void setSmsListParams(Bundle bundle) {
		String timeFrom = bundle.getString("timeFrom");
		String timeTo = bundle.getString("timeTo");
		int type = bundle.getInt("type");
		// The range is set on the listener before refreshData(true), so the reload uses it; any
		// other type value is ignored.
		if (type == 2) {// 接收消息列表
			vpa.setViewPagesetCurrentItem(0);
			listenerReceive.timeFrom = timeFrom;
			listenerReceive.timeTo = timeTo;
			lvhSmsReceive.refreshData(true);
		} else if (type == 0) { // 发出短消息列表
			vpa.setViewPagesetCurrentItem(1);
			listenerSend.timeFrom = timeFrom;
			listenerSend.timeTo = timeTo;
			lvhSmsSend.refreshData(true);
		}
	}

}
