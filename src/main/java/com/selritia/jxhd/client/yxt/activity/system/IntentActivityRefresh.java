/*
 * Starts the activity class named in its extras, passing on the remaining extras, and then closes
 * itself at once with no exit animation; a missing or unknown class name just closes it.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.util.Tools;

/**
 * 重新打开一个界面：调用方把自己的类名放在 extra "intentActivityRefresh" 中启动本界面后自行关闭，
 * 本界面再启动该类（其余 extras，如 "appMsg"，原样带过去）后关闭，达到刷新的效果。
 */
public class IntentActivityRefresh extends Activity {

	public static final String EXTRA_ACTIVITY = "intentActivityRefresh";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		String className = bundle == null ? null : bundle.getString(EXTRA_ACTIVITY);
		if (!TextUtils.isEmpty(className)) {
			try {
				Intent intent = new Intent(this, Class.forName(className));
				// Copying the bundle leaves this activity's own intent unchanged while the class
				// name is removed before forwarding.
				Bundle extras = new Bundle(bundle);
				extras.remove(EXTRA_ACTIVITY);
				intent.putExtras(extras);
				startActivity(intent);
			} catch (Exception e) {
				Tools.printStackTrace("IntentActivityRefresh", e);
			}
		}
		finish();
		overridePendingTransition(0, 0);
	}
}
