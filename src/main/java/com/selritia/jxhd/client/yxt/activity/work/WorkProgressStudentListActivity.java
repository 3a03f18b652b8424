/*
 * Shows one homework's per-student progress in four tabbed pages (all, finished, in progress, not
 * started), each a ListView in a ViewPager with its own ListViewHelper that is built on the first
 * visit to that page. The first load fetches the whole list once through WorkService, splits it by
 * state into dataList, writes the counts on the tabs and reveals the tab bar; later loads only
 * read that page's slice. Teachers can pick students with row checkboxes or take a whole state
 * group at once, and the names and ids go to SmsSendActivity. The selection set is created in
 * dealData, so the send actions expect data to have loaded.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.message.SmsSendActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.homework.HomeworkProgress;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 进度表-学生列表
 * 
 */
public class WorkProgressStudentListActivity extends BaseActivity implements
		OnClickListener, NLTopbar.OnSubmitListener {
	private WorkService service = new WorkService();
	private WorkData workData;

	private LinearLayout llTabhost;
	/**
	 * Tabs in page order: 0 all, 1 finished, 2 doing, 3 not begun; the same index picks the
	 * ViewPager page, the ListViewHelper and the dataList bucket.
	 */
	private ArrayList<RadioButton> mRadioButttonList;
	private ViewPagerAdapter vpa;
	private ViewPager viewPager;
	private ArrayList<View> listViews = new ArrayList<View>();
	/**
	 * One helper per page; slots of pages not yet visited hold null.
	 */
	private ArrayList<ListViewHelper> listLvhs = new ArrayList<ListViewHelper>();
	/**
	 * Index 0 is the fetched list itself, 1 to 3 are buckets by state; null until the first fetch
	 * succeeds.
	 */
	private ArrayList<ArrayList<HomeworkProgress>> dataList;

	/**
	 * Once non-null no further fetch happens, so every refresh reuses this cached result.
	 */
	private PageData nPageData;
	private LayoutInflater inflater;
	/**
	 * Students chosen for messaging; replaced with an empty set on each dealData call.
	 */
	private HashSet<HomeworkProgress> forSendMsgSelectedSet;
	private boolean isForSendMsgSelecting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initRadioButton();
		initViewPager();
		// Building the first page's helper is what triggers the single fetch.
		getListByIndex(0);
		vpa.setFirstViewPage(true);
	}

	private void initView() {
		this.setContentView(R.layout.work_progress_student_list);
		inflater = LayoutInflater.from(this);
		// Only teachers get the write button, and isForSendMsgSelecting() checks the role too, so
		// other users never see checkboxes.
		if (UserInfoService.isTeacher()) {
			mNLTopbar
					.showWriteBtn(R.layout.work_progress_more_pop_send_msg,
							null, 280);
		}
	}

	private void initRadioButton() {
		llTabhost = (LinearLayout) findViewById(R.id.ll_tab);

		mRadioButttonList = new ArrayList<RadioButton>();
		mRadioButttonList.add((RadioButton) findViewById(R.id.rb_total));
		mRadioButttonList.add((RadioButton) findViewById(R.id.rb_finish));
		mRadioButttonList.add((RadioButton) findViewById(R.id.rb_doging));
		mRadioButttonList.add((RadioButton) findViewById(R.id.rb_nobegin));

		for (RadioButton radioButton : mRadioButttonList) {
			radioButton.setOnClickListener(this);
		}
	}

	/**
	 * viewPager初始化
	 */
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		listViews.add(inflater.inflate(R.layout.layout_listview, null));
		listViews.add(inflater.inflate(R.layout.layout_listview, null));
		listViews.add(inflater.inflate(R.layout.layout_listview, null));
		listViews.add(inflater.inflate(R.layout.layout_listview, null));

		vpa = new ViewPagerAdapter(listViews, viewPager);
		// 绑定回调
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int arg0) {
				// 切换一个viewpage的时候 切换一次 事件
				int index = arg0 % listViews.size();
				vpa.setCureentRadioButtontIndex(index);
				mRadioButttonList.get(index).setChecked(true);
				getListByIndex(index);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * First visit to a page creates and binds its helper; later visits only refresh it, and only
	 * when that page's bucket has items, so an empty page is left as it is.
	 */
	private void getListByIndex(int index) {
		if (listLvhs.size() > index && listLvhs.get(index) != null) {
			ListViewHelper lvh = listLvhs.get(index);

			if (lvh != null) {
				if (dataList != null && dataList.get(index).size() > 0) {
					/** 刷新当前页面列表 */
					lvh.refreshList();
				}
			}
		} else {
			ListViewHelper lvh = new ListViewHelper(this);
			lvh.setLayoutItemId(R.layout.homework_progress_list_item);
			lvh.setListView((ListView) listViews.get(index));
			// Pads the list so a page can be visited out of order: visiting page 2 while the size
			// is 1 adds two nulls, making slot 2 settable.
			while (listLvhs.size() <= index) {
				listLvhs.add(null);
			}
			listLvhs.set(index, lvh);
			Listener listener = new Listener(lvh, index);
			lvh.setListener(listener);
			lvh.bindData();
		}
	}

	private void dealData() {
		forSendMsgSelectedSet = new HashSet<HomeworkProgress>();
		dataList = new ArrayList<ArrayList<HomeworkProgress>>();
		ArrayList<HomeworkProgress> list = nPageData.getList();
		// The full list goes in uncopied, so the "all" tab shows the very objects in the buckets.
		dataList.add(list);
		dataList.add(new ArrayList<HomeworkProgress>());
		dataList.add(new ArrayList<HomeworkProgress>());
		dataList.add(new ArrayList<HomeworkProgress>());

		for (HomeworkProgress progress : list) {
			// getState() is used directly as the bucket index, so it must be 1, 2 or 3 for the
			// item to land in a tab; a state of 2 adds it to the "doing" list.
			dataList.get(progress.getState()).add(progress);
		}

		// Starts at 1 so the "all" tab keeps its label; the other tabs show only their counts.
		for (int i = 1; i < dataList.size(); i++) {
			mRadioButttonList.get(i).setText(dataList.get(i).size() + "");
		}
		// The Handler was created with the activity's looper, so the tab bar is shown on that
		// thread whatever thread calls dealData.
		updateHandler.sendEmptyMessage(MSG_UPDATE);
	}

	private boolean isForSendMsgSelecting() {
		return UserInfoService.isTeacher() && isForSendMsgSelecting;
	}

	private void changeSelect(HomeworkProgress item, boolean check) {
		if (check) {
			forSendMsgSelectedSet.add(item);
		} else {
			forSendMsgSelectedSet.remove(item);
		}
	}

	private static final int MSG_UPDATE = 1;
	/** 显示tab栏 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				llTabhost.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Group send: any manual picks are dropped, the whole bucket is selected and sent, then
	 * cleared; rl_doing passes 2, so every in-progress student is sent.
	 */
	private void changeSelectByIndexAndSendMsg(int index) {
		clearSendMsgSelectedSet();
		forSendMsgSelectedSet.addAll(dataList.get(index));
		sendMessage(index);
		clearSendMsgSelectedSet();
	}

	private void clearSendMsgSelectedSet() {
		forSendMsgSelectedSet.clear();
	}

	/**
	 * Builds "共N人：" followed by comma-joined names and colours only the names; for students A and
	 * B the text is "共2人：A,B" with the span from offset 4 to the end, after the trailing comma is
	 * deleted.
	 */
	private CharSequence getNameList() {
		try {
			StringBuffer mNameStr = new StringBuffer("共").append(
					forSendMsgSelectedSet.size());

			mNameStr.append("人：");
			int mUserNameBegin = mNameStr.length();
			for (HomeworkProgress progress : forSendMsgSelectedSet) {
				mNameStr.append(progress.studentName);
				mNameStr.append(",");
			}

			CharSequence mUserNameStr = "";
			if (mNameStr.length() > 0) {
				mNameStr.deleteCharAt(mNameStr.length() - 1);
				ForegroundColorSpan mForegroundColorSpan = new ForegroundColorSpan(
						getResources().getColor(R.color.panel_title));
				SpannableString tempSpanStr = new SpannableString(mNameStr);
				mUserNameStr = tempSpanStr;
				if (mUserNameBegin > 0) {
					tempSpanStr.setSpan(mForegroundColorSpan, mUserNameBegin,
							mNameStr.length(),
							SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			} else {
				ApplicationUtils.showNLToast("没有任何学生");
			}
			return mUserNameStr;
		} catch (Resources.NotFoundException e) {
			// A missing colour resource makes the method return an empty string.
			Tools.printStackTrace(this, e);
		}
		return "";
	}

	private HashSet<Long> getIdList() {
		HashSet<Long> mIdSet = new HashSet<Long>();
		for (HomeworkProgress progress : forSendMsgSelectedSet) {
			// Ids go in a serializable HashSet so the bundle can carry them as EXTRA_ID.
			mIdSet.add(Long.valueOf(progress.studentId));
		}
		return mIdSet;
	}

	/**
	 * type is the tab index 1 to 3 for group sends and 4 for a manual pick, and only chooses the
	 * empty-selection toast text.
	 */
	private void sendMessage(int type) {
		if (forSendMsgSelectedSet.size() == 0) {
			String msg;
			if (type == 1) {
				msg = "暂时没有“已完成”的学生";
			} else if (type == 2) {
				msg = "暂时没有“进行中”的学生";
			} else if (type == 3) {
				msg = "暂时没有“未开始”的学生";
			} else {
				msg = "你还没有选择任何用户";
			}

			ApplicationUtils.toastMakeTextLong(msg);
		} else {
			Bundle bundle = new Bundle();
			bundle.putCharSequence("EXTRA_NAME", getNameList());
			bundle.putSerializable("EXTRA_ID", getIdList());
			bundle.putString("from", "OtherSendSms");
			bundle.putInt("messageType", 2);
			Utils.startActivity(this, SmsSendActivity.class, bundle);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rb_total || v.getId() == R.id.rb_finish
				|| v.getId() == R.id.rb_doging || v.getId() == R.id.rb_nobegin) {
			// The tab list follows page order, so the clicked button's index is its page.
			vpa.setViewPagesetCurrentItem(mRadioButttonList.indexOf(v));
		} else if (v.getId() == R.id.rl_finish) {
			changeSelectByIndexAndSendMsg(1);
		} else if (v.getId() == R.id.rl_doing) {
			changeSelectByIndexAndSendMsg(2);
		} else if (v.getId() == R.id.rl_nobegin) {
			changeSelectByIndexAndSendMsg(3);
		} else if (v.getId() == R.id.rl_normal) {
			// Enters pick mode: the current page is refreshed to show checkboxes, and the write
			// button is swapped for a "确定" submit button.
			isForSendMsgSelecting = true;
			getListByIndex(vpa.cureentRadioButtontIndex);
			Tools.setGone(findViewById(R.id.iv_topbar_write));
			mNLTopbar.setSubmitListener("确定", this);
		}
	}

	@Override
	public void TbSubmit() {
		if (forSendMsgSelectedSet.size() == 0) {
			ApplicationUtils.toastMakeTextLong("你还没有选择任何用户");
		} else {
			sendMessage(4);
			isForSendMsgSelecting = false;
			getListByIndex(vpa.cureentRadioButtontIndex);
			Tools.setGone(findViewById(R.id.iv_topbar_submit));
			mNLTopbar
					.showWriteBtn(R.layout.work_progress_more_pop_send_msg,
							null, 280);
		}
	}

	/**
	 * List callbacks for one page; index fixes which bucket it serves.
	 */
	class Listener implements ListViewListener {
		private ListViewHelper helper;
		private int index;
		/**
		 * Row bar width for full progress, computed on the first row bound and then cached.
		 */
		private int progressbarWidth = 0;

		public Listener(ListViewHelper helper, int index) {
			this.helper = helper;
			this.index = index;
		}

		/**
		 * pageSize and pageNum are ignored: whichever page loads first reads the "homework" extra
		 * and fetches everything, and every call after that wraps its own bucket in a new
		 * PageData.
		 */
		public PageData getPageData(int pageSize, int pageNum) {
			try {
				if (workData == null) {
					workData = (WorkData) getIntent().getSerializableExtra(
							"homework");
				}

				if (nPageData == null) {
					nPageData = service.getStudentWorkProgressList(workData
							.getWorkId());
					if (nPageData != null) {
						dealData();
					}
				}

				if (nPageData != null) {
					PageData data = new PageData();
					data.setList(dataList.get(index));
					return data;

				}
			} catch (Exception exception) {
				Tools.printStackTrace(WorkProgressStudentListActivity.this, exception);
			}

			// Reached when nothing was fetched (null) or when an exception came after the fetch,
			// such as from dealData, in which case the unsplit full result is returned.
			return nPageData;
		}

		public void setItemView(View view, int position) {
			ViewHolder holder;
			// Child views are looked up once per recycled row and kept in its tag.
			if (view.getTag() == null) {
				holder = new ViewHolder();
				holder.cbCheck = (CheckBox) view.findViewById(R.id.cb_check);
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvState = (TextView) view.findViewById(R.id.tv_state);
				holder.tvProgressbar = (TextView) view
						.findViewById(R.id.tv_progressbar);
				holder.tvProgress = (TextView) view
						.findViewById(R.id.tv_progress);
				holder.ivSendMsg = (ImageView) view
						.findViewById(R.id.im_send_msg);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final HomeworkProgress item = (HomeworkProgress) helper
					.getPageData().getList().get(position);

			if (progressbarWidth == 0) {
				progressbarWidth = ApplicationUtils.getScreenWidth()
						- Tools.dip2px(90);
			}

			if (isForSendMsgSelecting()) {
				holder.cbCheck.setVisibility(View.VISIBLE);
				// The checkbox carries its row's item, so the click handler updates the right
				// student even after the row view is reused.
				holder.cbCheck.setTag(item);

				// Recycled rows may hold another student's check state, so it is always reset from
				// the set.
				if (forSendMsgSelectedSet.contains(item)) {
					holder.cbCheck.setChecked(true);
				} else {
					holder.cbCheck.setChecked(false);
				}

				holder.cbCheck.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						changeSelect((HomeworkProgress) view.getTag(),
								((CheckBox) view).isChecked());
					}

				});
			} else {
				holder.cbCheck.setVisibility(View.GONE);
			}

			// Bar width is progressbarWidth times progress, at least 20 dp; with progressbarWidth
			// 810 px and progress 0.5 the bar is 405 px, and progress 0 still draws 20 dp.
			holder.tvProgressbar.setLayoutParams(new LayoutParams(Math.max(Math
					.round(progressbarWidth * item.getProgress()), Tools
					.dip2px(20)), LayoutParams.WRAP_CONTENT));
			holder.tvProgressbar.setBackgroundResource(item.getProgressBarBg());

			holder.tvName.setText(item.studentName);
			holder.tvState.setText(item.getStateName());
			holder.tvState.setTextColor(item.getProgressColor());
			holder.tvProgress.setText(item.value + "");
			holder.tvProgress.setTextColor(item.getProgressColor());

		}

		public final class ViewHolder {
			public CheckBox cbCheck;
			public TextView tvName;
			public TextView tvState;
			public TextView tvProgressbar;
			public TextView tvProgress;
			public ImageView ivSendMsg;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
	}
}
