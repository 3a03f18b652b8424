/*
 * Stand-in for the camera vendor's (Huamai) SDK activity, which the real APK carries and HMVideoActivity starts by
 * class name. It is not the vendor's code and plays nothing: it only shows what it was given (the extras
 * deviceName, userName, password), so that a run can see the hand-off.
 */
package com.huamaitel.server;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HM_MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		TextView text = new TextView(this);
		text.setText("视频监控（厂商 SDK 替身）\n设备：" + value(extras, "deviceName") + "\n账号："
				+ value(extras, "userName") + "\n密码：" + value(extras, "password"));
		setContentView(text);
	}

	private static String value(Bundle extras, String key) {
		return extras == null || extras.getString(key) == null ? "" : extras.getString(key);
	}
}
