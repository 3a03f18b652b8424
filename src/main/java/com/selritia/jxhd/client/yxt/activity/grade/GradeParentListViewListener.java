/*
 * Binds the parent-side grade list, where each row is an exam with a score, a class rank and a
 * nested list of per-subject results, grouped under sticky month headers. getPageData builds a
 * GradeExam filter from the launching intent's extras and asks GradeService for one page. The
 * other callbacks read that page back through the public lvh helper, so lvh must be assigned
 * before the list binds. setItemView fills an exam row and then gives the row a fresh inner
 * ListViewHelper, driven by Listener, that shows the exam's detailList. getHeaderId maps each exam
 * date to the first day of its month, so all exams of one month share a header.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeExam;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeStatItem;
import com.selritia.jxhd.client.yxt.service.GradeService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLSlideExpandableListView;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GradeParentListViewListener implements StickyListViewListener,
		NLSlideExpandableListView.OnActionClickListener {
	/**
	 * Supplies the intent extras, the layout inflater and the context for error logging.
	 */
	private Activity activity;
	private LayoutInflater inflater;
	private GradeService service = new GradeService();
	/**
	 * Public and never set here, so the owner must assign it before any row, header or header id
	 * is requested; every callback below dereferences it.
	 */
	public ListViewHelper lvh;
	/**
	 * Parses only the date prefix of an exam date; getDayTime relies on it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	public GradeParentListViewListener(Activity activity) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
	}

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		// With no extras the filter stays a blank GradeExam, so the service receives no criteria.
		Bundle b = activity.getIntent().getExtras();
		GradeExam item = new GradeExam();
		if (b != null) {
			item.setExamName(b.getString("examName"));
			item.setType(b.getString("examType"));
			// Long.valueOf throws if examSubject is missing or not numeric, so callers must always
			// put a numeric string; GradeSearchActivity puts "0" when no subject is chosen.
			item.setSubjectId(Long.valueOf(b.getString("examSubject")));
			item.setExamDate(b.getString("examTimeFrom"));
			item.setExamDateEnd(b.getString("examTimeTo"));
		}
		PageData pageData = service.getListDetailForParent(pageSize, pageNum,
				item);
		return pageData;
	}

	/**
	 * Reports false whenever the list is not an NLSlideExpandableListView, so other list types
	 * always show the collapsed arrow.
	 */
	public boolean isViewExpand(int position) {
		return lvh.getListView() instanceof NLSlideExpandableListView ? ((NLSlideExpandableListView) lvh
				.getListView()).isViewExpand(position) : false;
	}

	@Override
	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int paramInt, long paramLong) {
	}

	@Override
	public void onActionClick(View itemView, View clickedView, int position) {

	}

	@Override
	public void setItemView(View view, int position) {
		// Caches the looked-up views in the row's tag so a recycled row skips the findViewById
		// calls.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.mListView = (ListView) view.findViewById(R.id.listview);
			holder.tv_grade_name = (TextView) view
					.findViewById(R.id.tv_grade_name);
			holder.tv_type = (TextView) view
					.findViewById(R.id.tv_grade_subject);
			holder.tv_date = (TextView) view.findViewById(R.id.tv_grade_date);
			holder.tv_pingjun = (TextView) view
					.findViewById(R.id.tv_grade_pingjun);
			holder.tv_classAve = (TextView) view
					.findViewById(R.id.tv_grade_classave);
			holder.tv_title_classOrder = (TextView) view
					.findViewById(R.id.tv_title_classOrder);
			holder.tv_classOrder = (TextView) view
					.findViewById(R.id.tv_classOrder);
			holder.tv_no_data = (TextView) view.findViewById(R.id.tv_no_data);
			holder.iv_lastDivider = (ImageView) view
					.findViewById(R.id.iv_last_divider);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Shows the bottom divider only on the last record; with 3 records, positions 0 and 1 hide
		// it and position 2 shows it, and an empty page hides it.
		if (lvh.getPageData().getRecordCount() == 0
				|| position < lvh.getPageData().getRecordCount() - 1) {
			holder.iv_lastDivider.setVisibility(View.GONE);
		} else {
			holder.iv_lastDivider.setVisibility(View.VISIBLE);
		}
		GradeExam item = (GradeExam) lvh.getPageData().getList().get(position);
		holder.tv_grade_name.setText(item.getExamName());
		holder.tv_type.setText(item.getType());
		holder.tv_date.setText(item.getExamDate());
		// Looked up on every bind rather than cached in the holder.
		holder.ivFinish = (ImageView) view.findViewById(R.id.iv_list_item_state);
		// Exams graded by level show "--" in place of a numeric score.
		if (item.isLevelGrade()) {
			holder.tv_classAve.setText("--");
		} else {
			holder.tv_classAve.setText(String.valueOf(item.getPersonalGrade()));
		}

		// A class rank of 0 or below means no rank and shows "--"; 5 shows "5".
		if (item.classOrder < 1) {
			holder.tv_classOrder.setText("--");
		} else {
			holder.tv_classOrder.setText("" + item.classOrder);
		}

		if (isViewExpand(position)) {
			holder.ivFinish.setImageResource(R.drawable.lv_item_icon_bottom);
		} else {
			holder.ivFinish.setImageResource(R.drawable.lv_item_icon_up);
		}
		// Rebuilt on every bind, so a recycled row never keeps the previous exam's subject list.
		initGradeDetailList(holder, item);

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView addTime;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.grade_sticky_list_header, parent, false);
			addTime = (TextView) convertView.findViewById(R.id.tv_addTime);
			// The header's only variable view is stored directly as the tag, with no holder class.
			convertView.setTag(addTime);
		} else {
			addTime = (TextView) convertView.getTag();
		}

		GradeExam item = (GradeExam) lvh.getPageData().getList().get(position);
		// Shows the exam's year and month, matching the month grouping done by getHeaderId.
		addTime.setText(Tools.formatDate(item.getExamDate(), "yyyy-MM-dd",
				"yyyy年M月"));

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		GradeExam item = (GradeExam) lvh.getPageData().getList().get(position);
		// Any two exams in the same month get equal ids, so they fall under one sticky header.
		return getDayTime(item.getExamDate());
	}

	/**
	 * Returns the first day of the given date's month in milliseconds, at midnight because only
	 * the date is parsed.
	 */
	private long getDayTime(String day) {
		long timeInMillis;
		try {
			Date date = sdf.parse(day);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			timeInMillis = cal.getTimeInMillis();
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
			// Every unparseable date maps to -1, so all such exams share a single header.
			timeInMillis = -1;
		}
		return timeInMillis;
	}

	final class ViewHolder {
		public ImageView ivFinish;
		public ListView mListView;
		public TextView tv_grade_name;// 考试名称
		public TextView tv_type;// 考试类型
		public TextView tv_date;// 考试时间
		public TextView tv_pingjun;// 平均成绩
		public TextView tv_classAve;// 个人成绩
		public TextView tv_classOrder;// 班级排名数据
		public TextView tv_title_classOrder;// 班级排名标题
		public TextView tv_no_data;// 无数据提示
		public ImageView iv_lastDivider;// 最后一条分割线
	}

	/**
	 * Shows the nested subject list when the exam has details, and the no-data text otherwise.
	 */
	private void initGradeDetailList(ViewHolder holder, GradeExam mGradeExam) {
		if (mGradeExam.detailList.size() > 0) {
			holder.mListView.setVisibility(View.VISIBLE);
			holder.tv_no_data.setVisibility(View.GONE);
			Listener Listener = new Listener();
			ListViewHelper lvh = new ListViewHelper(activity,
					R.layout.grade_sticky_list_parent_item_detail,
					holder.mListView, Listener);
			// Both fields are set before bindData so that the Listener's getPageData and
			// setItemView have the exam and helper to read.
			Listener.mGradeExam = mGradeExam;
			Listener.lvh = lvh;
			lvh.setDivider(false);
			// Likely sizes the nested list to its children so it can sit inside the outer list
			// row.
			lvh.isBasedOnChildren = true;
			lvh.bindData(false);
		} else {
			holder.mListView.setVisibility(View.GONE);
			holder.tv_no_data.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Feeds one exam's subject results to a nested list; one instance is created per bound exam
	 * row.
	 */
	class Listener implements ListViewListener {
		public GradeExam mGradeExam;
		public ListViewHelper lvh;

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			// Ignores pageSize and pageNum and returns the whole detailList as a single page.
			PageData mPageData = new PageData();

			mPageData.setList(mGradeExam.detailList);
			return mPageData;
		}

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
				int paramInt, long paramLong) {

		}

		@Override
		public void setItemView(View view, int position) {
			// Casts to Listener's own ViewHolder, which shadows the outer class of the same name.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.tvSubjectName = (TextView) view
						.findViewById(R.id.tv_subject_name);
				holder.tvMyGrade = (TextView) view.findViewById(R.id.tv_my_grade);
				holder.tvClassAve = (TextView) view
						.findViewById(R.id.tv_class_avg);
				holder.tvClassOrder = (TextView) view
						.findViewById(R.id.tv_class_order);
				holder.ivClassOrderState = (ImageView) view
						.findViewById(R.id.iv_class_order_state);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			GradeStatItem item = (GradeStatItem) lvh.getPageDataItem(position);

			holder.tvSubjectName.setText(item.getSubjectName());
			holder.tvMyGrade.setText(String.valueOf(item.getGrade()));
			holder.tvClassAve.setText(String.valueOf(item.getClassAvgGrade()));
			// seqStr is the rank already formatted as text, shown as given.
			holder.tvClassOrder.setText(item.seqStr);

			// Rank trend: -1 shows the down arrow, 1 the up arrow, and any other value hides the
			// icon.
			if (item.classOrderstate == -1) {
				holder.ivClassOrderState.setVisibility(View.VISIBLE);
				holder.ivClassOrderState.setImageResource(R.drawable.grade_item_down);
			} else if (item.classOrderstate == 1) {
				holder.ivClassOrderState.setVisibility(View.VISIBLE);
				holder.ivClassOrderState.setImageResource(R.drawable.grade_item_up);
			} else {
				holder.ivClassOrderState.setVisibility(View.GONE);
			}
		}

		final class ViewHolder {
			public TextView tvSubjectName;
			public TextView tvMyGrade;
			public TextView tvClassAve;
			public TextView tvClassOrder;
			public ImageView ivClassOrderState;
		}
	}
}
