/*
 * Describes one launchable menu entry, which can be an Activity, a native app, HTML5 content or a
 * special function, chosen by appType. Each entry also has a payment state and a desktop
 * placement. compPkg is read differently for each appType, and isInstalled relies on that when
 * checking native apps. isNeedToPay combines the current user's role with payState.
 */
package com.selritia.jxhd.client.yxt.datamodel.system;

import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.io.Serializable;
import java.util.HashMap;

public class Menun implements Serializable {

  // 应用类型
  // 0：默认值，icon内容为空，点击后调用一个Activity
  // 1：本地存在，icon内容为空，APP_PKG有内容，点击后调用Native App
  // 2：本地不存在，Icon内容是Html内容，点击后加载Html。
  // 3:航空项目（特殊功能，像服务系统的三个功能：增加更多，修改关注，点击更多）
  public static final int ACTIVITY = 0;
  public static final int APP = 1;
  public static final int HTML5 = 2;
  public static final int AIR = 3;

  public static final int NOT_NEED_PAY = -1;
  public static final int NEED_PAY     = 0;
  public static final int PAYED        = 1;

  /**
   * The default id is the creation time in milliseconds, so two entries built in the same
   * millisecond share an id.
   */
  public long id = System.currentTimeMillis();
  public String appId;
  public String appName;
  public String appIcon;
  // APP_TYPE=0时为内容为空，是一个Activity的类名，可以直接调用
  // APP_TYPE=1时为该应用的包名，可以判断是否本地安装
  // APP_TYPE=2时为Html内容，可以直接替换html5中的占位符directory()，并加载。
  public String compPkg;
  public String compCLS;

  public String category;
  public int    appType = ACTIVITY;

  /**
   * Defaults to NOT_NEED_PAY (-1). Only NEED_PAY (0) makes a student pay; -1 and PAYED (1) do not.
   */
  public int    payState = NOT_NEED_PAY;
  public String payPage = "";

  public String    noPayPageIcon;

  public String downloadUrl;

  public HashMap<String, String> params;

  /**
   * 服务源
   */
  public int sourcePlatform = 1;

  public String remark = "";

  public int screenIndex = 1;

  public boolean isDesktop = false;

  public boolean isAdd     = false;

  public boolean enabled   = true;

  public boolean isNeedToPay() {
    // 老师不需要付费
    if (UserInfoService.isTeacher()) {
      return false;
    }
    // 学生 0 是收费
    return this.payState == NEED_PAY;
  }


  /**
   * app是否安装
   */
  public boolean isInstalled() {
    // Starts true, so any non-APP type, an APP with an empty package name, or a lookup that throws
    // all count as installed.
    boolean flag = true;
    try {
      if (appType == Menun.APP && !TextUtils.isEmpty(compPkg)) {
        flag = ItemClickListener.isInstalledApp(compPkg, 0);
      }
    } catch (Exception e) {
      Tools.printStackTrace("Menun", e);
    }
    return flag;
  }

}
