/*
 * Base TabActivity that repeats the shared lifecycle work of the other bases. It checks UserInfo_2
 * and joins ApplicationUtils.activities on create, leaves the list on destroy, binds the optional
 * topbar after setContentView and reports resume and pause to ThirdUtils.
 */
package com.selritia.jxhd.client.yxt.activity;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.os.Bundle;

import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 
 * 类描述：TabActivity父类
 *
 */
@SuppressWarnings("deprecation")
@SuppressLint("Registered")
public class BaseTabActivity extends TabActivity {
	public NLTopbar mNLTopbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (UserInfoService.UserInfo_2 == null) {
			ApplicationUtils.beKilledReturnMainPanel();
		}
		ApplicationUtils.activities.add(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Null when the layout lacks an R.id.topbar view.
		mNLTopbar = (NLTopbar) findViewById(R.id.topbar);
		if (mNLTopbar != null) {
			mNLTopbar.initStatusBarbackground();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the add made in onCreate before the framework tears the activity down.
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
}
