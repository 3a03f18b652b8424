/*
 * Collects exam search criteria (name, type, subject and a date range) and launches
 * GradeListActivity with them as intent extras. The type and subject pickers are NLChoiceDialogs
 * built on first tap and reused afterwards, so a choice persists between taps. TbSubmit widens the
 * dates to whole days, checks their order, and passes on the same keys that
 * GradeParentListViewListener.getPageData reads.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.ykt.R;

public class GradeSearchActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener {
	private NLChoiceDialog typeDialog;
	private NLChoiceDialog subjectDialog;
	private EditText timeFrom;
	private EditText timeTo;
	private EditText et_exam_name;
	private EditText et_exam_type;
	private EditText et_exam_subject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
	}

	private void initView() {
		setContentView(R.layout.grade_search);
		mNLTopbar.setSubmitListener("搜索", this);
	}

	private void initWidget() {
		timeFrom = (EditText) findViewById(R.id.et_exam_timeFrom);
		timeTo = (EditText) findViewById(R.id.et_exam_timeTo);
		et_exam_name = (EditText) findViewById(R.id.et_exam_name);

		et_exam_type = (EditText) findViewById(R.id.et_exam_type);
		et_exam_subject = (EditText) findViewById(R.id.et_exam_subject);
		// Both pickers start showing "不限", meaning no restriction.
		et_exam_type.setText("不限");
		et_exam_subject.setText("不限");

		// Utils.initSearchDate sets up the two date fields.
		Utils.initSearchDate(this, timeFrom, timeTo);

		et_exam_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Built lazily so the string array is loaded only if the user opens the picker.
				if (typeDialog == null) {
					String[] strExam_type = getResources().getStringArray(
							R.array.exam_type);
					typeDialog = new NLChoiceDialog(GradeSearchActivity.this,
							et_exam_type, 10);
					typeDialog.addItems(strExam_type);
				}
				typeDialog.show();
			}
		});
		et_exam_subject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (subjectDialog == null) {
					subjectDialog = new NLChoiceDialog(GradeSearchActivity.this,
							et_exam_subject, 0);
					// Offers only the single unrestricted entry, whose value "0" is also the
					// default used by TbSubmit.
					subjectDialog.addItem(0, "不限", "0");
				}
				subjectDialog.show();
			}
		});
	}

	@Override
	public void TbSubmit() {
		// Appending the times makes the range cover both whole days, from the start of the first
		// day to the end of the last.
		String begin = timeFrom.getText().toString() + " 00:00:00";
		String end = timeTo.getText().toString() + " 23:59:59";
		
		int temp = DatePickerUtils.compareStrDate(begin, end);
		// The search proceeds only when compareStrDate returns a negative value; zero or positive
		// shows the toast.
		if(temp!=0&&temp<=0){
			String strExamName = et_exam_name.getText().toString();

			Bundle bundle = new Bundle();
			bundle.putString("examName", strExamName);
			// The chosen type value is shifted down by one, so an unopened picker (default 0)
			// sends "-1".
			bundle.putString("examType", "" + (NLChoiceDialog.getValue(typeDialog, 0) - 1));
			bundle.putString("examSubject", NLChoiceDialog.getValue(subjectDialog, "0"));
			bundle.putString("examTimeFrom", begin);
			bundle.putString("examTimeTo", end);

			Utils.startActivity(this, GradeListActivity.class, bundle);
		}else{
			Utils.showToast(this, "结束时间不能比开始时间早");
		}
		
	}
}
