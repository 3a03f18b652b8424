/*
 * Shows one leave record as read-only fields. The record id comes from the intent extra
 * "leaveRecordId", or 0 if it is absent, and the record is loaded on a worker thread.
 * updateHandler then fills the views on the handler's thread when it receives message 1. For
 * teachers the top bar gets a delete action: TbSubmit asks for confirmation, deletes on a worker
 * thread and finishes with RESULT_OK. Load failures go to the top bar's doErrorReload, and
 * errorReload calls initData again.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LeaveRecord;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.LessonService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 请假记录详细信息
 */
public class LeaveRecordInfoActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener, NLTopbar.OnReloadListener {

    private long leaveRecordId;
    private LeaveRecord mLeaveRecord;
    private LessonService service = new LessonService();
    
    private ImageView ivUserFace;
    private TextView tvStudentName,tvState;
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
	 * 说明
	 */
	private NLEditText etRemark;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initView();
		initWidget();
		initData();
	}

	private void initView() {
		setContentView(R.layout.lesson_leave_info);
	      Intent intent = getIntent();
	        leaveRecordId = intent.getLongExtra("leaveRecordId", 0);
	}

	/**
	 * 功能：初始化页面部件
	 */
	private void initWidget() {
	    
        ivUserFace = (ImageView) findViewById(R.id.iv_user_face);
        tvStudentName = (TextView) findViewById(R.id.tv_student_name);
        tvState = (TextView) findViewById(R.id.tv_state);
	    
		etStudent = (NLEditText) findViewById(R.id.et_student);
		etStartTime = (NLEditText) findViewById(R.id.et_start_time);
		etEndTime = (NLEditText) findViewById(R.id.et_end_time);
		etAdder = (NLEditText) findViewById(R.id.et_adder);
		etType = (NLEditText) findViewById(R.id.et_type);
		etRemark = (NLEditText) findViewById(R.id.et_remark);
		
		// Every field here only displays data, so the end view of each one is hidden.
		etStudent.setEndVisible(View.GONE);
		etStartTime.setEndVisible(View.GONE);
		etEndTime.setEndVisible(View.GONE);
		etAdder.setEndVisible(View.GONE);
		etType.setEndVisible(View.GONE);
		etRemark.setEndVisible(View.GONE);
		
		// Placeholder that stays until the handler writes the student name.
		tvStudentName.setText("加载中…");
	}

	private void initData(){
	    Utils.showProgressDialog(this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    mLeaveRecord = service.getLeaveRecord(leaveRecordId);
                    // A null result is turned into an exception so that it takes the same error
                    // path as a failed request.
                    if(mLeaveRecord == null)
                        throw new UnCatchException();
                    mLeaveRecord.setId(leaveRecordId);

                    // The worker thread does not touch the views; message 1 hands the loaded
                    // record to updateHandler.
                    updateHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    mNLTopbar.doErrorReload(e);
                }finally{
                    Utils.dismissProgressDialog();
                }
            }
        }).start();
	}
	
    /**
     * 更新UI线程
     */
    private Handler updateHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                tvStudentName.setText(mLeaveRecord.getStuName());
                tvState.setText(mLeaveRecord.getImplementaionName());
                
                etStudent.setContent(mLeaveRecord.getStuName());
                etStartTime.setContent(Tools.formatDateNotSecond(mLeaveRecord.getStartTime()));
                etEndTime.setContent(Tools.formatDateNotSecond(mLeaveRecord.getEndTime()));
                etType.setContent(mLeaveRecord.getLeaveTypeName());
                etAdder.setContent(mLeaveRecord.getAddUserName());
                
                // An empty reason leaves the remark field empty and shows a hint instead.
                if(TextUtils.isEmpty(mLeaveRecord.getLeaveReason()))
                    etRemark.getEditText().setHint("无备注信息");
                else
                    etRemark.setContent(mLeaveRecord.getLeaveReason());
                
                // Only teachers get the delete icon, and within this class this is the only place
                // TbSubmit is registered as the submit listener.
                if(UserInfoService.isTeacher())
                    mNLTopbar.setSubmitListener(R.drawable.topbar_delete_normal,LeaveRecordInfoActivity.this);
                
                AsyncImageLoader.loadDrawableSuitableImage(ivUserFace,
                        mLeaveRecord.getStuImageUrl());
            }
        }
        
    };
    
	public void TbSubmit() {
	    // The Runnable holds the delete work. It starts its own worker thread, so the service call
	    // stays off the thread that runs the Runnable.
	    Tools.deleteConfiremDialog(this, new Runnable(){

            @Override
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Utils.showSubmitProgressDialog(LeaveRecordInfoActivity.this);
                            // On success the result is RESULT_OK before finishing, so the caller
                            // can refresh. A false result shows a toast, an exception is only
                            // logged, and the finally block dismisses the progress dialog in every
                            // case.
                            if (service.deleteLeaveRecord(leaveRecordId)) {
                                Utils.showSubmitSuccessToast();
                                setResult(RESULT_OK);
                                LeaveRecordInfoActivity.this.finish();
                            } else {
                                ApplicationUtils.toastMakeTextLong("操作失败");
                            }
                        } catch (Exception e) {
                            Tools.printStackTrace(LeaveRecordInfoActivity.this, e);
                        }finally{
                            Utils.dismissProgressDialog();
                        }
                    }
                }).start();
            }
            
        }, null);
	}

    /**
     * Retries with the same leaveRecordId that initView read from the intent.
     */
    @Override
    public void errorReload() {
        initData();
    }
}
