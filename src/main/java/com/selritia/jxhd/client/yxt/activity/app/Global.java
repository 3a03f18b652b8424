/*
 * Holds process-wide platform settings in static fields and fills them by resolving a server name
 * to a Platform from the list LoginService returns. The static initializer first lets the
 * ykt.server system property replace the built-in host and port, then runs initGlobal. initGlobal
 * takes the server name from its argument or, if that is empty, from the manifest meta-data
 * SERVER_NAME. Switchable builds (alpha and uniform) read the actual platform key from SPUtil
 * storage under "serverName", so saveServerNameMetaData, clearServerName and isNotSelected change
 * what the next initGlobal picks.
 */
package com.selritia.jxhd.client.yxt.activity.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.datamodel.system.Platform;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Global 全局变量
 */
public class Global {

	//上线服务器地址
	public static String flatroofIp = "203.0.113.11";//服务器IP地址
	public static int flatroofPort = 8081;//服务器端口号
	public static String serverName = "";
	public static String appName = "";			 ///< 应用程序名称
	public static String WebServerPath = "";     ///< Web服务路径
	public static int clientType = 50;           ///< 客户端类型

	// 是否检测电信卡
	public static boolean isCheckTelecomCard = false;

	public static boolean isDeveloping = false; // 判断是否是开发环境
	public static boolean isOpenRegister = false; // 是否开放注册
	
	static {
		// Host and port are both parsed from the property value, so it has to be a full URL with a
		// scheme and a port.
		String server = System.getProperty("ykt.server");
		if (!TextUtils.isEmpty(server)) {
			flatroofIp = android.net.Uri.parse(server).getHost();
			flatroofPort = android.net.Uri.parse(server).getPort();
		}
		initGlobal("");
	}
	
	/**
	 * 根据服务名初始化全局平台参数
	 */
	public static boolean initGlobal(String sName) {
		// Returns true only when a Platform was found and copied into the fields; a uniform build
		// with no valid stored choice returns false, and for an unknown stored key it also clears
		// that choice.
		boolean isInit = false;
		if (TextUtils.isEmpty(sName))
			serverName = getServerNameFromApplicationMetaData();
		else
			serverName = sName;
		if (!TextUtils.isEmpty(serverName)) {
			String platformKey = serverName;
			Platform mPlatform = null;
			// Alpha builds fall back to the talpha platform, and store that key, when the saved
			// key is not in the server list.
			if (isAlpha()) {
				platformKey = SPUtil.getEspecialValue("serverName", "talpha");
				mPlatform = getGlobalMapFromServer().get(platformKey);
				if ("developing".equals(serverName))
					isDeveloping = true;
				if (mPlatform == null) {
					SPUtil.setEspecialValue("serverName", "talpha");
					platformKey = "talpha";
					mPlatform = getGlobalMapFromServer().get(platformKey);
				}
			} else if (isUniform()) {
				platformKey = SPUtil.getEspecialValue("serverName", "");
				if (TextUtils.isEmpty(platformKey))
					return isInit;
				mPlatform = getGlobalMapFromServer().get(platformKey);
				if (mPlatform == null) {
					SPUtil.setEspecialValue("serverName", "");
					return isInit;
				}					
			} else {
				// Builds that cannot switch look up their own server name directly.
				mPlatform = getGlobalMapFromServer().get(platformKey);
			}
			if (mPlatform != null) {
				initGlobalValues(mPlatform);
				isInit = true;
			}
		}	
		return isInit;
	}
	
	public static boolean initGlobal()  {
		return initGlobal("");
	}
	
	public static void init() {
	}

	/**
	 * 系统属性 ykt.server (如 http://127.0.0.1:8080/) 设置时, 代码中写定的服务器地址改指向它
	 */
	public static String serverAddress(String url) {
		String server = System.getProperty("ykt.server");
		return TextUtils.isEmpty(server) ? url : url.replaceFirst("^http://[^/]+/", server);
	}

