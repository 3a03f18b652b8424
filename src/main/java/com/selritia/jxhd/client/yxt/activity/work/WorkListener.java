/*
 * Supplies rows, sticky day headers and click handling for a homework list that two kinds of
 * screen share. On WorkViewParentActivity the query is filtered by the subject chosen in the
 * topbar dropdown; on any other activity it is filtered by values read from the intent extras.
 * Rows show the teacher name, title, content and attachment icons, plus finished and unfinished
 * counts for teachers. Headers group rows by the day of their start time. The owner must assign
 * mListViewHelper before the list calls back, because every view method reads its current page.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.user.Subject;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WorkListener implements StickyListViewListener {
	/**
	 * Public and never assigned in this class; the owner sets it after creating the
	 * ListViewHelper.
	 */
	public ListViewHelper mListViewHelper;
	private Activity activity;
	private WorkService service = new WorkService();
	/**
	 * Parses only a day; getDayTime uses it to key the headers.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private LayoutInflater inflater;

	public WorkListener(Activity activity) {
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
	}

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		PageData mPageData;
		if (activity instanceof WorkViewParentActivity) {
			WorkData mWorkData = null;
			WorkViewParentActivity mWorkViewParentActivity = (WorkViewParentActivity) activity;
			final Subject mSubject = mWorkViewParentActivity.mNLTopbarDropdownDialog.getValue();
			// A null subject, or subject id 0, passes a null filter, so the list is not limited to
			// one subject.
			if (mSubject != null && mSubject.getSubjectId() != 0) {
				mWorkData = new WorkData();
				mWorkData.setSubjectId(mSubject.getSubjectId());
			}
			mPageData = service.getList(pageSize, pageNum, true, mWorkData);
			// The dropdown label is updated through runOnUiThread because it touches a view.
			Utils.runOnUiThread(new Runnable() {
				public void run() {
					TextView tvSpinner = (TextView) activity.findViewById(R.id.tv_spinner);
					if (tvSpinner != null && mSubject != null)
						tvSpinner.setText(mSubject.getSubjectName());
				}
			});
		} else {
			Bundle mBundle = activity.getIntent().getExtras();
			WorkData workData = new WorkData();
			// Without extras, the filter is an empty WorkData.
			if (mBundle != null) {
				// "subjectId" must hold a numeric string, because Long.valueOf throws
				// NumberFormatException for null or non-numeric text.
				workData.setSubjectId(Long.valueOf(mBundle.getString("subjectId")));
				workData.setStartTime(mBundle.getString("timeFrom"));
				workData.setEndTime(mBundle.getString("timeTo"));
				workData.setWorkName(mBundle.getString("tskName"));
				workData.setWorkType(mBundle.getString("type"));
				workData.setWorkState(mBundle.getString("state"));
			}
			mPageData = service.getList(pageSize, pageNum, true, workData);
		}
		return mPageData;
	}

	@Override
	public void setItemView(View view, int position) {
		
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvTeacherName = (TextView) view.findViewById(R.id.tv_teacherName);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
			viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_content);
			viewHolder.tvFinish = (TextView) view.findViewById(R.id.tv_finish);
			viewHolder.tvNoFinish = (TextView) view.findViewById(R.id.tv_no_finish);
			viewHolder.ivImage = (ImageView) view.findViewById(R.id.iv_image);
			viewHolder.ivSound = (ImageView) view.findViewById(R.id.iv_sound);
			viewHolder.llButtom = view.findViewById(R.id.ll_bottom);
			viewHolder.llFinish = view.findViewById(R.id.ll_finish);
			viewHolder.llNoFinish = view.findViewById(R.id.ll_no_finish);
			view.setTag(viewHolder);
			holder = viewHolder;
		} else {
			holder = (ViewHolder) view.getTag();
		}
		WorkData item = getWorkData(position);

		// Set by any reason to show the bottom bar: a sound attachment, an image attachment, or a
		// teacher viewer.
		boolean isShowButtom = false;
		holder.tvTeacherName.setText(item.teacherName + activity.getString(R.string.teacher));
		holder.tvTitle.setText(item.getWorkName());
		holder.tvContent.setText(item.getContent());
		// Attachment type 1 shows the sound icon and type 2 shows the image icon.
		if (item.haveWorkAccessoryByType(1)) {
			isShowButtom = true;
			holder.ivSound.setVisibility(View.VISIBLE);
		} else
			holder.ivSound.setVisibility(View.GONE);
		if (item.haveWorkAccessoryByType(2)) {
			isShowButtom = true;
			holder.ivImage.setVisibility(View.VISIBLE);
		} else
			holder.ivImage.setVisibility(View.GONE);
		// Teachers see finished and unfinished counts; other users have both count groups hidden.
		if (UserInfoService.isTeacher()) {
			isShowButtom = true;
			holder.tvFinish.setText(item.finished + "");
			holder.tvNoFinish.setText(item.unfinished + "");
		} else {
			holder.llFinish.setVisibility(View.GONE);
			holder.llNoFinish.setVisibility(View.GONE);
		}
		// For example, a non-teacher viewing a homework with no attachments gets the bottom bar
		// hidden; a teacher always gets it shown.
		if (isShowButtom)
			holder.llButtom.setVisibility(View.VISIBLE);
		else
			holder.llButtom.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WorkData item = getWorkData(position);
		Bundle bundle = new Bundle();
		bundle.putSerializable("homework", item);
		// The parent screen opens the parent item view and any other screen opens the grading
		// view, both receiving the homework under "homework".
		Utils.startActivity(activity, activity instanceof WorkViewParentActivity ? HomeWorkParentItemActivity.class : HomeWorkGradeActivity.class, bundle);
	}

	private WorkData getWorkData(int position) {
		WorkData item;
		// Any failure to read the row, such as a position past the list end, is logged and
		// replaced by an empty WorkData, so the row binds default values.
		try {
			item = (WorkData) mListViewHelper.getPageData().getList().get(position);
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
			item = new WorkData();
		}
		return item;
	}

	private long getDayTime(String day) {
		// Stays -1 when parsing fails, so every unparseable start time falls under one shared
		// header.
		long position = -1;
		try {
			// parse reads from the start of the text and ignores anything after the day, so start
			// times that include a time of day still group by date only. The result is local
			// midnight of that day.
			Date date = sdf.parse(day);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			position = cal.getTimeInMillis();
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}
		return position;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_add_time, parent, false);
			// 20 dp of padding on every side, converted to pixels.
			convertView.setPadding(Tools.dip2px(20), Tools.dip2px(20), Tools.dip2px(20), Tools.dip2px(20));
			TextView tvAddTime = (TextView) convertView.findViewById(R.id.tv_addTime);
			// The tag holds the header's TextView, so a reused header skips the lookup.
			convertView.setTag(tvAddTime);
		}
		TextView addTime = (TextView) convertView.getTag();
		WorkData item = (WorkData) mListViewHelper.getPageData().getList().get(position);
		// The header text comes from timeFormat, while the grouping comes from getStartTime in
		// getHeaderId.
		addTime.setText(item.timeFormat);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		WorkData item = (WorkData) mListViewHelper.getPageData().getList().get(position);
		// Rows whose start times fall on the same day return the same millisecond value, so they
		// share one sticky header.
		return getDayTime(item.getStartTime());
	}

	public final class ViewHolder {
		public TextView tvTeacherName;
		public TextView tvTitle;
		public TextView tvContent;
		public TextView tvFinish;
		public TextView tvNoFinish;
		public ImageView ivImage;
		public ImageView ivSound;
		public View llButtom;
		public View llFinish;// 已提交
		public View llNoFinish;// 未提交

	}
}
