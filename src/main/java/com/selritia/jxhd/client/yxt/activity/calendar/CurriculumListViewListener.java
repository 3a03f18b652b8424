/*
 * Supplies the rows of one day's timetable to a ListViewHelper. The day's PageData is given once
 * at construction and returned whole for any page request, so paging is off. setItemView fills
 * each recycled row from a LessonTime, with one layout for teacher-week lessons and another
 * showing teacher details. In the latter, a tap on the teacher's face opens that teacher's member
 * page.
 */
package com.selritia.jxhd.client.yxt.activity.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.member.MemberDetailActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class CurriculumListViewListener implements ListViewListener
{
	public Activity activity;
	public PageData page;
	public long userId;
	public boolean isSort = false;
	public ListViewHelper lvHelp;

	public CurriculumListViewListener(Activity activity, PageData page)
	{
		this.activity = activity;
		this.page = page;
		// The current user's id is read once here and used to mark lessons taught by that user.
		this.userId = UserInfoService.UserInfo_2.getUserId();
	}

	@Override
	public PageData getPageData(int pageSize, int pageNum)
	{
		// 关闭分页
		return page;
	}

	@Override
	public void setItemView(View view, int position)
	{
		// The holder cached in the row's tag saves findViewById calls when rows are reused.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null)
		{
			holder = new ViewHolder();
			holder.rlContent = (RelativeLayout) view.findViewById(R.id.rl_content);
			holder.rlTime = (RelativeLayout) view.findViewById(R.id.rl_courseTime);
			holder.rlTeacher = (RelativeLayout) view.findViewById(R.id.rl_teacher);
			holder.rlClassName = (RelativeLayout) view.findViewById(R.id.rl_className);
			holder.rlCourseName = (RelativeLayout) view.findViewById(R.id.rl_courseName);
			holder.ivFace = (ImageView) view.findViewById(R.id.iv_face);
			holder.ivMarker = (ImageView) view.findViewById(R.id.iv_marker);
			holder.tvSequence = (TextView) view.findViewById(R.id.tv_sequence);
			holder.tvName = (TextView) view.findViewById(R.id.tv_name);
			holder.tvTime = (TextView) view.findViewById(R.id.tv_courseTime);
			holder.tvTeacher = (TextView) view.findViewById(R.id.tv_teacher);
			holder.tvClassName = (TextView) view.findViewById(R.id.tv_className);
			holder.tvCourseName = (TextView) view.findViewById(R.id.tv_courseName);
			view.setTag(holder);
		}
		else
			holder = (ViewHolder) view.getTag();
		final LessonTime item = (LessonTime) lvHelp.getPageDataItem(position);

		// Row numbers start at 1, so position 0 shows "1".
		holder.tvSequence.setText("" + (position + 1));
		// A slot with no lesson name keeps only its number; content, face and marker are hidden.
		if (TextUtils.isEmpty(item.getName()))
		{
			holder.rlContent.setVisibility(View.GONE);
			holder.ivFace.setVisibility(View.GONE);
			holder.ivMarker.setVisibility(View.GONE);
		}
		else
		{
			// Recycled rows may still show text from an earlier lesson, so all fields are cleared
			// first.
			reset(holder);
			holder.rlContent.setVisibility(View.VISIBLE);
			holder.tvTime.setText(item.getTime());
			// Teacher-week rows put the class in the main name line and the lesson in the course
			// line, and hide teacher, class, face and marker.
			if (item.isTeacherWeekLesson)
			{
				holder.tvName.setText(item.getClassName());				
				holder.tvCourseName.setText(item.getName());
				holder.rlTeacher.setVisibility(View.GONE);
				holder.rlClassName.setVisibility(View.GONE);
				holder.ivFace.setVisibility(View.GONE);
				holder.ivMarker.setVisibility(View.GONE);
			}
			else
			{
				holder.tvName.setText(item.getName());
				holder.tvTeacher.setText(item.getTeacherName());
				holder.tvClassName.setText(item.getClassName());
				holder.rlCourseName.setVisibility(View.GONE);
				// Marks only the lessons whose teacher id equals the current user's id.
				if (item.getTeacherId() == userId)
					holder.ivMarker.setVisibility(View.VISIBLE);
				else
					holder.ivMarker.setVisibility(View.GONE);
				holder.ivFace.setVisibility(View.VISIBLE);
				AsyncImageLoader.loadDrawableSuitableImage(holder.ivFace, item.teacherFace);
				holder.ivFace.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Builds a Member from the lesson's teacher fields and asks the detail
						// page to fetch the full user info.
						Member mMember = new Member();
						mMember.setId(item.getTeacherId());
						mMember.setUsername(item.getTeacherName());
						mMember.setImgUrl(item.teacherFace);
						Bundle mBundle = new Bundle();
						mBundle.putBoolean("isNeedToGetUserInfo", true);
						mBundle.putSerializable("member", mMember);
						Utils.startActivity(activity, MemberDetailActivity.class, mBundle);
					}
				});

				// The class row is shown only to a teacher user, and only when Tools.isEmpty
				// reports the class name view as not empty.
				if (UserInfoService.isTeacher() && !Tools.isEmpty(holder.tvClassName))
					holder.rlClassName.setVisibility(View.VISIBLE);
				else
					holder.rlClassName.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tapping a row itself does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}

	public final class ViewHolder
	{
		public RelativeLayout rlContent;
		public RelativeLayout rlTime;
		public RelativeLayout rlTeacher;
		public RelativeLayout rlClassName;
		public RelativeLayout rlCourseName;
		public ImageView ivFace;
		public ImageView ivMarker;
		public TextView tvSequence;
		public TextView tvName;
		public TextView tvTime;
		public TextView tvTeacher;
		public TextView tvClassName;
		public TextView tvCourseName;
	}

	/**
	 * Clears only the text views; visibility is set again by setItemView for each row.
	 */
	public void reset(ViewHolder holder)
	{
		holder.tvName.setText("");
		holder.tvTime.setText("");
		holder.tvTeacher.setText("");
		holder.tvClassName.setText("");
		holder.tvCourseName.setText("");
	}
}
