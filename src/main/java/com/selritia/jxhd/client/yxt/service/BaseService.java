/*
 * Turns server JSON replies into either a usable object or a user-facing toast, and checks write
 * results. checkValid is the gate every reply passes: state 1 returns the object, and any other
 * state shows a toast and throws UnCatchException. handleException then maps caught exceptions to
 * toasts and deliberately ignores UnCatchException. checkTemporaryUserPermission can answer a
 * request locally with a failed write result when its command is in the restricted set. The static
 * token, platformKey and stateCode fields are shared by every caller in the process.
 */
package com.selritia.jxhd.client.yxt.service;

import android.app.Activity;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.exception.PacketParseException;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseService {
	public static final String loginUrl = "mobile/login.ashx";
	public static final String versionUrl = "mobile/getVersion.ashx";
	public static final String forgetPassword = "mobile/ForgetPassword.ashx";

	public static final String registerUrl = "view/register/mobile.html";
	public static final String forgetPasswordUrl = "GetPasswordV3.aspx";
	public static final String transactServiceUrl = "view/mobile/yxt/index-pay.html";
	public static final String actionWithoutAuth = "mobile/ActionWithoutAuth.ashx";

	public static String token = "";
	public static String platformKey = "";
	public static String stateCode;

	// 根据异常类型进行响应提示
	public static void handleException(Exception e) {


		if (e instanceof UnCatchException) {
			// 状态码已在 checkValid 中提示过
			return;
		}
		// Order matters here: ConnectException and SocketTimeoutException are both IOException
		// subclasses, so testing IOException first would hide their specific messages.
		if(e instanceof PacketParseException){
			ApplicationUtils.toastMakeTextLong(e.getMessage());
		} else if (e instanceof ConnectException) {
			// A refused connection is shown as a server problem only when the device reports a
			// network; otherwise it is shown as a local network error.
			if (Tools.isNetworkAvailable()) {
					ApplicationUtils
							.toastMakeTextLong(R.string.connect_server_refesed);
			} else {
				ApplicationUtils.toastMakeTextLong(R.string.NETWORK_ERROR);

			}

		}  else if (e instanceof SocketTimeoutException) {
			ApplicationUtils.toastMakeText(R.string.connect_server_timeout);
		} else if (e instanceof IOException) {
			ApplicationUtils.toastMakeText(R.string.STATE_UNKNOW);
		} else {
			ApplicationUtils.toastMakeText(R.string.NETWORK_ERROR);
		}
		Tools.threadSleep(1000);
	}

	// 状态校验
	public static JSONObject checkValid(String json) throws UnCatchException,
			JSONException {

		JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();

		// optInt yields 0 when ResultState is missing or not numeric, so such replies fall to the
		// default branch and are reported as a network error.
		switch (jo.optInt("ResultState")) {
		case 1:
			return jo;
		case 101:
			ApplicationUtils.toastMakeText(R.string.STATE_LOGOUT);
			break;
		case 102:
		case 204:
			// For 102 and 204 the server's own text in Name is preferred. For example,
			// {"ResultState":204,"Name":""} shows the generic load-data error instead.
			String msg = jo.optString("Name");
			if (TextUtils.isEmpty(msg)) {
				ApplicationUtils.toastMakeText(R.string.STATE_LOAD_DATA_ERROR);
			} else {
				ApplicationUtils.toastMakeTextLong(msg);
			}
			break;
		case 999:
			ApplicationUtils.toastMakeText(R.string.STATE_UNKNOW);
			break;
		default:
			ApplicationUtils.toastMakeText(R.string.NETWORK_ERROR);
			break;
		}
		// Each non-1 state reaches this throw after its toast, which is why handleException stays
		// silent for UnCatchException.
		throw new UnCatchException();
	}

	/**
	 * 写操作是否成功Success
	 */
	public boolean isAddSuccess(JSONObject jo) {
		// The result is true only when jo is non-null, ResultState is 1 and Success is true. A
		// missing or mistyped key throws JSONException, which is caught and gives false.
		boolean result = true;
		try {
			if (jo != null) {
				if (jo.getInt("ResultState") == 1) {
					if (!jo.getBoolean("Success")) {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (JSONException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * 写操作成功后清除依赖的缓存
	 */
	public boolean isAddSuccess(JSONObject jo, Cmd mCmd) {
		boolean result = isAddSuccess(jo);
		if (result) {
			// The dependent cache entries are dropped only after a successful write, so a failed
			// write leaves cached reads untouched.
			CacheDataHttp.removeCacheData(mCmd.getDependency());
		}
		return result;
	}

	/**
	 * 写操作是否成功Success
	 */
	public static boolean isAddSuccess(String json) throws UnCatchException,
			JSONException {
		boolean result = true;
		// checkValid returns only objects whose ResultState is 1 and throws otherwise, so the
		// outcome here effectively depends on Success alone.
		JSONObject jo = checkValid(json);
		try {
			if (jo != null) {
				if (jo.getInt("ResultState") == 1) {
					if (!jo.getBoolean("Success")) {
						result = false;
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (JSONException e) {
			result = false;
		}
		return result;
	}
	/**受限接口：返回失败结果，然后弹出无权限提示
	 * */
	private static HashSet<String> limitCmd;
	public static JSONObject checkTemporaryUserPermission(HashMap<String, Object> paramsMap) 
	{
		JSONObject object=null;
		
		try {
			// The set is built lazily on the first call and kept for the process lifetime.
			if(limitCmd==null)
			{
				limitCmd=new HashSet<String>();
				limitCmd.add("20101");
				limitCmd.add("20104");
				limitCmd.add("20603");
				limitCmd.add("20605");
				limitCmd.add("20607");
				limitCmd.add("20622");
				
				limitCmd.add("20701");
				limitCmd.add("20708");
				limitCmd.add("20902");
				limitCmd.add("20904");
				limitCmd.add("21101");
				limitCmd.add("21102");
				limitCmd.add("21105");
				
				limitCmd.add("30402");
				limitCmd.add("30405");
				limitCmd.add("30407");
				limitCmd.add("30461");
				limitCmd.add("30459");
				limitCmd.add("30507");
				limitCmd.add("30504");
				limitCmd.add("30502");
				limitCmd.add("40109");
				
				limitCmd.add("20607");
				
		        limitCmd.add("21034");
			}
			if(paramsMap.get("CMD")==null)
				return null;
			// String.valueOf lets Integer and String CMD values match alike; for example, Integer
			// 40109 becomes "40109" and is found in the set.
			String cmd=String.valueOf(paramsMap.get("CMD"));
			if(TextUtils.isEmpty(cmd)||!limitCmd.contains(cmd))
				return object;
			// The reply imitates a valid but unsuccessful write: ResultState 1 passes
			// checkValid-style checks, and Success false makes isAddSuccess return false.
			object=new JSONObject();
			object.put("ResultState", 1);
			object.put("Success", false);
			object.put("CMD", cmd);
			
			
			
			Tools.temporaryUserNoPermissionMsg();
			Tools.threadSleep(1000);
			
			return object;
		} catch (Exception e) {
			Tools.printStackTrace("BaseService", e);
			return null;
		}
	}
	public Activity activity = null;
	
}
