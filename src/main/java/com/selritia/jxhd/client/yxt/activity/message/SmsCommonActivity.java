/*
 * Composes and sends a text message in one of several modes, chosen by the intent's "from" extra.
 * initWidget sets up the fields for that mode. The field listeners open pickers whose results come
 * back through onActivityResult into idList, nameList, selectId_Name and the other-number field.
 * TbSubmit validates the input, builds a Message with the signature settings and sends it on a
 * worker thread. The worker reports to updateHandler, which on success sets RESULT_OK and closes
 * the screen, the signal SmsDailyActivity acts on.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.common.UserSelector;
import com.selritia.jxhd.client.yxt.activity.common.UserSelectorNew;
import com.selritia.jxhd.client.yxt.activity.share.ShareContactActivity;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.NLSignDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SmsCommonActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener, NLTopbar.OnFinishConfiremListener,
		BaseActivity.SaveInstance {
	private NLEditText etOtherNumber;
	private NLEditText etSendTime;
	private NLEditText etUser;
	private NLEditText etSign;
	/**
	 * Recipient id text handed to setReceiverList; empty until the user picker returns, an
	 * OtherSendSms id arrives, or the member id is set.
	 */
	private String idList = "";
	private String nameList;
	private EditText etContent;
	private NLSignDialog mSignDialog;
	private String sendTime = "";
	/**
	 * Current picker selection keyed by id. It is passed to the picker and replaced by what the
	 * picker returns, so a reopened picker starts from it.
	 */
	private HashMap<Long, String> selectId_Name = new HashMap<Long, String>();
	private MessageService service = new MessageService();
	/**
	 * Values of the "from" extra: MemberSendSms sends to one member through sendSms, OtherSendSms
	 * arrives with recipients fixed, and SmsDailySMS is what SmsDailyActivity passes, which gets
	 * the default layout.
	 */
	public static final String MemberSendSms = "MemberSendSms";// 家长-教职工
	public static final String OtherSendSms = "OtherSendSms";// 选人
	public static final String SmsDailySMS = "SmsDailySMS";
	/**
	 * True only in MemberSendSms mode; it reduces validation to the body alone and switches the
	 * send call to sendSms.
	 */
	private boolean isMemberSendSms = false;
	private String from = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		// Order matters: initWidget reads the mode and may disable etUser, and initWidgetEvent
		// checks etUser.isEnabled() to decide whether to attach the picker.
		initView();
		initWidget();
		initData();
		initWidgetEvent();
	}

	private void initView() {
		setContentView(R.layout.sms_common);
		mNLTopbar.setSubmitListener("发送", this);
	}

	private void initWidget() {
		etUser = (NLEditText) findViewById(R.id.et_sms_user);
		etOtherNumber = (NLEditText) findViewById(R.id.et_other_number);
		etSendTime = (NLEditText) findViewById(R.id.et_sms_sendtime);
		etSign = (NLEditText) findViewById(R.id.et_sms_sign);
		etContent = (EditText) findViewById(R.id.et_sms_content);
		etOtherNumber.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		etSign.isShowClear = false;
		mSignDialog = new NLSignDialog(this, etSign, etContent);
		Bundle mBundle = getIntent().getExtras();
		// Extras are read without a check, so callers must start this screen with extras; any
		// "from" value other than the two checked here keeps the default layout.
		from = mBundle.getString("from");
		if (MemberSendSms.equals(from)) {
			etUser.setVisibility(View.GONE);
			etSendTime.setVisibility(View.GONE);
			etSign.setVisibility(View.GONE);
			findViewById(R.id.LinearLayout04).setVisibility(View.VISIBLE);
			// The member id comes from a long extra; if it is absent, the id list becomes "0".
			idList = String.valueOf(getIntent().getLongExtra("ReceiverId", 0));
			((TextView) findViewById(R.id.tv_member_username))
					.setText(mBundle.getString("RecevierName"));
			isMemberSendSms = true;
		} else if (OtherSendSms.equals(from)) {
			nameList = mBundle.getString("Name");
			idList = mBundle.getString("ID");
			// Recipients are fixed in this mode, so the field is locked and shows the passed
			// names; initWidgetEvent then skips the picker click for it.
			etUser.setEnabled(false);
			etUser.setEditTextEnabled(false);
			etUser.isShowClear = false;
			etUser.setContent(nameList);
			etContent.requestFocus();
		}
		// Hidden when sending to one member; otherwise its content comes from the requestCode 10 result.
		if (isMemberSendSms) etOtherNumber.setVisibility(View.GONE);
	}

	/** 初始化数据 */
	private void initData() {
		String content = getIntent().getStringExtra("smsContent");
		if (!TextUtils.isEmpty(content)) {
			etContent.setText(content);
		}
	}

	private void initWidgetEvent() {
		if (etUser.isEnabled()) {

			etUser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					choiceUser();
				}
			});
		}
		// Opens the contact picker with flag 2 and the current numbers under CALCULATION; the
		// choice returns on request code 10.
		etOtherNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("flag", 2);
				b.putString("CALCULATION", etOtherNumber.getContent());
				Utils.startActivityForResult(SmsCommonActivity.this, ShareContactActivity.class, b, 10);
			}
		});
		etSendTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker writes into etSendTime. sendTime is not reassigned in this class, and
				// checkEditValid later parses the field text as yyyy-MM-dd HH:mm.
				Utils.createDateAndTimePicker(SmsCommonActivity.this, sendTime,
						etSendTime, null);
				etContent.requestFocus();
			}
		});
		etSign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSignDialog.show();
				etContent.requestFocus();
			}
		});
		etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Clears the error left by validation once the body has text again.
					if (!Tools.isEmpty(etContent)) {
						etContent.setError(null);
					}
				} catch (Exception e) {
					Tools.printStackTrace(SmsCommonActivity.this, e);
				}
			}
		});
	}

	/** 是否填写 */
	private boolean checkEditValid() {
		// Stays false on every failed check, including a send time that fails to parse and is
		// caught below.
		boolean flag = false;
		try {
			if (!Tools.isEmpty(etContent, getString(R.string.please_fill_in))) {
				// A single member recipient is already fixed, so only the body is required.
				if (isMemberSendSms) {
					flag = true;
				} else if (!Tools.isEmpty(etUser)
						|| !Tools.isEmpty(etOtherNumber)) {
					// A scheduled time must be strictly later than now. A time in the current
					// minute parses to second :00, which is not after now, so the toast shows and
					// the send is refused.
					if (!Tools.isEmpty(etSendTime)) {
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						Date dateTmp = dateFormat.parse(etSendTime
								.getContent());
						Date dateCurrent = new Date();
						if (!dateTmp.after(dateCurrent)) {
							Utils.showToast("定时发送时间早于当前时间！");
						} else {
							flag = true;
						}
					} else {
						flag = true;
					}
				} else {
					// With neither picked users nor extra numbers, the error is shown on the user
					// field.
					Tools.setEidtTextError(etUser.getEditText(), "请选择接收人");
				}
			}
		} catch (Exception e) {
			Log.e("SmsCommontActivity", e.getMessage(), e);
		}
		return flag;
	}

	/**
	 * Copies the signature dialog's state into msg. signSchoolPosition is set only when the school
	 * name is added, 1 for before the body and 2 for after; otherwise it keeps whatever value the
	 * Message already had.
	 */
	public void setSignMsg(com.selritia.jxhd.client.yxt.datamodel.message.Message msg) {
		msg.signSenderName = Tools.getText(mSignDialog.et_underwriter); // 落款
		msg.signAddSchool = mSignDialog.cb_school.isChecked(); // 是否添加学校名
		msg.signAddDate = mSignDialog.cb_date.isChecked(); // 是否添加日期
		msg.signAddPhone = mSignDialog.cb_telephone.isChecked(); // 是否添加联系电话
		if (msg.signAddSchool) {
			if (mSignDialog.rb_before.isChecked()) { // 签名在正文之前
				msg.signSchoolPosition = 1;
			} else { // 签名在正文之后
				msg.signSchoolPosition = 2;
			}
		}
	}

	/** 选人 */
	private void choiceUser() {
		// An emptied user field means a fresh selection, so the id list and the remembered map are
		// cleared before the picker opens.
		if (TextUtils.isEmpty(etUser.getContent())) {
			idList = "";
			selectId_Name.clear();
		}
		// The picker receives this screen's extras plus the current selection.
		Bundle mBundle = getIntent().getExtras();
		mBundle.putSerializable("selectId_Name", selectId_Name);
		// 珠海
		if (Global.appName.indexOf("珠海") == -1) {
			Utils.startActivityForResult(this, UserSelector.class, mBundle, 1);
		} else {
			UserInfo userInfo = UserInfoService.UserInfo_2;
			if (userInfo != null && userInfo.getUserType() == 40) {
				long schoolId = 0;
				// The school id comes from the first class; with no classes schoolId stays 0 and
				// UserSelector opens instead.
				if (userInfo != null && userInfo.getClassList() != null
						&& userInfo.getClassList().size() > 0) {
					Department dt = (Department) userInfo.getClassList().get(0);
					schoolId = dt.getSchoolId();
				}
				if (schoolId != 0) {
					mBundle.putLong("schoolId", schoolId);
					Utils.startActivityForResult(this, UserSelectorNew.class,
							mBundle, 1);
				} else {
					Utils.startActivityForResult(this, UserSelector.class,
							mBundle, 1);
				}
			} else {
				Utils.startActivityForResult(this, UserSelector.class, mBundle,
						1);
			}

		}
	}

	/** 请求码 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选人
		if (1 == requestCode) {
			// A cancelled picker can return no intent; in that case the current selection is left
			// unchanged.
			if (data == null) {
				return;
			}
			Bundle b = data.getExtras();
			if (b != null) {
				nameList = b.getString("Name");
				idList = b.getString("ID");
				etUser.setContent(nameList);
				etContent.requestFocus();
				Serializable obj = b.getSerializable("selectId_Name");
				if (obj != null) {
					// Replaced only when the picker returns a map, so if none comes back the prior
					// selection is kept.
					selectId_Name = (HashMap<Long, String>) obj;
				}
			}
		}
		// 选电话号码
		else if (10 == requestCode) {
			if (data == null) {
				return;
			}
			Bundle b = data.getExtras();
			if (b != null) {
				String choiceTelephones = b.getString("CALCULATION");
				// The picker's result replaces the extra-number field rather than adding to it.
				etOtherNumber.setContent(choiceTelephones);
			}
		}
	}

	/** 判断是否发送成功 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 means success: dismiss the progress dialog, confirm, and finish with
			// RESULT_OK (-1), which SmsDailyActivity uses to show its sent list. what 1 covers
			// every failure.
			if (msg.what == 0) {
				Utils.dismissProgressDialog();
				Utils.showSubmitSuccessToast();
				setResult(-1);
				finish();
			} else if (msg.what == 1) {
				Utils.dismissProgressDialog();
				Utils.showToast(SmsCommonActivity.this, "发送失败 ！");
			}
		}
	};

	@Override
	public void TbSubmit() {
		// Progress is shown before validation, so the invalid branch must dismiss it.
		Utils.showSubmitProgressDialog(this);
		// Field values are read on the UI thread before the worker starts.
		final String content = etContent.getText().toString().trim();
		final String otherNum = etOtherNumber.getContent();
		if (!checkEditValid()) {
			Utils.dismissProgressDialog();
		} else {
			final long beginTime = System.currentTimeMillis();
			final com.selritia.jxhd.client.yxt.datamodel.message.Message message = new com.selritia.jxhd.client.yxt.datamodel.message.Message();
			message.setSmsContent(content);
			message.setReceiverList(idList);
			// The picker text has no seconds, so ":00" is appended; an empty field sends an empty
			// send time.
			message.setSendTime(TextUtils.isEmpty(etSendTime.getContent()) ? "" : etSendTime.getContent() + ":00");
			message.setNumberList(otherNum);
			message.setSendType("COMMON");
			// messageType comes from the caller, for example 2005 from SmsDailyActivity, and
			// defaults to 0.
			message.setMessageType(getIntent().getIntExtra("messageType", 0));
			setSignMsg(message);
			// The network send runs off the UI thread. Results return through updateHandler, which
			// was created on the UI thread along with the activity.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean result = false;
						if (isMemberSendSms) {
							result = service.sendSms(message);
						} else {
							result = service.update(message);
						}
						if (result) {
							// Success is held until about 2 s after submit: a 500 ms send waits
							// 2000 - 500 = 1500 ms. A send over 2 s gives a negative delay, which
							// Handler treats as zero.
							updateHandler
									.sendEmptyMessageDelayed(
											0,
											2000L
													- (System
															.currentTimeMillis() - beginTime));
						} else {
							updateHandler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						// Exceptions from the service are reported the same way as a false result.
						updateHandler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		// Only the body is saved; recipients, numbers and send time are not restored.
		savedInstanceState.putString("content", Tools.getText(etContent));
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		etContent.setText(savedInstanceState.getString("content"));
	}

	@Override
	public boolean isFinishConfirem() {
		try {
			// Asks for confirmation before leaving whenever the body or the user field has text.
			boolean flag = !Tools.isAllEmpty(etContent, etUser.getEditText());
			return flag;
		} catch (Exception e) {
			// On an error, no confirmation is requested.
			Tools.printStackTrace(this, e);
		}
		return false;
	}

}
