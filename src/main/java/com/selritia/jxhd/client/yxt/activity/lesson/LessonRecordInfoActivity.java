/*
 * Shows one lesson record passed as "lessonRecord" and lets a teacher delete it. onCreate reads
 * the intent and sets the fixed widget states. initData then fetches the full record on a worker
 * thread and sends message 1 to updateHandler, which fills the fields on the UI thread.
 * isFromMessage decides how the fetched data is merged: normally only the recorder name, record
 * time and remarks are copied into the passed record; when opened from a message, the fetched
 * record replaces it but keeps the passed type. Load failures go to the topbar's error reload, and
 * errorReload reruns initData.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.member.MemberDetailActivity;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonRecord;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class LessonRecordInfoActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener, NLTopbar.OnReloadListener
{
	private NLEditText etType;
	private NLEditText etRemark;
	private NLEditText recorderName;
	private NLEditText recordeTime;
	private TextView tvStudentName, tvSubjectName;
	private ImageView ivUserFace;
	private LessonRecord mLessonRecord;

	private LessonService service = new LessonService();
	/**
	 * True when the "isFromMessage" extra is set; the passed record is then replaced by the
	 * fetched one, and the face image waits until loading is done.
	 */
	private boolean isFromMessage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
		initData();
	}
	
	private void initView()
	{
		setContentView(R.layout.lesson_record_info);
		mLessonRecord = (LessonRecord) getIntent().getSerializableExtra("lessonRecord");
		isFromMessage = getIntent().getBooleanExtra("isFromMessage", false);
	}
	
	private void initWidget()
	{
		etType = (NLEditText) findViewById(R.id.et_type);
		etRemark = (NLEditText) findViewById(R.id.et_remark);
		recorderName = (NLEditText) findViewById(R.id.et_recoder_name);
		recordeTime = (NLEditText) findViewById(R.id.et_recoder_time);
		tvStudentName = (TextView) findViewById(R.id.tv_lessson_info_stuname);
		tvSubjectName = (TextView) findViewById(R.id.tv_lesson_info_subject_name);
		ivUserFace = (ImageView) findViewById(R.id.iv_user_face);
		
        // The record's type picks the title, so initView must have read mLessonRecord before this
        // runs.
        if (mLessonRecord.type == 101)
        {
        	mNLTopbar.setTitle("课堂考勤");
        }
        else if (mLessonRecord.type == 102)
        {
        	mNLTopbar.setTitle("课堂表现");
        	etType.setTitle("表现类型");
        }
        etType.setEndVisible(View.GONE);
        etRemark.setEndVisible(View.GONE);
        recordeTime.setEndVisible(View.GONE);
        recorderName.isShowClear = false;
        
    	// Normally the passed record already carries the user face, so it loads at once; in the
    	// message case updateHandler loads it after the fetch.
    	if (!isFromMessage)
    	{
    		AsyncImageLoader.loadDrawableSuitableImage(ivUserFace, mLessonRecord.userFace);
    	}
        
    	// Placeholder until updateHandler fills in the student name.
    	tvStudentName.setText("加载中…");
	}
	
	private void initData()
	{
		Utils.showSubmitProgressDialog(this);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					LessonRecord item = service.getLessonRecord(mLessonRecord);
					if (item == null)
					{
						// A null result is turned into an exception so it takes the same
						// error-reload path as a failed request.
						throw new UnCatchException();
					}
					
					if (!isFromMessage)
					{
						mLessonRecord.recoderName = item.recoderName;
						mLessonRecord.recodeTime = item.recodeTime;
						mLessonRecord.remarks = item.remarks;
					}
					else
					{
						// The fetched record replaces the passed one but keeps the passed type,
						// which also chose the title in initWidget.
						item.type = mLessonRecord.type;
						mLessonRecord = item;
					}
					
					// Widgets are filled only on the handler's thread, and only after
					// mLessonRecord holds the merged data.
					updateHandler.sendEmptyMessage(1);
				}
				catch (Exception e)
				{
					mNLTopbar.doErrorReload(e);
				}
				finally
				{
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}
	
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity and runs handleMessage there.
	 */
	private Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
		    	if (isFromMessage)
		    	{
		    		AsyncImageLoader.loadDrawableSuitableImage(ivUserFace, mLessonRecord.userFace);
		    	}
				
		        etType.setContent(mLessonRecord.getRecordTypeName());
		        tvStudentName.setText(mLessonRecord.studentName);
		        recorderName.setContent(mLessonRecord.recoderName);
		        recordeTime.setContent(Tools.formatDateNotSecond(mLessonRecord.recodeTime));
		        if(!TextUtils.isEmpty(mLessonRecord.subjectName))
		        {
		        	tvSubjectName.setText("【"+mLessonRecord.subjectName+"】");
		        }
		        
				// With empty remarks a hint is shown instead of content.
				if (TextUtils.isEmpty(mLessonRecord.remarks))
				{
					etRemark.getEditText().setHint("无备注信息");
				}
				else
				{
					etRemark.setContent(mLessonRecord.remarks);
				}
				
				// 如果是老师删除图标，1、不是老师，加链接，2、是老师，去掉右图标
				if (UserInfoService.isTeacher())
				{
					// Teachers get a delete button in the topbar that calls TbSubmit; other users
					// can instead tap the recorder name to open that member's details.
					mNLTopbar.setSubmitListener(R.drawable.topbar_delete_normal,
							LessonRecordInfoActivity.this);
					recorderName.setEndVisible(View.GONE);
				}
				else
				{
					recorderName.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Builds a Member from the record's recorder id, name and face and
							// passes it with isNeedToGetUserInfo set to true.
							Member mMember = new Member();
							mMember.setId(mLessonRecord.recoderId);
							mMember.setUsername(mLessonRecord.recoderName);
							mMember.setImgUrl(mLessonRecord.recorderFace);
							
							Bundle mBundle = new Bundle();
							mBundle.putBoolean("isNeedToGetUserInfo", true);
							mBundle.putSerializable("member", mMember);
							Utils.startActivity(LessonRecordInfoActivity.this, MemberDetailActivity.class, mBundle);
						}
					});
				}
			}
		}
	};
	
	@Override
	public void errorReload()
	{
		// A reload repeats the whole fetch and merge; in the message case the record is replaced
		// again.
		initData();
	}
	
	@Override
	public void TbSubmit()
	{
		// Deletion runs only if the user confirms the dialog, and the service call then runs on
		// its own thread.
		Tools.deleteConfiremDialog(this, new Runnable()
		{
			@Override
			public void run()
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Utils.showSubmitProgressDialog(LessonRecordInfoActivity.this);
							if(service.deleteLessonRecord(mLessonRecord))
							{	
								Utils.showSubmitSuccessToast();
								// RESULT_OK goes back to the caller; LessonRecordListListener
								// starts this screen for a result, with the record type as request
								// code.
								setResult(RESULT_OK);
								finish();
							}else
							{
								ApplicationUtils.toastMakeTextLong("操作失败");
							}
						}
						catch (Exception e)
						{
							// An exception is only logged; unlike a false result, no failure toast
							// is shown.
							Tools.printStackTrace(LessonRecordInfoActivity.this, e);
						}
						finally
						{
							Utils.dismissProgressDialog();
						}
					}
				}).start();
			}
		}, null);
	}
}
