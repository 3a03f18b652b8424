/*
 * Lets a user compose a text message to whole classes and submit it through MessageService.
 * Tapping the class field opens ClassSelectorNew with request code 1, and onActivityResult stores
 * the returned ID and Name strings in idList and nameList. The signature field opens NLSignDialog,
 * whose checkbox and radio state setSignMsg later copies onto the outgoing message. TbSubmit
 * checks the receivers, the body and the optional send time, builds the message on the UI thread,
 * and then calls MessageService.update on a worker thread. The result goes through updateHandler,
 * which dismisses the progress dialog and either finishes with RESULT_OK or shows a failure toast.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.common.ClassSelectorNew;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.NLSignDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 按班级发短信
 */
public class SmsUnityActivity extends BaseActivity implements NLTopbar.OnSubmitListener,NLTopbar.OnFinishConfiremListener,BaseActivity.SaveInstance{
	private NLEditText etClass; // 班级
	private NLEditText etSign; // 短信签名
	private NLEditText etSendTime; // 短信发送时间
	private String sendTime = "";
	private EditText etContent;
	private String[] classes;
	/**
	 * Receiver ids as returned by the class selector; sent unchanged as the message's receiver
	 * list and handed back to the selector as its preselection.
	 */
	private String idList = "";
	private String nameList = "";
	private NLSignDialog mSignDialog;
	
