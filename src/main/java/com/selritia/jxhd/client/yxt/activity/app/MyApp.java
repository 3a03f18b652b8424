/*
 * Application subclass that runs the parent onCreate first, then initializes ApplicationUtils with
 * itself and calls ThirdUtils.initJpush.
 */
package com.selritia.jxhd.client.yxt.activity.app;

import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.tbkt_old.app.MyApplication;

public class MyApp extends MyApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationUtils.init(this);
        ThirdUtils.initJpush();
    }
}
