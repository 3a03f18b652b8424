/*
 * Lets the user change their password and keeps the stored copy in step with the server. The three
 * password fields share one TextWatcher that removes a just-typed character unless it is an ASCII
 * letter or digit, and a checkbox switches all three between masked and plain text. The top bar's
 * submit button calls TbSubmit. TbSubmit checks the input against the decrypted stored password
 * and the new-password rules, then calls LoginService.modify on a worker thread. On success it
 * saves the encrypted new password and closes the screen.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.util.AESEncryptor;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类说明：修改密码
 */
public class ModifyPassWord extends BaseActivity implements NLTopbar.OnSubmitListener {
	/**
	 * Assigned in TbSubmit before the worker thread starts, so the thread's writes go to the
	 * "UserInfo" preferences.
	 */
	private SharedPreferences sharePref; 
	private EditText old_pw;
	private EditText new_pw;
	private EditText new_pw_again;

	private LoginService loginService = new LoginService();
	protected Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationUtils.saveLastActivity(ModifyPassWord.class);
		initView();
		initWidget();
		initWidgetEvent();
	}

	private void initView() {
		setContentView(R.layout.modify_password);
		// Registers this activity as the submit listener, so pressing the button labelled 提交 calls
		// TbSubmit.
		mNLTopbar.setSubmitListener("提交", this);
	}

	private void initWidget() {
		old_pw=(EditText)findViewById(R.id.modify_password_et_old_pw);
		new_pw=(EditText)findViewById(R.id.modify_password_et_new_pw);
		new_pw_again=(EditText)findViewById(R.id.modify_password_et_new_pw_again);
	}

	private void initWidgetEvent() {
		// One watcher instance serves all three fields, because it only works on the Editable it
		// is given.
		old_pw.addTextChangedListener(watcher);
		new_pw.addTextChangedListener(watcher);
		new_pw_again.addTextChangedListener(watcher);
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox_show_pwd);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {   
					old_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					new_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					new_pw_again.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					Tools.setSelection(old_pw,new_pw,new_pw_again);
				}else{
					old_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
					new_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
					new_pw_again.setTransformationMethod(PasswordTransformationMethod.getInstance());
					Tools.setSelection(old_pw,new_pw,new_pw_again);
				}
			}
		});
	}
	

	@Override
	public void TbSubmit() {

		final String oldPassWord = old_pw.getText().toString().trim();
		final String newPassWord = new_pw.getText().toString().trim();
		// The confirmation is not trimmed, so it must equal the trimmed new password exactly.
		final String newPassWord_again = new_pw_again.getText().toString();
		// The two lookaheads reject strings made only of digits or only of letters, and the class
		// allows only ASCII letters and digits: "abc123" matches, while "123456", "abcdef" and
		// "abc_12" do not.
		String regExp = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]*$";  
		
		sharePref = getSharedPreferences("UserInfo", MODE_PRIVATE);
		Pattern p = Pattern.compile(regExp);  
		Matcher m = p.matcher(newPassWord);  
		// Decrypts the password saved under "Password" and uses "" when none is saved; the
		// old-password field must match this value.
		String old_pwd=AESEncryptor.decrypt(sharePref.getString("Password", ""));
		// && stops at the first field that Tools.isEmpty reports, so at most one of these messages
		// is shown.
		if(!Tools.isEmpty(old_pw,"原密码不能为空！")&&
		   !Tools.isEmpty(new_pw,"新密码不能为空！")&&
		   !Tools.isEmpty(new_pw_again, "请再一次输入新密码！")){
			// Only the first failing rule is marked, in this order: old password, confirmation,
			// length, composition. For example, "abc12" typed twice with a correct old password
			// stops at the length rule.
			if(!oldPassWord.equals(old_pwd)){
				Tools.setEidtTextError(old_pw, "旧密码不正确！");
			}else if(!newPassWord_again.equals(newPassWord)){
					Tools.setEidtTextError(new_pw_again, "再次输入不正确！");
			}else if(newPassWord.length()<6){
				    Tools.setEidtTextError(new_pw, "密码长度不小于6位！");
			}else if(!m.find()){
				    Tools.setEidtTextError(new_pw, "密码必须由数字和字母混合组成！");
			}else{
				
				// The progress dialog is shown on the UI thread before the thread starts, and it
				// is dismissed in the finally block on every outcome.
				Utils.showProgressDialog(this);
				new Thread(new Runnable() {
					public void run() {
						try {
							if (loginService.modify(oldPassWord,newPassWord)) {
								// Both keys get the encrypted new password, so the next submit
								// compares against the new value at the decrypt step above.
								sharePref.edit()
										.putString("Password",
												AESEncryptor.encrypt(newPassWord)).commit();
								sharePref.edit()
								.putString("rightPassword",
										AESEncryptor.encrypt(newPassWord)).commit();
								Utils.showSubmitSuccessToast();
								ModifyPassWord.this.finish();
							}else{
								ApplicationUtils.toastMakeTextLong(R.string.login_modify_fail);
							}
						} catch (Exception e) {
							// On an exception nothing is saved and the screen stays open.
							Tools.printStackTrace(ModifyPassWord.this,e);
						} finally{
							Utils.dismissProgressDialog();		
						}
					}
				}).start();			
			}
		}		
		}
	
	TextWatcher watcher = new TextWatcher(){
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		public void afterTextChanged(Editable s) {
			try{
				String temp = s.toString();
				// Only the last character is checked. When the field is emptied, substring(-1, 0)
				// throws, and the catch below logs it.
				String sub = temp.substring(temp.length() - 1,temp.length());
				int Unicode = sub.toCharArray()[0];
				if(!((Unicode>='0' && Unicode<='9')//数字  
						|| (Unicode>='A' && Unicode<='Z')//大写字母 
						|| (Unicode>='a' && Unicode<='z'))){   //小写字母 
					Utils.showToast(ModifyPassWord.this,"请输入数字或者英文字母！");
					// The delete changes the Editable and calls afterTextChanged again. That pass
					// checks the earlier character, which was already accepted, so the removal
					// does not cascade.
					s.delete(temp.length()-1, temp.length());
				}
			}
			catch (Exception e){
				Log.e("ModifyPassWord", e.getMessage(), e);
			}
		}
	};
}
