/*
 * Shows school notices, and for teachers also class notices, as pages of a ViewPager; each page is
 * backed by a ListViewHelper fed by a NoticListListener. The pager pages must be inflated before
 * the school list is bound, because the list views are taken from listViews by index. The class
 * page is loaded lazily the first time it is selected. Users of type 40 with the right permission
 * get a way to open NoticeAddActivity, and a successful return switches to the matching page and
 * refreshes it.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 学校公告  班级公告
 */
public class NoticeActivity extends BaseActivity implements
		View.OnClickListener,NLTopbar.OnSubmitListener {
	
	private LayoutInflater inflater;// 布局填充器
	private ViewPager viewPager; // ViewPager
	private NoticListListener classListener;
	private NoticListListener schoolListener;
	private ListViewHelper schoolNotice;
	private ListViewHelper classNotice;
	private NoticeService service = new NoticeService();
	private ViewPagerAdapter vpa;
	/**
	 * Holds one pull-to-refresh list view per page: index 0 for school notices, and index 1 for
	 * class notices when that page exists.
	 */
	private ArrayList<View> listViews = new ArrayList<View>(); 
	/**
	 * 初始化控件
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		initView();
		initAddNoticeBtn();
		initViewPager();
		initSchoolNotice();
		vpa.setFirstViewPage(true);
	}
	
	private void initView(){		
		setContentView(R.layout.notice_list);
		inflater = LayoutInflater.from(this);  
	}
	
	private void initSchoolNotice(){
		// Teachers request notice type 1 and other users type 0; the class page uses type 2.
		int type = 1;
		if (!UserInfoService.isTeacher()){
			type = 0;
		}		
		schoolListener = new NoticListListener(this,service , type); 
		schoolNotice = new ListViewHelper(this,R.layout.notice_list_item, (ListView) listViews.get(0), schoolListener);
		schoolListener.lvHelp = schoolNotice;
		schoolNotice.setDivider(false);
		schoolNotice.bindData();
	}
	
	private void initClassNotice(boolean mIsShowProgressDialog){
		classListener = new NoticListListener(this,service , 2); 
		classNotice = new ListViewHelper(this,R.layout.notice_list_item, (ListView) listViews.get(1), classListener);
		// The listener gets its helper before binding, because it reads rows back through lvHelp.
		classListener.lvHelp = classNotice;
		classNotice.setDivider(false);
		classNotice.bindData(mIsShowProgressDialog);
	}
	
	private void initViewPager(){
		viewPager = (ViewPager) findViewById(R.id.vPager);
		listViews.add(inflater.inflate(  R.layout.layout_listview_pull_refresh,null)); 	
		// Only teachers get the second page and the radio buttons that switch between the two
		// pages.
		if (UserInfoService.isTeacher()) {			
			listViews.add(inflater.inflate(  R.layout.layout_listview_pull_refresh,null)); 		
			vpa = new ViewPagerAdapter(listViews, viewPager);
			mNLTopbar.showRadioButton(vpa,"学校公告", "班级公告");
		} else {
			vpa = new ViewPagerAdapter(listViews, viewPager);
		}		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {

				// Wraps the position into the page count; with two pages it yields 0 or 1.
				int index = position % listViews.size();
				vpa.setCureentRadioButtontIndex(index);
				mNLTopbar.setCheckRadioButton(index);
				// The class list is built on the first visit only; later visits reuse classNotice.
				if (index == 1 && classNotice == null)
					initClassNotice(true);

			}
		});
	}
	
	// 根据用户类型和权限显示发布按钮
	private void initAddNoticeBtn() {

		UserInfo userInfo = UserInfoService.UserInfo_2;

		// Only user type 40 gets an add control. School-notice permission shows the write-button
		// popup; without it, a class master gets the top-bar submit, which opens the class notice
		// form.
		if (userInfo != null && userInfo.getUserType() == 40) {
			if (userInfo.powerSchoolNotice) {// 可以发布学校公告
				mNLTopbar.showWriteBtn(	R.layout.notice_add_pop, null);
			} else if ((userInfo.powerSchoolNotice)	|| (UserInfoService.CurrentClass != null	&& UserInfoService.CurrentClass.isClassMaster())) {	// 班主任可发布班级公告
				mNLTopbar.setSubmitListener(this);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the school notice form and 2 from the class form; the class
		// list is refreshed only if it has already been loaded.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			vpa.setViewPagesetCurrentItem(0);
			schoolNotice.showPullToRefresh(false);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			vpa.setViewPagesetCurrentItem(1);
			if (classNotice != null)
				classNotice.showPullToRefresh(false);
		}
	}

	@Override
	public void onClick(View v) {
		// rl_schoolNotice opens the form with type 0 and request code 1; rl_classNotice takes the
		// same path as the top-bar submit.
		if (v.getId() == R.id.rl_schoolNotice) {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			Utils.startActivityForResult(this, NoticeAddActivity.class, bundle, 1);
		} else if (v.getId() == R.id.rl_classNotice) {
			TbSubmit();
		}		
	}

	@Override
	public void TbSubmit() {
		Bundle bundle = new Bundle();
		// Type 1 makes NoticeAddActivity show the class notice label, and request code 2 routes
		// the result to the class page.
		bundle.putInt("type", 1);
		Utils.startActivityForResult(this, NoticeAddActivity.class, bundle, 2);
	}	
}
