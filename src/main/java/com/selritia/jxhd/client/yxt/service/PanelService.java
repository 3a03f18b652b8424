/*
 * Issues panel-level requests to the server and turns each reply into a simple result: feedback
 * and share submissions, share text, server time, support phone, unread and broadcast counts, read
 * receipts, ads, push settings, temporary-user prompts, share history and teacher points. Each
 * method fills a HashMap whose CMD entry selects the command, posts it through Transport or
 * TransportUpdateUtils, and reads the JSON reply. Failures are caught inside each method and
 * become false, null, an empty string or defaults, so callers must check results. The server time
 * cache is the only static state, shared by all instances under one lock.
 */
package com.selritia.jxhd.client.yxt.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.datamodel.system.Advertise;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 面板控制器
 */
public class PanelService extends BaseService {

    /**
     * 提交意见反馈
     * @param content
     * @return
     */
    public Boolean submitContent(String content) {

        // Sends the feedback text. Success is decided by isAddSuccess on the validated reply; any
        // failure is logged, passed to handleException and reported as false.
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CMD", "20801");
            map.put("Content", content);
            JSONObject jsonObj = checkValid(Transport.doPost(map));
            return isAddSuccess(jsonObj);
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            handleException(ex);
            return false;
        }
    }

    /**
     * 分享
     *
     * @return
     */
    public Boolean submitWeibo() {

        // Posts the share command with no parameters. The result comes from isAddSuccess, or is
        // false after handleException when the post or validation fails.
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CMD", "20804");
            JSONObject jsonObj = checkValid(Transport.doPost(map));
            return isAddSuccess(jsonObj);
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            handleException(ex);
            return false;
        }
    }

    /**
     * 获得分享的内容:String[3]
     * <p>0:分享内容;1:分享跳转链接;2:分享图标链接</p>
     * @return
     */
    public String[] getShareContent() {
    	// Read before the request, so the word replacement below still runs when the request
    	// fails.
    	String appName = ApplicationUtils.getAppInstance().getString(R.string.app_main);
        String[] mResultString = new String[3];
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CMD", 20806);
            // TransportUpdateUtils returns a parsed JSONObject, so checkValid is not applied here.
            // Missing keys leave empty strings for the defaults below to replace.
            JSONObject jsonObj = TransportUpdateUtils.doPost(map);
            mResultString[0] = jsonObj.optString("Message", "");
            mResultString[1] = jsonObj.optString("TargetUrl", "");
            mResultString[2] = jsonObj.optString("ImageUrl", "");
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            handleException(ex);
        }

        // Each slot falls back on its own. An empty message takes the share_content resource, and
        // a link or image that Tools.isHttpUrl rejects gets a built-in default, so a failed
        // request still yields a full share. For example, a reply with only Message set keeps that
        // text but gets both default URLs.
        if (TextUtils.isEmpty(mResultString[0])) {
            mResultString[0] = ApplicationUtils.getAppInstance()
                    .getString(R.string.share_content);
        }
        // replaceAll treats its first argument as a regular expression; every match of the fixed
        // word is replaced by the app_main string.
        mResultString[0] = mResultString[0].replaceAll("翼校通", appName);
        
        if (!Tools.isHttpUrl(mResultString[1])) {
        	// The default link is the address returned by Global.serverAddress, with
        	// Global.serverName appended as the last query value.
        	mResultString[1] = Global.serverAddress("http://203.0.113.16/b2app/index.html?OpenApp=false&Platformkey=") + Global.serverName;
        }
        
        if (!Tools.isHttpUrl(mResultString[2])) {
            mResultString[2] = 
            	"http://mobile.school-app.example/images/yxt_introduce.jpg";
        }
        
        return mResultString;
    }

    /**
     * Cached server time, shared by every PanelService instance; an empty string means it has not
     * been fetched yet.
     */
    private static String serverTime = "";
    /**
     * Lets only one caller fetch at a time, while others wait and then reuse the cached result.
     */
    private static final Object serverTimeLock = new Object();
    /**
     * 获得服务器时间
     *
     * @param refresh
     * @return
     */
    public String getServerTime(boolean refresh) {

        try {
            synchronized (serverTimeLock) {
                // Fetches only when asked to refresh or when nothing is cached. A reply without
                // Time stores an empty string, so the next call fetches again.
                if (refresh || TextUtils.isEmpty(serverTime)) {
                    final HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("CMD", "10005");
                    JSONObject jsonObj = checkValid(Transport.doPost(map));
                    serverTime = jsonObj.optString("Time");
                }
                return serverTime;
            }
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            // On failure the old cache is kept, but null is returned and handleException is not
            // called.
            return null;
        }
    }

    /**
     * 获取客服电话
     *
     * @return
     */
    public String getCaller() {

        // Returns the Caller value, or an empty string when it is missing or the request fails.
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CMD", "60202");
            JSONObject jsonObj = checkValid(Transport.doPost(map));
            return jsonObj.optString("Caller", "");
        } catch (Exception ex) {
            Log.e("UserInfoService", ex.getMessage(), ex);
            return "";
        }
    }

    public static final int sysMsgListCmd = 21001;

    /**
     * 获取功能的未读信息
     *
     * @return
     */
    public HashMap<String, Integer> getFunctionMsgMap() {

        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            // Unread counts are requested for the class currently selected in UserInfoService.
            map.put("DepartmentId", UserInfoService.CurrentClassId);
            map.put("CMD", "21002");
            JSONObject jsonObj = checkValid(Transport.doPost(map));
            // A missing List throws and makes the whole method return null, while a bad entry only
            // skips that entry.
            JSONArray array = jsonObj.getJSONArray("List");
            int jsonArrayLength = array.length();
            JSONObject temp;
            HashMap<String, Integer> msgMap = new HashMap<String, Integer>();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    temp = array.getJSONObject(i);
                    // Each entry maps MsgKey to Count; a repeated MsgKey overwrites the earlier
                    // count.
                    msgMap.put(temp.getString("MsgKey"), temp.getInt("Count"));
                }  catch (Exception ex) {
                    Log.e("PanelService", ex.getMessage(), ex);
                }
            }

            return msgMap;
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * 设置系统消息已读
     */
    public boolean setSysMsgReaded(long messageId, String msgKey, long senderId) {

        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            // Sends the three ids as given; the overload below passes zeros for the message and
            // sender ids.
            map.put("CMD", 21004);
            map.put("MsgKey", msgKey);
            map.put("MessageId", messageId);
            map.put("SenderId", senderId);
            JSONObject jsonObj = checkValid(Transport.doPost(map));
            return isAddSuccess(jsonObj);
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            // Failures are logged and reported as false without handleException, which lets the
            // overload below retry quietly.
            return false;
        }
    }

    /**
     * 设置相应功能的系统消息已读,最多尝试三次
     * 
     * @param msgKey
     *            功能对应的消息参考类 SysMsgOpenUtils
     * @return
     */
    public boolean setSysMsgReaded(String msgKey) {
        // Short-circuit || sends at most three requests and stops at the first true; false then
        // true means two requests.
        return setSysMsgReaded(0, msgKey, 0) || setSysMsgReaded(0, msgKey, 0)
                || setSysMsgReaded(0, msgKey, 0);
    }

    /**
     * 设置广播消息已读
     * 
     * @param messageId
     *            消息ID
     */
    public void setSysMsgReadedForBroadcast(String messageId) {

    	try {
    		// The user id comes from the rightUserId preference, read as 0 when absent, not from
    		// the loaded user.
    		String userId = String.valueOf(ApplicationUtils
    				.getAppInstance().getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
    				.getLong("rightUserId", 0));
    		if(TextUtils.isEmpty(userId)||TextUtils.isEmpty(messageId)){
    			return;
    		}
    		final HashMap<String, Object> map = new HashMap<String, Object>();
    		map.put("CMD", "21006");
    		map.put("MessageId", messageId);
    		map.put("UserId", userId);

    		// Posts to the ActionWithoutAuth path under Global.WebServerPath with the user id in
    		// the body. The reply is ignored and any exception is only logged.
    		Transport.doPost(Global.WebServerPath + 
    				"mobile/ActionWithoutAuth.ashx", map);

    	} catch (Exception ex) {
    		Log.e("PanelService", ex.getMessage(), ex);

    	}
    }

    /**
     * 获取广播新消息
     *
     * @return
     */
    public HashMap<String, String> getNewMsgMap() {

        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CMD", "21005");
            map.put("DepartmentId", UserInfoService.CurrentClassId);
            // The message keys come from SysMsgOpenUtils.getTimeLineMsgKeyString.
            map.put("MsgKey", SysMsgOpenUtils.getTimeLineMsgKeyString());
            JSONObject jsonObj = null;
            // With UserInfo_2 loaded, the default endpoint is used. Otherwise the rightUserId
            // preference is added as UserId and the request goes to the ActionWithoutAuth path.
            if(UserInfoService.UserInfo_2 != null){
            	jsonObj = checkValid(Transport.doPost(map));
            }else{
            	final SharedPreferences sp = ApplicationUtils.getAppInstance()
				.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            	long userId = sp.getLong("rightUserId", 0);
            	map.put("UserId", String.valueOf(userId));
            	jsonObj = checkValid(Transport.doPost(Global.WebServerPath + 
        				"mobile/ActionWithoutAuth.ashx", map));
            }

            HashMap<String, String> msgMap = new HashMap<String, String>();
            // The map stays empty unless IsShow is true and Count is positive. For example, IsShow
            // true with Count 3 yields title, content and count "3", while Count 0 yields an empty
            // map. null is returned only on failure.
            if (jsonObj.optBoolean("IsShow", false)) {
                if (jsonObj.optInt("Count", 0) > 0) {
                    msgMap.put("title", jsonObj.optString("Title"));
                    msgMap.put("content", jsonObj.optString("Content"));
                    msgMap.put("count", jsonObj.optInt("Count") + "");
                }
            }
            return msgMap;
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            return null;
        }
    }
    
    /**
     * 获取广告列表,只返回图片已下载到本地的广告
     *
     * @param mPosition 	广告位置
     * @return 
     */
    public ArrayList<Advertise> getListAdvertise(String mPosition) {

    	ArrayList<Advertise> list = null;
        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            // ClientVersion carries Global.clientType, and Position selects the ad slot.
            map.put("CMD", 10023);
            map.put("ClientVersion", Global.clientType);
            map.put("Position", mPosition);
            JSONObject jsonObject = TransportUpdateUtils.doPost(map);
            // If the request or AdImageList fails, list is still null and null is returned. Once
            // the list exists, an empty array gives an empty list.
            JSONArray array = jsonObject.getJSONArray("AdImageList");
            Advertise advertise;
            JSONObject object;
            int jsonArrayLength = array.length();

            list = new ArrayList<Advertise>();
            
            for (int i = 0; i < jsonArrayLength; i++) {
            	
                try {
                	object = array.getJSONObject(i);

                	advertise = new Advertise();
                	advertise.name = object.getString("Name");
                	advertise.description = object.getString("Description");
                	advertise.imageUrl = object.getString("AdImageUrl");
                	advertise.clickUrl = object.getString("ClickUrl");
                	// Name, Description, AdImageUrl and ClickUrl are required, and a missing one
                	// drops that ad; AppKey and Position default to empty.
                	advertise.appKey = object.optString("AppKey", "");
                	advertise.position = object.optString("Position", "");
                	// The image is downloaded before the check, and the ad is kept only if
                	// Utils.isFileLocalExist then finds the file, so an ad whose image did not
                	// arrive is left out.
                	URLConnectionDownloader.download(advertise.imageUrl);
                	if(Utils.isFileLocalExist(advertise.imageUrl)){
                		list.add(advertise);
                	}
                }  catch (Exception ex) {
                    Log.e("PanelService", ex.getMessage(), ex);
                }
            }

            
        } catch (Exception ex) {
            Log.e("PanelService", ex.getMessage(), ex);
            
        }
        return list;
    }
    
    /**
     * 设置JPUSH消息推送是否开启
     * @param flag
     * @return
     */
    public boolean setJPushMsgState(boolean flag){
    	boolean success = false;
		try {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("CMD", "21007");
			// Flag is sent as a boolean; success is isAddSuccess on the validated reply, and false
			// on any failure.
			map.put("Flag", flag);
			JSONObject jsonObj = checkValid(Transport.doPost(map));
			success = isAddSuccess(jsonObj);
		} catch (Exception ex) {
			Log.e("PanelService", ex.getMessage(), ex);
			success = false;
		}
		return success;
	}

    /**
     * 获取临时用户登录提示
     *
     * @return 需提示时返回ShowUrl(缺省为Msg),否则为null
     */
    public String getTemporaryUserLoginMsg() {

        String msg = null;

        try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CMD", 10024);
            // The raw reply is parsed with JSONTokener instead of checkValid; a reply that is not
            // a JSON object throws ClassCastException, which is logged and yields null.
            JSONObject jsonObject = (JSONObject) new JSONTokener(Transport.doPost(map))
                    .nextValue();
            int resultState = jsonObject.optInt("ResultState");
            // Only ResultState 1 is accepted. Anything else throws UnCatchException, which the
            // catch below logs, leaving msg null.
            if (resultState == 1) {
                // IsAlert(是否弹提示框)，ShowUrl(webview打开的网址)
                if (jsonObject.optBoolean("IsAlert", false)) {
                    // Returns ShowUrl when present, else Msg, else an empty string; IsAlert false
                    // leaves null, meaning no prompt.
                    msg = jsonObject.optString("ShowUrl",
                            jsonObject.optString("Msg", ""));
                }
            } else {
                throw new UnCatchException();
            }
        } catch (Exception e) {
            Log.e("PanelService", e.getMessage(), e);
        }

        return msg;
    }
    
    /**
     * 是否分享过
     * @param definitionNo 分享微信的模板编号,可以为null,为null则检查所有的分享类型
     * @return
     */
    public boolean hadDoShare(String definitionNo){
    	 try {
             final HashMap<String, Object> map = new HashMap<String, Object>();
             map.put("CMD", 110101);
             // The device IMEI is always sent; DefinitionNo is added only when it is non-empty.
             map.put("IMEI", Tools.getIMEI());
             if(!TextUtils.isEmpty(definitionNo)){
            	 map.put("DefinitionNo", definitionNo);
             }
             // i takes the values 1 and 2, so the request is sent at most twice. A reply with
             // Success false, or a failed parse, is retried like an exception; only ResultState 1
             // with Success true returns true.
             for (int i = 1; i < 3; i++) {
				try {
					JSONObject jo = (JSONObject) new JSONTokener(Transport.doPost(map)).nextValue();
					if(jo != null && jo.getInt("ResultState") == 1){
						if(jo.getBoolean("Success")){
							return true;
						}
					}
                 } catch (Exception e) {
                 	continue;
                 }
			}
         } catch (Exception e) {
        	 Tools.printStackTrace("PanelService", e);
         }
    	return false;
    }
    
    private Bundle getTeacherIntegral() {

        Bundle mBundle = null;
    	try {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("CMD", 20022);
            // Needs UserInfo_2 to be loaded; if it is null, the NullPointerException is caught and
            // null is returned.
            map.put("UserId", String.valueOf(UserInfoService.UserInfo_2.getUserId()));
            
            JSONObject jo = (JSONObject) new JSONTokener(Transport.doPost(map)).nextValue();
            int resultState = jo.optInt("ResultState");
            // Integration, Order, UriAddress and AppKey are required, and a missing one makes the
            // method return null, while Count defaults to 0. They are stored under the keys
            // integral, integralSort, count, url and appKey.
            if (resultState == 1) {
            	mBundle = new Bundle();
            	mBundle.putInt("integral", jo.getInt("Integration"));
            	mBundle.putInt("integralSort", jo.getInt("Order"));
            	mBundle.putInt("count", jo.optInt("Count"));
            	mBundle.putString("url", jo.getString("UriAddress"));
            	mBundle.putString("appKey", jo.getString("AppKey"));
            } else {
                throw new UnCatchException();
            }
        } catch (Exception e) {
        	Tools.printStackTrace("PanelService", e);
        }
        return mBundle;
    }
    
    public Bundle getTeacherIntegral3Times() {

        // Calls the private fetch up to three times and returns the first non-null bundle, or null
        // after three failures. Because that fetch catches its own exceptions, each failed try
        // moves on to the next.
        for (int i = 0; i < 3; i++) {
			try {
				Bundle mBundle = getTeacherIntegral();
				if(mBundle != null)
					return mBundle;
			} catch (Exception e) {
				Tools.printStackTrace("PanelService", e);
				break;
			}
		}
        return null;
    }
    
}
