/*
 * Shows one day of the weekly timetable at a time, with seven swipeable list pages, a row of seven
 * day labels and a sliding marker over the chosen day. onCreate builds the views and starts a
 * background load of the whole week into weekPage, and mHandler brings the result back to the UI
 * thread. Each day's list is built lazily on first visit and cached by index in lvhs. lastIndex is
 * the shared current-day index: moveTopSelect updates it, so it must run before
 * initCurriculumListView, which reads it. Touches are dropped while isLoading is true.
 */
package com.selritia.jxhd.client.yxt.activity.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.BaseTabActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.CalendarService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 课程表单日
 * */
public class CurriculumDailyActivity extends BaseActivity implements View.OnClickListener
{
	private LayoutInflater inflater;
	private CalendarService service = new CalendarService();
	public Map<Integer, PageData> weekPage;

	private BaseTabActivity mParentActivity;
	private TextView daySelected;
	private ArrayList<TextView> days = new ArrayList<TextView>();
	private ArrayList<View> listViews = new ArrayList<View>();
	private Map<Integer, ListViewHelper> lvhs = new HashMap<Integer, ListViewHelper>();
	private boolean isClick = false;
	private boolean isFirstWindowFocusChanged = true;
	private boolean isLoading = true;
	private boolean isTeacherWeekLesson = false;
	private ViewPagerAdapter vpa;
	private int lastIndex = 0;

