/*
 * Wraps MobclickAgent analytics calls and JPushInterface push calls so that an exception they
 * raise is logged through printStackTrace instead of escaping to the caller. Analytics wrappers
 * send events only when Global.isDeveloping is false, and all but onEvent itself also require
 * UserInfoService.UserInfo_2 to hold a user; each event funnels into onEvent, which drops empty
 * names. initJpush sets up push, then initAliasAndTags registers the platform user id as alias and
 * school and department ids as tags, retrying from the JPush callback. The two static fields track
 * that registration, and the success flag turns later calls into no-ops until clearAliasAndTags
 * resets it.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

public class ThirdUtils {

    /**
     * Failures counted by the alias/tag callback; reset to 0 when a new registration starts, and
     * retries stop once it reaches 5.
     */
    private static int initAliasAndTagsTime = 0;
    /**
     * Set true by the callback on response code 0 and set back to false only by clearAliasAndTags.
     */
    private static boolean mIsSetJpushAliasAndTagsSuccessful = false;

    /**
     * 友盟统计分析
     */
    public static void onResume(Context context) {
        try {
            if (!Global.isDeveloping) {
                // Lifecycle reporting to MobclickAgent is skipped while developing, but
                // JPushInterface is told of the lifecycle either way.
                MobclickAgent.onResume(context);
            }
            JPushInterface.onResume(context);
        } catch (Exception e) {

            printStackTrace(e);
        }
    }

    /**
     * 友盟统计分析
     */
    public static void onPause(Context context) {
        try {
            if (!Global.isDeveloping) {
                MobclickAgent.onPause(context);
            }
            JPushInterface.onPause(context);
        } catch (Exception e) {

            printStackTrace(e);
        }
    }

    /**
     * 统计分析-用户登陆
     */
    public static void login(Context context) {
        try {
            if (!Global.isDeveloping && UserInfoService.UserInfo_2 != null) {
                int userType = UserInfoService.UserInfo_2.getUserType();
                // Type 40 is reported as teacher_login, 60 as parent_login, 50 as student_login
                // and any other value as other_login; a second event then carries
                // Global.serverName, which onEvent skips when empty.
                if (userType == 40) {
                    onEvent(context, "teacher_login");
                } else if (userType == 60) {
                    onEvent(context, "parent_login");
                } else if (userType == 50) {
                    onEvent(context, "student_login");
                } else {
                    onEvent(context, "other_login");
                }
                ThirdUtils.onEvent(context, Global.serverName);
            }
        } catch (Exception e) {

            printStackTrace(e);
        }
    }

    /**
     * 统计分析
     */
    public static void countEvent(Context context, String mPackageName) {
        try {
            if (!Global.isDeveloping && UserInfoService.UserInfo_2 != null) {
                // Dots become underscores, so "com.example.app" is reported as "com_example_app";
                // a null name throws here and is only logged.
                onEvent(context, mPackageName.replaceAll("\\.", "_"));
            }
        } catch (Exception e) {

            printStackTrace(e);
        }
    }

    /**
     * 只记录一次的事件。
     */
    public static void onOnetimeEvent(Context context, String mString) {
        try {
            if (!Global.isDeveloping && UserInfoService.UserInfo_2 != null) {
                //只记录一次的事件。
                if (TextUtils.isEmpty(SPUtil.getValue("ThirdUtils_" + mString, ""))) {
                    onEvent(context, mString);
                    SPUtil.setValue("ThirdUtils_" + mString, mString);
                }
            }
        } catch (Exception e) {

            printStackTrace(e);
        }
    }

    /**
     * 统计分析
     */
    public static void onEvent(Context context, String mString) {
        try {
            if (!TextUtils.isEmpty(mString)) {
                MobclickAgent.onEvent(context, mString);
            }
        } catch (Exception e) {

            printStackTrace(e);
        }
    }

    /**
     * 初始化极光推送
     */
    public static void initJpush() {
        try {
            JPushInterface.setDebugMode(true);
            JPushInterface.init(ApplicationUtils.getAppInstance());
            // Keeps only the latest notification in the notification bar.
            JPushInterface.setLatestNotificationNumber(ApplicationUtils.getAppInstance(), 1);
        } catch (Exception e) {

            printStackTrace(e);
        }
    }

    /**
     * 初始化极光推送Alias 别名和tag标签
     */
    public synchronized static void initAliasAndTags() {
        try {
            if (!mIsSetJpushAliasAndTagsSuccessful) {
                final UserInfo mUserInfo = UserInfoService.UserInfo_2;
                if (mUserInfo != null) {
                    initAliasAndTagsTime = 0;
                    HashSet<String> classidSet = new HashSet<String>();
                    if (mUserInfo.getClassList() != null) {
                        // Each class adds its school id and department id; the HashSet collapses
                        // repeats, so several classes of one school add that school id once.
                        for (Department dept : mUserInfo.getClassList()) {
                            //要分列表的话，依此添加
                            if (classidSet.toString().length() > 1000) {
                                Tools.debugLog("超过1K 字节");
                                break;
                            }
                            classidSet.add(String.valueOf(dept.getSchoolId()));
                            classidSet.add(String.valueOf(dept.getDepartmentId()));
                        }
                    }
                    // The retries below send this filtered set, while the first request at the end
                    // of the method sends classidSet.
                    final Set<String> classidSetFinal = JPushInterface.filterValidTags(classidSet);

                    final TagAliasCallback mTagAliasCallback = new TagAliasCallback() {
                        @Override
                        public void gotResult(int responseCode, String alias, Set<String> tags) {
                            try {
                                if (responseCode != 0) {
                                    Tools.debugLog("设置失败：" + getErrorMsg(responseCode));
                                    //6002 超时，重试5次
                                    if (initAliasAndTagsTime++ < 5) {
                                        // Codes other than 6002 and 6008 are logged with
                                        // getErrorMsg and not retried.
                                        if (responseCode == 6002) {
                                            Tools.threadSleep(1000L);
                                            // Passing this reuses the same callback, so each
                                            // retry's result comes back here and shares the one
                                            // counter.
                                            JPushInterface.setAliasAndTags(ApplicationUtils.getAppInstance(), UserInfoService.getPlatformUserId(), classidSetFinal, this);
                                        } else if (responseCode == 6008) {
                                            //6008 总长度超限，只注册用户ID
                                            classidSetFinal.clear();
                                            JPushInterface.setAliasAndTags(ApplicationUtils.getAppInstance(), UserInfoService.getPlatformUserId(), classidSetFinal, this);
                                            //不再重试
                                            initAliasAndTagsTime = 5;
                                            Tools.debugLog("tag/alias 超出总长度限制，不注册标识tag");
                                        }
                                    } else {
                                        Tools.debugLog("--------------设置超时，已经重试5次--------------");
                                    }
                                } else {
                                    mIsSetJpushAliasAndTagsSuccessful = true;
                                    Log.i("JPush", "*********************** setAliasAndTags Success ***********************");
                                }
                            } catch (Exception e) {

                                ThirdUtils.printStackTrace(e);
                            }
                        }
                    };

                    JPushInterface.setAliasAndTags(ApplicationUtils.getAppInstance(), UserInfoService.getPlatformUserId(), classidSet, mTagAliasCallback);
                }
            }
        } catch (Exception e) {

            ThirdUtils.printStackTrace(e);
        }
    }

    /**
     * 清理别名和tag标签
     */
    public static void clearAliasAndTags() {
        try {
            // Resetting the flag is what lets the next initAliasAndTags call register again.
            mIsSetJpushAliasAndTagsSuccessful = false;
            JPushInterface.setAliasAndTags(ApplicationUtils.getAppInstance(), "", new HashSet<String>());
            JPushInterface.clearAllNotifications(ApplicationUtils.getAppInstance());
        } catch (Exception e) {

            ThirdUtils.printStackTrace(e);
        }
    }


    public static void stopJPush(Activity activity) {
        try {
            JPushInterface.stopPush(activity);
        } catch (Exception e) {

            ThirdUtils.printStackTrace(e);
        }
    }

    public static void resumeJPush(Activity activity) {
        try {
            JPushInterface.resumePush(activity);
        } catch (Exception e) {
            ThirdUtils.printStackTrace(e);
        }
    }

    public static void reportNotificationOpened(Activity activity, String msgId) {
        try {
            JPushInterface.reportNotificationOpened(activity, msgId);
        } catch (Exception e) {

            ThirdUtils.printStackTrace(e);
        }
    }

    public static void printStackTrace(Exception e) {
        // Every wrapper logs under the ThirdUtils tag with the exception attached.
        Log.e("ThirdUtils", e.getMessage(), e);
    }

    public static String getErrorMsg(int errorCode) {
        // Codes not listed return the empty string, so the callback's log line then shows only its
        // prefix.
        String msg = "";
        switch (errorCode) {
            case 6001:
                msg = "无效的设置，tag/alias 不应参数都为 null";
                break;
            case 6002:
                msg = "设置超时，建议重试";
                break;
            case 6003:
                msg = "alias 字符串不合法，有效的别名、标签组成：字母（区分大小写）、数字、下划线、汉字。";
                break;
            case 6004:
                msg = "alias超长。最多 40个字节，中文 UTF-8 是 3 个字节";
                break;
            case 6005:
                msg = "某一个 tag 字符串不合法，有效的别名、标签组成：字母（区分大小写）、数字、下划线、汉字。";
                break;
            case 6006:
                msg = "某一个 tag 超长，一个 tag 最多 40个字节";
                break;
            case 6007:
                msg = "tags 数量超出限制。最多 100个这是一台设备的限制，一个应用全局的标签数量无限制。";
                break;
            case 6008:
                msg = "tag/alias 超出总长度限制，总长度最多 1K 字节";
                break;
            default:
        }
        return msg;
    }
}
