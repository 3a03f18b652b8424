/*
 * Pages through exams one per ViewPager page, starting from the PageDataSerializable passed in the
 * intent under "list". The activity implements that page data's LoadMordDataListener, and
 * loadMordData queries GradeService.getList with exam filters taken from the intent extras. Each
 * page is a DetailFragment that takes its GradeExam from the shared page data, using a background
 * thread when the position is past the loaded list. The fragment then lists students' grades for
 * that exam and shows the class average. When a page is shown, refreshView titles it with the exam
 * and subject names and marks the exam read.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeExam;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeItems;
import com.selritia.jxhd.client.yxt.service.GradeService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

public class GradeDetailActivity extends BaseFragmentActivity implements PageDataSerializable.LoadMordDataListener
{
	private ViewPager viewPager;
	private PageDataSerializable mPageData;

	private GradeService service = new GradeService();
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);

		initView();

		initViewPageAdapter();
	}

	private void initView()
	{
		setContentView(R.layout.grade_list_detail);
	}

	private void initViewPageAdapter()
	{
		// PageDataSerializable
		bundle = getIntent().getExtras();
		// Requires the extras and the "list" entry; the page data is then handed this activity,
		// which implements its load-more listener.
		mPageData = (PageDataSerializable) bundle.getSerializable("list");
		mPageData.setActivity(this);

		// 子视图
		viewPager = (ViewPager) findViewById(R.id.pager);
		mViewPagerAdapter = new ViewPagerAdapter(this, viewPager,mPageData.recordCount);
	}

	@Override
	public PageData loadMordData(int pageSize, int pageNum)
	{
		// The filter comes from the extras examName, examType, examTimeFrom and examTimeTo; a
		// missing key leaves that field null.
		GradeExam item = new GradeExam();
		// 条件
		if (bundle != null)
		{
			// 考试名称 考试类型
			item.setExamName(bundle.getString("examName"));
			item.setType(bundle.getString("examType"));
			// 考试开始时间和结束时间
			item.setExamDate(bundle.getString("examTimeFrom"));
			item.setExamDateEnd(bundle.getString("examTimeTo"));
		}

		return service.getList(pageSize, pageNum, item);
	}

	private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter
	{
		public ViewPagerAdapter(BaseFragmentActivity mBaseFragmentActivity,ViewPager mViewPager, int mSize)
		{
			super(mBaseFragmentActivity, mViewPager, mPageData);
		}

		@Override
		public void refreshView()
		{
			// Uses the pager's current page. For example, exam "Midterm" and subject "Math" give
			// the title "Midterm（Math）".
			int position = viewPager.getCurrentItem();
			GradeExam item = (GradeExam) mPageData.get(position);
			
			mNLTopbar.setTitle(item.getExamName()+"（"+String.valueOf(item.getSubjectName())+"）");
			
			// Runs every time a page becomes current, so each exam viewed is marked read by its
			// id.
			Tools.setRead(item.getExamId());
		}

		@Override
		public Fragment getFragment()
		{
			return new DetailFragment(GradeDetailActivity.this);
		}
	}
	
	public static class DetailFragment extends NLDetailFragment
	{
		Double classAvgGrade;
		
		ListViewHelper lvhItemHelper;
		private GradeExam item = null;
		
		/**
		 * The no-arg form leaves context null; initData then recovers it from getActivity.
		 */
		public DetailFragment()
		{
		}

		public DetailFragment(GradeDetailActivity context)
		{
			this.context = context;
		}
		
		GradeDetailActivity context;

		@Override
		protected int getFragmentLayoutResource()
		{
			return (R.layout.grade_list_fragment);
		}

		@Override
		protected void initView()
		{
		}

		@Override
		protected void initData()
		{
			int position = getPosition();
			if (context == null)
			{
				context = (GradeDetailActivity) getActivity();
			}

			// A position inside the loaded list is read directly. Otherwise get is called on a
			// background thread first, keeping that call off the UI thread before getItem runs.
			if (position < context.mPageData.list.size())
			{
				getItem(position);
			}
			else
			{
				new Thread(new Runnable(){

					@Override
					public void run() {
						context.mPageData.get(position);
						getItem(position);
					}	
				}).start();
			}
			
		}
		final void getItem(int position)
		{
			try
			{
				// Reads getPosition() again, which is the same position that both callers pass.
				// Success posts message 2, and any failure triggers the fragment's error reload
				// and is logged.
				item = (GradeExam) context.mPageData.get(getPosition());
				updateHandler.sendEmptyMessage(2);
			}
			catch (Exception e)
			{
				doErrorReload();
				Log.e("GradeDetailActivity", e.getMessage(), e);
			}
		}
		
		private Handler updateHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Message 1 shows the class average stored by getPageData; message 2 builds the
				// grade list once item is set.
				if (msg.what == 1)
				{
					((TextView)findViewByIdFromFragment(R.id.tv_grade_avg)).setText(String.valueOf(classAvgGrade));
				} else if (msg.what == 2) {
					// Listview
					ListViewListener listener = new Listener();
					lvhItemHelper = new ListViewHelper(DetailFragment.this.context,
							R.layout.grade_check_tch, (ListView) findViewByIdFromFragment(R.id.gradeListLsView), listener);
					// Asks for up to 100 grade rows per page.
					lvhItemHelper.setPageSize(100);
					lvhItemHelper.bindData(false);
				}
			}
		};

		class Listener implements ListViewListener{
			
			@Override
			public PageData getPageData(int pageSize, int pageNum) {
				GradeItems mGradeItems = new GradeItems();
				mGradeItems.setExamId(item.getExamId());
				mGradeItems.setSubjectId(item.getSubjectId());
				PageData pageData;
				// Every fragment shares the activity's service, and classAvgGrade is a field on it
				// set by the request. Locking keeps each read paired with its own request.
				synchronized (context.service) {
					pageData = context.service.getGradeListForTeacher(pageSize, pageNum, mGradeItems);
					// The average is shown only when the request returned at least one row.
					if(pageData.getList() != null && pageData.getList().size() > 0){
					classAvgGrade = context.service.classAvgGrade;
					updateHandler.sendEmptyMessage(1);
					}
				}
				return pageData;
			}

			@Override
			public void setItemView(View view,int position) {
				ViewHolder holder = (ViewHolder) view.getTag();
				if(holder==null){
					holder = new ViewHolder();
					holder.num = (TextView)view.findViewById(R.id.tv_gradeItem_num);
					holder.stuName = (TextView)view.findViewById(R.id.tv_gradeItem_stuName);
					holder.cj = (TextView)view.findViewById(R.id.tv_gradeItem_cj);
					holder.rank = (TextView)view.findViewById(R.id.tv_gradeItem_rank);
					view.setTag(holder);
				}
				else {
					holder = (ViewHolder)view.getTag();
				}
				GradeItems items = (GradeItems)lvhItemHelper.getPageData().getList().get(position);
				// Each row shows the grade order, student name, grade and grade level, with
				// striped backgrounds on odd positions.
				holder.num.setText(""+(items.getGradeOrder()));
				holder.stuName.setText(items.getStudentName());
				holder.cj.setText(String.valueOf(items.getGrade()));
				holder.rank.setText(items.getGradeLevel());
				
				if (position%2 != 0 ) {
					view.setBackgroundResource(R.drawable.dual_line);
				} else {
					view.setBackgroundResource(R.drawable.white);
				}
			}

			@Override
			public void onItemClick(AdapterView<?> paramAdapterView, View paramView,int paramInt, long paramLong) {
			}
			
			private final class ViewHolder{
				
				public TextView num;
				public TextView stuName;
				public TextView cj;
				public TextView rank;
			}
			
		}
	}
}
