/*
 * Gathers homework search filters (title, date range, type, state, subject) and starts a result
 * screen with them in a Bundle, chosen by the user's role and entry point. initView must run
 * before initWidget because it reads isFromProgress, which initWidget uses to hide the type, state
 * and date rows. Choice dialogs are built on the first tap of their field and reused after that.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.ykt.R;

public class WorkSearchActivity extends BaseActivity implements
		View.OnClickListener, NLTopbar.OnSubmitListener {

	private EditText et_work_name;

	private EditText timeFrom;

	private EditText timeTo;

	private EditText type;

	private EditText state;

	private EditText subject;
	private NLChoiceDialog subjectDialog;

	private NLChoiceDialog typeDialog;
	private NLChoiceDialog stateDialog;

	/**
	 * Set from the "formProgress" extra; true limits the form to title and subject and sends
	 * teachers to the progress screen.
	 */
	private boolean isFromProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
		initWidgetEvent();
	}

	private void initView() {
		setContentView(R.layout.work_search);
		mNLTopbar.setSubmitListener("搜索", this);

		// 是否从进度入口进入
		isFromProgress = getIntent().getBooleanExtra("formProgress", false);
	}

	private void initWidget() {
		et_work_name = (EditText) findViewById(R.id.et_work_name);

		timeFrom = (EditText) findViewById(R.id.et_work_timeFrom);
		timeTo = (EditText) findViewById(R.id.et_work_timeTo);

		subject = (EditText) findViewById(R.id.et_subject);
		type = (EditText) findViewById(R.id.et_type);
		state = (EditText) findViewById(R.id.et_state);
		subject.setText("不限");
		type.setText("不限");
		state.setText("不限");
		if (isFromProgress) {// 如果是从进度入口进入，则只显示作业标题和科目选择
			findViewById(R.id.ll_type).setVisibility(View.GONE);
			findViewById(R.id.ll_state).setVisibility(View.GONE);
			findViewById(R.id.ll_time_begin_end).setVisibility(View.GONE);

		}
	}

	private void initWidgetEvent() {
		// 初始化日期
		Utils.initSearchDate(this, timeFrom, timeTo);
		subject.setOnClickListener(this);
		type.setOnClickListener(this);
		state.setOnClickListener(this);
	}

	@Override
	public void TbSubmit() {
		String work_name = et_work_name.getText().toString();
		// Whole-day bounds: begin gets 00:00:00 and end 23:59:59, so picking the same day D for
		// both still gives begin before end. Hidden date rows still supply these values.
		String begin = timeFrom.getText().toString() + " 00:00:00";
		String end = timeTo.getText().toString() + " 23:59:59";
		int temp = DatePickerUtils.compareStrDate(begin, end);
		// 比较结束时间是否晚于开始时间
		if (temp != 0 && temp <= 0) {
			Bundle bundle = new Bundle();
			// The fallbacks "0", "0" and "-1" equal the values each dialog gives its 不限 item.
			bundle.putString("subjectId", NLChoiceDialog.getValue(
					subjectDialog, "0"));
			bundle.putString("type", NLChoiceDialog.getValue(typeDialog, "0"));
			bundle.putString("tskName", work_name);
			bundle.putString("timeFrom", begin);
			bundle.putString("timeTo", end);
			bundle.putString("state", NLChoiceDialog.getValue(stateDialog, "-1"));
			// Non-teachers always go to WorkViewParentActivity, whatever the entry point.
			if (UserInfoService.isTeacher()) {
				if (isFromProgress) {// 判断是否从进度的入口进入
					Utils.startActivity(this, WorkProgressTeacherActivity.class, bundle);
				} else {
					Utils.startActivity(this, WorkActivity.class, bundle);
				}
			} else {
				Utils.startActivity(this, WorkViewParentActivity.class, bundle);
			}
		} else {
			Utils.showToast(this, "结束时间不能比开始时间早");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.et_state) {
			if (stateDialog == null) {
				int i = -1;
				// Post-increment from -1 gives 不限=-1, 创建=0, 进行中=1, 结束=2, 检查打分=3, 取消=4.
				stateDialog = new NLChoiceDialog(this, state, 10);
				stateDialog.addItem("不限", i++).addItem("创建", i++)
						.addItem("进行中", i++).addItem("结束", i++)
						.addItem("检查打分", i++).addItem("取消", i++);
			}
			stateDialog.show();
		} else if (v.getId() == R.id.et_type) {
			if (typeDialog == null) {
				// Post-increment from 0 gives 不限=0, 普通作业=1, 家长协助=2.
				int i = 0;
				typeDialog = new NLChoiceDialog(this, type, 10);

				typeDialog.addItem("不限", i++).addItem("普通作业", i++)
						.addItem("家长协助", i++);
			}
			typeDialog.show();
		} else if (v.getId() == R.id.et_subject) {
			if (subjectDialog == null) {
				// Only a 不限 item with value "0" is added here.
				subjectDialog = new NLChoiceDialog(this, subject, 0);
				subjectDialog.addItem(0, "不限", "0");
			}
			subjectDialog.show();
		}
	}
}
