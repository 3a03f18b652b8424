/*
 * Talks to the platform server for login and account actions, and caches platform and splash
 * settings. Each request is a map of parameters with a "CMD" command code, posted through
 * Transport or, for version and platform lists, fetched directly. Replies are parsed with
 * checkValid and isAddSuccess. login and timeOutAutoLogin must succeed before the other calls,
 * because they store the session id, token and platform key into stateCode, token and platformKey
 * and copy feature flags into static UserInfoService fields. The splash settings, platform list
 * and telecom-card results are kept in shared preferences, so later calls can answer from the
 * cache and refresh in the background.
 */
package com.selritia.jxhd.client.yxt.service.system;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.ReturnMsg;
import com.selritia.jxhd.client.yxt.datamodel.Splash;
import com.selritia.jxhd.client.yxt.datamodel.system.Platform;
import com.selritia.jxhd.client.yxt.datamodel.system.Version;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.ConnectorHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportHttp;
import com.selritia.jxhd.client.yxt.util.AESEncryptor;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 登录
 */
public class LoginService extends BaseService {

	/**
	 * True only while the most recent auto-login succeeded; together with timeOutAutoLoginTime it
	 * lets repeated auto-login calls within 5 seconds reuse that success.
	 */
	private static boolean resutl = false;

	/**
	 * Wall-clock milliseconds when the last auto-login request finished; reset to 0 when an
	 * auto-login throws.
	 */
	private static long timeOutAutoLoginTime = 0;

	/**
	 * Address posted to, with no body, when getPlatformListFromSSO is called without an account.
	 */
	private String urlForGetPlatformList = Global.serverAddress("http://mobile.platform.example/pts/ykt/list.json");

