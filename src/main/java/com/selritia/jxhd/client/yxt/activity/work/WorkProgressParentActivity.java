/*
 * Shows a parent's paged list of homework progress entries, grouped under sticky date headers, and
 * opens the progress-setting screen for a tapped entry. onCreate sets the layout, then builds a
 * ListViewHelper whose Listener fetches pages from WorkService, binds each row, and maps each row
 * to a header by the day of its start time. Every Listener callback reads rows through
 * lvhTaskCheck.getPageData(), so the helper must exist before the list asks for items. When the
 * setting screen returns RESULT_OK for request code 1, the list is reloaded from the server.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.homework.HomeworkProgress;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 作业进度表
 * 
 */
public class WorkProgressParentActivity extends BaseActivity {

	private WorkService service = new WorkService();
	private ListViewHelper lvhTaskCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// initView must run first, because the ListView passed to the helper is looked up in the
		// layout that initView sets.
		initWorkList();
	}

	private void initView() {
		setContentView(R.layout.work_list);
		mNLTopbar.setTitle("作业进度表");
	}

	private void initWorkList() {
		Listener listener = new Listener();
		lvhTaskCheck = new ListViewHelper(
				this,
				R.layout.work_progress_parent_sticky_list_item,
				(ListView) findViewById(R.id.listview), listener);
		lvhTaskCheck.bindData();
	}

	class Listener implements StickyListViewListener {
		private LayoutInflater inflater = getLayoutInflater();
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		@Override
		public final PageData getPageData(int pageSize, int pageNum) {
			PageData pageData = service.getWorkProgressListForParent(pageSize,
					pageNum);
			return pageData;
		}

		@Override
		public void setItemView(View v, int position) {
			// Row views are recycled, so the holder is cached in the view's tag and the child
			// lookups run once per view, not once per bind.
			ViewHolder holder = ((ViewHolder) v.getTag());
			if (holder == null) {
				holder = new ViewHolder();
				holder.tvWorkName = (TextView) v
						.findViewById(R.id.tv_work_item_content);
				holder.tvTeacherName = (TextView) v
						.findViewById(R.id.tv_teacher_name);
				holder.tvState = (TextView) v.findViewById(R.id.tv_state);
				holder.image = (ImageView) v.findViewById(R.id.iv_work);
				holder.divide = v.findViewById(R.id.divider);
				v.setTag(holder);
			} else
				holder = (ViewHolder) v.getTag();
			WorkData t = (WorkData) lvhTaskCheck.getPageData().getList()
					.get(position);
			holder.tvWorkName.setText(t.getSubjectName());
			holder.tvTeacherName.setText(t.teacherName);
			holder.image.setImageResource(t.getSubIcon());
			// Compares against the total record count, not the loaded list size, so only the row
			// for the last record shows the divider; e.g. with 10 records, only position 9 shows
			// it.
			if (position >= lvhTaskCheck.getPageData().getRecordCount() - 1) {
				holder.divide.setVisibility(View.VISIBLE);
			} else {
				holder.divide.setVisibility(View.GONE);
			}

			HomeworkProgress.setTextViewState(t.completeRate, holder.tvState);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			WorkData t = (WorkData) lvhTaskCheck.getPageData().getList()
					.get(position);
			Bundle bundle = new Bundle();
			// The whole WorkData travels under "homework", the key the setting screen reads;
			// request code 1 must match the check in onActivityResult.
			bundle.putSerializable("homework", t);
			Utils.startActivityForResult(WorkProgressParentActivity.this,
					WorkProgressParentSetProgressActivity.class, bundle, 1);
		}

		/**
		 * Parses the leading yyyy-MM-dd of the text into local-midnight milliseconds; if parsing
		 * throws, it logs and returns -1, so every row with an unparsable date lands in one header
		 * group.
		 */
		private long getDayTime(String day) {
			/* Date转换成Calendar */
			Date date;
			long dateTime = -1;
			try {
				date = sdf.parse(day);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				dateTime = calendar.getTimeInMillis();
			} catch (Exception e) {
				Tools.printStackTrace(WorkProgressParentActivity.this, e);
			}
			return dateTime;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.work_teacher_sticky_list_item_header,
						parent, false);
				// The tag holds the date TextView itself rather than a holder object, and the cast
				// below relies on that.
				convertView.setTag(convertView
						.findViewById(R.id.tv_addTime));
			}
			TextView tv_addTime = (TextView) convertView.getTag();
			WorkData t = (WorkData) lvhTaskCheck.getPageData().getList()
					.get(position);
			tv_addTime.setText(Tools.formatDateToMD(t.getStartTime()));
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			WorkData t = (WorkData) lvhTaskCheck.getPageData().getList()
					.get(position);
			// Rows whose start times fall on the same day get the same id, so the sticky list
			// shows a single header above them.
			return getDayTime(t.getStartTime());
		}

		public final class ViewHolder {
			public TextView tvWorkName;
			public TextView tvTeacherName;
			public TextView tvState;
			public ImageView image;
			public View divide;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only on RESULT_OK, which the setting screen sets after a successful submit; a
		// cancelled or failed edit leaves the list as it is.
		if (requestCode == 1 && resultCode == this.RESULT_OK) {
			try {
				lvhTaskCheck.refreshData(true);
			} catch (Exception e) {
				Tools.printStackTrace(WorkProgressParentActivity.this, e);
			}

		}
	}
}
