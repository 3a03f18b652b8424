/*
 * Shows the members of the user's class or school in pages for teachers, students and parents, or
 * in a single teacher page when the intent extra isOnlyTeacher is true. Member kinds travel as
 * level codes 40, 50 and 60. A page's list is fetched by getMemberList on a background thread the
 * first time the page is selected, or on pull-to-refresh. That thread stores the list in the
 * matching field and posts it to updateHandler. The handler builds a MemberAdapter for that page
 * and reapplies any search text; later page selections and the search box's callback go through
 * doFilter.
 */
package com.selritia.jxhd.client.yxt.activity.member;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.service.MemberService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.TransportHttp;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.PullToRefreshListView;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.List;

public class MemberActivity extends BaseActivity implements NLTopbar.OnReloadListener {
	/**
	 * Filled by the worker thread in getMemberList; the handler tells which page a message is for
	 * by comparing the message's list against these fields by reference.
	 */
	private List<Member> teacherList, parentList, studentList;
	/**
	 * A null adapter marks a page as not yet loaded, which makes onPageSelected fetch it.
	 */
	private MemberAdapter teacherAdapter, studentAdapter, parentAdapter;
	private LayoutInflater inflater;
	private ArrayList<View> listViews = new ArrayList<View>();
	private ViewPager viewPager;
	private ViewPagerAdapter vpa;