	/**
	 * Message 0 means the week loaded; if the first focus pass has already run, it builds the
	 * current day's list, which that pass could not do without data. Message 1 sets the marker
	 * text after its slide ends.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				if (!isFirstWindowFocusChanged)
					initCurriculumListView();
				findViewById(R.id.progressbar).setVisibility(View.GONE);
				refreshCurriculumWeek();
			}
			else if (msg.what == 1)
			{
				daySelected.setText((String) msg.obj);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// initView must come first: it sets inflater, used by initViewPager, and mParentActivity,
		// used by initData.
		super.onCreate(savedInstanceState);
		initView();
		initViewPager();
		initDayBar();
		initData();
		vpa.setFirstViewPage(true);
	}

	/**
	 * 界面首次获得焦点后，初始化当前日的列表并移动滑块
	 * */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Waits for first focus because moveTopSelect reads getLeft and getWidth, which are zero
		// until the views are laid out.
		if (hasFocus && isFirstWindowFocusChanged)
		{
			// lastIndex 0 is taken as no choice yet, so the local weekday index from Tools is used
			// instead.
			if (lastIndex == 0)
				lastIndex = Tools.getLocalWeekDate();
			daySelected.setVisibility(View.VISIBLE);
			initCurriculumListView();
			vpa.setViewPagesetCurrentItem(true, lastIndex);
			moveTopSelect(lastIndex);

			isFirstWindowFocusChanged = false;
		}
	}

	public void initData()
	{
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null)
			isTeacherWeekLesson = mBundle.getBoolean("isTeacherWeekLesson", false);

		isLoading = true;
		mParentActivity.mNLTopbar.setProgressBarVisibility(true);
		Utils.showProgressDialog(this);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Runs off the UI thread; a null result is turned into an exception so it goes
					// through the same retry path as a failed request.
					weekPage = service.getWeekLessonPage(isTeacherWeekLesson);
					if (weekPage == null)
						throw new UnCatchException();
					mHandler.sendEmptyMessage(0);
				}
				catch (Exception e)
				{
					doErrorReload(e);
				}
				finally
				{
					// Clearing isLoading here, on success or failure, lets dispatchTouchEvent pass
					// touches again.
					isLoading = false;
					mParentActivity.mNLTopbar.setProgressBarVisibility(false);
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * 初始化界面
	 * */
	private void initView()
	{
		setContentView(R.layout.curriculum_daily);
		inflater = LayoutInflater.from(this);
		mParentActivity = (BaseTabActivity) this.getParent();
	}

	public void initCurriculumListView()
	{
		// Does nothing before weekPage arrives or if this day already has a helper, so revisiting
		// a page keeps its list.
		ListViewHelper lvh = lvhs.get(lastIndex);
		if (weekPage != null && lvh == null)
		{
			CurriculumListViewListener listener = new CurriculumListViewListener(this, weekPage.get(lastIndex));
			//参数为false，表示取消分页。
			lvh = new ListViewHelper(this, R.layout.curriculum_daily_list_item, (ListView) listViews.get(lastIndex), listener);
			// Must be set before bindData, because the listener's setItemView reads rows through
			// lvHelp.
			listener.lvHelp = lvh;
			lvhs.put(lastIndex, lvh);
			lvh.bindData(false);
		}
	}

	private void initDayBar()
	{
		daySelected = (TextView) findViewById(R.id.tv_day_selected);
		findViewById(R.id.tv_day1).setOnClickListener(this);
		days.add((TextView) findViewById(R.id.tv_day1));
		days.add((TextView) findViewById(R.id.tv_day2));
		days.add((TextView) findViewById(R.id.tv_day3));
		days.add((TextView) findViewById(R.id.tv_day4));
		days.add((TextView) findViewById(R.id.tv_day5));
		days.add((TextView) findViewById(R.id.tv_day6));
		days.add((TextView) findViewById(R.id.tv_day7));
		for (TextView tv : days)
		{
			tv.setClickable(true);
			tv.setOnClickListener(this);
		}
	}

	private void initViewPager()
	{
		ViewPager viewPager = (ViewPager) findViewById(R.id.vPager);
		// Seven pages, one per day, in the same order as the day labels in days.
		for (int i = 0; i < 7; i++)
			listViews.add(inflater.inflate(R.layout.layout_listview, null));
		vpa = new ViewPagerAdapter(listViews, viewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Page changes made during setup, before the first focus pass, are ignored.
				if (isFirstWindowFocusChanged)
					return;
				// Folds the adapter's position into 0..6, so for example position 9 selects day 2.
				position = position % listViews.size();
				vpa.setCureentRadioButtontIndex(position);
				// A tap has already moved the marker and built the list in onClick, so this skips
				// repeating that work.
				if (!isClick)
				{
					moveTopSelect(position);
					initCurriculumListView();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});
	}

	/**
	 * 移动滑块
	 * 
	 * @param selectIndex
	 */
	public void moveTopSelect(int selectIndex)
	{
		daySelected.setText("");
		// Marker offsets are measured from its own layout left, as TranslateAnimation expects.
		// Example: day at left 100 and width 60 gives mid 130; a marker 40 wide gives startLeft
		// 110; with the marker laid out at 20, the move starts at 90.
		int startMid = days.get(lastIndex).getLeft() + days.get(lastIndex).getWidth() / 2;
		int startLeft = startMid - daySelected.getWidth() / 2;

		int endMid = days.get(selectIndex).getLeft() + days.get(selectIndex).getWidth() / 2;
		int endLeft = endMid - daySelected.getWidth() / 2;

		TranslateAnimation animation = new TranslateAnimation(startLeft - daySelected.getLeft(), endLeft - daySelected.getLeft(), 0, 0);

		animation.setDuration(500);
		// Keeps the marker at the end position after the animation ends; it has no other way to
		// stay there.
		animation.setFillAfter(true);
		daySelected.bringToFront();
		daySelected.startAnimation(animation);

		lastIndex = selectIndex;
		Message msg = mHandler.obtainMessage(1, days.get(selectIndex).getText());
		// The 500 ms delay matches the animation length, so the label appears when the marker
		// arrives.
		mHandler.sendMessageDelayed(msg, 500);
	}

	public void doErrorReload(Exception e)
	{
		try
		{
			// Hands the error to the parent's top bar with a retry that reruns initData; any
			// failure there is ignored.
			mParentActivity.mNLTopbar.doErrorReload(e, new Runnable()
			{
				@Override
				public void run()
				{
					initData();
				}
			});
		}
		catch (Exception e1)
		{}
	}

	private void refreshCurriculumWeek()
	{
		try
		{
			// Looks up the sibling WEEK tab in the parent's LocalActivityManager and, if it exists
			// as a week view, tells it to show the freshly loaded data.
			Activity mWeekActivity = mParentActivity.getLocalActivityManager().getActivity(CurriculumMainActivity.WEEK);
			if (mWeekActivity != null && mWeekActivity instanceof CurriculumWeekActivity)
				((CurriculumWeekActivity) mWeekActivity).showData();
		}
		catch (Exception e)
		{
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Ignores views that are not day labels and a tap on the day already selected.
		if (days.indexOf(v) != -1 && days.indexOf(v) != lastIndex)
		{
			isClick = true;
			vpa.setViewPagesetCurrentItem(true, days.indexOf(v));
			moveTopSelect(days.indexOf(v));
			initCurriculumListView();
			isClick = false;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (weekPage != null)
			{
				// Empties each day's list and then the map so the loaded lessons are released with
				// the activity.
				for (PageData page : weekPage.values())
				{
					if (page.getList() != null)
						page.getList().clear();
				}
				weekPage.clear();
			}
		}
		catch (Exception e)
		{
			Log.e(CurriculumDailyActivity.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Returning false drops every touch while the week is loading.
		if (isLoading)
			return false;
		else
			return super.dispatchTouchEvent(ev);
	}
}
