/*
 * Lists the lessons of a single day and lets the user pick another day. A ListViewHelper drives
 * the list through the inner listener: getPageData loads the day held in whichDay into
 * lessonTimes, and setItemView and onItemClick read that same list by row position. The top bar's
 * submit button opens a date picker dialog. Its confirm action stores the picked day in whichDay
 * and asks the helper to reload, so the next getPageData call fetches that day.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.service.CalendarService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.YMDPickerUtils;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 课程时间列表
 */
public class LessonTimeListActivity extends BaseActivity implements NLTopbar.OnSubmitListener{
	
	private ListViewHelper lvhTaskCheck;
	private ArrayList<LessonTime> lessonTimes;
	private CalendarService service = new CalendarService();
	/**
	 * Day sent to the service; it is empty until the first load, which replaces it with the
	 * server's date.
	 */
	private String whichDay = "";
	/**
	 * Last value returned by the picker, handed to the next picker when it is built; null until
	 * the first pick.
	 */
	private String date;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView( ) {
		super.setContentView(R.layout.lesson_lessontime_list);
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_date,this);
	}
	
	public void initData( ) {
		LessonTimeListener listener = new LessonTimeListener();
		lvhTaskCheck = new ListViewHelper(this,R.layout.lesson_lessontime_list_item, (ListView) findViewById(R.id.lesson_lt_lv), listener);
		lvhTaskCheck.bindData();
	}

	// 课程时间item项
	class LessonTimeListener implements ListViewListener {
		@Override
		public PageData getPageData(int whichPage, int pageSize) {
			PageData pageData = null;
			try {
				if (TextUtils.isEmpty(whichDay))
					whichDay = Tools.getServerDate();
				// Overwrites the shared list that rows and clicks index into, so row positions
				// refer to the most recent load.
				lessonTimes = service.getLessonTimeList(whichDay);
				pageData = new PageData();
				pageData.setList(lessonTimes);
				pageData.setRecordCount(lessonTimes.size());
			} catch (Exception ex) {
				Tools.printStackTrace(LessonTimeListActivity.this, ex);
				pageData = null;
			}
			return pageData;
		}

		@Override
		public void setItemView(View view, int position) {
			// The holder cached in the row's tag spares repeated findViewById calls when a row
			// view is reused; a fresh row gets one built and stored.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.tvLessonName = (TextView) view.findViewById(R.id.tv_lessonName);
				holder.tvIsTiaoKe = (TextView) view.findViewById(R.id.tv_istiaoke);
				holder.tvClassName = (TextView) view.findViewById(R.id.tv_lesson_className);
				holder.tvStartTime = (TextView) view.findViewById(R.id.tv_lessonStartTime);
				holder.tvEndTime = (TextView) view.findViewById(R.id.tv_lessonEndTime);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			LessonTime info = lessonTimes.get(position);
			holder.tvClassName.setText("【" + info.getClassName() + "】");
			holder.tvLessonName.setText(info.getName());
			
			holder.tvStartTime.setText(Tools.formatDateNotSecond(info.getStartTime()));
			holder.tvEndTime.setText(Tools.formatDateNotSecond(info.getEndTime()));
			int tiaoKeType = info.getTkType();
			// A recycled row may have had the label hidden by code 9, so it is shown again first.
			holder.tvIsTiaoKe.setVisibility(View.VISIBLE);
			// Codes 0, 1 and 2 show a red label naming the kind of lesson change (0xffff0000 is
			// opaque red in ARGB); code 9 hides the label; any other code leaves the label's text
			// and colour as they were.
			switch (tiaoKeType) {
			case 0:
				holder.tvIsTiaoKe.setText("调课：调成自习");
				holder.tvIsTiaoKe.setTextColor(0xffff0000);
				break;
			case 1:
				holder.tvIsTiaoKe.setText("调课：调换科目");
				holder.tvIsTiaoKe.setTextColor(0xffff0000);
				break;
			case 2:
				holder.tvIsTiaoKe.setText("调课：代课");
				holder.tvIsTiaoKe.setTextColor(0xffff0000);
				break;
			case 9:
				holder.tvIsTiaoKe.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Passes the tapped lesson to LessonRecordActivity as a serializable extra under the
			// key lessonTime.
			LessonTime selLesson = lessonTimes.get(position);
			Bundle bundle=new Bundle();
			bundle.putSerializable("lessonTime", selLesson);
			Utils.startActivity(LessonTimeListActivity.this, LessonRecordActivity.class, bundle);
		}
		public final class ViewHolder {
			TextView tvStartTime, tvEndTime, tvClassName, tvLessonName, tvIsTiaoKe;

		}

	}

	
	/**
	 *  右上角选择日期
	 */
	@Override
	public void TbSubmit() {
		final YMDPickerUtils startDatePickerUtils = new YMDPickerUtils(this,date);
		Dialog mDialog = Tools.getDialog(this, R.layout.pop_confirem_date,
				new Runnable() {
			@Override
			public void run() {
				date = startDatePickerUtils.dateChange();
				// Picking the day already shown skips the reload and only dismisses the progress
				// dialog; a new day is stored before refreshData is called, because getPageData
				// reads whichDay.
				if(whichDay.equals(date))
					Utils.dismissProgressDialog();
				else{
					whichDay=date;
					lvhTaskCheck.refreshData(true);
				}
			}
		}, null);

		LinearLayout contentLL = (LinearLayout) mDialog.findViewById(R.id.ll_content);
		contentLL.addView(startDatePickerUtils.crateDateTimePicker());
		TextView textView = (TextView) mDialog.findViewById(R.id.tv_title);
		textView.setText("请选择日期");
		
		mDialog.show();
	}
}
