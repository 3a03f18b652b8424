/*
 * Handles a tapped push notification, then closes itself. It finishes at once if the login screen
 * is current. Otherwise it reads the SysMsg from the extras and starts a separate thread that
 * reports the open and marks the message read. A second worker then opens the content when the
 * user is logged in, or starts the login screen with flags to return afterwards. Every path,
 * success or failure, ends in finish().
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.activity.message.SmsActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

/**
 * @Title: OpenJPushMsgActivity.java
 * @Description: 打开极光推送消息方法
 */
public class OpenJPushMsgActivity extends Activity {

	/**
	 * Set in onCreate before either worker thread starts, and read by both threads.
	 */
	private SysMsg mSysMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			//当前界面为登录界面时直接关闭
			Activity activity = ApplicationUtils.getCurrentActivity();
			if(activity != null && activity instanceof LoginActivity) {
				finish();
			} else {
				Bundle bundle = getIntent().getExtras();
				// Missing extras cause an exception here, and the outer catch logs it and closes
				// the activity.
				mSysMsg = (SysMsg)bundle.getSerializable("cn.jpush.android.SysMsg");
				if(mSysMsg == null) {//判断消息是否为空
					// Thrown so that a missing message takes the same log-and-finish path in the
					// outer catch.
					throw new UnCatchException();
				}
				
				// Runs on its own thread, in parallel with the open/login worker below.
				setSysMsgReadedForBroadcast();
				Utils.showProgressDialog(this,false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Unread counts are cleared before the content opens, but only for a
							// logged-in user.
							if (UserInfoService.isInline()) {
								refreshPanelMsgNumber();	//清除未读数目
								SysMsgOpenUtils.openContent(OpenJPushMsgActivity.this, mSysMsg, null); //点击推送跳转	
							} else {						
								Bundle mBundle = new Bundle();
								mBundle.putBoolean("returnLogin", true);		//登录后跳转需要的参数
								mBundle.putBoolean("isForChoicePlatform", true);//是否去学校选择界面参数
								Utils.startActivity(OpenJPushMsgActivity.this, LoginActivity.class, mBundle);
							}
						} catch (Exception e) {
							Tools.printStackTrace(OpenJPushMsgActivity.this,e);
						} finally{
							// The dialog is dismissed with a 500 argument, and the activity
							// finishes after either branch, even one that threw.
							Utils.dismissProgressDialog(500);
							finish();
						}
					}
				}).start();
			}
		} catch(Exception e) {
			Tools.printStackTrace(this,e);
			finish();
		}		
	}
	
	/**
	 * @Title: refreshPanelMsgNumber
	 * @Description: 清除首页消息和短信未读数目
	 */
	private void refreshPanelMsgNumber() {
		try{
			MessageActivity.refreshMessage(this);
			SmsActivity.refreshMessage(this);
		} catch(Exception e){
			Tools.printStackTrace("OpenJPushMsgActivity",e);
		}
	}
	
	@Override
	public void finish(){
		super.finish();
		// The custom close animation is applied only when ApplicationUtils.isSDK4_0_More() is
		// true.
		if(ApplicationUtils.isSDK4_0_More())
			overridePendingTransition(R.anim.hold,org.bunny.myqq.R.anim.abc_fade_out);
	}	
	
	/**
	 * @Title: setSysMsgReadedForBroadcast
	 * @Description: 有消息ID时上报通知已打开，并将该消息设为已读
	 */
	private void setSysMsgReadedForBroadcast() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String mMsgId = getIntent().getStringExtra(JPushInterface.EXTRA_MSG_ID);
					// The report and the read mark are both skipped when the intent carries no
					// push message id.
					if(!TextUtils.isEmpty(mMsgId)){
						//统计上报
						ThirdUtils.reportNotificationOpened(OpenJPushMsgActivity.this, getIntent().getStringExtra(JPushInterface.EXTRA_MSG_ID));
						// The read mark uses the SysMsg's own messageId, not the push message id
						// that was reported.
						new PanelService().setSysMsgReadedForBroadcast(mSysMsg.messageId);
					}
				} catch (Exception e) {
					Tools.printStackTrace("OpenJPushMsgActivity",e);
				}
			}
		}).start();
	}
}
