/*
 * Screen for adding one lesson record to the lesson time passed in the launching intent. onCreate
 * reads the "lessonTime" and "type" extras, sets the title and type field for type 101 or 102, and
 * then wires the clicks. Tapping the student field opens UserSelector for a result; tapping the
 * type field opens a choice dialog that is built on first use. onActivityResult keeps the chosen
 * names, ids and selection map, and choiceStudent sends that map back on the next pick. TbSubmit
 * validates the form, then on a worker thread builds a LessonRecord from these fields and posts it
 * through LessonService, finishing with RESULT_OK on success.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.common.UserSelector;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonRecord;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLChoiceDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.io.Serializable;
import java.util.HashMap;

public class LessonRecordAddActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener, NLTopbar.OnFinishConfiremListener
{
	private NLEditText etType;
	private NLEditText etStudent;
	private NLEditText etRemark;
	private NLChoiceDialog typeDialog;

	/**
	 * Student id string returned by UserSelector under "ID" and sent as studentIds on submit; it
	 * is reset to empty when the student field has been cleared.
	 */
	private String idList = "";
	/**
	 * Selected students keyed by id; it is handed to UserSelector so that screen can show the
	 * earlier selection, and replaced by the map it returns.
	 */
	private HashMap<Long, String> selectId_Name = new HashMap<Long, String>();
	private String nameList;
	private LessonTime mLessonTime;
	/**
	 * Record kind from the "type" extra, default 0; only 101 and 102 set the title and build a
	 * type dialog, so with any other value typeDialog stays null and submit never validates.
	 */
	private int type;
	
	private LessonService service = new LessonService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// initView must run first: it sets the layout that initWidget's findViewById calls need
		// and reads type, which initWidget and initWidgetEvent both branch on.
		initView();
		initWidget();
		initWidgetEvent();
	}
	
	private void initView()
	{
		setContentView(R.layout.lesson_record_add);
		mNLTopbar.setSubmitListener("提交", this);
	
		mLessonTime = (LessonTime) getIntent().getSerializableExtra("lessonTime");
		type = getIntent().getIntExtra("type", 0);
	}
	
	private void initWidget()
	{
		etType = (NLEditText) findViewById(R.id.et_type);
		etStudent = (NLEditText) findViewById(R.id.et_student);
		etRemark = (NLEditText) findViewById(R.id.et_remark);
		if (type == 101)
		{
			mNLTopbar.setTitle("课堂考勤");
		}
		else if (type == 102)
		{
			mNLTopbar.setTitle("课堂表现");
			etType.setTitle("表现类型");
			etType.getEditText().setHint("请选择表现类型");
		}
		etType.isShowClear = false;
	}
	
	private void initWidgetEvent()
	{
		if (etStudent.isEnabled())
		{
			etStudent.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					choiceStudent();
				}
			});
		}

		etType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is built once, on the first click, and reused; for a type other than
				// 101 or 102 none is built and the click does nothing.
				if (typeDialog == null && (type == 101 || type == 102))
				{
					if (type == 101)
					{
						typeDialog = new NLChoiceDialog(LessonRecordAddActivity.this, null, 10);
						// Attendance choices carry ids 2, 4, 8 and 512; the chosen id is later
						// parsed with Integer.valueOf into recordType.
						typeDialog.addItem("迟到", 2).addItem("早退", 4)
								.addItem("旷课", 8).addItem("其他", 512);
					}
					else if (type == 102)
					{
						// Performance choices are numbered by i from 1 to 6 in list order, and the
						// last item is given 9 explicitly.
						int i = 1;
						typeDialog = new NLChoiceDialog(LessonRecordAddActivity.this, null, 10);
						typeDialog.addItem("表扬", i++).addItem("批评", i++)
								.addItem("鼓励", i++).addItem("惩罚", i++)
								.addItem("看法", i++).addItem("评价", i++)
								.addItem("其他", 9);
					}
					
					typeDialog.setOnResultListener(new NLChoiceDialog.OnResultListener()
					{
						@Override
						public void doResult()
						{
							// Copies the chosen text into the field, so isEmptyShowHint sees a
							// value at submit.
							etType.setContent(typeDialog.getText());
						}
					});
				}
				
				if (typeDialog != null)
				{
					typeDialog.show();
				}
			}
		});
	}

	private boolean checkEditValid()
	{
		try
		{
			// Valid only when the student and type fields are both filled and a dialog exists,
			// since TbSubmit reads typeDialog's id and text; any exception counts as invalid.
			return !Tools.isEmptyShowHint(etStudent, etType) && typeDialog != null;
		}
		catch (Exception e)
		{
			Tools.printStackTrace(this, e);
			return false;
		}
	}

	private void choiceStudent()
	{
		// When the user has cleared the student field, the old ids and map are dropped, so the
		// selector opens with nothing selected.
		if (TextUtils.isEmpty(etStudent.getContent()))
		{
			idList = "";
			selectId_Name.clear();
		}

		// Reuses the launching intent's extras bundle, which already holds lessonTime and type,
		// and adds the selection, the source tag and the class id.
		Bundle mBundle = getIntent().getExtras();
		mBundle.putSerializable("selectId_Name", selectId_Name);
		mBundle.putString("from", "LessonActivity");
		mBundle.putLong("ClassId", mLessonTime.getClassId());
		Utils.startActivityForResult(this, UserSelector.class, mBundle, 1);
    
	}
	
	@SuppressWarnings("unchecked") 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1 from choiceStudent with result code 2 is handled; any other result,
		// such as backing out, keeps the previous selection.
		if (1 == requestCode && 2 == resultCode)
		{
			if (null != data)
			{
				Bundle bundle = data.getExtras();
				if (null != bundle)
				{
					nameList = bundle.getString("Name");
					idList = bundle.getString("ID");

					etStudent.setContent(nameList);
					etRemark.requestFocus();
					Serializable s = bundle.getSerializable("selectId_Name");
					if (null != s)
					{
						// The map is replaced only when the selector sent one; otherwise the
						// earlier map stays.
						selectId_Name = (HashMap<Long, String>) s;
					}
				}
			}
		}
	}
	
	// 提交按钮
	@Override
	public void TbSubmit()
	{
		Utils.showSubmitProgressDialog(this);
		// The progress dialog is already showing, so it must be dismissed here when validation
		// fails.
		if (!checkEditValid())
		{
			Utils.dismissProgressDialog();
			return;
		}
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					LessonRecord mLessonRecord = new LessonRecord();
					mLessonRecord.type = type;
					mLessonRecord.studentIds = idList;
					mLessonRecord.classId = mLessonTime.getClassId();
					mLessonRecord.lessonTimeID = mLessonTime.getId();
					mLessonRecord.recodeTime = Tools.getServerTime("yyyy-MM-dd HH:mm:ss", true);
					mLessonRecord.lessonTime = mLessonTime.getStartTime();
					// The chosen item's id becomes recordType; for attendance, picking the third
					// item gives 8.
					mLessonRecord.recordType = Integer.valueOf(typeDialog.getId());
					// Remarks default to the chosen type text and are replaced by the remark field
					// whenever it has text.
					mLessonRecord.remarks = typeDialog.getText();
					if (!TextUtils.isEmpty(etRemark.getText()))
					{
						mLessonRecord.remarks = etRemark.getText();
					}
					
					if (service.addLessonRecord(mLessonRecord))
					{
						ApplicationUtils.toastMakeTextLong("操作成功 !");
						setResult(RESULT_OK);
						finish();
					}
					else
					{
						ApplicationUtils.toastMakeTextLong("操作失败 !");
					}
					
				}
				catch (Exception e)
				{
					Tools.printStackTrace(LessonRecordAddActivity.this, e);
					ApplicationUtils.toastMakeTextLong("操作失败 !");
				}
				finally
				{
					// Runs after success, a false result or an exception, so the progress dialog
					// always closes.
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	@Override
	public boolean isFinishConfirem()
	{
		// Asks for confirmation on leaving only if the student or remark field has content; a
		// chosen type alone does not trigger it.
		return !Tools.isAllEmpty(etStudent, etRemark);
	}
}
