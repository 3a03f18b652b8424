/*
 * Shows two pages in a ViewPager, switched by radio buttons in the top bar: a grid of class videos
 * built at creation, and a list of video categories built only when its page is first selected.
 * onCreate must run initView before initViewPager, which needs the inflater, and initViewPager
 * before initClassVideo, which reads page 0 from listViews. Tapping a category opens VideoActivity
 * for it. The top-bar submit button opens VideoCategoryAddActivity with request code 1, and a
 * result code of 11 from it switches to the category page and reloads or builds that list.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.video.VideoCategory;
import com.selritia.jxhd.client.yxt.service.VideoService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLGrid;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/** 视频首页数据操作 **/
public class VideoMainActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener {

	private VideoService service = new VideoService();// 获取数据Service
	private GridViewHelper gridViewHelper;// 班级视频
	private ListViewHelper personalVideoHelper;// 个人视频
	/**
	 * Page views in pager order: index 0 is the class-video grid layout, index 1 is the category
	 * ListView.
	 */
	private ArrayList<View> listViews = new ArrayList<View>();
	private ViewPager viewPager;
	private ViewPagerAdapter vpa;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initViewPager();
		initClassVideo();
		vpa.setFirstViewPage(true);
	}

	private void initView() {
		setContentView(R.layout.video_main);
		inflater = LayoutInflater.from(this);
		// Routes the top-bar submit button to TbSubmit.
		mNLTopbar.setSubmitListener(this);
	}

	private void initClassVideo() {
		// The grid is cast to NLGrid, so the layout's video_gridview must be that type. Passing -1
		// as the category id makes the listener load class videos and hide the share buttons.
		GridView gridView = (NLGrid) listViews.get(0).findViewById(
				R.id.video_gridview);
		FrameLayout mFrameLayout = (FrameLayout) listViews.get(0).findViewById(
				R.id.fl_main);
		VideoGridViewListener videoGridViewListener = new VideoGridViewListener(
				this, gridView, -1);
		gridViewHelper = videoGridViewListener.getGridViewHelper(mFrameLayout);
	}

	/** 分类视频 **/
	private void initPersonalVideo() {
		CategoryListener listener = new CategoryListener();
		// Page 1's root view is itself the ListView. CategoryListener reads its rows back through
		// personalVideoHelper, so the field must be assigned before rows are drawn.
		personalVideoHelper = new ListViewHelper(this, R.layout.listview_item,
				(ListView) listViews.get(1), listener);
		personalVideoHelper.bindData();
	}

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		listViews.add(inflater.inflate(R.layout.layout_nlgridview, null));
		listViews.add(inflater.inflate(R.layout.layout_listview, null));
		vpa = new ViewPagerAdapter(listViews, viewPager);
		mNLTopbar.showRadioButton(vpa, "班级视频", "个人视频");
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// The modulo keeps the index within the two pages, e.g. position 3 gives 1; the
				// adapter and the radio button are then set to match.
				int i = position % listViews.size();
				vpa.setCureentRadioButtontIndex(i);
				mNLTopbar.setCheckRadioButton(i);
				// The category list is built once, the first time page 1 is shown; the null check
				// keeps later visits from binding it again.
				if (i == 1 && personalVideoHelper == null)
					initPersonalVideo();
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches TbSubmit. If page 1 was never opened, the helper is still null,
		// so the list is built instead of refreshed.
		if (requestCode == 1 && resultCode == 11) {
			vpa.setViewPagesetCurrentItem(1);
			if (personalVideoHelper != null)
				personalVideoHelper.refreshData();
			else
				initPersonalVideo();
		}
	}

	protected void onDestroy() {
		if (gridViewHelper != null)
			gridViewHelper = null;
		super.onDestroy();
	}

	/** 类别数据监听类 **/
	class CategoryListener implements ListViewListener {

		public final class ViewHolder {
			public TextView tv_title;
			public ImageView iv_image;
		}

		/**
		 * Categories come from the two-argument getList, unlike the per-category video query,
		 * which also takes a category id.
		 */
		public PageData getPageData(int pageSize, int pageNum) {
			return service.getList(pageSize, pageNum);
		}

		public void setItemView(View view, int position) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.tv_title = (TextView) view.findViewById(R.id.ItemText);
				holder.iv_image = (ImageView) view.findViewById(R.id.ItemImage);
				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();
			// Reads the item from the helper's current page rather than from a field kept by this
			// listener.
			VideoCategory item = (VideoCategory) personalVideoHelper
					.getPageData().getList().get(position);
			// The title is the name followed by the video count in brackets, e.g. name "Math" with
			// count 4 gives "Math(4)"; String.valueOf turns a null name into "null".
			holder.tv_title.setText(new StringBuilder(String.valueOf(item.getName()))
					.append("(").append(item.getVideoCount()).append(")")
					.toString());
			holder.iv_image.setImageResource(R.drawable.video_1);
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.selector_lv_item_bg));
		}

		/**
		 * Passes the category's id under "Id" and its name under "CategoryName" to VideoActivity.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			VideoCategory item = (VideoCategory) personalVideoHelper
					.getPageData().getList().get(position);
			Bundle bundle = new Bundle();
			bundle.putLong("Id", item.getId());
			bundle.putString("CategoryName", item.getName());
			Utils.startActivity(VideoMainActivity.this, VideoActivity.class,
					bundle);
		}
	}

	/**
	 * Request code 1 is the value onActivityResult checks before reacting to the add screen's
	 * result.
	 */
	public void TbSubmit() {
		Utils.startActivityForResult(this, VideoCategoryAddActivity.class, 1);
	}
}
