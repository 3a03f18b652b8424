/*
 * Loads the logged-in user's profile from the server, parses it into a UserInfo, and keeps it with
 * the selected class, child and school in static fields that any caller can read. init() fetches
 * the profile with one retry, initByUserInfo() picks a default class and child by user type,
 * setClass_Children() replaces that default with a saved choice when one matches, and only then is
 * the profile saved. The other methods use the same static state to request platform tokens, post
 * server system messages as notifications, load function limits and test whether the app is
 * online. The static predicates all return false until UserInfo_2 is set.
 */
package com.selritia.jxhd.client.yxt.service.user;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.selritia.jxhd.client.yxt.activity.system.StartPersonApp;
import com.selritia.jxhd.client.yxt.datamodel.system.FunctionLimit;
import com.selritia.jxhd.client.yxt.datamodel.user.Children;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.datamodel.user.Subject;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.StateService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户信息
 */
public class UserInfoService extends BaseService {

    private static final String TAG = "UserInfoService";

    /**
     * 判断是否为教师，40表示教师
     */
    public static boolean isTeacher() {
        // A null UserInfo_2 means no profile is loaded, so no role check can pass.
        if (UserInfo_2 == null)
            return false;
        return UserInfo_2.getUserType() == 40;
    }
    
    public static boolean isTemporaryUser() {
        if (UserInfo_2 == null)
            return false;
        // Type 70 is also treated as a parent by initByUserInfo, setClass_Children and
        // getCurrentChildrenId.
        return UserInfo_2.getUserType() == 70;
    }

    /**
     * 判断是否需求验证码
     */
    public static boolean isNeedValidateCode() {
        // Teachers never get the code prompt, whatever the isNeedValidateCode flag holds.
        if (UserInfo_2 == null || isTeacher())
            return false;
        return isNeedValidateCode;
    }

    /**
     * 判断是否显示广告
     */
    public static boolean isShowAdvertise() {
        if (UserInfo_2 == null)
            return false;
        return isShowAdvertise;
    }

    /**
     * 判断是否有活动
     */
    public static boolean ishasPhotoActivity() {
        if (UserInfo_2 == null)
            return false;
        return hasPhotoActivity;
    }