	public static boolean isInitGlobal() {
		return (!TextUtils.isEmpty(serverName) && !TextUtils.isEmpty(appName) && !TextUtils
				.isEmpty(WebServerPath));
	}
	
	public static void initGlobalValues(Platform mPlatform) {
		appName = mPlatform.name;
		WebServerPath = mPlatform.url;
		isCheckTelecomCard = mPlatform.isCheckTelecomCard;
		// isDeveloping stays true once set, whether by the developing server name or by any
		// platform's flag.
		isDeveloping = isDeveloping || mPlatform.isDeveloping;
		isOpenRegister = mPlatform.isOpenRegister;
		if (TextUtils.equals(serverName, "sichuan"))
			ApplicationUtils.isSichuan = true;
	}
	
	/**
	 * Builds a new map on every call from LoginService's list, keeping the list order; a later
	 * entry with the same key replaces an earlier one.
	 */
	private static HashMap<String, Platform> getGlobalMapFromServer() {
		LinkedHashMap<String, Platform> mHashMap = new LinkedHashMap<String, Platform>();
		ArrayList<Platform> mArraylist = new LoginService().getPlatformList();
		if (mArraylist != null) {
			for (Platform item : mArraylist) {
				try {
					mHashMap.put(item.key,item);
				} catch (Exception e) {
					Tools.printStackTrace("getGlobalMap", e);
				}
			}
		}
		return mHashMap;
	}

	public static boolean isCanSwitchPlatform() {
		return isAlpha() || isUniform();
	}

	public static boolean isCanSwitchUserType() {
		return "fjjyy".equals(serverName) || "fjmjt".equals(serverName);
	}

	public static boolean isCanLogin() {
		return true;
	}

	public static boolean isAlpha() {
		return "talpha".equals(serverName) || "developing".equals(serverName) || isEshoreUnite();
	}
	
	public static boolean isUniform() {
		return "uniform".equals(serverName);
	}
	
	public static boolean isEshoreUnite() {
		return "eshoreUnite".equals(serverName);
	}
	
	public static boolean isSzyxybj() {
		return "szyxybj".equals(serverName);
	}

	public static boolean isNeimenggu() {
		return "neimenggu".equals(serverName);
	}

	/**
	 * Side effect: for alpha builds with nothing stored, saves the current server name so later
	 * reads find a choice; only uniform builds report not-selected.
	 */
	public static boolean isNotSelected() {
		boolean notSelected = false;
		if (TextUtils.isEmpty(SPUtil.getEspecialValue("serverName", ""))) {
			if (isUniform()) {
				notSelected = true;
			} else if (isAlpha()) {
				SPUtil.setEspecialValue("serverName", serverName);
			}
		}
		return notSelected;
	}

	public static void saveServerNameMetaData(String key) {
		SPUtil.setEspecialValue("serverName", key);
	}

	private static String getServerNameFromApplicationMetaData() {
		String serverName = "";
		try {
			Application mApplication = ApplicationUtils.getAppInstance();
			ApplicationInfo appInfo = mApplication.getPackageManager().getApplicationInfo(
					mApplication.getPackageName(),PackageManager.GET_META_DATA);
			serverName = appInfo.metaData.getString("SERVER_NAME");
		} catch (Exception e) {
		}
		return serverName;
	}
	
	public static String getServerName() {
		String serverName = "";
		try {
			// Switchable builds report the stored choice and others the static field; any error
			// gives an empty string.
			serverName = isCanSwitchPlatform() ? SPUtil.getEspecialValue("serverName", "") : Global.serverName;
		} catch (Exception e) {
		}
		return serverName;
	}
	
	public static void clearServerName() {
		SPUtil.setEspecialValue("serverName", "");

	}
	
	/**
	 * Scans the whole platform list on each call; returns null for an empty key or when nothing
	 * matches.
	 */
	public static Platform getPlatformByEshoreKey(String eshoreKey) {
		for (Platform item : getGlobalMapFromServer().values()) {
			if (!TextUtils.isEmpty(eshoreKey) && eshoreKey.equals(item.eshoreKey))
				return item;
		}
		return null;
	}
}
