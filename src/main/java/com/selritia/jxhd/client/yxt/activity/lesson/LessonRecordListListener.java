/*
 * Supplies data and row views for a paged list of lesson records shown through ListViewHelper.
 * getPageData picks one of four LessonService queries by role (teacher or not) and by type (101
 * for attendance, anything else for performance). setItemView binds each row from the helper's
 * current page. onItemClick opens LessonRecordInfoActivity for a result. lvHelp is public and must
 * be set by the owner before rows are bound or clicked, since both read the page list from it.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonRecord;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class LessonRecordListListener implements ListViewListener
{
	/**
	 * Assigned by the owner after construction; setItemView and onItemClick dereference it.
	 */
	public ListViewHelper lvHelp;
	public LessonService service;

	public SharedPreferences sharePref;
	public Activity activity;
	public LessonTime mLessonTime;

	/**
	 * 101 selects the attendance queries and labels; any other value uses the performance ones.
	 */
	public int type;
	
	public LessonRecordListListener(Activity activity, LessonService service,
			LessonTime mLessonTime, int type)
	{
		this.activity = activity;
		this.service = service;
		this.mLessonTime = mLessonTime;
		this.type = type;
		
		sharePref = activity.getSharedPreferences("LessonRecord", Context.MODE_PRIVATE);
	}
	
	@Override
	public PageData getPageData(int fetchCount, int pageIndex)
	{
		PageData pd = new PageData();
		
		if (!UserInfoService.isTeacher())
		{
			// Non-teachers with no start time get a seven-day window: for server date D, the start
			// is six days before D at 00:00:00 and the end is D at 23:59:59. The window is stored
			// in mLessonTime, so later pages reuse it.
			if (TextUtils.isEmpty(mLessonTime.getStartTime()))
			{
				String time = Tools.getServerDate();
				String timeBefore = Tools.getSpecifiedDayBefore(time, "yyyy-MM-dd", 6);
				// split(" ")[0] keeps only the date part in case the value also carries a time.
				mLessonTime.setStartTime(timeBefore.split(" ")[0] + " 00:00:00");
				mLessonTime.setEndTime(time.split(" ")[0] + " 23:59:59");
			}
			
			if (type == 101)
			{
				// Non-teacher queries filter by the time window and the current class and child.
				pd = service.getAttendanceListByStartEndTime(fetchCount, pageIndex, 
						mLessonTime.getStartTime(), mLessonTime.getEndTime(), 
						2, UserInfoService.CurrentClassId, UserInfoService.CurrentChildrenId);
			}
			else
			{
				pd = service.getPerformanceListByStartEndTime(fetchCount, pageIndex, 
						mLessonTime.getStartTime(), mLessonTime.getEndTime(), 
						2, UserInfoService.CurrentClassId, UserInfoService.CurrentChildrenId, -1);
			}
		}
		else
		{
			if (type == 101)
			{
				// Teacher queries filter by this lesson's id, its start time and its class.
				pd = service.getAttendanceListByLessonId(fetchCount, pageIndex, mLessonTime.getId(),
						mLessonTime.getStartTime(), 0L, -1, mLessonTime.getClassId());
			}
			else
			{
				pd = service.getPerformanceListByLessonId(fetchCount, pageIndex, mLessonTime.getId(),
						0L, mLessonTime.getStartTime(), -1, mLessonTime.getClassId());
			}
		}
		return pd;
	}
	
	@Override
	public void setItemView(View convertView, int position)
	{
		// The holder is cached in the row's tag, so findViewById runs only once per recycled row.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null)
		{
			holder = new ViewHolder();

			holder.tv_name = (TextView) convertView.findViewById(R.id.name);
			holder.tv_typeTitle = (TextView) convertView.findViewById(R.id.type_title);
			holder.tv_lessonTime = (TextView) convertView.findViewById(R.id.lesson_time);
			holder.tv_timeTitle = (TextView) convertView.findViewById(R.id.lesson_time_title);
			holder.tv_subjectName = (TextView)convertView.findViewById(R.id.subject_name);
			holder.tv_type = (TextView)convertView.findViewById(R.id.lesson_record_type);			
			holder.iv_face = (ImageView)convertView.findViewById(R.id.iv_face);
			holder.ll_add_time = (LinearLayout)convertView.findViewById(R.id.add_time);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		
		Object object = lvHelp.getPageData().getList().get(position);
		if (object != null)
		{
			LessonRecord item = (LessonRecord) object;
			// Stamps the list's type on each item before getRecordTypeName is called and before
			// the item goes to the detail screen, whose title depends on type.
			item.type = type;
			
			holder.tv_type.setText(item.getRecordTypeName());
			// Teachers see the student's name and face; other users see the recorder's.
			if (UserInfoService.isTeacher())
			{
				holder.tv_name.setText(item.studentName);
				AsyncImageLoader.loadDrawableSuitableImage(holder.iv_face, item.userFace);
			}
			else
			{
				holder.tv_name.setText(item.recoderName);
				AsyncImageLoader.loadDrawableSuitableImage(holder.iv_face, item.recorderFace);
			}
			
			// Attendance rows show the lesson time and class name; performance rows show the
			// record time and subject name. An empty label is hidden, which also resets recycled
			// rows.
			if (type == 101)
			{
				holder.tv_typeTitle.setText("考勤类型:");
				holder.tv_timeTitle.setText("课堂时间:");
				holder.tv_lessonTime.setText(Tools.formatDateNotSecond(item.lessonTime));
				if (!TextUtils.isEmpty(item.className))
				{
					holder.tv_subjectName.setText("【"+item.className+"】");
					holder.tv_subjectName.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.tv_subjectName.setVisibility(View.GONE);					
				}
			}
			else
			{
				holder.tv_typeTitle.setText("表现类型:");
				holder.tv_timeTitle.setText("记录时间:");
				holder.tv_lessonTime.setText(Tools.formatDateNotSecond(item.recodeTime));
				if (!TextUtils.isEmpty(item.subjectName))
				{
					holder.tv_subjectName.setText("【"+item.subjectName+"】");
					holder.tv_subjectName.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.tv_subjectName.setVisibility(View.GONE);					
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object object = lvHelp.getPageData().getList().get(position);
		if (object != null)
		{
			LessonRecord item = (LessonRecord) object;

			Bundle bundle = new Bundle();
			bundle.putSerializable("lessonRecord", item);
			// The record type is the request code, so the owner's onActivityResult can tell
			// attendance results from performance results.
			Utils.startActivityForResult(activity, LessonRecordInfoActivity.class, bundle, type);
		}
	}

	/**
	 * The views of one row, looked up once and stored in the row's tag.
	 */
	public final class ViewHolder
	{
		public TextView tv_name;
		public TextView tv_typeTitle;
		public TextView tv_lessonTime;
		public TextView tv_timeTitle;
		public TextView tv_type;
		public ImageView iv_face;
		public TextView tv_subjectName;
		public LinearLayout ll_add_time;
	}
}