	/**
	 * 登录
	 * 
	 * @param account
	 *            账号
	 * @param psw
	 *            密码
	 * @return
	 */
	public boolean login(String account, String psw) throws Exception {
		// Sends IsSendValidateCode as true, unlike auto-login, so a manual login may be answered
		// with a validation-code requirement.
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10001");
			paramMap.put("Account", account);
			paramMap.put("Password", psw);
			paramMap.put("IsSendValidateCode", true);
			paramMap.put("ClientVersion", Global.clientType);
			paramMap.put("System", 200);
			paramMap
					.put("UserType", ApplicationUtils.readSP.getString("fj_userType", "0"));// 身份类型
			paramMap.put("IMEI", Tools.getIMEI());

			// The shared cookie store is reset before every login request, here and in auto-login.
			ConnectorHttp.cookieStore = null;
			String return_string = Transport.doPost(Global.WebServerPath
					+ "mobile/login.ashx", paramMap);

			// 解析json字符串
			JSONObject returnVal = checkValid(return_string);

			// Session values and flags change only on success; a failed login leaves the previous
			// values in place. Missing keys fall back to "" or false.
			boolean isLogin = isAddSuccess(returnVal);
			if (isLogin) {
				stateCode = returnVal.optString("SessionId", "");
				token = returnVal.optString("Token", "");
				platformKey = returnVal.optString("PlatformKey", "");

				UserInfoService.isCheckFunctionCanUsed = returnVal
						.optBoolean("CheckFunctionCanUsed", false);

				UserInfoService.isNeedValidateCode = returnVal.optBoolean(
						"NeedValidateCode", false);

				UserInfoService.isShowAdvertise = returnVal.optBoolean(
						"IsShowAd", false);

				UserInfoService.hasPhotoActivity = returnVal.optBoolean(
						"HasPhotoActivity", false);

				UserInfoService.platformId = returnVal.optString("PlatformId",
						"");
			}

			return isLogin;
		} catch (Exception exception) {
			Log.e("LoginService", exception.getMessage(), exception);

			// The exception goes to handleException and is then rethrown, so the caller still sees
			// the failure.
			this.handleException(exception);
			throw exception;
		}
	}

	/**
	 * Synchronized on the class, so concurrent callers run one at a time. A second caller reuses a
	 * recent success instead of posting again: with a success finishing at 10000 ms, a call at
	 * 13000 ms returns true at once (3000 < 5000), while one at 16000 ms logs in again.
	 */
	public synchronized static boolean timeOutAutoLogin() {
		boolean isAutoLoginSuccess = false;

		try {
			// Without a stored user object, or while a validation code is pending, auto-login
			// cannot succeed, because it sends IsSendValidateCode false and has no code to send.
			if (UserInfoService.UserInfo_2 == null
					|| UserInfoService.isNeedValidateCode) {
				return false;
			}

			// 如果上一次登入5秒内成功，则不再重新登入了
			if (resutl
					&& (System.currentTimeMillis() - timeOutAutoLoginTime) < 5 * 1000) {
				return true;
			}

			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10001");
			paramMap.put("Account", UserInfoService.UserName);
			paramMap.put("Password", UserInfoService.Password);
			paramMap.put("IsSendValidateCode", false);
			paramMap.put("ClientVersion", Global.clientType);
			paramMap.put("System", 200);
			paramMap
					.put("UserType", ApplicationUtils.readSP.getString("fj_userType", "0"));// 身份类型
			paramMap.put("IMEI", Tools.getIMEI());

			ConnectorHttp.cookieStore = null;
			// Cleared before the request, so a request that fails or throws never leaves an
			// earlier success in force.
			resutl = false;
			String return_string = Transport.doPost(Global.WebServerPath
					+ "mobile/login.ashx", paramMap);

			// 解析json字符串
			JSONObject returnVal = new BaseService().checkValid(return_string);

			isAutoLoginSuccess = new BaseService().isAddSuccess(returnVal);
			resutl = isAutoLoginSuccess;
			if (isAutoLoginSuccess) {
				UserInfoService.isNeedValidateCode = returnVal.optBoolean(
						"NeedValidateCode", false);

				UserInfoService.isCheckFunctionCanUsed = returnVal
						.optBoolean("CheckFunctionCanUsed", false);

				UserInfoService.isShowAdvertise = returnVal.optBoolean(
						"IsShowAd", false);

				UserInfoService.hasPhotoActivity = returnVal.optBoolean(
						"HasPhotoActivity", false);

				UserInfoService.platformId = returnVal.optString("PlatformId",
						"");

				// The same values are also written onto the UserInfo_2 object, which the static
				// fields above do not update.
				UserInfoService.UserInfo_2.isShowAdvertise = returnVal
						.optBoolean("IsShowAd", false);

				UserInfoService.UserInfo_2.hasPhotoActivity = returnVal
						.optBoolean("HasPhotoActivity", false);

				UserInfoService.UserInfo_2.platformId = returnVal.optString(
						"PlatformId", "");

				// 现在自动登入不再弹出验证码，验证码只在手动输入
				if (UserInfoService.isNeedValidateCode) {
					return false;
				}

				stateCode = returnVal.optString("SessionId", "");
				token = returnVal.optString("Token", "");
				platformKey = returnVal.optString("PlatformKey", "");

				// 获取用户权限表
				if (UserInfoService.isCheckFunctionCanUsed()) {
					MenuService.initFunctionLimitListIfNull();
				}
			}

			// Stamped after every completed request, failed ones too; only a true resutl makes the
			// 5-second reuse apply.
			timeOutAutoLoginTime = System.currentTimeMillis();

			return isAutoLoginSuccess;
		} catch (Exception exception) {
			Log.e("LoginService", exception.getMessage(), exception);

			// Clearing both on an exception forces the next call to post a fresh login.
			resutl = false;

			timeOutAutoLoginTime = 0;

			return false;
		}
	}

	/**
	 * 修改登录密码
	 */
	public boolean modify(String oldPsw, String newPsw) throws Exception {
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10010");
			paramMap.put("OldPassword", oldPsw);
			paramMap.put("NewPassword", newPsw);

			// No URL is given, so the command goes to Transport's default endpoint; exceptions are
			// handled and rethrown as in login.
			String return_string = Transport.doPost(paramMap);

			// 解析json字符串
			JSONObject returnVal = checkValid(return_string);

			return isAddSuccess(returnVal);
		} catch (Exception exception) {
			Log.e("LoginService", exception.getMessage(), exception);
			this.handleException(exception);
			throw exception;
		}
	}

	/**
	 * 退出登录
	 */
	public boolean exit() {
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10003");

			String returnJson = Transport.doPost(paramMap);

			// Parsed directly rather than through checkValid. Success means ResultState equals 1;
			// a missing key reads as 0, and any exception, including a non-object reply, gives
			// false.
			JSONTokener jsonParser = new JSONTokener(returnJson);
			JSONObject returnValue = (JSONObject) jsonParser.nextValue();

			int state = returnValue.optInt("ResultState");
			return (state == 1);
		} catch (Exception exception) {
			Tools.printStackTrace("LoginService", exception);
			return false;
		}
	}

	/**
	 * 版本更新
	 */
	public Version get() {
		// Uniform builds read a version file by GET; other builds post command 10004.
		if (Global.isUniform()) {
			return getVersionForUniform();
		} else {
			Version mVersion = null;
			try {

				mVersion = new Version();
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("CMD", 10004);
				// Neimenggu builds send the fixed client version 21 instead of Global.clientType.
				if (Global.isNeimenggu()) {
					paramMap.put("ClientVersion", 21);
				} else {
					paramMap.put("ClientVersion", Global.clientType);
				}

				String returnJson = Transport.doPost(Global.WebServerPath
						+ "mobile/getVersion.ashx", paramMap);
				JSONObject json = checkValid(returnJson);

				mVersion.setVersionCode(json.optInt("Ver", 0));
				// getString throws when ClientDownloadUrl or PlatformUrl is missing, and the catch
				// then returns null. Ver and MinVersionCode default to 0 instead.
				mVersion.setDownloadUrl(json.getString("ClientDownloadUrl"));
				mVersion.setWebserverPath(json.getString("PlatformUrl"));
				mVersion.minVersionCode = json.optInt("MinVersionCode", 0);
				String updateContent = json.optString("UpdateContent");
				// Update text replaces the Version's default content only when it is non-empty.
				if (!TextUtils.isEmpty(updateContent))
					mVersion.content = updateContent;
			} catch (Exception exception) {
				Log.e("LoginService", exception.getMessage(), exception);
				return null;
			}

			return mVersion;
		}
	}

	private String urlForGetUniformVersion = Global.serverAddress("http://mobile.platform.example/pts/ykt/version.json");

	/**
	 * 版本更新
	 */
	public Version getVersionForUniform() {
		try {

			JSONObject jo = TransportHttp.doGet(urlForGetUniformVersion);
			Version mVersion = new Version();
			// Here Ver is required, since getInt throws when it is missing, and no webserver path
			// is set.
			mVersion.setVersionCode(jo.getInt("Ver"));
			mVersion.setDownloadUrl(jo.getString("ClientDownloadUrl"));
			mVersion.minVersionCode = jo.optInt("MinVersionCode", 0);
			String updateContent = jo.optString("UpdateContent");
			if (!TextUtils.isEmpty(updateContent))
				mVersion.content = updateContent;
			return mVersion;
		} catch (Exception exception) {
			Log.e("LoginService", exception.getMessage(), exception);
			return null;
		}
	}

	public boolean getAccountTelecomCard(String account) {
		if (TextUtils.isEmpty(account)) {
			return false;
		}
		// Only positive results are cached, under the account joined to the server path, so
		// account "123" is checked again on a different server. Negative answers are asked for
		// every time.
		boolean result = SPUtil.getValue(account + Global.WebServerPath, false);
		if (result)
			return true;
		try {
			// The empty-account and cached cases return before the dialog is shown; the finally
			// block dismisses it after success or failure.
			Utils.showProgressDialog(activity, "请稍候", "正在较验是否为电信卡...");
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10013");
			paramMap.put("Account", account);
			paramMap.put("ClientVersion", Global.clientType);

			String responseJson = Transport.doPost(Global.WebServerPath
					+ "mobile/ActionWithoutAuth.ashx", paramMap);

			JSONTokener jsonParser = new JSONTokener(responseJson);
			JSONObject returnVal = (JSONObject) jsonParser.nextValue();

			result = isAddSuccess(returnVal);

			if (result) {
				SPUtil.setValue(account + Global.WebServerPath, result);
			}

			return result;
		} catch (Exception ex) {
			Log.e("LoginService", ex.getMessage(), ex);
			return false;
		} finally {
			Utils.dismissProgressDialog();
		}
	}

	/**
	 * 忘记密码
	 */
	public ReturnMsg forgetPwd(String moblile) {
		ReturnMsg returnMsg = new ReturnMsg();

		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "20016");
			paramMap.put("Mobile", moblile);

			String returnJson = Transport.doPost(Global.WebServerPath
					+ "mobile/ForgetPassword.ashx", paramMap);

			JSONObject returnValue = checkValid(returnJson);

			// The map is created before parsing. If ContactPhone, Content or Result is missing,
			// getString or getInt throws, and the caller gets whatever fields were already filled,
			// plus a toast.
			returnMsg.other = new HashMap<>();
			if (null != returnValue) {

				returnMsg.other.put("contactPhone",
						returnValue.getString("ContactPhone"));
				returnMsg.message = returnValue.getString("Content");
				// success stays false unless Result is exactly 1.
				if (returnValue.getInt("Result") == 1) {
					returnMsg.success = true;
				}
			}
		} catch (Exception ex) {
			Log.e("LoginService", ex.getMessage(), ex);
			ApplicationUtils.toastMakeTextLong("网络不给力,请重新操作");
			return returnMsg;
		}

		return returnMsg;
	}

	public ReturnMsg resend() {
		ReturnMsg returnMsg = new ReturnMsg();

		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10020");

			String returnJson = Transport.doPost(paramMap);

			JSONObject returnValue = checkValid(returnJson);
			if (null != returnValue) {
				returnMsg.success = isAddSuccess(returnValue);
				returnMsg.message = returnValue.optString("Msg");
			}
		} catch (Exception ex) {
			Log.e("LoginService", ex.getMessage(), ex);
			ApplicationUtils.toastMakeTextLong("网络不给力,请重新操作");
			// A failed request gives success false and an empty message.
			returnMsg.success = false;
			returnMsg.message = "";
			return returnMsg;
		}

		return returnMsg;
	}

	public ReturnMsg validateTelecomPhone(String validateCode) {
		ReturnMsg returnMsg = new ReturnMsg();
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10021");
			paramMap.put("Code", validateCode);

			String returnJson = Transport.doPost(paramMap);

			JSONObject returnValue = checkValid(returnJson);
			if (null != returnValue) {
				returnMsg.success = isAddSuccess(returnValue);
				returnMsg.message = returnValue.optString("Msg");
			}
		} catch (Exception ex) {
			Log.e("LoginService", ex.getMessage(), ex);
			ApplicationUtils.toastMakeTextLong("网络不给力,请重新操作");
			returnMsg.success = false;
			returnMsg.message = "";
			return returnMsg;
		}

		return returnMsg;
	}

	/**
	 * 获取登录背景
	 */
	public Splash getSplashImage(final boolean reload) {
		Splash mSplash = new Splash();
		try {
			// The refresh runs in the background and only rewrites the cache, so this call still
			// reports the settings stored before it.
			if (reload) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						getSplashImageFromServer();
					}
				}).start();
			}

			String lastStr = ApplicationUtils.readSP.getString("SplashImage", "");
			// With no cached response, the Splash keeps its defaults.
			if (!TextUtils.isEmpty(lastStr)) {
				JSONObject returnVal = checkValid(lastStr);
				mSplash.enabled = returnVal.optBoolean("IsEnabled", false);
				mSplash.splashImage = returnVal.optString("TransitionImage");
				mSplash.loginBackGround = returnVal
						.optString("LoginBackGroundImage");
			}

		} catch (Exception ex) {
			Log.e("LoginService", ex.getMessage(), ex);
		}

		return mSplash;
	}

	/**
	 * 
	 * 获取登录背景
	 */
	public void getSplashImageFromServer() {
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("CMD", "10301");
			SharedPreferences mSharedPreferences;

			String restult = Transport
					.doPost(Global.WebServerPath
							+ "mobile/ActionWithoutAuth.ashx", paramMap);

			// 解析json字符串
			// {"IsEnabled":false,"TransitionImage":""}
			JSONObject returnVal = checkValid(restult);

			Splash mSplash = new Splash();
			mSplash.enabled = returnVal.optBoolean("IsEnabled", false);
			mSplash.splashImage = returnVal.optString("TransitionImage");
			mSplash.loginBackGround = returnVal
					.optString("LoginBackGroundImage");

			// Images are downloaded only when the splash is enabled.
			if (mSplash.enabled) {
				URLConnectionDownloader.download(mSplash.splashImage);
				URLConnectionDownloader.download(mSplash.loginBackGround);
			}

			mSharedPreferences = ApplicationUtils.readSP;
			// The raw response string is cached rather than the Splash object, so getSplashImage
			// parses it again. If parsing or a download throws, the old cache stays.
			mSharedPreferences.edit().putString("SplashImage", restult).commit();
		} catch (Exception ex) {
			Log.e("LoginService", ex.getMessage(), ex);
		}
	}

	private String urlForSSO = Global.serverAddress("http://sso.platform.example/v1/oauth/user/login");

	/**
	 * 获取用户所有圈的列表
	 * 
	 * @param account
	 *            账号, null 时取免登录的平台列表 (urlForGetPlatformList)
	 * @param psw
	 *            密码
	 * @return
	 */
	public ArrayList<Platform> getPlatformListFromSSO(String account, String psw) {
		// The inner try covers the network step. Any failure there, including a non-200 status
		// raised as UnCatchException, falls back to the last cached response, or null if none is
		// cached. A fresh reply that checkJson rejects leaves jo null, and the outer catch then
		// returns null.
		try {

			JSONObject jo;
			try {
				String result = "";
				// The separator is used only for the log line, which includes the account but
				// never the password.
				String divi = "?";
				if (urlForSSO.contains("?")) {
					divi = "&";
				}
				// 日志中不记录密码
				Tools.debugLog("getPlatformListFromSSO=" + urlForSSO + divi
						+ "username=" + account);
				// With a null account the request carries no body and reads the login-free
				// platform list.
				HttpPost mHttpPost = new HttpPost(account == null ? urlForGetPlatformList : urlForSSO);
				// 账号和密码放在请求体中，不放进地址
				if (account != null)
					mHttpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", account),
							new BasicNameValuePair("password", psw)), HTTP.UTF_8));

				HttpClient mHttpClient = new DefaultHttpClient();
				HttpResponse httpResponse;
				try {
					httpResponse = mHttpClient.execute(mHttpPost);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity httpEntity = httpResponse.getEntity();
						result = EntityUtils.toString(httpEntity, "UTF-8");

						jo = checkJson(result);
						if (jo != null) {
							// A response is cached only after checkJson accepts it, meaning its
							// code is 200.
							SPUtil.setEspecialValue("SSOPlatformListString", result);
						}
					} else {
						throw new UnCatchException();
					}
				} finally {
					// Shutting down in finally releases the client's connections whatever the
					// status or outcome.
					mHttpClient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
				Tools.printStackTrace("LoginService", e);
				String jsonString = SPUtil.getEspecialValue(
						"SSOPlatformListString", "");
				if (TextUtils.isEmpty(jsonString))
					return null;
				jo = checkJson(jsonString);
			}

			JSONArray platforms = jo.getJSONArray("data");
			ArrayList<Platform> _platformList = new ArrayList<Platform>();

			
			int len=platforms.length();
			// Each element is parsed on its own. One missing webSysname, webUrl or platformKey is
			// logged and skipped, and the rest are kept. ClientType defaults to 50.
			for (int i = 0; i <len; i++) {
				try {
					JSONObject platformEle = platforms.getJSONObject(i);
					Platform temp = new Platform();
					temp.name = platformEle.getString("webSysname");
					temp.url = platformEle.getString("webUrl");
					temp.key = platformEle.getString("platformKey");

					temp.eshoreKey = platformEle.optString("EshoreKey");
					temp.clientType = platformEle.optInt("ClientType", 50);
					temp.type = platformEle.optInt("CharacterType");
					temp.isCheckTelecomCard = platformEle.optBoolean(
							"IsCheckTelecomCard", false);
					temp.isOpenRegister = platformEle.optBoolean(
							"IsOpenRegister", false);

					_platformList.add(temp);
				} catch (Exception ex) {
					Tools.printStackTrace("LoginService", ex);
				}
			}

			// The list is stored even when it was rebuilt from the cached string.
			SPUtil.setValueNoSerializableKey("SSOPlatformList", _platformList);

			return _platformList;
		} catch (Exception exception) {
			Tools.printStackTrace("LoginService", exception);
			return null;
		}
	}

	/**
	 * 获取用户所有圈的列表
	 * 
	 * @return
	 */
	public ArrayList<Platform> getPlatformList() {
		// A cached list is returned at once unless a pull-to-refresh is in progress. Otherwise the
		// list is fetched synchronously: with stored credentials (the password decrypted through
		// AESEncryptor) when both are non-empty, else the anonymous list.
		ArrayList<Platform> list = null;

		list = (ArrayList<Platform>) SPUtil.getValueNoSerializableKey(
				"SSOPlatformList", (ArrayList<Platform>) list);

		SharedPreferences sharePref = ApplicationUtils.getAppInstance()
				.getSharedPreferences("UserInfo", 0);

		final String uid = sharePref.getString("Username", "");

		final String pwd = sharePref.getString("Password", "");

		if (list == null || TransportHttp.getPullToRefresh()) {
			if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
				list = this.getPlatformListFromSSO(null, null);
			} else {
				list = this.getPlatformListFromSSO(uid,
						AESEncryptor.decrypt(pwd));
			}
		} else {
			// The background refresh starts about 2000 ms later, and only when credentials are
			// stored. It only updates the cache for later calls; this call keeps the earlier list.
			Utils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {

							} else {
								getPlatformListFromSSO(uid,
										AESEncryptor.decrypt(pwd));
							}
						}
					}).start();
				}
			}, 2000);
		}

		return list;
	}

	private JSONObject checkJson(String json) {
		try {
			Tools.debugLog(json);
			JSONTokener jsonParser = new JSONTokener(json);

			JSONObject returnValue;
			// Reads up to three successive values and returns the first JSON object whose code is
			// 200. An object lacking "code", or any parse error, ends in the catch and gives null,
			// as does running out of attempts.
			for (int i = 0; i < 3; i++) {
				Object o = jsonParser.nextValue();
				if (o instanceof JSONObject) {
					returnValue = (JSONObject) o;
					// 判断返回的数据是否含返回状态信息
					// 200表示响应正常
					// 400表示调用过程参数传递不对
					// 401表示认证失败
					// 402表示参数传递异常
					// 403表示异常请求
					// 500表示服务器异常
					int code = returnValue.getInt("code");
					if (code == 200) {// 如果正常，返回操作结果判断
						return returnValue;
					}
				}
			}
		} catch (Exception exception) {
			Tools.printStackTrace("LoginService", exception);
			try {
				return null;
			} catch (Exception ex) {
				Tools.printStackTrace("LoginService", ex);
				return null;
			}
		}

		return null;
	}

}
