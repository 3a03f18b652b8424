/*
 * Shows the week timetable as a grid: a numbered section column plus seven day columns, built from
 * per-day page data that the "DAILY" activity under the parent CurriculumMainActivity has already
 * loaded. showData reads that map and either shows the error view or runs initView, which sizes
 * rows and builds the index column, then initData, which adds a cell per lesson. Divider rows
 * follow section maxAMSection in every column, and today's column and header are highlighted.
 */
package com.selritia.jxhd.client.yxt.activity.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurriculumWeekActivity extends BaseActivity {
	/**项目星期索引高度*/
	private int height;
	private LinearLayout dailyIndex;
	/**
	 * Day columns in display order; a column's position here is its weekPage key and is compared
	 * with mTodateIndex.
	 */
	private ArrayList<LinearLayout> dailys = new ArrayList<LinearLayout>();
	/**记录分隔标签出现次数*/
	private int mDividerIndex;
	
	private CurriculumMainActivity parent;
	/**界面数据*/
	public Map<Integer, PageData> weekPage;
	
	/**存储当天对应日期,值为星期几的对应索引,索引范围(0-6)*/
	private int mTodateIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.curriculum_week);
		
		showData();
	}
	
	public void showData(){
		parent = (CurriculumMainActivity) getParent();
		// Takes the map from the daily activity's field, so that activity must already be created
		// under the "DAILY" id.
		CurriculumDailyActivity daily = (CurriculumDailyActivity) parent.getLocalActivityManager().getActivity("DAILY");
		mTodateIndex =  Tools.getLocalWeekDate();
		weekPage = daily.weekPage;
		// Without data the spinner and grid are hidden and the empty view shows the reload image.
		if (weekPage == null){
			findViewById(R.id.progressbar).setVisibility(View.GONE);
			findViewById(R.id.sv_week).setVisibility(View.GONE);
			findViewById(R.id.ll_nodata).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_error_msg).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.iv_nodata)).setImageResource(R.drawable.error_reload_logo);
		}else{
			initView();
			
			initData();
		}
	}
	
	/**
	 * description:初始化View
	 */
	private void initView(){
		try {
			if(CurriculumMainActivity.minSection != 0){
				// Row height is the window height minus 71dp and minus one pixel for each of the
				// minSection-1 gaps, divided by the section count; e.g. a 1280px window, 142px for
				// 71dp and 8 sections give (1280-142-7)/8 = 141.
				height = (ApplicationUtils.getWindowHeight(parent) - Tools.dip2px(71) 
							- (CurriculumMainActivity.minSection -1)) / CurriculumMainActivity.minSection;
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		
		// Rows are at least 70dp tall; when minSection is 0 the division is skipped and height
		// becomes exactly this floor.
		height = Math.max(height, Tools.dip2px(70));
		
		addIndexText();
		
		dailys.add((LinearLayout)findViewById(R.id.daily1));
		dailys.add((LinearLayout)findViewById(R.id.daily2));
		dailys.add((LinearLayout)findViewById(R.id.daily3));
		dailys.add((LinearLayout)findViewById(R.id.daily4));
		dailys.add((LinearLayout)findViewById(R.id.daily5));
		dailys.add((LinearLayout)findViewById(R.id.daily6));
		dailys.add((LinearLayout)findViewById(R.id.daily7));
	}
	
	
	/**
	 * description:加载数据
	 */
	private void initData(){
		for (LinearLayout mLinearLayout : dailys) {
			// indexOf yields the column's 0-6 position, used both as the weekPage key and to
			// decide whether this column is today.
			int index = dailys.indexOf(mLinearLayout);
			PageData mPageData = weekPage.get(index);

			List mList = mPageData.getList();
			boolean z = mTodateIndex == index;
			for (int i = 0; i < mList.size(); i++) {
				LessonTime mLesson = (LessonTime) mList.get(i);
				//绑定view
				addText(mLinearLayout, mLesson, z);
			}
		}
		
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		
		if(CurriculumMainActivity.minSection != 0){
			findViewById(R.id.sv_week).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_nodata).setVisibility(View.GONE);
			
			setCurrentHeaderLight();
		}else{
			findViewById(R.id.sv_week).setVisibility(View.GONE);
			findViewById(R.id.ll_nodata).setVisibility(View.VISIBLE);
		}
	}

	private void addText(LinearLayout mLinearLayout, LessonTime mLesson, boolean isTodate){
		String name = "";
		
		if(mLesson != null){
			if (mLesson.isTeacherWeekLesson){
				name = mLesson.getClassName();
			}else{
				name = mLesson.getName();
			}
		}
		
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);	
		mLayoutParams.setMargins(0, 0, 0, 1);
		TextView  tv = new TextView(this);
		tv.setPadding(2, 4, 2, 4);
		tv.setGravity(Gravity.CENTER);
		
		// Cells without a name stay as white blanks of the same height, so rows line up across
		// columns.
		if (!TextUtils.isEmpty(name)){
			if (isTodate)
				tv.setTextColor(getResources().getColor(R.color.topbar_pressed_color));
			else
				tv.setTextColor(getResources().getColor(R.color.panel_title));
			
			tv.setBackgroundColor(Color.WHITE);
			tv.setClickable(true);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv.setText(name);
		}else{
			tv.setBackgroundColor(Color.WHITE);
		}

		
		mLinearLayout.addView(tv, mLayoutParams);
		
		// After the lesson whose order number equals maxAMSection a divider row is added, so each
		// column breaks at the same place as the index column.
		if (mLesson.getOrderBy() == CurriculumMainActivity.maxAMSection){
			addDividerIndexText(mLinearLayout);
		}

		
	}
	
	private void addIndexText(){
		dailyIndex = (LinearLayout)findViewById(R.id.daily_index);
		for (int i = 0; i < CurriculumMainActivity.minSection; ) {
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);	
			mLayoutParams.setMargins(0, 0, 0, 1);
			TextView  tv = new TextView(this);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(Color.parseColor("#F3F3F3"));
			tv.setTextColor(getResources().getColor(R.color.chat_subhead_text));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			
			dailyIndex.addView(tv, mLayoutParams);
			// The pre-increment makes labels run from 1 to minSection, and the divider check uses
			// that 1-based number, so with maxAMSection 4 the divider follows the row labelled 4.
			tv.setText(++i +"");
			if (i == CurriculumMainActivity.maxAMSection){
				addDividerIndexText(dailyIndex);
			}
		}
	}
	
	private void addDividerIndexText(LinearLayout mLinearLayout){
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
		mLayoutParams.setMargins(0, Tools.sp2px(2), 0, Tools.sp2px(2));
		TextView mTextView = new TextView(this);
		mTextView.setBackgroundColor(Color.parseColor("#D9D9D9"));
		mTextView.setTextColor(getResources().getColor(R.color.panel_title));
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mTextView.setGravity(Gravity.CENTER);
		// mDividerIndex counts dividers in creation order across all columns, index column first.
		// If every column gets one, values 3 and 4 fall in adjacent day columns, and the
		// right-aligned and centred characters read as one label.
		if (mDividerIndex == 3){
			mTextView.setText("午");
			mTextView.setGravity(Gravity.RIGHT);
		}else if (mDividerIndex == 4){
			mTextView.setText("休");
		}
		mLinearLayout.addView(mTextView, mLayoutParams);
		mDividerIndex++;
	}
	
	/**
	 * description:选中当前星期
	 */
	private void setCurrentHeaderLight(){
		try {
			LinearLayout mHeader = (LinearLayout) findViewById(R.id.head);
			int mTextViewIndex = -1;
			int len = mHeader.getChildCount();
			// Only TextView children are counted, so other header children are skipped and today's
			// index maps to the n-th text cell; e.g. mTodateIndex 2 highlights the third TextView.
			for (int i = 0; i < len; i++) {
				if (mHeader.getChildAt(i) instanceof TextView){
					mTextViewIndex++;
					if (mTextViewIndex == mTodateIndex){
						TextView mTextView = (TextView) mHeader.getChildAt(i);
						mTextView.setTextColor(getResources().getColor(R.color.white));
						mTextView.setBackgroundColor(getResources().getColor(R.color.topbar_pressed_color));
						break;
					}
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
}
