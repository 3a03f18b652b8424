/*
 * Lists lesson records for one lesson time and gives the top bar an action that depends on the
 * user's role. initView chooses the LessonTime: teachers take it from the "lessonTime" extra, or
 * an empty one, and get a button that opens the student selector. Other users get an empty
 * LessonTime and a button that opens a date-range dialog. initPerformance builds the list helper
 * with a LessonRecordListListener given this same LessonTime object, so dates the dialog writes
 * into it land in the object the listener holds. Request code 102 ties the student selector to a
 * list refresh when it returns RESULT_OK.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.SystemUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.ykt.R;

import java.util.HashMap;

/**
 * @Description: 课程记录模块
 */
public class LessonRecordActivity extends BaseActivity implements NLTopbar.OnSubmitListener{
	private ListViewHelper attendanceLvh;
	private ListViewHelper performanceLvh;
	private LessonService service = new LessonService();
	private Dialog mDialog;
	private EditText etSearchStartTime;
	private EditText etSearchEndTime;
	private LessonTime mLessonTime;
	private SystemUtils systemUtils = new SystemUtils(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initPerformance();
	}
	
	private void initView(){
		setContentView(R.layout.lesson_record_main);
		Bundle extras = getIntent().getExtras();
		// A teacher who arrives without extras still gets a non-null LessonTime, so the dialog and
		// the listener always have an object to read and write.
		if(UserInfoService.isTeacher()){ // 老师进入时使用传入的课时信息
			if(extras != null){
				mLessonTime = (LessonTime) extras.getSerializable("lessonTime");
			}else{
				mLessonTime = new LessonTime();
			}
			mNLTopbar.setSubmitListener(R.drawable.btn_write_out, this);
			// 记录课堂考勤或课堂表现（LessonRecordAddActivity，带上本节课的 lessonTime）
			mNLTopbar.setSubmitListener("记录", new NLTopbar.OnSubmitListener() {
				public void TbSubmit() {
					systemUtils.showAddLessonDialog();
				}
			});
		}else{
			mLessonTime = new LessonTime();
			mNLTopbar.setSubmitListener(R.drawable.btn_tb_date, this);
		}
	}
	
	private void initPerformance(){
		// The listener and the helper refer to each other. The listener is created first, the
		// helper is built around it, and lvHelp is set before bindData so the listener can reach
		// the helper once loading starts.
		LessonRecordListListener listener = new LessonRecordListListener(LessonRecordActivity.this,
				service, mLessonTime, 102);
		this.performanceLvh = new ListViewHelper(this,
				R.layout.lesson_recond_list_item, (ListView) this
						.findViewById(R.id.listview), listener);
		listener.lvHelp = this.performanceLvh;
		this.performanceLvh.bindData();
	}
	
	
	/**
	 * 选择日期
	 */
	public void showDateDialog(){
		// Built once and then reused, like the dialog in the leave list. Its fields start from
		// mLessonTime's current range, cut down to yyyy-MM-dd.
		if(mDialog != null){
			mDialog.show();
		}else{
			mDialog = Tools.getDialog(this, R.layout.pop_confirem_date, new Runnable() {
				@Override
				public void run() {
					if (canSumt()) {
						// The widened range is written into mLessonTime itself rather than into
						// separate fields, and then the list helper is refreshed. Equal start and
						// end days give 00:00:00 to 23:59:59 of that day.
						mLessonTime.setStartTime(etSearchStartTime.getText().toString().trim() + " 00:00:00");
						mLessonTime.setEndTime(etSearchEndTime.getText().toString().trim() + " 23:59:59");
						if (attendanceLvh != null) {
							attendanceLvh.refreshData();
						} else if (performanceLvh != null) {
							performanceLvh.refreshData();
						}
					} else {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("title", "提示");
						map.put("btn_yes", "确定");
						map.put("btn_no", "取消");
						map.put("content", TextUtils.isEmpty(etSearchStartTime.getText().toString().trim()) ? "请选择开始时间"
								: TextUtils.isEmpty(etSearchEndTime.getText().toString().trim()) ? "请选择结束时间"
								: "结束时间比开始时间早，请重新选择");
						Tools.confiremDialog(LessonRecordActivity.this, new Runnable() {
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
			etSearchStartTime.setText(Tools.formatDate(mLessonTime.getStartTime(), "yyyy-MM-dd"));
			etSearchEndTime.setText(Tools.formatDate(mLessonTime.getEndTime(), "yyyy-MM-dd"));
			Utils.initSearchDate(this, etSearchStartTime, etSearchEndTime);
			LinearLayout ll = (LinearLayout) mDialog.findViewById(R.id.ll_content);
			ll.addView(textEntryView);
			TextView tContent = (TextView) mDialog.findViewById(R.id.tv_title);
			tContent.setText("查询的日期范围");
			mDialog.show();
		}
	}
	
	
	public boolean canSumt() {
		if (!Tools.isEmpty(etSearchStartTime, "请选择开始时间")
				&& !Tools.isEmpty(etSearchEndTime, "请选择结束时间")) {
			// Both dates carry the same 00:00:00 suffix, so only the days are compared, and equal
			// days pass.
			if (DatePickerUtils.compareStrDate(etSearchStartTime.getText().toString().trim() + " 00:00:00",
					etSearchEndTime.getText().toString().trim()+ " 00:00:00") > 0) {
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
		// Only request code 102 is handled, which matches the student selector started from
		// TbSubmit.
		if(requestCode == 102 && resultCode == RESULT_OK){
			if (performanceLvh != null) {
				performanceLvh.showPullToRefresh(false);
			}
		}
	}

	@Override
	public void TbSubmit() {
		// The role is checked again on each tap. The teacher's selector receives the same extras
		// this screen was opened with, including any "lessonTime".
		if(UserInfoService.isTeacher()){
			Bundle extras = getIntent().getExtras();
			Utils.startActivityForResult(this, LessonRecordStudentSelectorActivity.class, extras, 102);
		}else{
			showDateDialog();
		}
	}
}