	private MemberService service = new MemberService();
	public View searchNotData;
	/**
	 * Read from the intent in initView, before initViewPager decides whether to build one page or
	 * three.
	 */
	public boolean isOnlyTeacher = false;
	private EditText sercheContact;
	/**
	 * Set by a pull-to-refresh so the handler shows the refresh message and ends the
	 * pull-to-refresh state once the list arrives.
	 */
	private boolean isPullToRefresh = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initViewPager();
		// In teacher-only mode the teacher list is loaded and its pull-to-refresh is wired here at
		// once, on page index 0.
		if (!isOnlyTeacher)
			vpa.setFirstViewPage(true);
		else{
			getMemberList(40);
			initListPullRefresh(0,40);
		}
	}

	private void initView() {
		super.setContentView(R.layout.member);
		inflater = LayoutInflater.from(this);
		isOnlyTeacher = this.getIntent().getBooleanExtra("isOnlyTeacher", isOnlyTeacher);
		sercheContact = (EditText) findViewById(R.id.et_serchContact);
		searchNotData = findViewById(R.id.ll_search_not_data);
		// doFilter is the callback given to the helper that manages this search box.
		Tools.addClearToEditText(() -> doFilter(), sercheContact);
	}

	private void initViewPager() {
		viewPager = (ViewPager) this.findViewById(R.id.vPager);
		// The page order teacher, student, parent sets the indexes 0, 1 and 2 used by the handler,
		// doFilter and errorReload.
		listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh, null)// teacherListView//老师
		);
		if (!isOnlyTeacher) {
			listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh, null)// studentListView//学生
			);
			listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh, null)// parentListView//家长
			);

			vpa = new ViewPagerAdapter(listViews, viewPager);
			mNLTopbar.showRadioButton(vpa, "老师", "学生", "家长");

		} else {
			vpa = new ViewPagerAdapter(listViews, viewPager);
			mNLTopbar.setTitle("老师");
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageSelected(int arg0) {
				// Position is reduced modulo the page count; with three pages, position 4 would
				// become index 1.
				int currentIndex = arg0 % listViews.size();
				vpa.setCureentRadioButtontIndex(currentIndex);
				mNLTopbar.setCheckRadioButton(currentIndex);
				// The first visit to a page fetches its list and wires pull-to-refresh; a page
				// already loaded only has the current search text reapplied.
				if (currentIndex == 0 && teacherAdapter == null) {
					getMemberList(40);
					initListPullRefresh(currentIndex,40);
				} else if (currentIndex == 1 && studentAdapter == null) {
					getMemberList(50);
					initListPullRefresh(currentIndex,50);
				} else if (currentIndex == 2 && parentAdapter == null) {
					getMemberList(60);
					initListPullRefresh(currentIndex,60);
				} else {
					doFilter();
				}
			}
		});
	}
	private void initListPullRefresh(int index,final int memberType){
		try{
			// The inflated layout root is cast to PullToRefreshListView; if that cast fails the
			// exception is logged and the page gets no refresh listener.
			PullToRefreshListView mPullToRefreshListView = (PullToRefreshListView) listViews.get(index);
			if(mPullToRefreshListView != null){
				mPullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
					@Override
					public void onRefresh() {
						isPullToRefresh = true;
						TransportHttp.setPullToRefresh();
						// The refresh reruns the same level's fetch, which replaces that page's
						// list and adapter.
						getMemberList(memberType);
					}
				});
			}
		}catch(Exception e){
			Tools.printStackTrace(this, e);
		}
	}

	/**
	 * Up to 1000 members of the given level are requested as a single page, off the main thread.
	 * On an error result the top bar's error reload is triggered and nothing is posted; a level
	 * other than 40, 50 or 60 also posts nothing.
	 */
	public void getMemberList(final int level) {

		Utils.showProgressDialog(this, org.bunny.myqq.R.dimen.abc_search_view_preferred_width,
				org.bunny.myqq.R.dimen.abc_dropdownitem_icon_width);
		searchNotData.setVisibility(View.GONE);// 隐藏搜索无数据提示
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = updateHandler.obtainMessage(1);
					PageData pageData = null;
					// 老师账号查看老师时按学校查询（含校长）
					if ((UserInfoService.UserInfo_2.getUserType() == 40) && (level == 40))
						pageData = service.getSchoolList(1000, 1,UserInfoService.CurrentSchoolId, "30,"+level);
					else
						pageData =  service.getList(1000, 1,UserInfoService.CurrentClassId, level);
					if (pageData.isError) {
						mNLTopbar.doErrorReload();
						return;
					}
					if (level == 40) {
						teacherList = (List<Member>) pageData.getList();
						msg.obj = teacherList;
					} else if (level == 50) {
						studentList = (List<Member>) pageData.getList();
						msg.obj = studentList;
					} else if (level == 60) {
						parentList = (List<Member>) pageData.getList();
						msg.obj = parentList;
					} else
						return;
					updateHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e("WorkCheckActivity", e.getMessage(), e);
				}
			}
		}).start();

	}

	/**
	 * Created with the no-argument constructor while the activity is built, so messages are
	 * handled on that thread's looper, where views can be changed.
	 */
	protected Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				Utils.dismissProgressDialog();
				@SuppressWarnings("unchecked")
				List<Member> showList = (List<Member>) msg.obj;
				ListView mListView = null;
				// Reference comparison: showList is the exact object just stored in one of the
				// three fields.
				if (showList == teacherList) {
					mListView = (ListView) listViews.get(0);
					teacherAdapter = new MemberAdapter(MemberActivity.this, showList,mListView);
					// Teacher-only mode uses a plain list with item clicks; the three-page mode
					// uses expandable rows with phone, SMS and a third action button.
					if (isOnlyTeacher){
						mListView.setAdapter(teacherAdapter);
						mListView.setOnItemClickListener(teacherAdapter);
					}else {
						( (PullToRefreshListView)mListView).setSlideExpandableListAdapter(
								teacherAdapter, R.id.ll_main,R.id.ll_expandable,R.id.iv_list_item_state);
						((PullToRefreshListView)mListView)
						.setItemActionListener(teacherAdapter, R.id.btn_member_phone, R.id.btn_member_sms, R.id.btn_member_weixin);
					}
					
					// A search typed before the list arrived is applied to the new adapter.
					if (!"".equals(sercheContact.getText().toString().trim()))
						teacherAdapter.doFilter(sercheContact.getText());
				} else if (showList == studentList) {
					mListView = (ListView) listViews.get(1);
					studentAdapter = new MemberAdapter(MemberActivity.this, showList,mListView);
					mListView.setAdapter(studentAdapter);
					if (!"".equals(sercheContact.getText().toString().trim()))
						studentAdapter.doFilter(sercheContact.getText());
				} else if (showList == parentList) {
					mListView = (ListView) listViews.get(2);
					parentAdapter = new MemberAdapter(MemberActivity.this, showList,mListView);
					// Parents get expandable rows with action buttons only when
					// MemberDetailActivity.isCanDo(60) allows it; otherwise a plain adapter is
					// set.
					if (MemberDetailActivity.isCanDo(60)) {
						( (PullToRefreshListView)mListView).setSlideExpandableListAdapter(
								parentAdapter, R.id.ll_main,R.id.ll_expandable,R.id.iv_list_item_state);
						((PullToRefreshListView)mListView)
						.setItemActionListener(parentAdapter, R.id.btn_member_phone, R.id.btn_member_sms, R.id.btn_member_weixin);
					}else
					mListView.setAdapter(parentAdapter);
					if (!"".equals(sercheContact.getText().toString().trim()))
						parentAdapter.doFilter(sercheContact.getText());
				}
				if(isPullToRefresh && mListView != null && mListView instanceof PullToRefreshListView){
					Utils.showAppMsg(MemberActivity.this, R.string.refresh_success_msg);
					isPullToRefresh = false;
					((PullToRefreshListView)mListView).onRefreshComplete();
				}
			}
		}
	};

	private void doFilter() {
		// Only the visible page's adapter is filtered; pages not yet loaded get the search text
		// when their list arrives in the handler.
		int currentIndex = vpa.cureentRadioButtontIndex;
		if (currentIndex == 0 && teacherAdapter != null) {
			teacherAdapter.doFilter(sercheContact.getText());
		} else if (currentIndex == 1 && studentAdapter != null) {
			studentAdapter.doFilter(sercheContact.getText());
		} else if (currentIndex == 2 && parentAdapter != null) {
			parentAdapter.doFilter(sercheContact.getText());
		}
	}

	/**
	 * 列表Item的View控件
	 * 
	 */
	public final class ViewHolder {
		public ImageView imgIcon;
		public TextView tvName;
		public TextView tvPosition;
		public ImageButton btnSms;
		public ImageButton btnPhone;
		public Button btnMail;
	}

	/**
	 * 清空数据和Adapter
	 */
	public void clear() {
		// Lists are emptied and every list and adapter reference is nulled; onDestroy calls this
		// before the superclass call.
		if (teacherList != null) {
			teacherList.clear();
			teacherList = null;
		}
		if (studentList != null) {
			studentList.clear();
			studentList = null;
		}
		if (parentList != null) {
			parentList.clear();
			parentList = null;
		}

		if (teacherAdapter != null) {
			teacherAdapter.clear();
			teacherAdapter = null;
		}
		if (studentAdapter != null) {
			studentAdapter.clear();
			studentAdapter = null;
		}
		if (parentAdapter != null) {
			parentAdapter.clear();
			parentAdapter = null;
		}
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public void errorReload() {
		// Retries the load for the selected page index, then re-checks its radio button; an index
		// outside 0 to 2 reloads nothing.
		int index = vpa.cureentRadioButtontIndex;
		if (index == 0)
			getMemberList(40);
		else if (index == 1)
			getMemberList(50);
		else if (index == 2)
			getMemberList(60);
		mNLTopbar.setCheckRadioButton(index);
	}
}
