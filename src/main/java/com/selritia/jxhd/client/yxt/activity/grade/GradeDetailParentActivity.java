/*
 * Pages through a parent's exam results, with one exam on each ViewPager page. The activity takes
 * the serialized paged exam list from its intent extras and registers itself as that list's
 * load-more listener. It then hands the list to the adapter, and loadMordData answers later page
 * requests using the filter found in the same extras. Each page is a DetailFragment that finds its
 * exam, then loads that exam's per-subject rows and summary through the activity's shared
 * GradeService. Fragment work that may run off the main thread reports back through a Handler
 * using message codes 1, 2 and 3.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeExam;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeStat;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeStatItem;
import com.selritia.jxhd.client.yxt.service.GradeService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.List;

public class GradeDetailParentActivity extends BaseFragmentActivity implements PageDataSerializable.LoadMordDataListener {

	private ViewPager viewPager;
	/**
	 * Every DetailFragment page shares this service, and each page locks on it while it reads a
	 * result list together with the gradeStat that belongs to that list.
	 */
	private GradeService service = new GradeService();
	PageDataSerializable mPageData;
	private Bundle bundle;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		initView();
		initViewPageAdapter();
	}

	private void initView() {
		setContentView(R.layout.grade_list_detail);
	}
	
	private void initViewPageAdapter() {
		bundle = getIntent().getExtras();
		// The launching intent must carry extras with a PageDataSerializable under "list"; without
		// them this line throws before any page exists.
		mPageData = (PageDataSerializable) bundle.getSerializable("list");
		mPageData.setActivity(this);// 设置加载更多事件监听
		viewPager = (ViewPager) findViewById(R.id.pager);
		// The adapter reads mPageData, so the list and its listener registration must be in place
		// before this line runs.
		mViewPagerAdapter = new ViewPagerAdapter(this, viewPager, mPageData.recordCount);
	}
	
	@Override
	public PageData loadMordData(int pageSize, int pageNum) {
		GradeExam item = new GradeExam();
		if(bundle != null) {
			item.setExamName(bundle.getString("examName"));
			item.setType(bundle.getString("examType"));
			item.setExamDate(bundle.getString("examTimeFrom"));
			item.setExamDateEnd(bundle.getString("examTimeTo"));
		}
		return service.getList(pageSize, pageNum, item);
	}
	
	private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter {

		public ViewPagerAdapter(BaseFragmentActivity activity,
				ViewPager viewPager, int recordCount) {
			super(activity, viewPager, mPageData);
		}

		@Override
		public void refreshView() {
			// Runs for the page now shown. It titles the top bar with the exam name when that name
			// is non-empty, and passes the exam id to Tools.setRead with an empty view array. When
			// only one exam is loaded, the progress bar is shown here; message 3 from that page's
			// list load hides it again.
			int pos = viewPager.getCurrentItem();
			GradeExam data = (GradeExam) mPageData.get(pos);
			Tools.setRead(data.getExamId(), new TextView[] {});
			if(!TextUtils.isEmpty(data.getExamName())) mNLTopbar.setTitle(data.getExamName());
			if(mPageData.getListSize() == 1) {
				mNLTopbar.setProgressBarVisibility(true);
			}
		}

		@Override
		public Fragment getFragment() {
			// Passes the activity in directly. If the framework re-creates the fragment through
			// the no-argument constructor, initData falls back to getActivity().
			return new DetailFragment(GradeDetailParentActivity.this);
		}
	}
	
	public static class DetailFragment extends NLDetailFragment {
		public DetailFragment() {
		}

		public DetailFragment(GradeDetailParentActivity context) {
			this.context = context;
		}
		
		GradeDetailParentActivity context;
		GradeExam item = null;
		GradeStat gradeStat;
		ListViewHelper lvhItemHelper;
		
		@Override
		protected int getFragmentLayoutResource() {
			return R.layout.grade_list_fragment_parent;
		}

		@Override
		protected void initView() {
			
		}

		@Override
		protected void initData() {
			// Positions already in the loaded list are resolved on the calling thread. Later
			// positions are read on a new thread, so the main thread does not wait on the lookup.
			final int pos = getPosition();
			if (context == null) {
				context = (GradeDetailParentActivity) getActivity();
			}
			if(pos < context.mPageData.list.size()) {
				getItem(pos);
			} else {
				// 数据未加载时在后台线程中获取
				new Thread(new Runnable() {
					public void run() {
						getItem(pos);
					}
				}).start();
			}
		}
		
		/**
		 * Reads the exam at getPosition() and ignores the pos argument. It then posts message 2,
		 * so that all view work happens on the Handler's thread. Any failure calls doErrorReload
		 * and is logged.
		 */
		final void getItem(int pos) {
			try {
				item = (GradeExam) context.mPageData.get(getPosition());
				updateHandler.sendEmptyMessage(2);
			} catch (Exception e) {
				doErrorReload();
				Log.e(GradeDetailParentActivity.class.getSimpleName(), e.getMessage(), e);
			}
		}
		
		/**
		 * Built together with the fragment, so it handles messages on the thread that created the
		 * fragment, and views are only touched there. Message 1 fills the four summary fields from
		 * gradeStat. Message 2 sets up the subject list for item. Message 3 ends the progress
		 * shown by refreshView.
		 */
		private Handler updateHandler = new Handler() {
			public void handleMessage(Message paramAnonymousMessage) {
				if (paramAnonymousMessage.what == 1) {
					((TextView) findViewByIdFromFragment(R.id.tv_grade_gr_zongfen)).setText(String.valueOf(gradeStat.getCountPoint()));
					((TextView) findViewByIdFromFragment(R.id.tv_grade_gr_zongfen_avg)).setText(String.valueOf(gradeStat.getAvgPoint()));
					((TextView) findViewByIdFromFragment(R.id.tv_grade_class_rank)).setText(String.valueOf(gradeStat.getSeq()));
					((TextView) findViewByIdFromFragment(R.id.tv_grade_class_zongfen_avg)).setText(String.valueOf(gradeStat.getClassGvgPoint()));
				} else if (paramAnonymousMessage.what == 2) {
					// ViewPager also builds the neighbouring pages, so only the page at the
					// current item may set the top-bar title.
					if(!TextUtils.isEmpty(item.getExamName()) && getPosition() == context.viewPager.getCurrentItem()) {
						context.mNLTopbar.setTitle(item.getExamName());
					}
					GradeDetailParentActivity.DetailFragment.Listener listView = new Listener();
					// The helper then calls back into Listener: getPageData for the rows and
					// setItemView once for each row.
					lvhItemHelper = new ListViewHelper(context, R.layout.grade_list_parent_item, (ListView)findViewByIdFromFragment(R.id.gradeListView), listView);
					lvhItemHelper.setPageSize(100);
					lvhItemHelper.bindData(false);
				} else if(paramAnonymousMessage.what == 3) {
					if(context.mPageData.getListSize() == 1) {
						context.mNLTopbar.setProgressBarVisibility(false);
					}
				}
			};
		};
		
		class Listener implements ListViewListener{
			@Override
			public void setItemView(View view, int position) {
				GradeStatItem item = ((GradeStatItem)(lvhItemHelper.getPageData().getList()).get(position));
				TextView tv_grade_subj = (TextView) view.findViewById(R.id.tv_show_subj);
				TextView teacher = (TextView) view.findViewById(R.id.tv_grade_teacher);
				TextView grade = (TextView) view.findViewById(R.id.tv_grade_cj);
				TextView tv_grade_rank = (TextView) view.findViewById(R.id.tv_grade_rank);
				TextView avgscore = (TextView) view.findViewById(R.id.tv_class_avg_score);
				tv_grade_subj.setText(item.getSubjectName());
				teacher.setText(String.valueOf(item.getStuName()));
				grade.setText(String.valueOf(item.getGrade()));
				tv_grade_rank.setText(String.valueOf(item.getSeq()));
				avgscore.setText(String.valueOf(item.getClassAvgGrade()));
				// Odd positions (1, 3, 5...) get the striped background and even positions clear
				// it. The reset matters because row views are reused.
				if(position % 2 != 0) {
					view.setBackgroundResource(R.drawable.dual_line);
				} else {
					view.setBackgroundResource(0);
				}
				// The subject-id colouring covers subject name, grade and rank. The grade colour
				// set here is then replaced by the score check below, so only the name and rank
				// keep it.
				if(item.getSubjectId() < 10) {
					tv_grade_subj.setTextColor(Color.RED);
					grade.setTextColor(Color.RED);
					tv_grade_rank.setTextColor(Color.RED);
				} else {
					tv_grade_subj.setTextColor(Color.BLACK);
					grade.setTextColor(Color.BLACK);
					tv_grade_rank.setTextColor(Color.BLACK);
				}
				// 成绩60分一下变红色
				if(item.getGrade() < 60) {
					grade.setTextColor(ApplicationUtils
							.getAppInstance().getResources()
							.getColorStateList(R.color.grade_text_red));
				} else {
					grade.setTextColor(ApplicationUtils
							.getAppInstance().getResources()
							.getColorStateList(R.color.grade_text_green));
				}
			}

			@Override
			public void onItemClick(AdapterView<?> paramAdapterView,
					View paramView, int paramInt, long paramLong) {
				
			}

			@Override
			public PageData getPageData(int pageSize, int pageNum) {
				// Ignores pageSize and pageNum and loads every subject of the exam in one call.
				// gradeStat is read from the service after that call, and the pages share the
				// service, so the two are done under its lock.
				PageData mPageData;
				GradeStat stat;
				synchronized (context.service) {
					mPageData = context.service.getGradeListForParent(item);
					stat = context.service.gradeStat;
				}
				// The summary is published only when the list has rows and the service returned a
				// stat. Message 3 is sent whether or not rows came back, so the progress bar is
				// also cleared on an empty or null result.
				List<?> list = null;
				if(mPageData != null && mPageData.getList() != null) {
					list = mPageData.getList();
					if (list != null && list.size() > 0) {
						gradeStat = stat;
						if (gradeStat != null) {
							updateHandler.sendEmptyMessage(1);
						}
					}
				}
				updateHandler.sendEmptyMessage(3);
				return mPageData;
			}
		}
	}
}