	MessageService service = new MessageService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,this);
		initView();
		initWidget();
		initData();
		initWidgetEvent();
	}

	private void initView() {		
		setContentView(R.layout.sms_unity);
		mNLTopbar.setSubmitListener("发送", this);
	}

	private void initWidget() {
		etClass = (NLEditText) findViewById(R.id.et_sms_class);		
		etSendTime = (NLEditText) findViewById(R.id.et_sms_sendtime);
		etSign = (NLEditText) findViewById(R.id.et_sms_sign);
		etContent = (EditText) findViewById(R.id.et_sms_content);
		etSign.isShowClear = false;
		
		mSignDialog = new NLSignDialog(this, etSign, etContent);
	}

	private void initData() {
		// Copies the department names of the user's class list into classes, index for index, so
		// classes has the same length as the list.
		List<Department> slist = UserInfoService.UserInfo_2.getClassList();
		classes = new String[slist.size()];
		for (int j = 0; j < slist.size(); j++)
			classes[j] = slist.get(j).getDepartmentName();
	}

	/**
	 * 初始化控件事件
	 */
	private void initWidgetEvent() {		
		etClass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the class field also drops the remembered ids, so the selector opens
				// with nothing preselected.
				if (TextUtils.isEmpty(etClass.getContent()))
					idList = "";
				Bundle mBundle = new Bundle();				
				mBundle.putString("ids", idList);
				Utils.startActivityForResult(SmsUnityActivity.this, ClassSelectorNew.class, mBundle, 1);
			}
		});
		
		etSendTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {										
				Utils.createDateAndTimePicker(SmsUnityActivity.this, sendTime, etSendTime,	null);
			}
		});
		
		//设置签名
		etSign.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				mSignDialog.show();
				etContent.requestFocus();
			}
		});
		
		//在输入时移除错误提示
		etContent.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Clears the error that TbSubmit set as soon as the body holds any text again.
					if (!Tools.isEmpty(etContent))
						etContent.setError(null);
				} catch (Exception e) {
					Tools.printStackTrace(SmsUnityActivity.this, e);
				}
			}
		});
	}	

	public void setSignMsg(com.selritia.jxhd.client.yxt.datamodel.message.Message msg) {
		msg.signSenderName = Tools.getText(mSignDialog.et_underwriter);
		msg.signAddSchool = mSignDialog.cb_school.isChecked();
		msg.signAddDate = mSignDialog.cb_date.isChecked();
		msg.signAddPhone = mSignDialog.cb_telephone.isChecked();
		// 学校前后缀
		if (msg.signAddSchool){
			if ( mSignDialog.rb_before.isChecked()){
				msg.signSchoolPosition = 1;
			}
			else{
				msg.signSchoolPosition = 2;
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the class selector (request code 1) that carries data
		// replaces the selection; a cancel keeps the previous ids and names.
		if (1 == requestCode && resultCode == RESULT_OK && data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String name = bundle.getString("Name");
				String id = bundle.getString("ID");
				idList = id;
				nameList = name;
				etClass.setContent(nameList);				
			}
		}
	}

	@Override
	public void TbSubmit() {
		String content = etContent.getText().toString().trim();
		String otherNum = etClass.getContent();
		// Both the ids and the visible text must be present, because the text field can be edited
		// or cleared apart from idList.
		if ( TextUtils.isEmpty(idList) || TextUtils.isEmpty(otherNum)) {
			Tools.setEidtTextError(etClass.getEditText(), "请选择接收班级");
			return;
		}		
		if (Tools.isEmpty(etContent, getString(R.string.please_fill_in)))
			return;	
		// A send time must parse as yyyy-MM-dd HH:mm and lie strictly after the current moment; an
		// unparsable time ends the submit with no message shown.
		if (!Tools.isEmpty(etSendTime)){//如果设置了发送时间，需验证时间合法性
			try {
				java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date date = time.parse(etSendTime.getContent());
				if (!date.after(new Date())){
					Utils.showToast("定时发送时间早于当前时间！");
					return;
				}					
			} catch (ParseException e) {

				return;
			}	
		}			
		
		// Taken before the network call so the success message can be timed to land about two
		// seconds after the user submitted.
		final long beginTime = System.currentTimeMillis();
		final com.selritia.jxhd.client.yxt.datamodel.message.Message message = new com.selritia.jxhd.client.yxt.datamodel.message.Message();
		message.setReceiverList(idList);
		message.setSmsContent(content);
		// The picker's minute-precision text gets seconds appended, so 08:30 becomes 08:30:00; an
		// empty field sends an empty string.
		message.setSendTime(TextUtils.isEmpty(etSendTime.getContent()) ? "" : etSendTime.getContent()+":00");
		message.setSendType("CLASS");		
		// The message type comes from the launching intent and defaults to 0.
		message.setMessageType(this.getIntent().getIntExtra("messageType", 0));
		setSignMsg(message);
		Utils.showProgressDialog(this, getString(org.bunny.myqq.R.dimen.abc_search_view_preferred_width), getString(R.string.submit_data));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {					
					if (service.update(message)) {
						// The delay is 2000 ms minus the elapsed time, so a call that took 500 ms
						// waits 1500 ms more; Android treats a negative delay as zero.
						updateHandler.sendEmptyMessageDelayed(0, 2000 - (System.currentTimeMillis() - beginTime));
					} else {
						updateHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// Any exception from the service is reported the same way as a false result.
					updateHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	
	/**
	 * 发送完毕之后的处理，what:0 成功 what:1 失败
	 */
	private Handler updateHandler = new Handler() {
		// The handler is created with the activity on the main thread, so these branches run on
		// the UI thread even though the worker thread posts to it.
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {						
				Utils.dismissProgressDialog();								
				Utils.showSubmitSuccessToast();
				setResult(RESULT_OK);
				finish();
			} else if (msg.what == 1) {					
				Utils.dismissProgressDialog();
				Utils.showToast(SmsUnityActivity.this, "发送失败 ！");
			}
		};
	};

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		// Only the body text is carried across recreation; the class selection and the send time
		// are not saved.
		savedInstanceState.putString("content", Tools.getText(etContent));
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		etContent.setText(savedInstanceState.getString("content"));
	}

	@Override
	public boolean isFinishConfirem() {
		try {
			// Leaving asks for confirmation when either the body or the class field has text; an
			// exception yields false.
			return !Tools.isAllEmpty(etContent, etClass.getEditText());
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		return false;
	}

}
