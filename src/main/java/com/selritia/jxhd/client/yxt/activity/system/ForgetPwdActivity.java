/*
 * Runs a password-reset request for a phone number. The top-bar submit action checks the number,
 * calls the login service on a worker thread, and passes the result to a main-thread handler. The
 * handler shows the result message, a success or failure icon and a customer-hotline button. The
 * result travels through the shared mReturnMsg field, which the worker writes before it posts
 * message 1 and which is read only when message 1 is handled. The time of the last successful
 * request is kept in preferences and shown again on the next visit.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.ReturnMsg;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class ForgetPwdActivity extends BaseActivity implements NLTopbar.OnSubmitListener
{
	private EditText et_phoneNum;
	private TextView tv_history;
	private TextView tv_message;
	private Button btn_server_phone;
	
	private ReturnMsg mReturnMsg;
	private LoginService service = new LoginService();

	private String server_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// When the activity is being recreated from saved state and the shared user record is
		// gone, an empty UserInfo is put in place before super.onCreate runs.
		if(savedInstanceState != null && UserInfoService.UserInfo_2 == null)
			UserInfoService.UserInfo_2 = new UserInfo();
		super.onCreate(savedInstanceState);
		initView();
		initWidgetEvent();
	}

	private void initView()
	{
		setContentView(R.layout.login_forgetpwd);
		
		mNLTopbar.setTitle(getIntent().getStringExtra("title"));
		mNLTopbar.setSubmitListener("提交",this);

		et_phoneNum = (EditText)findViewById(R.id.et_phonenumber);
		tv_history = (TextView)findViewById(R.id.tv_history);
		tv_message = (TextView)findViewById(R.id.tv_message);
		btn_server_phone = (Button)findViewById(R.id.btn_server_phone);
		
		// This is the default hotline number. A contactPhone returned by the server replaces it
		// later in the handler.
		server_phone = Tools.getServerPhone();
		
		// The stored value is the local date-time saved after a successful request. An empty
		// default means there was no earlier request, so the history line stays hidden.
		String history = SPUtil.getValue("doForgetPwdTime","");
		if(!"".equals(history))
		{
			tv_history.setText(Tools.formatTimeStampString(history) + " 提交过。");
			tv_history.setVisibility(View.VISIBLE);
		}
	}
	
	private void initWidgetEvent()
	{
		findViewById(R.id.iv_topbar_back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Tools.hideSoftInput(ForgetPwdActivity.this);
				finish();
			}
		});
		
		btn_server_phone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Tools.CallPhoneDialog(ForgetPwdActivity.this,server_phone, "客服热线", null);
			}
		});
	}
	
	private void resetView()
	{
		// This clears the result of any earlier submit, so the old message, icon and hotline
		// button are not left on screen while a new request runs.
		btn_server_phone.setVisibility(View.GONE);
		tv_history.setVisibility(View.GONE);
		tv_message.setVisibility(View.GONE);
		tv_message.setText("");
		tv_history.setText("");
		et_phoneNum.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
	}
	
	@Override
	public void TbSubmit() 
	{
		if(!Tools.isEmpty(et_phoneNum, "请输入手机号码"))
		{
			String phoneNumber = Tools.getText(et_phoneNum);
			if(!Tools.isPhoneNumber(phoneNumber))
				Tools.setEidtTextError(et_phoneNum, "手机号码输入有误");
			else if (Tools.isNetworkAvailableAndshowSetNetworkDialog(this))
			{
				resetView();
				Utils.showProgressDialog(ForgetPwdActivity.this, "请稍候", "正在处理中...");
				new Thread(new Runnable() {	
					@Override
					public void run() {
						// Message 1 is sent only if forgetPwd returns without throwing, so the
						// handler never reads a result from a failed call. Message 2 is sent in
						// every case, which closes the progress dialog.
						try{
							mReturnMsg =service.forgetPwd(Tools.getText(et_phoneNum));
							updateHandler.sendEmptyMessage(1);
						}catch(Exception e){
							Tools.printStackTrace(ForgetPwdActivity.this, e);
						}finally{
							updateHandler.sendEmptyMessage(2);
						}
					}
				}).start();
			}
		}
	}
	
	protected Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The worker always posts message 1 before message 2, so a contactPhone picked up here
			// is already in server_phone when message 2 writes the hotline label.
			if 	(msg.what == 1)
			{	
				tv_message.setVisibility(View.VISIBLE);
				btn_server_phone.setVisibility(View.VISIBLE);
				if(mReturnMsg.other != null && !TextUtils.isEmpty(mReturnMsg.other.get("contactPhone")))
					server_phone = mReturnMsg.other.get("contactPhone");
				Drawable mIcon;
				if(mReturnMsg.success)
				{
					if(TextUtils.isEmpty(mReturnMsg.message))
						tv_message.setText("信息已发送，请留意手机短信!");
					else
						tv_message.setText(mReturnMsg.message);
					mIcon = getResources().getDrawable(R.drawable.forgetpwd_success);
					String dateTime = Tools.getLocalDateTime();
					// Because the timestamp is saved only here, only successful requests appear in
					// the history line on the next visit.
					SPUtil.setValue("doForgetPwdTime", dateTime);
					tv_history.setText("上次操作:" + dateTime);
					tv_history.setVisibility(View.VISIBLE);
				}
				else
				{
					if(TextUtils.isEmpty(mReturnMsg.message))
						tv_message.setText("网络不给力,请重新操作");
					else
						tv_message.setText(mReturnMsg.message);
					mIcon = getResources().getDrawable(R.drawable.forgetpwd_fail);
				}
				et_phoneNum.setCompoundDrawablesWithIntrinsicBounds(null, null,mIcon, null);
			}else if(msg.what == 2){
				Utils.dismissProgressDialog();
				btn_server_phone.setText("客服热线: " + server_phone);
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Any instance restored from saved state closes itself right after restoration, so the
		// form is only shown after a fresh start.
		super.onRestoreInstanceState(savedInstanceState);
		finish();
	}
}
