/*
 * Screen for writing a text message, choosing its receivers (users, classes, groups or teachers),
 * a signature and an optional send time, then sending it on a worker thread. onCreate inflates the
 * layout, binds the views, wires the listeners, and last reads the launch extras. Receiver names
 * and ID sets live in mActivityResultBundle, which is filled from the launch intent or from
 * UserSelectorActivity's result. TbSubmit reads the ID sets from that bundle and splits the send
 * into up to three service calls, one for each receiver kind. Content and send time survive
 * recreation through the SaveInstance hooks.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.member.UserSelectorActivity;
import com.selritia.jxhd.client.yxt.datamodel.message.Message;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLSignSenderNameDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

/**
 * The top bar's send button calls TbSubmit, and isFinishConfirem decides whether leaving the
 * screen needs a confirmation; the three icons are routed through onClick.
 */
public class SmsSendActivity2 extends BaseActivity implements View.OnClickListener, NLTopbar.OnSubmitListener,
		NLTopbar.OnFinishConfiremListener, BaseActivity.SaveInstance {

	private MessageService service = new MessageService();
	
	private EditText etContent;
	private TextView etUser,etTeacher,etClass,etGroup,etSign,etSendTime;
	private TextView tvTitleSetSign, tvTitleUser, tvTitleSendTime;
	private ImageView ivAddUser, ivSetSign, ivSendTime, ivClearSendTime;

	/**
	 * Holds the receiver names (EXTRA_NAME, EXTRA_CLASS_NAME, EXTRA_GROUP_NAME,
	 * EXTRA_TEACHER_NAME) and ID sets (EXTRA_ID, EXTRA_CLASS_ID, EXTRA_GROUP_ID). Each selector
	 * result replaces it whole. While it is null, checkEditValid rejects the send.
	 */
	private Bundle mActivityResultBundle;
	/**
	 * Bound to etSign; it supplies the sender name and the content length limit
	 * mSmsContentMaxLength used in validation.
	 */
	private NLSignSenderNameDialog mNLSignSenderNameDialog;
	/**
	 * Value of the "from" extra that marks a launch with receivers already chosen by the caller.
	 */
	public static final String OtherSendSms = "OtherSendSms";
	private String from = "";
	/**
	 * Defaults to 0 unless the "messageType" extra overrides it, and is copied into every Message
	 * built here.
	 */
	private int mMessageType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,this);
        
        // The views must be bound before listeners are attached and before the extras fill them,
        // so these four calls keep this order.
        initView();
        initWidget();
        initWidgetEvent();
        initWidgetBySendExtra();
	}

	private void initView() {
		setContentView(R.layout.sms_send);
        // Tapping the submit label calls TbSubmit.
        mNLTopbar.setSubmitListener("发送", this);
	}

	private void initWidget() { 
		etUser = (TextView) findViewById(R.id.et_user);
		etTeacher = (TextView) findViewById(R.id.et_teacher);
		etClass = (TextView) findViewById(R.id.et_class);
		etGroup = (TextView) findViewById(R.id.et_group);
		etSign = (TextView) findViewById(R.id.et_sign);
		etSendTime = (TextView) findViewById(R.id.et_send_time);
		tvTitleSetSign = (TextView) findViewById(R.id.tv_title_set_sign);
		tvTitleUser = (TextView) findViewById(R.id.tv_title_user);
		tvTitleSendTime = (TextView) findViewById(R.id.tv_title_send_time);
		etContent = (EditText) findViewById(R.id.et_sms_content);
		ivAddUser = (ImageView) findViewById(R.id.iv_add_user);
		ivSetSign = (ImageView) findViewById(R.id.iv_set_sign);
		ivSendTime = (ImageView) findViewById(R.id.iv_send_time);
		ivClearSendTime = (ImageView) findViewById(R.id.iv_clear_send_time);
	}
	/**
	 * 从应用中跳转过来发送短信页面
	 * 初始化从应用中参数 
	 */
	private void initWidgetBySendExtra(){
		try {
			// The extras are stored whatever "from" holds, so any launch extras also serve as the
			// receiver bundle for validation and sending.
			mActivityResultBundle = getIntent().getExtras();
	        if (mActivityResultBundle != null){
	        	 from = mActivityResultBundle.getString("from");
	        	 mMessageType = mActivityResultBundle.getInt("messageType",mMessageType);
	        	 // For an OtherSendSms launch the receivers are fixed: the add-user icon and the
	        	 // signature row are hidden, and the names are filled in from the extras.
	        	 if(OtherSendSms.equals(from)){
	        		Tools.setGone(ivAddUser);
					Tools.setGone(findViewById(R.id.ll_sign));
	                etContent.requestFocus();
	                setActivityResult();
	        	 }
	         }
		} catch (Exception e) {
			Tools.printStackTrace(this,e);
			// If reading the extras fails, both controls are shown again so the user can pick
			// receivers and a signature by hand.
			Tools.setVisible(ivAddUser);
			Tools.setVisible(findViewById(R.id.ll_sign));
		}
		
	}

	private void initWidgetEvent() {
		ivAddUser.setOnClickListener(this);
		ivSetSign.setOnClickListener(this);
		ivSendTime.setOnClickListener(this);
		ivClearSendTime.setOnClickListener(this);
		etSign.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// The signature title shows only while the signature field has text.
					if (!Tools.isEmpty(etSign)) {
						Tools.setVisible(tvTitleSetSign);
					} else {
						Tools.setGone(tvTitleSetSign);
					}
				} catch (Exception e) {
					Tools.printStackTrace(SmsSendActivity2.this,e);
				}
			}
		});
		etSendTime.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// The clear icon and the time title show only while a send time is set.
					// Clearing the time in onClick hides them again through this watcher.
					if (!Tools.isEmpty(etSendTime)) {
						Tools.setVisible(ivClearSendTime);
						Tools.setVisible(tvTitleSendTime);
					} else {
						Tools.setGone(ivClearSendTime);
						Tools.setGone(tvTitleSendTime);
					}
				} catch (Exception e) {
					Tools.printStackTrace(SmsSendActivity2.this,e);
				}
			}
		});
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Removes the error that validation put on the content field once the user
					// types something.
					if (!Tools.isEmpty(etContent)) {
						etContent.setError(null);
					}
				} catch (Exception e) {
					Tools.printStackTrace(SmsSendActivity2.this,e);
				}
			}
		});
		mNLSignSenderNameDialog = new NLSignSenderNameDialog(this, etSign);
	}
	/**
	 * 设置短信内容的最大字数
	 * @param mContentMaxLength
	 */
	public void setContentMaxTextLength(int mContentMaxLength) {
		EditText mET = etContent;
		TextView mTV = (TextView) findViewById(R.id.tv_content_count);
		Tools.setMaxTextLength(mET, mTV, mContentMaxLength);
	}
	
	/**
	 * 判断页面数据校验
	 * @return
	 */
	private boolean checkEditValid() {
		try {
			// Fails when no receiver bundle exists or when all four receiver name fields are
			// empty.
			if(mActivityResultBundle == null || Tools.isAllEmpty(etUser,etClass,etGroup,etTeacher)){
				Tools.setEidtTextError(etUser, "请选择接收者");
				ApplicationUtils.toastMakeText("请选择接收者");
				return false;
			}
			if(!Tools.isEmpty(etSendTime)){
				// 定时发送的时间
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
				Date dt = mSimpleDateFormat.parse(etSendTime.getText().toString());
				if(!dt.after(new Date())){
					Utils.showToast("定时发送时间早于当前时间！");
					return false;
				}
			}
			
			
			if (!Tools.isEmpty(etContent,getString(R.string.please_fill_in))) {
				Editable mEditable = etContent.getText();
				// The length limit applies only when the dialog's limit is positive. With a limit
				// of 70, content of 71 characters shows "不能超过70个字" and blocks the send.
				if(mNLSignSenderNameDialog.mSmsContentMaxLength > 0){
					int length = (mEditable == null) ? 0 : mEditable.toString().length();
					if(length > mNLSignSenderNameDialog.mSmsContentMaxLength ){
						ApplicationUtils.toastMakeText(String.format("不能超过%d个字", mNLSignSenderNameDialog.mSmsContentMaxLength));
						return false;
					}
				}
			    return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any exception is logged, and the method falls through to false, which blocks the
			// send.
			Log.e("SmsCommontActivity", e.getMessage(), e);
		}
		return false;
	}

	public void setSignMsg(Message msg){
		// Only the sender name comes from the dialog. Adding school, date and phone is always
		// turned off, and the school position is fixed at 1.
		msg.signSenderName = mNLSignSenderNameDialog.getText();
		msg.signAddSchool = false;
		msg.signAddDate = false;
		msg.signAddPhone = false;
		msg.signSchoolPosition = 1;
	}

	private  void setActivityResult(){
		// Each of the four receiver fields is filled and shown when its extra has text, and is
		// cleared and hidden otherwise. The teacher name is read with getString, the others with
		// getCharSequence. isAllGone stays true only if none had text.
		boolean isAllGone = true;
		if(!TextUtils.isEmpty(mActivityResultBundle.getCharSequence("EXTRA_CLASS_NAME"))){
			etClass.setText(mActivityResultBundle.getCharSequence("EXTRA_CLASS_NAME"));
			Tools.setVisible(etClass);
			isAllGone = false;
		}else{
			etClass.setText("");
			Tools.setGone(etClass);
		}
		if(!TextUtils.isEmpty(mActivityResultBundle.getCharSequence("EXTRA_GROUP_NAME"))){
			etGroup.setText(mActivityResultBundle.getCharSequence("EXTRA_GROUP_NAME"));
			Tools.setVisible(etGroup);
			isAllGone = false;
		}else{
			etGroup.setText("");
			Tools.setGone(etGroup); 
		}
		if(!TextUtils.isEmpty(mActivityResultBundle.getString("EXTRA_TEACHER_NAME"))){
			etTeacher.setText(mActivityResultBundle.getString("EXTRA_TEACHER_NAME"));
			Tools.setVisible(etTeacher);
			isAllGone = false;
		}else{
			etTeacher.setText("");
			Tools.setGone(etTeacher);
		}
		if(!TextUtils.isEmpty(mActivityResultBundle.getCharSequence("EXTRA_NAME"))){
			etUser.setText(mActivityResultBundle.getCharSequence("EXTRA_NAME"));
			Tools.setVisible(etUser);
			etUser.setError(null);
			isAllGone = false;
			
		}else{
			etUser.setText("");
			Tools.setGone(etUser);
		}
		if(isAllGone){
			// 全部都没有才显示接收者
			Tools.setVisible(etUser);
			Tools.setGone(tvTitleUser);
		}else{
			Tools.setVisible(tvTitleUser);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the selector launch in onClick. A cancelled pick, or one without
		// data, keeps the previous receivers.
		if (1 == requestCode && resultCode == android.app.Activity.RESULT_OK && data != null){
			try {
				mActivityResultBundle = data.getExtras();
				Tools.printBundle(mActivityResultBundle);
				etContent.requestFocus();
				setActivityResult();
			} catch (Exception e) {
				Tools.printStackTrace(this, e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_add_user) {
			// The current receiver bundle is passed as extras to the selector, which reports back
			// through onActivityResult.
			Utils.startActivityForResult(this, UserSelectorActivity.class, mActivityResultBundle, 1);
		} else if (v.getId() == R.id.iv_set_sign) {
			mNLSignSenderNameDialog.show();
			etContent.requestFocus();
		} else if (v.getId() == R.id.iv_send_time) {
			// The picker writes into etSendTime, which fires that field's watcher.
			Utils.createDateAndTimePicker(this,null, etSendTime, null);
			etContent.requestFocus();
		} else if (v.getId() == R.id.iv_clear_send_time) {
			etSendTime.setText("");
		}
	}
	/**
	 * 提交发送前台校验
	 */
	@Override
	public void TbSubmit() {
		// HashSet.toString gives text such as "[3, 7]". The send methods strip the brackets, so
		// the service receives "3, 7". A missing or empty set becomes null and its send is
		// skipped.
		if (checkEditValid()) {
			HashSet<Long> mIdSet = null;
			// 班级id 要集合
			HashSet<Long> mClassIdSet = null;
			HashSet<Long> mGroupIdSet = null;
			if (mActivityResultBundle.containsKey("EXTRA_ID")) {
				mIdSet = (HashSet) mActivityResultBundle.getSerializable("EXTRA_ID");
			}
			if (mActivityResultBundle.containsKey("EXTRA_CLASS_ID")) {
				mClassIdSet = (HashSet) mActivityResultBundle.getSerializable("EXTRA_CLASS_ID");
			}
			if (mActivityResultBundle.containsKey("EXTRA_GROUP_ID")) {
				mGroupIdSet = (HashSet) mActivityResultBundle.getSerializable("EXTRA_GROUP_ID");
			}
			final String idList;
			if(mIdSet != null && mIdSet.size() > 0){
				idList = mIdSet.toString();
			}else{
				idList = null;
			}
			final String classIdList;
			if(mClassIdSet != null && mClassIdSet.size() > 0){
				classIdList = mClassIdSet.toString();
			}else{
				classIdList = null;
			}
			final String groupIdList;
			if(mGroupIdSet != null && mGroupIdSet.size() > 0){
				groupIdList = mGroupIdSet.toString();
			}else{
				groupIdList = null;
			}
			// Names can be shown while every ID set is missing or empty. In that case only an
			// error is set and nothing is sent.
			if(TextUtils.isEmpty(idList) && TextUtils.isEmpty(classIdList)
					&& TextUtils.isEmpty(groupIdList)){
				Tools.setEidtTextError(etUser, "请选择接收者");
			}else{
			// Service calls run off the main thread; the progress dialog is opened here and
			// dismissed in finally whatever the outcome.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Utils.showSubmitProgressDialog(SmsSendActivity2.this);
						boolean result = false;
							// A failed send to users aborts at once. Class and group sends are
							// called before the || with the earlier result, so they always run.
							// Users true and class false still leaves result true, so the final
							// check fails only when every attempted send returned false.
							if(!TextUtils.isEmpty(idList)){
								
							result = sendCommonMessage(idList);
							if(!result){
								throw new UnCatchException();
							}
							}
							if (!TextUtils.isEmpty(classIdList)) {
								result = sendUnityMessage(classIdList)
										|| result;
								if (!result) {
									throw new UnCatchException();
								}
							}
							if (!TextUtils.isEmpty(groupIdList)) {
								result = sendGroupMessage(groupIdList)
										|| result;
							}
							if(!result) throw new UnCatchException();

						// On success the chosen signature is stored locally, a success toast
						// shows, SmsActivity's list is refreshed and the screen finishes. Any
						// exception, including UnCatchException, shows the failure toast instead.
						if (mNLSignSenderNameDialog != null)
							mNLSignSenderNameDialog
									.saveLastTimeValueToLocal();
						Utils.showSubmitSuccessToast(); 
						SmsActivity.refreshMessage(SmsSendActivity2.this);
						finish();
					} catch (Exception e) {
						ApplicationUtils.toastMakeTextLong("发送失败 ！");
					} finally {
						Utils.dismissProgressDialog();
					}
				}
			}).start(); }
		}
	}
	/**
	 * 发送给 普通用户
	 * @param idList
	 * @return
	 */
	private boolean sendCommonMessage(String idList) {
		// Builds a COMMON send for user IDs with an empty number list and sends it through
		// service.update.
		Message message = new Message();
		
		message.setMessageType(mMessageType);
		message.setSmsContent(Tools.getText(etContent));
		message.setReceiverList(idList.substring(1, idList.length()-1));
		message.setNumberList("");
		message.setSendType("COMMON");
		setSignMsg(message);
		// ":00" adds seconds, so "… 08:30" becomes "… 08:30:00". With no time set, the send time
		// is an empty string.
		if(!Tools.isEmpty(etSendTime))
		message.setSendTime(Tools.getText(etSendTime) + ":00");
		else message.setSendTime("");
		boolean result = service.update(message);
		return result;
	}
	/**
	 *  发送给 班级
	 * @param idList
	 * @return
	 */
	private boolean sendUnityMessage(String idList) {
		// Same as the user send but with send type CLASS and no number list.
		Message message = new Message();
		
		message.setMessageType(mMessageType);
		message.setSmsContent(Tools.getText(etContent));
		message.setReceiverList(idList.substring(1, idList.length()-1));
		message.setSendType("CLASS");
		setSignMsg(message);
		if(!Tools.isEmpty(etSendTime))
			message.setSendTime(Tools.getText(etSendTime) + ":00");
			else message.setSendTime("");
		boolean result = service.update(message);
		return result;
	}
	/**
	 *  发送给 群组
	 * @param idList
	 * @return
	 */
	private boolean sendGroupMessage(String idList) {
		// Sets no send type and goes through service.sendMessage rather than update.
		Message message = new Message();
		
		message.setMessageType(mMessageType);
		message.setSmsContent(Tools.getText(etContent));
		message.setReceiverList(idList.substring(1, idList.length()-1));
		setSignMsg(message);
		if(!Tools.isEmpty(etSendTime))
			message.setSendTime(Tools.getText(etSendTime) + ":00");
			else message.setSendTime("");
		boolean result = service.sendMessage(message);
		return result;
	}

	@Override
	public void saveInstanceState(Bundle outState) {
        // Only the content and send time are kept; receivers and signature are not written here.
        outState.putString("content", Tools.getText(etContent));
        outState.putString("sendTime", Tools.getText(etSendTime));
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
        etContent.setText(savedInstanceState.getString("content"));
        etSendTime.setText(savedInstanceState.getString("sendTime"));
	}

	@Override
	public boolean isFinishConfirem() {
		try {
			// Leaving asks for confirmation when the content or any of the user, class or teacher
			// names has text. The group field is not checked, and an exception counts as no
			// confirmation.
			if (Tools.isAllEmpty(etContent,etUser,etClass,etTeacher)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		return false;
	}
}
