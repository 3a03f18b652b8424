/*
 * Shows two paged lists of blog articles as the two pages of a ViewPager, switched by topbar radio
 * buttons: personal (type 1) and class (type 2). The personal list is bound in onCreate, while the
 * class list's helper is built the first time its page is selected. Tapping a row opens
 * BlogDetailActivity with the position, the type and the helper's serializable page data. The
 * topbar submit opens BlogAddActivity with request code 1. A result code 11 from it returns to the
 * personal page, reloads that list and drops the class helper so it is rebuilt when its page is
 * next selected.
 */
package com.selritia.jxhd.client.yxt.activity.blog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.blog.BlogArticle;
import com.selritia.jxhd.client.yxt.service.BlogService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 日志列表 <br/>
 */
public class BlogListActivity extends BaseActivity implements NLTopbar.OnSubmitListener {

	private ViewPager viewPager;
	/**
	 * Index 0 holds the personal list view and index 1 the class list view. initIndividualLog,
	 * initclassLog and onPageSelected rely on that order.
	 */
	private ArrayList<View> listViews = new ArrayList<View>();
	private ViewPagerAdapter vpa;
	// 个人日志
	private ListViewHelper lvhIndividualLog;
	/**
	 * This stays null until page 1 is first selected, and onActivityResult resets it to null to
	 * force a rebuild.
	 */
	private ListViewHelper lvhClassLog;

	private BlogService service = new BlogService();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters. The content view must exist before initViewPager finds the pager, and
		// initViewPager fills listViews and creates vpa before initIndividualLog and
		// setFirstViewPage use them.
		initTopView();
		initViewPager();
		initIndividualLog();
		vpa.setFirstViewPage(true);
	}

	private void initTopView() {
		setContentView(R.layout.logs);
		mNLTopbar.setSubmitListener(this);
	}

	private void initViewPager() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// Each inflated view is later cast to ListView, so this layout's root must be a ListView.
		listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh,
				null)); // 个人
		listViews.add(inflater.inflate(R.layout.layout_listview_pull_refresh,
				null)); // 班级

		viewPager = (ViewPager) findViewById(R.id.vPager);
		vpa = new ViewPagerAdapter(listViews, viewPager);
		mNLTopbar.showRadioButton(vpa, "个人日志", "班级日志");
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageSelected(int position) {
				// The modulo keeps the index within the two views, for example position 3 gives 3
				// % 2 = 1.
				int index = position % listViews.size();
				vpa.setCureentRadioButtontIndex(index);
				mNLTopbar.setCheckRadioButton(index);
				// The class list loads only on first display, which avoids a second request at
				// startup.
				if (index == 1 && lvhClassLog == null) {
					initclassLog();
				}
			}
		});
	}

	private void initIndividualLog() {
		lvhIndividualLog = new ListViewHelper(this);
		lvhIndividualLog.setLayoutItemId(R.layout.logs_item);
		lvhIndividualLog.setListView((ListView) listViews.get(0));
		Listener listener = new Listener(lvhIndividualLog, 1);
		lvhIndividualLog.setListener(listener);
		lvhIndividualLog.bindData();
	}

	private void initclassLog() {
		lvhClassLog = new ListViewHelper(this);
		lvhClassLog.setLayoutItemId(R.layout.logs_item);
		lvhClassLog.setListView((ListView) listViews.get(1));
		Listener listener = new Listener(lvhClassLog, 2);
		lvhClassLog.setListener(listener);
		lvhClassLog.bindData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		// Only the pair from TbSubmit (request 1) and BlogAddActivity (result 11) triggers the
		// reload.
		if (1 == requestCode && 11 == resultCode) {
			if (lvhIndividualLog != null) {
				vpa.setViewPagesetCurrentItem(0);
				lvhIndividualLog.refreshData();
				// Clearing the helper makes the next selection of page 1 call initclassLog again,
				// which fetches the class list fresh.
				lvhClassLog = null;
			}
		}
	}

	/**
	 * One Listener class serves both lists, told apart by the helper it reads rows from and the
	 * type it requests.
	 */
	class Listener implements ListViewListener {
		ListViewHelper helper;
		/** 1:个人日志 2:班级日志 */
		int type;

		public Listener(ListViewHelper helper, int type) {
			this.helper = helper;
			this.type = type;
		}

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			return service.getList(pageSize, pageNum, type);
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putInt("type", type);
			// The detail screen pages through this same serialized data and reuses the type to
			// load further pages.
			bundle.putSerializable("list", helper.getPageDataSerializable());
			Utils.showProgressDialog(BlogListActivity.this, "请稍候", "数据加载中...");
			Utils.startActivity(BlogListActivity.this, BlogDetailActivity.class, bundle);
		}

		@Override
		public void setItemView(View view, int position) {
			// The first bind of a row view looks up its child views and stores them in the tag.
			// Later binds of a recycled view reuse them.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.img = (ImageView) view.findViewById(R.id.iv_face);
				holder.tvAdder = (TextView) view
						.findViewById(R.id.tv_logs_adder);
				holder.tvTitle = (TextView) view
						.findViewById(R.id.tv_logs_title);
				holder.tvContent = (TextView) view
						.findViewById(R.id.tv_logs_content);
				holder.tvTime = (TextView) view.findViewById(R.id.tv_logs_time);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			BlogArticle item = (BlogArticle) helper.getPageData().getList()
					.get(position);
			// The face image loads asynchronously into the holder's image view.
			AsyncImageLoader.loadDrawableSuitableImage(holder.img,item.getImageUrl());
			holder.tvAdder.setText(item.getAdderName());
			holder.tvTitle.setText(item.getTitle());
			holder.tvTime.setText(item.getAddTime());
			holder.tvContent.setText(item.getContent());
			// The read state that BlogDetailActivity records through Tools.setRead is looked up by
			// article id and applied to the title view.
			Tools.isRead(item.getArticleId(), holder.tvTitle);
		}

		public final class ViewHolder {
			public ImageView img;
			public TextView tvAdder;
			public TextView tvTitle;
			public TextView tvContent;
			public TextView tvTime;
		}
	}

	@Override
	public void TbSubmit() {
		// Request code 1 is what onActivityResult matches when BlogAddActivity returns 11.
		Utils.startActivityForResult(this, BlogAddActivity.class, 1);
	}
}
