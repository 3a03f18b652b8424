/*
 * Handles an external login request broadcast and answers with a "yxt.login.nl.result" broadcast
 * whose ret_code is "0" on success and "1" on failure. onReceive checks the account, password and
 * caller extras and skips login when isNeedToLogin finds the same user already in the main panel.
 * Otherwise it runs platform setup, login and loadUserInfo on a new thread, then opens
 * MainPanelActivity. The fields hold the current request, so the thread and setResult can read
 * them after onReceive returns.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.Platform;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.system.StateService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;

import java.util.List;

public class LoginBroadcastReceiver extends BroadcastReceiver {
	
	private Context context;
	private LoginService service = new LoginService();
	private Bundle mBundle;
	private String platformKey, username, password;

	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.debugLog("LoginBroadcastReceiver接收到了…");
		this.context = context;
		try {
			mBundle = intent.getExtras();
			if(mBundle == null) throw new UnCatchException();
			username = mBundle.getString("account");
			password = mBundle.getString("password");
			platformKey = mBundle.getString("caller");
			// Any missing or empty extra is reported as a failure through the outer catch.
			if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(platformKey)) throw new UnCatchException();
			if(!isNeedToLogin()){
				//已经登录
				setResult(true, "登录成功");
				Tools.getPanel(context);
				return;
			}
			//开始登录
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The caller key selects the platform; an unknown key fails before any
						// global setup.
						Platform mPlatform = Global.getPlatformByEshoreKey(platformKey);
						if(mPlatform == null){
							setResult(false, "获取平台地址失败");
							return;
						}
						Global.initGlobalValues(mPlatform);
						if(login()){
							loadUserInfo();
							Intent intent = new Intent();
							intent.setClass(context, MainPanelActivity.class);                  
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
							setResult(true, "登录成功");
							// Stores caller and account joined by an underscore, e.g. "A_u", which
							// isNeedToLogin compares against on the next request.
							ApplicationUtils.readSP.edit().putString("uniteLogin", platformKey + "_" + username).commit();
						}else{
							setResult(false, "用户名或密码错误");
						}
					} catch (Exception e) {
						Tools.printStackTrace("LoginBroadcastReceiver", e);
						setResult(false, "验证失败.");
					}
				}
			}).start();
		} catch (Exception e) {
			Tools.printStackTrace("LoginBroadcastReceiver", e);
			setResult(false, "验证失败.");
		}
	}
	
	private boolean login() throws Exception {
		// Tries a second time only when the first call returns false; an exception from the first
		// call skips the retry.
		return service.login(username, password) || service.login(username, password);
	}
	
	private void loadUserInfo()throws Exception {
		// User info is loaded first because the editor below reads UserInfo_2's user id.
		new UserInfoService().init();
		new MenuService().getMenuList();
		if (UserInfoService.isCheckFunctionCanUsed()) 
			MenuService.initFunctionLimitList();
		
		UserInfoService.UserName = username;
		UserInfoService.Password = password;
		// 将用户信息存入SP，方便下次自动登陆
		SharedPreferences.Editor editor = ApplicationUtils.readSP.edit();
		editor.putLong("rightUserId", UserInfoService.UserInfo_2.getUserId())
				.putString("rightUsername", username)
				.putString("rightPassword", AESEncryptor.encrypt(password))
				.putString("stateCode", BaseService.stateCode).commit();
		StateService.start();
	}
	
	private void setResult(boolean result, String msg){
		try {
			// The message is logged only on failure, because the concatenation binds inside the
			// false branch.
			Tools.debugLog(result ? "成功" : "失败  : " + msg);
			String broadcastIntent = "yxt.login.nl.result";
			Intent mIntent = new Intent(broadcastIntent);
			mIntent.putExtra("ret_code", result ? "0" : "1");
			mIntent.putExtra("ret_msg", msg);
			context.sendBroadcast(mIntent);
		} catch (Exception e) {
			Tools.printStackTrace("LoginBroadcastReceiver", e);
		}
	}
	
	/**
	 * Returns false only when user info is loaded, an activity is current, the stored caller and
	 * account pair matches this request and a MainPanelActivity is open. Any exception leaves it
	 * true.
	 */
	private boolean isNeedToLogin(){
		boolean result = true;
		try {
			if(UserInfoService.UserInfo_2 != null){
				List<Activity> activityList = ApplicationUtils.activities;
				if(activityList != null && activityList.size() != 0 && ApplicationUtils.getCurrentActivity() != null){
					boolean lastUniteLoginMsg = ApplicationUtils.readSP.getString("uniteLogin"
							, "").equals(platformKey + "_" + username);
					if(lastUniteLoginMsg){
						for(Activity activity : activityList) {
							if(activity instanceof MainPanelActivity){
								result = false;
								break ;
							}
						}	
					}
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace("LoginBroadcastReceiver", e);
		}
		return result;
	}
	
	/**
	 * 返回登录界面
	 * @param context
	 */
	public static void returnLogin(Context context){
		try {
			Tools.debugLog("返回登录面…");
			String broadcastIntent = "yxt.relogin";
			// Sends the relogin action as a plain broadcast with no extras.
			Intent mIntent = new Intent(broadcastIntent);
			context.sendBroadcast(mIntent);
			
		} catch (Exception e) {
			Tools.printStackTrace("LoginBroadcastReceiver", e);
		}
	}
}