    /**
     * 获取平台用户ID，未登录时以当前时间代替
     */
    public static String getPlatformUserId() {
        // Concatenates without a separator: with platformId "7" and user id 123 the result is
        // "7123".
        if (UserInfo_2 != null) {
            return new StringBuilder(String.valueOf(platformId)).append(String
                .valueOf(UserInfo_2.getUserId())).toString();
        } else {
            // Without a user, the current millisecond time stands in, so two calls made at
            // different times return different ids.
            return String.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * 当前登录用户的个人信息
     */
    public static UserInfo UserInfo_2;

    /**
     * The class, school and child fields below are written by initByUserInfo() and then by
     * setClass_Children(), and they keep their old values when no match is found.
     */
    public static Department CurrentClass;
    public static long CurrentClassId;
    public static long CurrentSchoolId;

    public static Children CurrentChildren;
    public static long CurrentChildrenId;

    /**
     * Read by getInlineToken() as the Account and Password request parameters.
     */
    public static String UserName;
    public static String Password;

    public static String platformId = "";
    /**
     * Static feature flags; getUserInfo() copies the last three onto each freshly loaded UserInfo.
     */
    public static boolean isCheckFunctionCanUsed = false;
    public static boolean isNeedValidateCode = false;
    public static boolean isShowAdvertise = false;
    public static boolean hasPhotoActivity = false;

    /**
     * 初始化获取用户信息
     * 
     * @throws Exception
     */
    public void init() throws Exception {
        // Order matters. initByUserInfo() throws when UserInfo_2 is null, and saveUserInfo()
        // should only store a user whose class and child selection has been worked out.
        getUserInfo();
        initByUserInfo();
        // Runs only after both steps above have succeeded, because either one throwing skips the
        // save.
        UserInfo_2.saveUserInfo();
    }

    /**
     * 根据UserInfo初始化必要的信息
     * 
     * @throws Exception
     */
    public void initByUserInfo() throws Exception {
        if (UserInfo_2 == null) {
            // A plain Exception with no message, so callers can only tell that no profile was
            // loaded.
            throw new Exception();
        }
        switch (UserInfo_2.getUserType()) {
            // 教师
            case 40: {
                if (UserInfo_2.getClassList().size() > 0) {
                    // Teachers default to the first class in the list; a saved class id may
                    // replace it in setClass_Children().
                    CurrentClass = UserInfo_2.getClassList().get(0);
                    CurrentClassId = CurrentClass.getDepartmentId();
                    CurrentSchoolId = CurrentClass.getSchoolId();
                } else {
                    ApplicationUtils.toastMakeText("加载数据失败:教师角色，但没有所教的班");
                }
                break;
            }
            // 家长
            case 60:
            case 70:{
                if (UserInfo_2.getChildrenList().size() > 0) {
                    // Parents default to the first child, and the class is then located by that
                    // child's ClassId.
                    CurrentChildren = UserInfo_2.getChildrenList().get(0);
                    CurrentChildrenId = CurrentChildren.getUserId();
                    CurrentClassId = CurrentChildren.getClassId();
                    // If no class in ClassList has that id, CurrentSchoolId and CurrentClass keep
                    // their previous values while CurrentClassId changes.
                    for (Department department : UserInfo_2.getClassList()) {
                        if (department.getDepartmentId() == CurrentClassId) {
                            CurrentSchoolId = department.getSchoolId();
                            CurrentClass = department;
                            break;
                        }
                    }
                } else {
                    ApplicationUtils.toastMakeText("加载数据失败:家长角色，但没有相应的孩子");
                }
                break;
            }
            // 学生
            case 50: {
                if (UserInfo_2.getClassList().size() > 0) {
                    CurrentClass = UserInfo_2.getClassList().get(0);
                    CurrentClassId = CurrentClass.getDepartmentId();
                    CurrentSchoolId = CurrentClass.getSchoolId();

                    CurrentChildrenId = UserInfo_2.getUserId();
                    // Students have no children list, so a Children record is built from the
                    // user's own profile; code that expects a current child works the same for
                    // students and parents.
                    Children children = new Children();
                    children.setUserId(CurrentChildrenId);
                    children.setName(UserInfo_2.getUsername());
                    children.setClassId(CurrentClassId);
                    children.setClassName(CurrentClass.getDepartmentName());
                    children.setImageUrl(UserInfo_2.getPhotoUrl());
                    CurrentChildren = children;
                } else {
                    ApplicationUtils.toastMakeText("加载数据失败:学生角色，但没有所在的班");
                }
                break;
            }
            default: {
                // Other user types get a class but no school id or child.
                if (UserInfo_2.getClassList().size() > 0) {
                    CurrentClass = UserInfo_2.getClassList().get(0);
                    CurrentClassId = CurrentClass.getDepartmentId();
                }
                break;
            }
        }
        // Runs before setClass_Children(), which reads the saved currentClassId and currentChildId
        // through SPUtil.
        SPUtil.setUserSp(UserInfo_2.getUserId());
        setClass_Children();
        CacheDataHttp.initCacheData();
        // 当前账号和标签绑定
        ThirdUtils.initAliasAndTags();
    }

    /**
     * Requires a logged-in user; UserInfo_2 must not be null here. Students get their own id,
     * parents the selected child, every other type 0.
     */
    public static long getCurrentChildrenId() {
        // Throws NullPointerException when no user is loaded.
        if (UserInfo_2.getUserType() == 50) {
            return UserInfo_2.getUserId();
        } else if (UserInfo_2.getUserType() == 60 || UserInfo_2.getUserType() == 70) {
            return CurrentChildrenId;
        } else {
            return 0L;
        }

    }

    /**
     * 获取用户信息
     * 
     * @throws Exception
     */
    private void getUserInfo() throws Exception {
        // Two attempts at most. A null from getItem() makes the field copy below throw, so it
        // counts as a failed attempt like a network error.
        for (int i = 1; i <= 2; i++) {
            try {
                UserInfo_2 = get();
                UserInfo_2.isShowAdvertise = isShowAdvertise;
                UserInfo_2.hasPhotoActivity = hasPhotoActivity;
                UserInfo_2.platformId = platformId;
                break;
            } catch (Exception e) {
                if (i < 2) {
                    // Only a connection failure waits 2000 ms before the retry; other errors retry
                    // at once.
                    if (e instanceof ConnectException) {
                        Tools.threadSleep(2000);
                    }
                    continue;
                } else {
                    ApplicationUtils.toastMakeTextLong("登录失败！\n原因：加载个人信息出错。");
                    // On the second failure the user is shown a toast and the exception goes up to
                    // init(), which stops before initByUserInfo().
                    throw e;
                }

            }
        }
    }

    /**
     * 请求网络获取获取用户信息
     */
    private UserInfo get() throws Exception {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("CMD", "20006");
        // UserId "0" is sent as a literal value; the server answers for the logged-in session.
        params.put("UserId", "0");
        String result = Transport.doPost(params);

        // checkValid() from BaseService turns the raw reply into the JSON object that getItem()
        // parses.
        JSONObject jo = checkValid(result);
        UserInfo userInfo = getItem(jo);
        return userInfo;
    }

    /**
     * Returns null when any required top-level field is missing or has the wrong type: UserId,
     * Name, UserFace, Mobiles, UserType or one of the three arrays. One bad array entry is logged
     * and skipped instead.
     */
    public UserInfo getItem(JSONObject jo) {

        UserInfo item = null;

        try {
            item = new UserInfo();
            item.setUserId(jo.getLong("UserId"));
            item.setUsername(jo.getString("Name"));
            item.setPhotoUrl(jo.getString("UserFace"));

            item.telephones = jo.getString("Mobiles");
            item.sign = jo.optString("Sign", "");
            item.userTitle = jo.optString("UserTitle", "");
            item.setUserType(jo.getInt("UserType"));
            item.isAcceptPushMsg = jo.optBoolean("IsAcceptPushMsg", true);

            JSONArray arr = jo.getJSONArray("Children");
            int len = arr.length();
            // Records the array length, which counts entries skipped in the loop below, so the
            // count can exceed the list size.
            item.setChildrenCount(len);
            List<Children> cnList = new ArrayList<Children>();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject temp = arr.getJSONObject(i);
                    Children cn = new Children();
                    cn.setUserId(temp.getLong("UserId"));
                    cn.setName(temp.getString("Name"));
                    cn.setClassId(temp.getLong("ClassId"));
                    cn.setClassName(temp.getString("ClassName"));
                    cn.setImageUrl(temp.getString("ImageUrl"));
                    cnList.add(cn);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

            }
            item.setChildrenList(cnList);

            arr = jo.getJSONArray("ClassList");
            len = arr.length();
            item.setClassCount(len);
            List<Department> departmentList = new ArrayList<Department>();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject temp = arr.getJSONObject(i);
                    Department department = new Department();
                    department.setSchoolId(temp.getLong("SchoolId"));
                    department.setSchoolName(temp.getString("SchoolName"));
                    // The server's ClassId becomes the department id that initByUserInfo() and
                    // setClass_Children() match against children's class ids.
                    department.setDepartmentId(temp.getLong("ClassId"));
                    department.setDepartmentName(temp.getString("Name"));
                    department.setClassMaster(temp.optBoolean("IsClassHeader"));
                    department.schoolType = temp.optString("SchoolType");
                    departmentList.add(department);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            item.setClassList(departmentList);

            arr = jo.getJSONArray("CourseList");
            len = arr.length();
            item.setSubjectCount(len);
            List<Subject> subjectList = new ArrayList<Subject>();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject temp = arr.getJSONObject(i);
                    Subject subject = new Subject();
                    subject.setSubjectId(temp.getLong("CourseId"));
                    subject.setSubjectName(temp.getString("Name"));
                    subject.setClassIds(temp.optString("ClassIds"));
                    subjectList.add(subject);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            item.setSubjectList(subjectList);
            try {
                // Powers is optional; when it is absent, the permission fields keep the defaults
                // of a new UserInfo.
                JSONObject pJo = jo.optJSONObject("Powers");
                if (pJo != null) {
                    item.smsSign = pJo.optBoolean("SmsSign", false);
                    item.isModifyTelephoneNumber = pJo.optBoolean("EditMobile", false);
                    item.isPrincipal = pJo.optBoolean("IsPrincipal", false);
                    // SchoolNotice can only switch this permission on; a value that is already
                    // true is never cleared here.
                    if (!item.powerSchoolNotice) {
                        item.powerSchoolNotice = pJo.optBoolean("SchoolNotice", false);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            item = null;
        }

        return item;
    }

    /**
     * Restores the class or child chosen in an earlier session. Saved id 0 or no match leaves the
     * defaults from initByUserInfo() in place.
     */
    public void setClass_Children() {
        try {
            if (UserInfo_2 != null) {
                if (UserInfo_2.getUserType() == 40) {// 教师
                    long id = SPUtil.getValue("currentClassId", 0L);
                    // The UserInfo_2 null check repeats the outer one, so the only guards that
                    // matter here are the saved id and a non-empty list.
                    if (id != 0 && UserInfo_2 != null && UserInfo_2.getClassList().size() != 0) {
                        for (Department department : UserInfo_2.getClassList()) {
                            if (department.getDepartmentId() == id) {
                                CurrentClassId = department.getDepartmentId();
                                CurrentSchoolId = department.getSchoolId();
                                CurrentClass = department;
                                break;
                            }
                        }
                    }
                } else if (UserInfo_2.getUserType() == 60 || UserInfo_2.getUserType() == 70) {// 家长
                    long id = SPUtil.getValue("currentChildId", 0L);
                    if (id != 0 && UserInfo_2 != null && UserInfo_2.getChildrenList().size() != 0) {
                        for (Children children : UserInfo_2.getChildrenList()) {
                            if (children.getUserId() == id) {
                                CurrentClassId = children.getClassId();
                                CurrentChildrenId = children.getUserId();
                                CurrentChildren = children;
                                break;
                            }
                        }
                        // Runs even when no child matched; it then looks up the class of the
                        // default child already held in CurrentClassId.
                        for (Department department : UserInfo_2.getClassList()) {
                            if (department.getDepartmentId() == CurrentClassId) {
                                CurrentSchoolId = department.getSchoolId();
                                CurrentClass = department;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * 获取系统信息
     */
    public void getSystemMessage() {
        try {
            final Application app = ApplicationUtils.getAppInstance();

            final NotificationManager nm = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);

            // The last seen message id is stored in its own preferences file, so each poll asks
            // only for messages after it; 0 on the first run.
            final SharedPreferences sp = app.getSharedPreferences("systemMessag", 0);
            int lastMessageId = sp.getInt("lastMessageId", 0);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", "60102");
            params.put("id", lastMessageId);

            String result = Transport.doPost(params);

            JSONObject jo = checkValid(result);
            int messageCount = jo.getInt("Count");
            JSONArray list = jo.getJSONArray("List");

            // Loops up to the server's Count, not the array length. If Count is larger,
            // getJSONObject throws for the extra indexes and each of them is logged and skipped.
            for (int i = 0; i < messageCount; i++) {
                try {
                    JSONObject temp = list.getJSONObject(i);

                    // Notification ids run from 60102 up, e.g. the third message gets 60104. Each
                    // poll reuses the same ids, so a new message replaces the earlier notification
                    // in that slot.
                    int id = 60102 + i;

                    Bundle bl = new Bundle();
                    bl.putInt("noticeId", id);
                    String compPkg = temp.getString("CompPKG").trim();
                    bl.putString("CompPKG", compPkg);
                    bl.putString("noticeContent", "下载");
                    String url = temp.getString("URL").trim();
                    bl.putString("downLoadUrl", url);

                    RemoteViews contentView = new RemoteViews(app.getPackageName(),
                        R.layout.system_message_layout);
                    String message = temp.getString("Message").trim();
                    contentView.setTextViewText(R.id.notice_content, message);

                    String tickerText = "《" + ApplicationUtils.getAppName() + "》" + "消息 ";
                    // Uses the Notification constructor with a custom RemoteViews layout, so the
                    // message text appears in R.id.notice_content.
                    Notification notice20102 = new Notification(R.drawable.icon, tickerText,
                        System.currentTimeMillis());
                    notice20102.contentView = contentView;

                    Intent appUpdateIntent = new Intent(app, StartPersonApp.class);
                    appUpdateIntent.putExtras(bl);
                    // The request code matches the notification id and FLAG_UPDATE_CURRENT is set,
                    // so each slot's PendingIntent carries the extras of its latest message.
                    PendingIntent contentIntent = PendingIntent.getActivity(app, id,
                        appUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notice20102.contentIntent = contentIntent;

                    nm.notify(id, notice20102);

                    // Saved right after each message is posted, so a failure on a later message
                    // still keeps the progress already made.
                    lastMessageId = Integer.valueOf(temp.getString("id").trim());
                    sp.edit().putInt("lastMessageId", lastMessageId).commit();

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Only a failure of the request itself reaches BaseService's handleException; failures
            // in single messages stay in the inner catch.
            handleException(e);
        }

    }

    /**
     * Returns "" on any failure; the caller must treat an empty token as no token.
     */
    public String getRequestToken(String key) {
        String result = "";
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", "10108");
            params.put("AppKey", key);
            // Any non-teacher, including the case with no loaded user, also sends the current
            // child id; teachers send only the AppKey.
            if (!isTeacher()) {
                params.put("CUserId", CurrentChildrenId);
            }
            JSONObject jo = checkValid(Transport.doPost(params));
            result = jo.optString("RequestToken", "");
            if (TextUtils.isEmpty(result)) {
                ApplicationUtils.toastMakeTextLong("平台返回token为空。");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // UnCatchException gets no network toast; every other exception shows
            // R.string.NETWORK_ERROR.
            if (!(e instanceof UnCatchException)) {
                ApplicationUtils.toastMakeTextLong(R.string.NETWORK_ERROR);
            }
            result = "";
        }
        return result;
    }

    public String getInlineToken(String key) {
        String result = "";
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("CMD", "60201");
            // Sends the stored login credentials; if UserName or Password were never set, null
            // values go into the request map.
            params.put("Account", UserName);
            params.put("Password", Password);
            setKey(params, key);
            JSONObject jo = checkValid(Transport.doPost(params));
            result = jo.optString("Token", "");
            if (TextUtils.isEmpty(result)) {
                ApplicationUtils.toastMakeTextLong("平台返回token为空。");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (!(e instanceof UnCatchException)) {
                ApplicationUtils.toastMakeTextLong(R.string.NETWORK_ERROR);
            }
            result = "";
        }
        return result;
    }

    /**
     * The empty key means setKey() adds no Key parameter.
     */
    public String getInlineToken() {
        return getInlineToken("");
    }

    private void setKey(HashMap<String, Object> params, String key) {
        // isCheckFunctionCanUsed() returns false, so this method currently never adds a Key.
        if (isCheckFunctionCanUsed()) {
            if (!TextUtils.isEmpty(key)) {
                // The key "active_list" is sent to the server as "teacher_classroom"; any other
                // non-empty key is sent as given.
                if (key.equals("active_list")) {
                    key = "teacher_classroom";
                }
                params.put("Key", key);
            }
        }
    }

    /**
     * 功能使用是否有效
     */
    public static boolean isCheckFunctionCanUsed() {
        return false;
    }

    /**
     * False when no class is selected; otherwise the answer comes from the selected Department.
     */
    public static boolean isYouer() {
        if (CurrentClass == null) {
            return false;
        } else {
            return CurrentClass.isYouer();
        }
    }

    /**
     * @return 所有功能的权限
     */
    public HashMap<String, FunctionLimit> getFunctionLimit() {
        HashMap<String, FunctionLimit> functionLimitMap = new HashMap<String, FunctionLimit>();
        // The check is always false here, so callers get an empty map and no request is made.
        if (!isCheckFunctionCanUsed()) {
            return functionLimitMap;
        }
        try {

            HashMap<String, Object> requestParam = new HashMap<String, Object>();
            requestParam.put("CMD", "10022");
            JSONObject result = checkValid(Transport.doPost(requestParam));
            JSONArray dataArray = result.getJSONArray("List");

            int len = dataArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject dataJson = dataArray.getJSONObject(i);
                    FunctionLimit mFunctionLimit = new FunctionLimit();
                    mFunctionLimit.msgKey = dataJson.optString("Key");
                    mFunctionLimit.isLimit = dataJson.optBoolean("IsLimit", false);
                    mFunctionLimit.isAlert = dataJson.optBoolean("IsAlert", false);
                    mFunctionLimit.msg = dataJson.optString("Msg");
                    // Only entries that limit or alert are kept, keyed by Key; a later entry with
                    // the same key overwrites the earlier one.
                    if (mFunctionLimit.isLimit || mFunctionLimit.isAlert) {
                        functionLimitMap.put(mFunctionLimit.msgKey, mFunctionLimit);
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            // A failed request or parse returns whatever entries were added before the failure,
            // possibly none.
            Log.e(TAG, e.getMessage(), e);
        }
        return functionLimitMap;
    }

    public static boolean isInline() {
        boolean result = false;
        // Needs either an in-memory user or one saved by saveUserInfo(); with neither, the method
        // returns false without calling the server.
        if (UserInfo_2 != null || UserInfo.readUserInfo() != null) {
            StateService service = new StateService();
            // The state check is tried twice and either success gives true, so one failed check
            // alone does not report the app as offline.
            if (service.stateHttp()) {
                result = true;
            } else if (service.stateHttp()) {
                result = true;
            }
        }
        return result;
    }

}
