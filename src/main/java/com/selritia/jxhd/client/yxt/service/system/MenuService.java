/*
 * Keeps the user's app menu in a static list shared by the whole process. The list comes first
 * from a per-user serialized file in the app cache directory, and from the server (command 10401)
 * when that file is missing or unreadable. When a cached list exists, it is returned at once and a
 * background thread fetches a newer list, saves it and asks the main panel to refresh. Toggling,
 * paying and restoring defaults change the items, rewrite the cache and post commands to the
 * server. A static function-limit map, filled by initFunctionLimitList, decides whether tapping an
 * item opens it or shows a dialog first.
 */
package com.selritia.jxhd.client.yxt.service.system;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.FunctionLimit;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bunny.myqq.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuService extends BaseService {

	/**
	 * Set true by getMenuList only when no cache file existed and the list was fetched
	 * synchronously from the server.
	 */
	public static boolean isMenuLoadFromServer = false;
	/**
	 * Null means not yet loaded; the next getMenuList call then reads the cache or the server.
	 */
	private static List<Menun> menuList = null;
	/**
	 * Used three ways: as the suffix of the cache file name after the user id, in the preference
	 * key "last" plus this value for the last raw response, and as the version sent to the server.
	 */
	private final String versionName = "ykt_1.0";
	/**
	 * Keyed by appId or category; stays null until initFunctionLimitList runs, and then no item is
	 * limited.
	 */
	private static HashMap<String, FunctionLimit> functionLimitMap;

	public MenuService() {
		super();
	}

	public MenuService(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Empties the list before dropping it, so a caller still holding the old reference also sees
	 * it empty.
	 */
	public static void clear() {
		if (menuList != null) {
			menuList.clear();
		}
		menuList = null;
	}

	public List<Menun> getMenuList() {
		if (menuList != null) {
			return menuList;
		}
		menuList = loadMenuFromLocation();
		if (menuList == null) {
			// getList returns null when the response equals the stored last response, so that
			// stored value is removed first to make this first fetch parse even an unchanged
			// reply.
			SPUtil.remove("last" + versionName);
			menuList = getList(true);
			saveMenuToLocation();
			isMenuLoadFromServer = true;
		} else {
			// 已有本地缓存时，延迟后在后台刷新菜单
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// With false, failures show no error UI; null (a failure or an
							// unchanged response) leaves the current list and cache untouched.
							List<Menun> temp = getList(false);
							if ((temp != null) && (temp.size() > 0)) {
								saveMenuToLocation(temp);
								// Swaps the static reference, so callers keeping the earlier list
								// still hold the old items.
								menuList = temp;
								MainPanelActivity.refreshPanel(activity, 3);
							}
						}
					}).start();
				}
			}, 1000);
		}
		// After a failed first fetch the caller gets an empty list, which is not saved because
		// saveMenuToLocation skips empty lists, and it is reused until clear() is called.
		if (menuList == null) {
			menuList = new ArrayList<Menun>();
		}
		return menuList;
	}

	// 本地加载Menu
	public synchronized List<Menun> loadMenuFromLocation() {
		List<Menun> menun = null;
		try {
			File cacheDir = ApplicationUtils.getAppInstance().getCacheDir();
			File mFile = new File(cacheDir, UserInfoService.UserInfo_2
					.getUserId() + versionName);
			// A missing file gives null, which makes getMenuList fall back to the server.
			if (mFile.isFile() && mFile.exists()) {
				// 读取缓存于硬盘上的菜单列表
				FileInputStream fis = new FileInputStream(mFile);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					menun = (List<Menun>) ois.readObject();
				} finally {
					fis.close();
				}
			}
		} catch (Exception ex) {
			Log.e("MenuService", ex.getMessage(), ex);
			// Any read or cast error is treated as having no cache.
			menun = null;
		}
		return menun;
	}

	// 保存Menu到本地
	public synchronized void saveMenuToLocation(List<Menun> temp) {
		// Returns before the delete below, so an empty or null list never replaces an existing
		// cache file.
		if (temp == null || temp.size() == 0) {
			return;
		}
		try {
			File cacheDir = ApplicationUtils.getAppInstance().getCacheDir();
			File userInfoFile = new File(cacheDir, UserInfoService.UserInfo_2
					.getUserId() + versionName);
			if (userInfoFile.exists()) {
				userInfoFile.delete();
			}

			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(userInfoFile));
			try {
				oos.writeObject(temp);
				oos.flush();
			} finally {
				oos.close();
			}
		} catch (Exception ex) {
			Log.e("MenuService", ex.getMessage(), ex);
		}
	}

	// 保存Menu到本地
	public synchronized void saveMenuToLocation() {
		saveMenuToLocation(menuList);
	}

	// 删除Menu本地记忆
	public synchronized void removeMenuFromLocation() {
		try {
			File cacheDir = ApplicationUtils.getAppInstance().getCacheDir();
			File mFile = new File(cacheDir, UserInfoService.UserInfo_2
					.getUserId() + versionName);
			if (mFile.exists()) {
				mFile.delete();
			}
		} catch (Exception ex) {
			Log.e("MenuService", ex.getMessage(), ex);
		}
	}

	/**
	 * The local flip is saved before the server call, and a failed call is only logged, so the
	 * local state stays flipped.
	 */
	public void optMenu(Menun menuItem) {
		menuItem.isAdd = !menuItem.isAdd;
		saveMenuToLocation();
		changeMenuState(menuItem);
	}

	/**
	 * The first item matching on id, appId and appName gets payState 1; if no item matches,
	 * nothing is saved or refreshed.
	 */
	public void payMenu(Menun menuItem) {
		try {
			List<Menun> mMenus = getMenuList();
			for (Menun item : mMenus) {
				if (menuItem.id == item.id
						&& menuItem.appId.equals(item.appId)
						&& menuItem.appName.equals(item.appName)) {
					item.payState = 1;
					saveMenuToLocation();
					MainPanelActivity.refreshPanel(activity, 3);
					return;
				}
			}
		} catch (Exception e) {
			Log.e("MenuService", e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @param ishandleException
	 *            是否做异常处理(异常提示等)
	 * @return
	 */
	public ArrayList<Menun> getList(boolean ishandleException) {
		try {
			HashMap<String, Object> map = getBlankHashMap();

			// The menu version sent is "yxt_3.0_nmg" when Global.isNeimenggu() is true, but the
			// cache and preference keys still use versionName.
			map.put("CMD", 10401);// 获取菜单

			String vname = versionName;
			if (Global.isNeimenggu()) {
				vname = "yxt_3.0_nmg";
			}
			map.put("VersionName", vname);

			String r = Transport.doPost(map);

			JSONObject json = checkValid(r);
			ArrayList<Menun> pms = new ArrayList<Menun>();
			JSONArray pchs = json.getJSONArray("List");

			String lastversion = SPUtil.getValue("last" + versionName, "");
			// Runs after the "List" array is read, so a malformed reply throws before this check;
			// the same raw string twice in a row returns null the second time.
			if (r.equals(lastversion)) {
				return null;
			}

			JSONObject jsonObj = null;
			for (int i = 0, len = pchs.length(); i < len; i++) {
				jsonObj = pchs.getJSONObject(i);
				pms.add(readMenunRecordFromJson(jsonObj));
			}

			// Stored only after every entry has parsed, so a failed parse keeps the old value for
			// the next comparison.
			SPUtil.setValue("last" + versionName, r);
			return pms;
		} catch (Exception ex) {
			Log.e("MenuService", ex.getMessage(), ex);
			if (ishandleException) {
				handleException(ex);
			}
		}
		return null;
	}

	/**
	 * Fields read with get* throw JSONException if absent; PayState defaults to -1, and PayPage
	 * and ExtraIcon default to empty; every parsed item starts with isAdd true.
	 */
	public static Menun readMenunRecordFromJson(JSONObject json)
			throws JSONException {
		Menun menun = new Menun();
		menun.appId = json.getString("AppId").trim();
		menun.appName = json.getString("AppName").trim();
		menun.appIcon = json.getString("AppIcon").trim();
		menun.compPkg = json.getString("CompPKG").trim();
		menun.compCLS = json.getString("CompCLS").trim();
		menun.downloadUrl = json.getString("DownloadUrl").trim();
		menun.remark = json.getString("Remark").trim();
		menun.sourcePlatform = json.getInt("SourcePlatform");
		menun.appType = json.getInt("AppType");
		menun.isDesktop = json.getBoolean("IsDesktop");
		menun.isAdd = true;
		menun.enabled = json.getBoolean("Enabled");
		menun.screenIndex = json.getInt("ScreenIndex");
		menun.payState = json.optInt("PayState", -1);
		menun.payPage = json.optString("PayPage", "");
		menun.noPayPageIcon = json.optString("ExtraIcon", "");

		if ("cn.eshore.weibo".equals(menun.compPkg)) {
			SPUtil.setValue("ESHORE_DOWNLOAD_URL", menun.downloadUrl);
		}

		try {
			// Example: "category=news&a=1&b" sets category to "news", puts a=1 into params and
			// skips "b"; for "x=1=2" only "1" is kept as the value. A missing OtherParams is
			// logged and leaves params unset.
			String op = json.getString("OtherParams").trim();
			if (!TextUtils.isEmpty(op)) {
				String[] opps = op.split("&");
				menun.params = new HashMap<String, String>();
				for (String str : opps) {
					try {
						str = str.trim();
						String[] sss = str.split("=");
						if (sss != null && sss.length > 1) {
							if ("category".equals(sss[0])) {
								menun.category = sss[1];
							} else {
								menun.params.put(sss[0], sss[1]);
							}
						}
					} catch (Exception e) {
						Log.e("MenuService", e.getMessage(), e);
					}
				}
			}
		} catch (Exception ex) {
			Log.e("MenuService", ex.getMessage(), ex);
		}

		return menun;
	}

	private void changeMenuState(final Menun menuItem) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> map = getBlankHashMap();

					map.put("CMD", "10402");// 修改菜单状态
					map.put("AppIds", menuItem.appId);
					// Status 1 means added and 0 means removed, taken from the already toggled
					// isAdd.
					map.put("Status", (menuItem.isAdd ? 1 : 0));
					Transport.doPost(map);
				} catch (Exception ex) {
					Log.e("MenuService", ex.getMessage(), ex);
				}
			}
		}).start();
	}

	public Boolean resumeDefault() {
		Boolean result = false;
		try {
			HashMap<String, Object> map = getBlankHashMap();

			map.put("CMD", "10403");// 恢复所有默认菜单
			// An AppIds of -1 asks for every default; this method does not change the local list
			// or cache.
			map.put("AppIds", -1);
			String r = Transport.doPost(map);
			JSONObject json = checkValid(r);
			result = isAddSuccess(json);
		} catch (Exception ex) {
			Log.e("MenuService", ex.getMessage(), ex);
			handleException(ex);
		}
		return result;
	}

	private HashMap<String, Object> getBlankHashMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Every request map built here starts with OsType 1.
		map.put("OsType", 1);
		return map;
	}

	/**
	 * 功能受限检查
	 * 
	 * @param context
	 *            当前Activity
	 * @param menu
	 *            应用对象
	 * @param mItemClickListener
	 *            点击触发事件
	 * @param view
	 * @return true 被限制，不让使用；false 可以使用
	 */
	public static boolean checkFunctionLimit(final Context context,
			final Menun menu, final View view,
			final ItemClickListener mItemClickListener) {
		// true means the item is limited and the caller should not run its own click; the dialog
		// decides what happens next.
		boolean result = false;
		try {
			if (UserInfoService.isCheckFunctionCanUsed()) {
				if (functionLimitMap != null) {
					if (functionLimitMap.containsKey(menu.appId)
							|| functionLimitMap.containsKey(menu.category)) {
						result = true;
						final FunctionLimit mFunctionLimit = functionLimitMap
								.get(menu.appId);
						Utils.showDialog(
								context,
								mFunctionLimit.msg,
								context.getString(R.dimen.abc_action_button_min_width),
								new Runnable() {
									@Override
									public void run() {
										// A limit with isLimit false only informs the user: after
										// the dialog the normal click still runs.
										if (!mFunctionLimit.isLimit) {
											mItemClickListener.doEvent(view,
													menu);
										}
									}
								});
					}
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace("MenuService", e);
		}
		return result;
	}

	/**
	 * Replaces the map with a fresh one on every call.
	 */
	public static void initFunctionLimitList() {
		UserInfoService userInfoService = new UserInfoService();
		functionLimitMap = userInfoService.getFunctionLimit();
	}

	public static void initFunctionLimitListIfNull() {
		if (functionLimitMap == null) {
			initFunctionLimitList();
		}
	}

	/**
	 * 根据key获取排列列表的Menun 对象
	 * 
	 * @param key
	 *            appId
	 * @return Menun对象
	 */
	public static Menun getMenuByKey(String key) {
		// Keys "classAttendance" and "classPerformance" both resolve to the "classManage" entry; a
		// null list throws, which is caught, and the method returns null.
		try {
			for (Menun menun : menuList) {
				if (menun.appId.equals(key)
						|| (("classManage".equals(menun.appId) && ("classAttendance"
								.equals(key) || "classPerformance"
								.equals(key))))) {
					return menun;
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace("MenuService", e);
		}
		return null;
	}
	
	/**
	 * 判断当前应用是否已在排列列表中
	 * @param mPackageName 包名
	 * @return true 在 false 不在
	 */
	public static boolean isAppInMenus(String mPackageName) {
		try {
			if (menuList == null || TextUtils.isEmpty(mPackageName)) {
				return false;
			}
			// Only entries with appType 1 are compared, by compPkg against the given package name.
			for (Menun menun : menuList) {
				if (menun.appType == 1
						&& TextUtils.equals(menun.compPkg, mPackageName)) {
					return true;
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace("AppInstallReceiver", e);
		}
		return false;
	}
}
