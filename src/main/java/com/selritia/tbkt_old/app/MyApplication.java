package com.selritia.tbkt_old.app;

import android.app.Application;

/**
 * 同步课堂（tbkt_old）模块的 Application 基类。
 * 本应用的 MyApp 继承它，在 onCreate 中先调用 super.onCreate() 再做自己的初始化。
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
