/*
 * Keeps a local table of accounts that have logged in, keyed by user id plus server name, and
 * reads the logged-in user from UserInfoService and the server key from SPUtil. cacheCurrentUser
 * writes the current account after login, getUserList returns all saved rows sorted newest first,
 * and getOtherUsers filters the current account out of that list for the switch check and the
 * cleanup. Every database call catches and logs its own exceptions, so callers never see a
 * failure, only an empty or unchanged result.
 */
package com.selritia.jxhd.client.yxt.util;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.sqlite.Cache;
import com.selritia.jxhd.client.yxt.datamodel.sqlite.CacheUser;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.db.sqlite.WhereBuilder;
import com.selritia.jxhd.client.yxt.util.db.table.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本机登录过的帐号（CacheUser，存于 DbUtils），供切换帐号对话框和清理缓存使用
 */
public class UserUtils {

	/**
	 * @return 当前登录用户的 id，未登录时为 0
	 */
	public static long getCurrentUserId() {
		UserInfo user = UserInfoService.UserInfo_2;
		return user == null ? 0 : user.getUserId();
	}

	/**
	 * @return 当前平台的 key（登录时由 Global.saveServerNameMetaData 保存），没有时为 ""
	 */
	public static String getCurrentServerName() {
		return SPUtil.getEspecialValue("serverName", "");
	}

	/**
	 * 登录成功后保存当前帐号（UserInfoService.UserInfo_2、UserName、Password 须已设置）。
	 * 同一平台的同一用户只保留一条，并记下本次登录时间。在工作线程中调用。
	 */
	public static void cacheCurrentUser() {
		try {
			UserInfo user = UserInfoService.UserInfo_2;
			// A user id of 0 is the same "not logged in" value that getCurrentUserId returns, so
			// nothing is saved in that case.
			if (user == null || user.getUserId() == 0) {
				return;
			}
			CacheUser cacheUser = new CacheUser();
			cacheUser.setUserId(user.getUserId());
			cacheUser.setServerName(getCurrentServerName());
			cacheUser.setAppName(Global.appName);
			cacheUser.setAccount(UserInfoService.UserName);
			cacheUser.setPassword(UserInfoService.Password);
			cacheUser.setUserName(user.getUsername());
			cacheUser.setUserType(user.getUserType());
			cacheUser.setImageUrl(user.getPhotoUrl());
			cacheUser.setLoginTime(System.currentTimeMillis());

			DbUtils db = DbUtils.getInstance();
			// Deleting the existing row for this user and server before saving is what keeps one
			// entry per pair; it also refreshes the stored login time and password.
			db.delete(CacheUser.class, whereUser(cacheUser.getUserId(), cacheUser.getServerName()));
			db.saveBindingId(cacheUser);
		} catch (Exception e) {
			Tools.printStackTrace("UserUtils.cacheCurrentUser", e);
		}
	}

	/**
	 * @return 保存的全部帐号（含当前帐号），最近登录的在前；出错时为空列表
	 */
	public static ArrayList<CacheUser> getUserList() {
		ArrayList<CacheUser> list = new ArrayList<CacheUser>();
		try {
			List<CacheUser> all = DbUtils.getInstance().findAll(CacheUser.class, null);
			list.addAll(all);
			Collections.sort(list, new Comparator<CacheUser>() {
				@Override
				public int compare(CacheUser a, CacheUser b) {
					// The long difference is turned into its sign because casting it to int could
					// change the sign. With b at 200 and a at 100, the result is 1, so later
					// logins sort first.
					long diff = b.getLoginTime() - a.getLoginTime();
					return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
				}
			});
		} catch (Exception e) {
			Tools.printStackTrace("UserUtils.getUserList", e);
		}
		return list;
	}

	/**
	 * @return 是否保存有当前帐号以外的帐号（可以切换）
	 */
	public static boolean isCanSwitchUser() {
		return !getOtherUsers().isEmpty();
	}

	/**
	 * 清除当前帐号以外的已保存帐号，以及这些帐号的网络缓存
	 */
	public static void cleanCacheUser() {
		try {
			DbUtils db = DbUtils.getInstance();
			for (CacheUser other : getOtherUsers()) {
				db.delete(CacheUser.class, whereUser(other.getUserId(), other.getServerName()));
				db.delete(Cache.class, whereUser(other.getUserId(), other.getServerName()));
			}
		} catch (Exception e) {
			Tools.printStackTrace("UserUtils.cleanCacheUser", e);
		}
	}

	private static ArrayList<CacheUser> getOtherUsers() {
		CacheUser current = new CacheUser();
		current.setUserId(getCurrentUserId());
		current.setServerName(getCurrentServerName());
		ArrayList<CacheUser> others = getUserList();
		// This relies on CacheUser.equals to match the entry built from the current id and server
		// name; if nothing matches, the list is returned unchanged.
		others.remove(current);
		return others;
	}

	/**
	 * This filter on user id and server name is the one used by every delete in this class.
	 */
	private static WhereBuilder whereUser(long userId, String serverName) {
		return new WhereBuilder()
				.append(new KeyValue(WhereBuilder.COLUMN_USER_ID, userId), "=")
				.append(new KeyValue(WhereBuilder.COLUMN_SERVER_NAME, serverName), "=");
	}
}
