/*
 * Provides the same base behaviour as the plain activity base for FragmentActivity screens. On
 * create it checks user info and registers in ApplicationUtils.activities, and it removes itself
 * on destroy. It also binds the optional topbar, forwards results to the share helper, sends
 * resume and pause to ThirdUtils and plays a theme-based exit animation in finish. It adds a touch
 * gate driven by mViewPagerAdapter, which a subclass assigns.
 */
package com.selritia.jxhd.client.yxt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLCommonShareUtil;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

/**
 * 
 * 类描述：FragmentActivity基类
 * 
 */
@SuppressLint("Registered")
public class BaseFragmentActivity extends FragmentActivity {
	public NLCommonShareUtil mNLShareUtil;
	public NLTopbar mNLTopbar;
	/**
	 * activity动画id，根据thems而来
	 */
	private int animationResid = 0;
	/**
	 *  ViewPageFragmentStatePageAdapter对象
	 */
	public ViewPageFragmentStatePageAdapter mViewPagerAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Execution continues after this call, so the activity is registered even without user
		// info.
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
			// Stays 0 if the SDK check fails, and finish hands this value to the exit animation.
			animationResid = resid;
		}
	}

	@Override
	public void finish() {
		super.finish();
		if (ApplicationUtils.isSDK4_0_More()) {
			Tools.activityFinishAnimation(BaseFragmentActivity.this, animationResid);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			// Only ACTION_MOVE events are dropped, and only while the adapter reports
			// isNeedWait(); down, up and other actions always reach super.
			if (event.getAction() == MotionEvent.ACTION_MOVE && mViewPagerAdapter != null) {
				if (mViewPagerAdapter.isNeedWait()) {
					return false;
				}
			}
			return super.dispatchTouchEvent(event);
		} catch (Exception e) {
			// After logging the exception, the event is reported as not handled.
			Tools.printStackTrace(this, e);
		}
		return false;
	}

}
