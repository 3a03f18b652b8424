/*
 * Base Activity that subclasses use for shared lifecycle work: on creation it checks the static
 * UserInfoService.UserInfo_2 and registers itself in ApplicationUtils.activities, and it removes
 * itself again in onDestroy. setContentView binds the optional topbar, onActivityResult forwards
 * to the share helper once initNLShareUtil has created it, and resume and pause are reported to
 * ThirdUtils. A subclass that passes a SaveInstance through the two-argument onCreate gets its own
 * state, plus the static BaseService.stateCode, saved and restored when the system kills the
 * activity. The theme resource id captured in onApplyThemeResource later drives the exit animation
 * in finish.
 */
package com.selritia.jxhd.client.yxt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLCommonShareUtil;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 
 * 类描述：activity基类
 *
 */
public class BaseActivity extends Activity {
	public NLCommonShareUtil mNLShareUtil;
	//topbar
	public NLTopbar mNLTopbar;
	//保存数据接口对象
	public SaveInstance mSaveInstance;
	/**
	 * activity动画id，根据thems而来
	 */
	private int animationResid = 0;
	/**
	 *  是否执行恢复数据方法
	 */
	public boolean isRestoreInstanceState = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Execution continues after this call, so the activity is still registered when user info
		// is missing.
		if (UserInfoService.UserInfo_2 == null) {
			ApplicationUtils.beKilledReturnMainPanel();
	    }
		ApplicationUtils.activities.add(this);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Subclasses call this instead of the one-argument onCreate, and it goes straight to
	 * Activity.onCreate. A non-null bundle means the activity is being recreated, so missing user
	 * info is reloaded and isRestoreInstanceState is set before the usual null check.
	 */
	protected void onCreate(Bundle savedInstanceState, SaveInstance saveInstance) {
		mSaveInstance = saveInstance;
		if (savedInstanceState != null) {
			if (UserInfoService.UserInfo_2 == null) {
				UserInfo.readUserInfo();
				isRestoreInstanceState = true;
			}
		}
		if (UserInfoService.UserInfo_2 == null) {
			ApplicationUtils.beKilledReturnMainPanel();
	    }
		ApplicationUtils.activities.add(this);
		super.onCreate(savedInstanceState);
	}
	
	public void initNLShareUtil() {
		if (mNLShareUtil == null) {
			mNLShareUtil = NLCommonShareUtil.getInstance(this);
		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Null when the layout has no R.id.topbar view.
		mNLTopbar = (NLTopbar) findViewById(R.id.topbar);
		if (mNLTopbar != null) {
			mNLTopbar.initStatusBarbackground();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mNLShareUtil != null) {
			mNLShareUtil.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		ApplicationUtils.activities.remove(this);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ThirdUtils.onResume(this);
	}
	
    @Override  
    public void onPause() {  
        super.onPause();
    	ThirdUtils.onPause(this);
    }
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		if (ApplicationUtils.isSDK4_0_More()) {
			// Stays 0 if the SDK check fails, and finish passes this value to the exit animation.
			animationResid = resid;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		if (ApplicationUtils.isSDK4_0_More()) {
			Tools.activityFinishAnimation(BaseActivity.this, animationResid);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For activities that implement the listener, the first back press (repeat count 0) goes
		// to the topbar's finish, and every key returns false without reaching super.
		if (this instanceof NLTopbar.OnFinishConfiremListener) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    	mNLTopbar.finish();
	        }
			return false;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			if (mSaveInstance != null) {
				//保存stateCode
				outState.putString("stateCode", BaseService.stateCode);
				mSaveInstance.saveInstanceState(outState);
			}
		} catch (Exception e) {
			Log.e("BaseActivity", "saveInstanceState failed", e);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// stateCode is restored before the callback runs, so the callback sees the restored
			// value; failures are logged, not rethrown.
			if (mSaveInstance != null) {
				//获取stateCode
				BaseService.stateCode = savedInstanceState.getString("stateCode");
				mSaveInstance.restoreInstanceState(savedInstanceState);
			}
		} catch (Exception e) {
			Log.e("BaseActivity", "restoreInstanceState failed", e);
		}
	}
	
	/**
	 * 【用于内存被杀后，再次恢复时使用】
	 * @ClassName: SaveInstance
	 *
	 */
	public interface SaveInstance {
		/**
		 * @Title: saveInstanceState
		 * @Description: 当系统内存不足自动杀掉Activity时调用
		 * @param outState
		 */
		public void saveInstanceState(Bundle outState);
		/**
		 * @Title: restoreInstanceState
		 * @Description: 当系统内存不足自动杀掉Activity恢复时调用
		 * @param savedInstanceState
		 */
		public void restoreInstanceState(Bundle savedInstanceState);
	}
}
