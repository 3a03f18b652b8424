/*
 * Shows a paged list of leave records for the current class, filtered by a date range that the
 * user can change through a dialog. initData gives a ListViewHelper the inner Listener, which
 * loads each page from LessonService, fills each row and opens the detail screen on a click. The
 * range is kept in searchStartTime and searchEndTime: getPageData fills them with a default window
 * on first use, and the date dialog overwrites them before it asks the helper to refresh. The add
 * screen and the detail screen are both started with request code 1, so a successful return from
 * either one reloads the list.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LeaveRecord;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.ykt.R;

import java.util.HashMap;

/**
 * @Description: 全部请假记录
 */
public class LeaveRecordListActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set once in initData; the Listener and onActivityResult both read it, so they rely on
	 * onCreate having run.
	 */
	private ListViewHelper lvHelperNotApproval;
	private LessonService service = new LessonService();
	private Dialog mDialog;
	private EditText etSearchStartTime;
	private EditText etSearchEndTime;
	private String searchStartTime;
	private String searchEndTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}
	
	private void initView(){
		setContentView(R.layout.lesson_leave_list);
		mNLTopbar.showMoreBtn(R.layout.lesson_leave_more_pop, null);
	}
	
	private void initData(){
		lvHelperNotApproval = new ListViewHelper(this, R.layout.lesson_leave_list_item,
				(ListView) findViewById(R.id.lv_lesson_not_approval), new Listener());
		lvHelperNotApproval.bindData();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rl_add){
			Utils.startActivityForResult(this, LeaveRecordAddActivity.class, 1);
		}else if(v.getId() == R.id.rl_choiceDate){
			showDateDialog();
		}
	}
	
	/**
	 * 选择日期区间对话框
	 */
	public void showDateDialog(){
		// The dialog and its two date fields are built only on the first call and reused after
		// that, so the fields keep the last dates entered. checkValid reads these fields and so
		// needs this method to have run at least once.
		if(mDialog != null){
			mDialog.show();
		}else{
			mDialog = Tools.getDialog(this, R.layout.pop_confirem_date, new Runnable() {
				@Override
				public void run() {
					// Valid input is widened to whole days, with the start at 00:00:00 and the end
					// at 23:59:59. Picking the same day for both therefore still covers that full
					// day.
					if (checkValid()) {
						searchStartTime = Tools.getText(etSearchStartTime) + " 00:00:00";
						searchEndTime = Tools.getText(etSearchEndTime) + " 23:59:59";
						lvHelperNotApproval.refreshData();
					} else {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("title", "提示");
						map.put("btn_yes", "确定");
						map.put("btn_no", "取消");
						// The message is chosen by checking the start field first and then the end
						// field. The order of the dates is blamed only when both fields have text.
						map.put("content", TextUtils.isEmpty(etSearchStartTime.getText().toString().trim()) ? "请选择开始时间"
								: TextUtils.isEmpty(etSearchEndTime.getText().toString().trim()) ? "请选择结束时间"
								: "结束时间比开始时间早，请重新选择");
						// Confirming the notice calls showDateDialog again, which now just shows
						// the cached dialog with the entered text still in place.
						Tools.confiremDialog(LeaveRecordListActivity.this, new Runnable() {
							@Override
							public void run() {
								showDateDialog();
							}
						}, null, map);
					}
				}
			}, null);
			
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_layout, null);
			etSearchStartTime = (EditText) textEntryView.findViewById(R.id.et_startTime);
			etSearchEndTime = (EditText) textEntryView.findViewById(R.id.etEndTime);
			// Pre-fills the fields from the range in use, cut down to its yyyy-MM-dd part.
			etSearchStartTime.setText(Tools.formatDate(searchStartTime, "yyyy-MM-dd"));
			etSearchEndTime.setText(Tools.formatDate(searchEndTime, "yyyy-MM-dd"));
			Utils.initSearchDate(this, etSearchStartTime, etSearchEndTime);
			LinearLayout ll = (LinearLayout) mDialog.findViewById(R.id.ll_content);
			ll.addView(textEntryView);
			TextView tContent = (TextView) mDialog.findViewById(R.id.tv_title);
			tContent.setText("查询的日期范围");
			mDialog.show();
		}
	}
	
	public boolean checkValid() {
		if (!Tools.isEmpty(etSearchStartTime, "请选择开始时间")
				&& !Tools.isEmpty(etSearchEndTime, "请选择结束时间")) {
			// Both dates get the same 00:00:00 suffix, so only the days are compared. Equal days
			// give a result that is not above zero and pass; an end day before the start day fails
			// and puts an error on the end field.
			if (DatePickerUtils.compareStrDate(etSearchStartTime.getText().toString().trim() + " 00:00:00",
					etSearchEndTime.getText().toString().trim() + " 00:00:00") > 0) {
				etSearchEndTime.setError("结束时间应该比开始时间晚");
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is shared by the add and detail screens, so a RESULT_OK from either one
		// starts a pull-to-refresh reload.
		if(requestCode == 1 && resultCode == RESULT_OK){
			if(lvHelperNotApproval != null){
				lvHelperNotApproval.showPullToRefresh(false);
			}
		}
	}
	
	class Listener implements ListViewListener {
		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
			// The clicked position indexes directly into the list of the page the helper has
			// loaded, and only the record's id is passed on to the detail screen.
			long leaveRecordId = ((LeaveRecord) lvHelperNotApproval.getPageData().getList().get(paramInt)).getId();
			Bundle extras = new Bundle();
			extras.putSerializable("leaveRecordId", leaveRecordId);
			Utils.startActivityForResult(LeaveRecordListActivity.this, LeaveRecordInfoActivity.class, extras, 1);
		}

		@Override
		public void setItemView(View view, int position) {
			// Leaves the row untouched when no page is loaded or the page list is empty.
			if (lvHelperNotApproval.getPageData() == null || lvHelperNotApproval.getPageData().getList().size() < 1) { // 如果信息没有，只返回
				return;
			}
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			LeaveRecord leaveRecord= (LeaveRecord) lvHelperNotApproval.getPageData().getList().get(position);
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.iv_face = (ImageView) view.findViewById(R.id.iv_face);
				viewHolder.tv_stuName = (TextView) view.findViewById(R.id.tv_lessson_leave_list_stuname);
				viewHolder.tv_imxxxx = (TextView) view.findViewById(R.id.tv_lesson_leave_list_imxxxx);
				viewHolder.tv_leaveType = (TextView) view.findViewById(R.id.tv_lessson_leave_list_leavetype);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// Rows are reused, so the face and texts are cleared first; this keeps a previous
			// record's values from showing while the new image loads.
			resetItem(viewHolder);
			view.setTag(viewHolder);
			AsyncImageLoader.loadDrawableSuitableImage(viewHolder.iv_face, leaveRecord.getStuImageUrl());
			viewHolder.tv_stuName.setText(leaveRecord.getStuName());
			viewHolder.tv_leaveType.setText(leaveRecord.getLeaveTypeName());
			viewHolder.tv_imxxxx.setText(leaveRecord.getImplementaionName());
		}

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			// A default is set only while no range has been chosen: from the server date minus 6
			// days at 00:00:00 to the server date plus 6 days at 23:59:59, a window of 13 days.
			// The split keeps only the text before the first space, dropping any time part the
			// helpers return.
			if(TextUtils.isEmpty(searchStartTime)){
				String whichDay = Tools.getServerDate();
				String fromDate = Tools.getSpecifiedDayBefore(whichDay, "yyyy-MM-dd",6);
				String endDate = Tools.getSpecifiedDayAfter(whichDay, "yyyy-MM-dd",6);
				searchStartTime = fromDate.split(" ")[0] + " 00:00:00";
				searchEndTime = endDate.split(" ")[0] + " 23:59:59";
			}
			// Every page request is scoped to UserInfoService.CurrentClassId and uses the range
			// held in the two fields.
			return service.getLeaveList(pageSize, pageNum, searchStartTime,
					searchEndTime, 2, 
					UserInfoService.CurrentClassId, 0L, -1, -1, -1);
		}
		
		private void resetItem(ViewHolder viewHolder) {
			viewHolder.iv_face.setImageBitmap(null);
			viewHolder.tv_stuName.setText(null);
			viewHolder.tv_imxxxx.setText(null);
			viewHolder.tv_leaveType.setText(null);
		}
	}
	
	class ViewHolder {
		ImageView iv_face;
		TextView tv_stuName;
		TextView tv_imxxxx;
		TextView tv_leaveType;
		TextView tv_startTime;
		TextView tv_endTime;
		TextView tv_status;
	}
}
