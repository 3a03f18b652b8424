/*
 * Form for adding a leave record. The student comes from UserSelector, the times from date-time
 * pickers and the type from a choice dialog. TbSubmit validates on the calling thread, then calls
 * updateLeaveRecord on a worker thread and finishes with RESULT_OK on success. isFinishConfirem
 * tells the top bar whether leaving needs a confirmation.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.common.UserSelector;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.ykt.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 新增请假记录
 */
public class LeaveRecordAddActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener, NLTopbar.OnFinishConfiremListener{

	/**
	 * 请假学生
	 */
	private NLEditText etStudent;

	/**
	 * 开始时间
	 */
	private NLEditText etStartTime;

	/**
	 * 结束时间
	 */
	private NLEditText etEndTime;

	/**
	 * 审批人
	 */
	private NLEditText etAdder;

	/**
	 * 请假类型
	 */
	private NLEditText etType;

	/**
	 * Created on the first tap on the type field. It stays null until then, which checkEditValid
	 * treats as invalid, and its getId() is the type sent on submit.
	 */
	private NLChoiceDialog typeDialog;

	/**
	 * 说明
	 */
	private NLEditText etRemark;

	private String endDateStr, startDateStr;

	/**
	 * The ID string returned by UserSelector and sent as the student list on submit. It is reset
	 * to empty when the student field is empty before opening the selector.
	 */
	private String idList = "";
	private String nameList;
	/**
	 * Selected ids and names, passed to UserSelector and replaced by what it returns, so the
	 * selector opens with the previous choice.
	 */
	private HashMap<Long, String> selectId_Name = new HashMap<Long, String>();
	private LessonService service = new LessonService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initWidget();
		initWidgetEvent();
	}

	private void initView() {
		setContentView(R.layout.lesson_leave_add);
		mNLTopbar.setSubmitListener("提交", this);
	}

	/**
	 * 功能：初始化页面部件
	 */
	private void initWidget() {
		etStudent = (NLEditText) findViewById(R.id.et_student);
		etStartTime = (NLEditText) findViewById(R.id.et_start_time);
		etEndTime = (NLEditText) findViewById(R.id.et_end_time);
		etAdder = (NLEditText) findViewById(R.id.et_adder);
		etType = (NLEditText) findViewById(R.id.et_type);
		etRemark = (NLEditText) findViewById(R.id.et_remark);
		etType.isShowClear = false;
	}

	/**
	 * 功能：页面部件事件注册
	 * 
	 */
	private void initWidgetEvent() {

		// The selector is only wired when the student field is enabled; otherwise tapping it does
		// nothing.
		if (etStudent.isEnabled()) {
			etStudent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					choiceStudent();
				}
			});
		}

		etType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (typeDialog == null) {
					typeDialog = new NLChoiceDialog(LeaveRecordAddActivity.this,
							null, 10);
					// The ids 1, 2 and 9 are what typeDialog.getId() returns, and that value is
					// what TbSubmit submits as the leave type.
					typeDialog.addItem("病假", 1).addItem("事假", 2).addItem("其他",9);
					typeDialog
							.setOnResultListener(new NLChoiceDialog.OnResultListener() {
								public void doResult() {
									etType.setContent(typeDialog.getText());
								}
							});
				}
				if (typeDialog != null)
					typeDialog.show();
			}
		});

		etStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.createDateAndTimePicker(LeaveRecordAddActivity.this, startDateStr,
						etStartTime, null);
				// 焦点移到非时间控件上
				etAdder.requestFocus();
			}
		});

		etEndTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.createDateAndTimePicker(LeaveRecordAddActivity.this, endDateStr,
						etEndTime, null);
				// 焦点移到非时间控件上
				etAdder.requestFocus();
			}
		});
	}

	/**
	 * Returns true only when all six fields are filled, the type dialog exists, and the end is
	 * strictly after the start. The fields hold times without seconds, so ":00" is appended before
	 * comparing. A result of 0 (equal times) or a positive result (end before start) focuses the
	 * end field and shows a toast. Any exception is logged and gives false.
	 */
	private boolean checkEditValid() {
		try {
			if (Tools.isEmptyShowHint(etStudent, etStartTime, etEndTime,
					etAdder, etType, etRemark))
				return false;
			if (typeDialog == null)
				return false;

			int cResult = DatePickerUtils.compareStrDate(
					etStartTime.getContent() + ":00", etEndTime.getContent()
							+ ":00");
			if (cResult == 0) {
				etEndTime.requestFocus();
				ApplicationUtils.toastMakeTextLong("结束时间不能和开始时间一样");
				return false;
			} else if (cResult > 0) {
				etEndTime.requestFocus();
				ApplicationUtils.toastMakeTextLong("结束时间不能比开始时间早");
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			Tools.printStackTrace(LeaveRecordAddActivity.this, e);
		}
		return false;
	}

	/**
	 * 功能：选择请假学生
	 */
	private void choiceStudent() {
		// Clearing the student field also drops the previous selection, so the selector opens with
		// nothing chosen.
		if (TextUtils.isEmpty(etStudent.getContent())) {
			idList = "";
			selectId_Name.clear();
		}

		Bundle mBundle = new Bundle();
		mBundle.putSerializable("selectId_Name", selectId_Name);
		mBundle.putString("from", "LessonActivity");
		// Request code 1; onActivityResult accepts the reply only with result code 2.
		Utils.startActivityForResult(this, UserSelector.class, mBundle,
				1);
	}

	/**
	 * 人员选择对话框返回处理
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other reply, or one without extras, leaves the previous names, ids and map
		// untouched.
		if (1 == requestCode && 2 == resultCode
				&& null != data) {
			Bundle bundle = data.getExtras();
			if (null != bundle) {
				nameList = bundle.getString("Name");
				idList = bundle.getString("ID");

				etStudent.setContent(nameList);
				etRemark.requestFocus();
				// The returned map replaces the selection so that the next call to choiceStudent
				// passes it back to the selector.
				Serializable map = bundle.getSerializable("selectId_Name");
				if (null != map) {
					// map为获取到的对象所转化的map
					selectId_Name = (HashMap<Long, String>) map;
				}

			}

		}
	}

	/**
	 * The progress dialog is shown before validation, so the failure path must dismiss it. The
	 * service call runs on a worker thread, and the finally block dismisses the dialog after
	 * success, failure or an exception. It passes 0 as the record id, the ID string, both times,
	 * the approver, the remark, the dialog's type id and the current class id.
	 */
	public void TbSubmit() {

		Utils.showSubmitProgressDialog(LeaveRecordAddActivity.this);
		if (!checkEditValid()){
			Utils.dismissProgressDialog();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					boolean result = service.updateLeaveRecord(0, idList,
							etStartTime.getContent(), etEndTime.getContent(),
							etAdder.getContent(), etRemark.getContent(), 1,
							1, "", typeDialog.getId(),
							UserInfoService.CurrentClassId,false);
					if (result) {
						Utils.showSubmitSuccessToast();
						setResult(RESULT_OK);
						LeaveRecordAddActivity.this.finish();
					} else {
						ApplicationUtils.toastMakeTextLong("操作失败 !");
					}
				} catch (Exception e) {
					Tools.printStackTrace(LeaveRecordAddActivity.this, e);
					ApplicationUtils.toastMakeTextLong("操作失败 !");
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * Returns true when any of the student, start, end, approver or type fields has content; text
	 * in the remark alone does not count.
	 */
	@Override
	public boolean isFinishConfirem() {
		if (!Tools.isAllEmpty(etStudent, etStartTime, etEndTime,
				etAdder, etType))
			return true;
		return false;
	}
}
