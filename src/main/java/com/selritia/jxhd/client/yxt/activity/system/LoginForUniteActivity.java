/*
 * Handles a login request started by another app with "account", "password" and "caller" extras,
 * and reports the outcome to that app as a broadcast limited to a fixed package. onCreate checks
 * the extras. If isNeedToLogin says the same platform/user pair is already signed in, it reports
 * success at once. Otherwise a worker thread resolves the platform from the caller key,
 * initialises Global, logs in, loads user info and opens MainPanelActivity. A successful login
 * stores "platformKey_username" under "uniteLogin", which isNeedToLogin compares against on later
 * calls.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.system.Platform;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.system.StateService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.AESEncryptor;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.util.Iterator;
import java.util.List;

public class LoginForUniteActivity extends Activity
{
	private static final String mPackageName = "china.telecom.yxt";
	private static final String mLauncherClass = "china.telecom.yxt.activity.UniteLoginActivity";

	private Bundle mBundle;
	private String platformKey, username, password;

	private LoginService service = new LoginService();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Missing extras, or an empty account, password or caller, throw UnCatchException so
			// the outer catch reports failure and finishes.
			mBundle = getIntent().getExtras();
			if (mBundle == null)
				throw new UnCatchException();
			else
			{
				// log the extras without the password
				Bundle logBundle = new Bundle(mBundle);
				// A copy is edited so that removing the key for logging leaves the password in
				// mBundle, which is read just below.
				logBundle.remove("password");
				Tools.printBundle(logBundle);
			}

			username = mBundle.getString("account");
			password = mBundle.getString("password");
			platformKey = mBundle.getString("caller");

			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(platformKey))
				throw new UnCatchException();

			// On this path success is broadcast straight away, and no worker thread or dialog is
			// started.
			if (!isNeedToLogin()) // 无需再登录
			{
				setResult(true, "登录成功");
				Tools.getPanel(this);
				finish();
				return;
			}

			showProgressDialog("正在登录中...");

			// In the finally block the dialog is dismissed with a 500 delay argument and the
			// activity finishes, whether login succeeded, failed or threw.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Platform mPlatform = Global.getPlatformByEshoreKey(platformKey);
						if (mPlatform == null)
						{
							setResult(false, "获取平台地址失败");
							return;
						}

						Global.initGlobalValues(mPlatform); // 初始化Global中的一些变量值

						if (login())
						{
							showProgressDialog("加载个人信息...");
							loadUserInfo();

							Utils.startActivity(LoginForUniteActivity.this, MainPanelActivity.class);
							setResult(true, "登录成功");

							// Written only after a successful login; caller "abc" with account
							// "u1" stores "abc_u1".
							ApplicationUtils.readSP.edit().putString("uniteLogin", new StringBuilder().append(platformKey).append("_").append(username).toString()).commit();
						}
						else
						{
							setResult(false, "用户名或密码错误");
						}
					}
					catch (Exception e)
					{
						Tools.printStackTrace(LoginForUniteActivity.this, e);
						setResult(false, "验证失败.");
					}
					finally
					{
						Utils.dismissProgressDialog(500);
						finish();
					}
				}
			}).start();
		}
		catch (Exception e)
		{
			Tools.printStackTrace(this, e);
			setResult(false, "验证失败.");
			finish();
		}
	}

	// 登录
	private boolean login() throws Exception
	{
		// Short-circuit means the second call runs only when the first returns false, so a
		// rejected login is tried exactly twice; an exception from the first call is not retried.
		return service.login(username, password) || service.login(username, password);
	}

	// 获取个人信息
	private void loadUserInfo() throws Exception
	{
		new UserInfoService().init();
		new MenuService().getMenuList();

		// Menu function limits are set up only when this check returns true.
		if (UserInfoService.isCheckFunctionCanUsed())
			MenuService.initFunctionLimitList();

		// The plain password stays in the static UserInfoService.Password, which isNeedToLogin
		// compares against; only the AES-encrypted form is written to preferences.
		UserInfoService.UserName = username;
		UserInfoService.Password = password;
		SharedPreferences.Editor editor = ApplicationUtils.readSP.edit();
		editor.putLong("rightUserId", UserInfoService.UserInfo_2.getUserId()).putString("rightUsername", username).putString("rightPassword", AESEncryptor.encrypt(password)).putString("stateCode", BaseService.stateCode).commit();

		StateService.start();
	}

	/**
	 * ret_code "0" means success and "1" failure, and msg is sent as ret_msg; exceptions are
	 * logged and swallowed so reporting never breaks the login flow.
	 */
	private void setResult(boolean result, String msg)
	{
		try
		{
			// Because of operator precedence, msg appears only in the failure log line.
			Tools.debugLog(result ? "成功" : "失败  : " + msg);

			String broadcastIntent = "yxt.login.nl.result";
			Intent mIntent = new Intent(broadcastIntent);
			mIntent.setPackage(mPackageName);
			mIntent.putExtra("ret_code", result ? "0" : "1");
			mIntent.putExtra("ret_msg", msg);
			sendBroadcast(mIntent);
		}
		catch (Exception e)
		{
			Tools.printStackTrace("LoginBroadcastReceiver", e);
		}
	}

	/**
	 * Returns false only when user info is loaded, the activity list is non-empty with a current
	 * activity, the stored key equals platformKey_username, the password matches the static one,
	 * and a MainPanelActivity is in the list; any exception leaves true.
	 */
	private boolean isNeedToLogin()
	{
		boolean result = true;
		try
		{
			if (UserInfoService.UserInfo_2 == null)
				return result;

			List<Activity> activities = ApplicationUtils.activities;
			if (activities == null || activities.size() == 0 || ApplicationUtils.getCurrentActivity() == null)
				return result;

			boolean sameUser = ApplicationUtils.readSP.getString("uniteLogin", "").equals(new StringBuilder().append(platformKey).append("_").append(username).toString())
					&& password.equals(UserInfoService.Password);
			if (sameUser)// 判断用户名一致性
			{
				for (Activity activity : activities)
				{
					if (activity instanceof MainPanelActivity)
					{
						result = false;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			Tools.printStackTrace(this, e);
		}
		return result;
	}

	public static void returnLogin(Context context)
	{
		try
		{
			Tools.debugLog("返回登录面…");
			Intent mIntent = new Intent("yxt.relogin");
			// NEW_TASK lets a non-activity context start it; SINGLE_TOP reuses an instance already
			// on top.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
		catch (Exception e)
		{
			Tools.printStackTrace("LoginForUniteActivity", e);
		}
	}

	public void showProgressDialog(String msg) {
		Utils.showProgressDialog(this, "请稍候", msg, false);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		// Applied after super.finish() so it replaces the default exit transition, only on the SDK
		// versions this check accepts.
		if (ApplicationUtils.isSDK4_0_More())
			overridePendingTransition(R.anim.hold, org.bunny.myqq.R.anim.abc_fade_out);
	}
}
