/*
 * Feeds the sticky-header exam list. getPageData queries its own GradeService with a filter taken
 * from the activity's intent extras. setItemView and getHeaderView fill rows and month headers,
 * and getHeaderId groups rows by month. A click passes the tapped position and the helper's
 * serialized page data to the teacher or parent detail screen. The owner must assign the public
 * lvh field before the helper calls in, since nearly every callback reads its current page data.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeExam;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeLevel;
import com.selritia.jxhd.client.yxt.service.GradeService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GradeListViewListener implements StickyListViewListener {
	public ListViewHelper lvh;
	private LayoutInflater inflater;
	private GradeService service = new GradeService();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private Activity activity;

	public GradeListViewListener(Activity activity) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
	}

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		// Reads the launch extras on every page request, so a filtered search keeps its filter for
		// later pages. With no extras, an empty GradeExam is sent.
		Bundle b = activity.getIntent().getExtras();
		GradeExam item = new GradeExam();
		if (b != null) {
			item.setExamName(b.getString("examName"));
			item.setType(b.getString("examType"));
			// When extras exist, examSubject must be a numeric string; otherwise Long.valueOf
			// throws NumberFormatException and no page loads.
			item.setSubjectId(Long.valueOf(b.getString("examSubject")));
			item.setExamDate(b.getString("examTimeFrom"));
			item.setExamDateEnd(b.getString("examTimeTo"));
		}
		PageData data = service.getList(pageSize, pageNum, item);
		return data;
	}

	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int paramInt, long paramLong) {
		

		Bundle bundle = activity.getIntent().getExtras();

		// A launch without extras still gets a bundle, so the detail screen always finds
		// "position" and "list".
		if (bundle == null) {
			bundle = new Bundle();
		}
		// Both branches put the same keys, and only the target differs: GradeDetailActivity for
		// teachers, GradeDetailParentActivity otherwise. GradeDetailParentActivity reads "list"
		// and the filter extras from this bundle.
		if (UserInfoService.isTeacher()) {

			bundle.putInt("position", paramInt);
			bundle.putSerializable("list", lvh.getPageDataSerializable());
			Utils.showProgressDialog(this.activity);
			Utils.startActivity(this.activity,
					GradeDetailActivity.class, bundle);
		} else {
			bundle.putInt("position", paramInt);
			bundle.putSerializable("list", lvh.getPageDataSerializable());
			Utils.showProgressDialog(this.activity);
			Utils.startActivity(this.activity,
					GradeDetailParentActivity.class, bundle);

		}
	}
	
	@Override
	public void setItemView(View view, int position) {
		// Row views are recycled. The child views are looked up once and cached in a ViewHolder
		// tag, and every field below is set again on each bind.
		ViewHolder viewHolder = (ViewHolder) view
				.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.ll_level = view.findViewById(R.id.ll_level);
			viewHolder.tv_grade_name = (TextView) view
					.findViewById(R.id.tv_grade_name);
			viewHolder.tv_type = (TextView) view
					.findViewById(R.id.tv_grade_subject);
			viewHolder.tv_date = (TextView) view
					.findViewById(R.id.tv_grade_date);
			viewHolder.tv_pingjun = (TextView) view
					.findViewById(R.id.tv_grade_pingjun);
			viewHolder.tv_classAve = (TextView) view
					.findViewById(R.id.tv_grade_classave);
			viewHolder.tv_level1 = (TextView) view
					.findViewById(R.id.tv_grade_level1);
			viewHolder.tv_level2 = (TextView) view
					.findViewById(R.id.tv_grade_level2);
			viewHolder.tv_level3 = (TextView) view
					.findViewById(R.id.tv_grade_level3);
			viewHolder.tv_level4 = (TextView) view
					.findViewById(R.id.tv_grade_level4);
			viewHolder.tv_levelName1 = (TextView) view
					.findViewById(R.id.tv_grade_level1_name);
			viewHolder.tv_levelName2 = (TextView) view
					.findViewById(R.id.tv_grade_level2_name);
			viewHolder.tv_levelName3 = (TextView) view
					.findViewById(R.id.tv_grade_level3_name);
			viewHolder.tv_levelName4 = (TextView) view
					.findViewById(R.id.tv_grade_level4_name);
			viewHolder.iv_lastDivider = (ImageView) view.findViewById(R.id.iv_last_divider);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view
					.getTag();
		}
		
		// 最后一行激活分割线
		if (this.lvh.getPageData().getRecordCount() != 0 && position >= this.lvh.getPageData().getRecordCount() - 1) {
			viewHolder.iv_lastDivider.setVisibility(View.VISIBLE);
		} else {
			viewHolder.iv_lastDivider.setVisibility(View.GONE);
		}
		
		GradeExam item = (GradeExam)lvh.getPageData().getList().get(position);
		viewHolder.tv_grade_name.setText(item.getExamName());
		viewHolder.tv_type.setText(item.getType());
		viewHolder.tv_date.setText(item.getExamDate());
		view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.selector_lv_item_bg));
		// Teachers see the level breakdown and class average; other users see their personal total
		// instead.
		if (UserInfoService.isTeacher()) {
			viewHolder.ll_level.setVisibility(View.VISIBLE);
			viewHolder.tv_classAve.setText(String.valueOf(item.getClassAve()));
			if(item.getClassAve() < 60) {
				viewHolder.tv_classAve.setTextColor(ApplicationUtils.getAppInstance().getResources()
						.getColorStateList(org.bunny.myqq.R.bool.abc_action_bar_expanded_action_views_exclusive));
			} else {
				viewHolder.tv_classAve.setTextColor(ApplicationUtils.getAppInstance().getResources()
						.getColorStateList(R.color.black));
			}
			// Labels come from each GradeLevel's levelName plus "分". If entries 0 and 1 are named
			// "60" and "75", the first two labels read "0-60分" and "60-75分". The fourth label
			// spans entries 2 to 4 and its count adds entries 3 and 4, so the list needs at least
			// five entries.
			String levelName1 = "0-" + ((GradeLevel) item.getList().get(0)).getLevelName() + "分";
			String levelName2 = ((GradeLevel) item.getList().get(0)).getLevelName() + "-" + ((GradeLevel) item.getList().get(1)).getLevelName() + "分";
			String levelName3 = ((GradeLevel) item.getList().get(1)).getLevelName() + "-" + ((GradeLevel) item.getList().get(2)).getLevelName() + "分";
			String levelName4 = ((GradeLevel) item.getList().get(2)).getLevelName() + "-" + ((GradeLevel) item.getList().get(4)).getLevelName() + "分";
			viewHolder.tv_levelName1.setText(levelName1);
			viewHolder.tv_levelName2.setText(levelName2);
			viewHolder.tv_levelName3.setText(levelName3);
			viewHolder.tv_levelName4.setText(levelName4);

			viewHolder.tv_level1.setText(new StringBuilder(String.valueOf(((GradeLevel) item.getList().get(0)).getCount())).toString());
			viewHolder.tv_level2.setText(new StringBuilder(String.valueOf(((GradeLevel) item.getList().get(1)).getCount())).toString());
			viewHolder.tv_level3.setText(new StringBuilder(String.valueOf(((GradeLevel) item.getList().get(2)).getCount())).toString());
			viewHolder.tv_level4.setText(new StringBuilder(String.valueOf(((GradeLevel) item.getList().get(3)).getCount()+((GradeLevel) item.getList().get(4)).getCount())).toString());
			
		} else {
			viewHolder.ll_level.setVisibility(View.GONE);
			viewHolder.tv_pingjun.setText("个人\n总分");
			// Level-graded exams show "--" instead of a numeric total.
			if(item.isLevelGrade()){
				viewHolder.tv_classAve.setText("--");
			}else{
				viewHolder.tv_classAve.setText(String.valueOf(item.getPersonalGrade()));
			}
		}
	}
	
	@Override
	public View getHeaderView(int position, View view, ViewGroup parent) {
		TextView tv_addTime;
		if (view == null) {
			view = inflater.inflate(R.layout.grade_sticky_list_header, parent, false);
			tv_addTime = (TextView) view.findViewById(R.id.tv_addTime);
			view.setTag(tv_addTime);
		} else {
			tv_addTime = (TextView) view.getTag();
		}

		GradeExam item = (GradeExam) this.lvh.getPageData().getList().get(position);
		// Tools.formatDate turns the stored "yyyy-MM-dd" exam date into a "yyyy年M月" month heading.
		tv_addTime.setText(Tools.formatDate(item.getExamDate(), "yyyy-MM-dd", "yyyy年M月"));
		return view;
	}

	/**
	 * 获得标题对应的Id
	 */
	@Override
	public long getHeaderId(int position) {
		// Rows whose exam dates fall in the same month get the same id, which places them under
		// one shared header.
		GradeExam item = (GradeExam) this.lvh.getPageData().getList().get(position);
		return getDayTime(item.getExamDate());
	}

	/**
	 * 获得一月中的一天，以确定是否是同一月<br>
	 */
	private long getDayTime(String day) {
		// Parsing "yyyy-MM-dd" gives midnight of that day, and moving to day 1 keeps that time.
		// Every date in a month therefore yields the same millisecond value. A parse failure
		// returns -1, so all unparsable dates share one header.
		long dayLong = -1;
		try {
			Date date = sdf.parse(day);
			Calendar cal = Calendar.getInstance();
			// 获得格式化时间对应的Calendar
			cal.setTime(date);
			// 设置日期为一个月中的第1天
			cal.set(Calendar.DAY_OF_MONTH, 1);
			dayLong = cal.getTimeInMillis();
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}
		return dayLong;
	}
	
	/**
	 * Holds the child views found once for each recycled row view.
	 */
	final class ViewHolder {
		public View ll_level;
		public TextView tv_grade_name;
		public TextView tv_type;
		public TextView tv_date;
		public TextView tv_pingjun;
		public TextView tv_classAve;
		public TextView tv_level1;
		public TextView tv_level2;
		public TextView tv_level3;
		public TextView tv_level4;
		public TextView tv_levelName1;
		public TextView tv_levelName2;
		public TextView tv_levelName3;
		public TextView tv_levelName4;
		public ImageView iv_lastDivider;
	}

}
