/*
 * Settings panel. It shows the update state or server name, the cache size, and a switch for
 * receiving push messages, and onClick dispatches each entry by view id. Sharing loads its content
 * on a worker thread and opens the share sheet on the UI thread. Turning the switch sends the new
 * state on a worker thread and disables the switch for three seconds. If the request fails,
 * updateHandler flips the switch back, and isErrorSetJPushReturn makes the listener skip sending a
 * second request for that reversal.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.share.AdviceActivity;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.system.UpdateService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SystemUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLSwitchButton;
import com.selritia.jxhd.ykt.R;

/**
 * 设置
 */
public class MoreActivity extends BaseActivity {

	private SystemUtils systemUtils = new SystemUtils(this);
	private NLSwitchButton mSwitchButton;
	private TextView tvMsgJPushState;
	private TextView tvMsgJPushHint;
	/**
	 * This is the shared object held in UserInfoService.UserInfo_2, so a successful push change
	 * updates it for every reader and is persisted with saveUserInfo.
	 */
	private UserInfo mUserInfo = UserInfoService.UserInfo_2;
	/**
	 * Set only by updateHandler just before it reverts the switch, and cleared by the listener on
	 * the next change.
	 */
	private boolean isErrorSetJPushReturn = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panel_more);
		mSwitchButton = (NLSwitchButton)findViewById(R.id.sb_msg_push);
		tvMsgJPushState = (TextView)findViewById(R.id.tv_msg_push_state);
		tvMsgJPushHint = (TextView)findViewById(R.id.tv_msg_push_hint);
		
		// With a new version available the update notice is shown; otherwise the version row shows
		// the server name.
		if (UpdateService.hasNewVersion) //有新版本
			findViewById(R.id.tv_update_msg).setVisibility(View.VISIBLE);
		else
			((TextView)findViewById(R.id.tv_update_version)).setText(ApplicationUtils.getServerName());		

		systemUtils.showCacheSize(R.id.tv_cache_size);
		initSwitchJpush();
		
		// The download entry appears only outside alpha builds and only when a download URL
		// exists.
		if(!Global.isAlpha() && !TextUtils.isEmpty(UpdateService.getApkDownloadUrl()))
			findViewById(R.id.downdload).setVisibility(View.VISIBLE);
		
		if(Global.isNeimenggu())
			findViewById(R.id.functionCenter).setVisibility(View.GONE);
	}

	/**
	 * Each branch matches one view id; a view whose id is not listed does nothing.
	 */
	public void onClick(View view) {
		if(view.getId() == R.id.information) { //个人信息
			Utils.startActivity(this, PersonImageActivity.class);
		} else if(view.getId() == R.id.modify) { //修改密码
			Utils.startActivity(this, ModifyPassWord.class);
		} else if(view.getId() == R.id.clear) { //清除缓存
			systemUtils.cleanCache(R.id.tv_cache_size);
		} else if(view.getId() == R.id.update) { //检查更新
			systemUtils.checkVersion(true);
		} else if(view.getId() == R.id.advice) { //意见反馈
			Utils.startActivity(this, AdviceActivity.class);
		} else if(view.getId() == R.id.share) { //分享给好友
			share();
		} else if(view.getId() == R.id.change) { //注销当前用户
			systemUtils.logoutDialog();
		} else if(view.getId() == R.id.about) { //关于
			systemUtils.versionInfo();
		} else if(view.getId() == R.id.downdload) { //下载APP
			systemUtils.showQRCodeDownload();
		} else if(view.getId() == R.id.serverPhone) { //客服热线
			Tools.CallPhoneDialog(this, Tools.getServerPhone(), "客服中心");
		} else if(view.getId() == R.id.exit) { //退出
			systemUtils.exitDialog();
		} else if(view.getId() == R.id.functionCenter) { //功能中心
			Utils.startActivity(this, FunctionActivity.class);
		} else if(view.getId() == R.id.transactService){
			ItemClickListener.transactService(this);
		} 
	}

	/**
	 * @Title: share
	 * @Description: 分享
	 */
	private void share() {
		Utils.showProgressDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Must return at least three entries, because indexes 1, 0 and 2 are read on
					// the UI thread.
					final String[] mResultString = new PanelService().getShareContent();
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Creates the share helper on the UI thread before it is used to open
							// the share sheet.
							initNLShareUtil();
							mNLShareUtil.openShare(mResultString[1], "",
													mResultString[0],
													mResultString[2],
													null);
						}
					});
				} catch (Exception e) {
					Tools.printStackTrace(MoreActivity.this,e);
				} finally{
					// Runs whether or not loading failed.
					Utils.dismissProgressDialog();
				}				
			}
		}).start();
	}
	
	/**
	 * @Title: initSwitchJpush
	 * @Description: 初始化是否接收消息推送按钮
	 */
	private void initSwitchJpush(){
		if(!UserInfoService.isTeacher())
			tvMsgJPushHint.setText("开启推送功能后,平台第一时间将作业和成绩等信息推送给您");
		
		// The initial state is set before the listener is attached, so opening the screen sends no
		// request.
		mSwitchButton.setChecked(mUserInfo.isAcceptPushMsg);
		showSwitchJpushText();
		mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The label follows every change, including the automatic reversal after a
				// failure.
				showSwitchJpushText();
				if(isErrorSetJPushReturn) {
					isErrorSetJPushReturn = false;
					return;
				} else {
					setJPushMsgState();
					mSwitchButton.setEnabled(false);
					// Message 1 re-enables the switch after 3000 ms whether or not the request has
					// finished.
					updateHandler.sendEmptyMessageDelayed(1, 3000);//三秒
				}
			}
		});		
	}
	
	private void showSwitchJpushText(){
		if(mSwitchButton.isChecked())
			tvMsgJPushState.setText("(已开启)");
		else
			tvMsgJPushState.setText("(已关闭)");			
	}
	
	/**
	 * @Title: setJPushMsgState
	 * @Description: 设置是否接收消息推送
	 */
	private void setJPushMsgState(){
		// Captures the state the user chose, so the worker sends and stores that value even if the
		// switch changes later.
		final boolean flag = mSwitchButton.isChecked();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
						boolean result = new PanelService().setJPushMsgState(flag);
						if(result) {
							// The local setting changes only after the server accepts it.
							mUserInfo.isAcceptPushMsg = flag;
							mUserInfo.saveUserInfo();
						} else {
							// Message 2 asks the main-thread handler to undo the user's toggle.
							updateHandler.sendEmptyMessage(2);
						}
				} catch (Exception e) {
					Tools.printStackTrace(MoreActivity.this,e);
					updateHandler.sendEmptyMessage(2);
				} 
			}
		}).start();
	}
	
	/**
	 * The no-argument Handler is created during activity construction, so it runs its messages on
	 * the main thread and may touch the views.
	 */
	protected Handler updateHandler = new Handler(){
		public void handleMessage(Message m){
			if(m.what == 1){
				mSwitchButton.setEnabled(true);
			} else if (m.what == 2) {
				isErrorSetJPushReturn = true;
				// For example, the user turns push on and the request fails: the flag is set, the
				// switch returns to off, and the listener shows 已关闭, clears the flag and sends
				// nothing.
				mSwitchButton.setChecked(mSwitchButton.isChecked()?false:true);
			}
		}
	};
}
