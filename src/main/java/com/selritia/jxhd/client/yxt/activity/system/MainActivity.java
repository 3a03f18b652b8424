/*
 * Launcher screen that sends the user to the next screen. First-run users go to GuideActivity.
 * Otherwise the layout is shown, possibly with a splash image, Global.init runs, and goPanel is
 * called either at once or after 3000 ms when a splash bitmap loaded. goPanel chooses
 * LoginActivity or MainPanelActivity from the intent extras, the activity stack and the auto-login
 * check, then finishes. onDestroy cancels any pending callback and recycles the bitmap.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.Splash;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

public class MainActivity extends Activity
{
	/**
	 * Set only by setBackgroundDrawable, which is why that call comes before the check in
	 * onCreate.
	 */
	private boolean isDelayed = false;
	private Bitmap mBitmap;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!GuideActivity.isShowGuideBefore()) { // 是否启动指导画面
			Utils.startActivity(this, GuideActivity.class);
			finish();
		} else {
			setContentView(R.layout.main);
			setBackgroundDrawable();
			Global.init();
			if (isDelayed) {
				mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						goPanel();
					}
				}, 3000);
			} else {
				goPanel();
			}
		}
	}

	private void goPanel() {
		Bundle bundle;
		// Extras are forwarded with "Main" set to false. A LoginActivity on top is finished and
		// replaced, while any other top activity leads to the main panel. An empty list or an
		// exception falls back to LoginActivity.
		if (getIntent().getExtras() != null) {
			bundle = getIntent().getExtras();
			bundle.putBoolean("Main", false);
			try {
				if (ApplicationUtils.activities.size() > 0) {
					Activity activity = ApplicationUtils.activities.get(ApplicationUtils.activities.size() - 1);
					if (activity != null && (activity instanceof LoginActivity)) {
						activity.finish();
						Utils.startActivity(this, LoginActivity.class, bundle);
					} else {
						Utils.startActivity(this, MainPanelActivity.class);
					}
				} else {
					Utils.startActivity(this, LoginActivity.class, bundle);
				}
			} catch (Exception e) {
				Utils.startActivity(this, LoginActivity.class, bundle);
			}
		} else if (checkAppState() && UserInfo.readUserInfo() != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new UserInfoService().init();
						ThirdUtils.login(MainActivity.this);
					} catch (Exception e) {
						Tools.printStackTrace(MainActivity.this, e);
					}
				}
			}).start();
			bundle = new Bundle();
			bundle.putBoolean("autoLoginFromMainActivity", true);
			Utils.startActivity(this, MainPanelActivity.class, bundle);
		} else {
			bundle = new Bundle();
			bundle.putBoolean("Main", true); 
			bundle.putBoolean("showAnimition", true); 
			Utils.startActivity(this, LoginActivity.class, bundle);
		}

		// Every branch ends here, so this screen always closes after routing.
		finish();
	}

	private void setBackgroundDrawable() {
		Splash mSplash = new LoginService().getSplashImage(true);
		try {
			// Any exception, a null splash included, is ignored and leaves isDelayed false, so
			// goPanel runs without delay.
			if (mSplash.enabled) {
				mBitmap = Utils.getBitmapFromLocal(mSplash.splashImage, 800);
				if (mBitmap != null) {
					isDelayed = true;
					((RelativeLayout) findViewById(R.id.splash_page)).setBackgroundDrawable(new BitmapDrawable(mBitmap));
				}
			}
		} catch (Exception e) {
		}
	}

	private boolean checkAppState() {
		
		boolean result=false;
		try {
			SharedPreferences sharePref = getSharedPreferences("UserInfo", 0);
			// True only when "autoLogin" is set in the "UserInfo" preferences, the network is
			// available and the Tools check on the saved rightUsername passes; an exception gives
			// false.
			result= sharePref.getBoolean("autoLogin", false) && Tools.isNetworkAvailable()
					&& Tools.isTelecomCard(this, sharePref.getString("rightUsername", ""));
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		if (mHandler != null) {
			// Drops the delayed goPanel so it cannot start a screen after this activity is
			// destroyed.
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
		Utils.imageRecycled(mBitmap);
	}
}
