/*
 * Routes taps on a menu grid to the function each row stands for, and offers static helpers that
 * check for and start external player apps. onItemClick reads the Menun stored at the tapped
 * position and passes it through three guards: enabled, function limit and payment. doEvent then
 * picks a branch by appType: 1 starts an installed package, 2 opens a web page in WebviewActivity,
 * and 0 starts an in-app activity whose class name is built from compPkg. Most external launches
 * first fetch a token on a new thread behind a progress dialog, then call startActivity from that
 * thread. The player helpers check that a package is installed at a minimum versionCode through
 * isInstalledApp and offer a download when it is missing.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.common.WebviewActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.datamodel.video.PlayInfo;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.system.UpdateService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.SystemUtils;
import com.selritia.jxhd.client.yxt.util.ThirdUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.bunny.myqq.R;

/**
 * Listens on an AdapterView whose positions index straight into menuls, so the adapter's row order
 * must match the list's order.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {

	private Activity activity;
	/**
	 * Each map holds its Menun under the key "menu"; a map without that key makes onItemClick fail
	 * with a NullPointerException, which is only logged.
	 */
	private ArrayList<HashMap<String, Object>> menuls = null;
	/**
	 * These minimum versionCode values go to isInstalledApp; an installed versionCode below the
	 * value counts as not installed.
	 */
	private static final int JXPlayerVersionCode = 1;
	private static final int oPlayerVersionCode = 1;
	public static final String eshoreWeiboPackageName = "cn.eshore.weibo";
	private static final int homecaVersionCode = 2;
	public static final String tbktPackageName = "com.selritia.tbkt_old";
	public static final String ydtPackageName = "air.com.selritia.ydt";

	public ItemClickListener(Activity activity,
			ArrayList<HashMap<String, Object>> menulList) {
		this.activity = activity;
		this.menuls = menulList;
	}

	/**
	 * The guards run in order and any one can end the tap: a disabled menu shows its remark, a
	 * true result from checkFunctionLimit stops here, and a false result from isInstalled_PayApp
	 * stops here. Any exception, such as an out-of-range position, is logged and dropped.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int positon,
			long id) {
		try {
			HashMap<String, Object> item = this.menuls.get(positon);
			Menun menu = (Menun) item.get("menu");
			if (menu.enabled == false) {
				Utils.showDialog(activity, menu.remark,
						activity.getString(R.dimen.abc_action_button_min_width), null);
				return;
			}
			if (MenuService.checkFunctionLimit(activity, menu, view, this))
				return;
			if (!isInstalled_PayApp(menu))
				return;
			doEvent(view, menu);
		} catch (Exception ex) {
			Log.e("ItemClickListener", ex.getMessage(), ex);
		}
	}

	/**
	 * Any appType other than 0, 1 or 2 does nothing.
	 */
	public void doEvent(View view, final Menun menu) {
		try {
			// A 500 ms fast-double-click filter keeps one tap from starting the external app
			// twice.
			if (menu.appType == 1) {
				// app
				if (Tools.isFastDoubleClick(500) == false)
					startPersonalActivity(menu);
			} else if (menu.appType == 2) {
				// For web menus compCLS holds the page URL; appKeyName repeats the id as a query
				// fragment, e.g. appId "A1" gives "appKey=A1".
				Bundle mBundle = new Bundle();
				mBundle.putString("moduleName", menu.appName);
				mBundle.putString("url", menu.compCLS);
				mBundle.putString("appKey", menu.appId);
				mBundle.putString("appKeyName", "appKey=" + menu.appId);
				Utils.startActivity(activity, WebviewActivity.class, mBundle);
			} else if (menu.appType == 0) {
				// For in-app menus compPkg is a class name relative to this prefix, except in the
				// tbkt branch, which uses it as a full class name.
				String packagePath = "com.selritia.jxhd.client.yxt.activity.";
				TextView tv = null;
				if (view != null)
					tv = (TextView) view.findViewById(com.selritia.jxhd.ykt.R.id.tv_new_msg);
				// A visible new-message badge is hidden locally, removed from the panel's map, and
				// marked read on the server on a background thread.
				if (tv != null && tv.getVisibility() == View.VISIBLE) {
					tv.setVisibility(View.GONE);
					if (activity instanceof MainPanelActivity) {
						((MainPanelActivity) activity)
								.removeFunctionNewMsgMap(menu.appId);
					}
					setSysMsgReaded(menu);
				}

				// The daily video card reuses the daily card screen with a flag, e.g.
				// "card.VideoCardDaily" becomes
				// "com.selritia.jxhd.client.yxt.activity.card.CardDaily". The early return skips
				// the lastActivity record.
				if (menu.compPkg.contains("card.VideoCardDaily")) {
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("isFromVideoCard", true);
					String className = packagePath
							+ menu.compPkg.replaceFirst("card.VideoCardDaily",
									"card.CardDaily");
					Utils.startActivity(activity, Class.forName(className),
							mBundle);
					return;
				} else if (menu.compPkg.startsWith(tbktPackageName)) {
					startNLActivity(menu);
				} else {
					String className = packagePath + menu.compPkg;
					// Only this generic branch stores the started class name under "lastActivity".
					SPUtil.setValue("lastActivity", className);
					Utils.startActivity(activity, Class.forName(className));
				}

			}
		} catch (Exception ex) {
			Log.e("ItemClickListener", ex.getMessage(), ex);
			// A missing class from Class.forName or a missing activity means this build lacks the
			// function. Alpha builds only show an error, while others offer a version check. Any
			// other exception is only logged.
			if (ex instanceof ClassNotFoundException
					|| ex instanceof ActivityNotFoundException) {
				if (Global.isAlpha()) {
					Utils.error(activity, "找不到：" + menu.appName
							+ "功能，请确认已是最新版");
				} else {
					// confiremDialog reads the title, content and button labels from these keys,
					// and the Runnable runs the forced version check.
					HashMap<String, String> map = new HashMap<>();
					map.put("title", "找不到");
					map.put("content", "找不到：" + menu.appName
							+ "功能，请确认已是最新版");
					map.put("btn_yes", "检查更新");
					map.put("btn_no", "以后再说");
					Tools.confiremDialog(activity, new Runnable() {
						@Override
						public void run() {
							new SystemUtils(activity).checkVersion(true);
						}
					}, null, map);
				}
			}
		}
	}

	/**
	 * Builds an explicit intent from compPkg and compCLS; any exception is logged and the result
	 * is null.
	 */
	public Intent getIntent(Menun menun) {
		Intent mIntent = null;
		try {
			mIntent = new Intent();
			mIntent.setComponent(new ComponentName(menun.compPkg, menun.compCLS));
		} catch (Exception e) {
			Log.e("ItemClickListener", e.getMessage(), e);
			mIntent = null;
		}
		return mIntent;
	}

	/**
	 * Version 0 accepts any installed version, except for the weibo package, which isInstalledApp
	 * raises to 302. Package-specific launchers are checked before sourcePlatform, and they build
	 * their own intents, so mIntent and the params added to it are used only by the last three
	 * branches. countEvent runs after any installed branch, even if the threaded launch later
	 * fails. An uninstalled package with no downloadUrl does nothing.
	 */
	public void startPersonalActivity(final Menun menun) {
		final String packageName = menun.compPkg;
		if (isInstalledApp(packageName, 0)) {
			Intent mIntent = ApplicationUtils.getAppInstance()
					.getPackageManager().getLaunchIntentForPackage(packageName);
			if (mIntent == null) {
				mIntent = getIntent(menun);
			}
			putOtherParams(mIntent, menun);
			if ("com.dmx.lbs".equals(packageName)) {
				startAppLBS(menun);
			} else if (eshoreWeiboPackageName.equals(packageName)) {
				startEshoreWeibo(menun);
			} else if (ydtPackageName.equals(packageName) || tbktPackageName.equals(packageName)) {
				startNLApplication(menun);
			} else if (menun.sourcePlatform == 1) {
				startAppInline(mIntent);
			} else if (menun.sourcePlatform == 2) {
				startAppByToken(mIntent, menun);
			} else {
				activity.startActivity(mIntent);
			}
			ThirdUtils.countEvent(activity, packageName);
		} else {
			if (!TextUtils.isEmpty(menun.downloadUrl))
				installApk(activity, menun.appName, menun.downloadUrl, null);
		}
	}

	/**
	 * 若不需要开通，返回 true；否则安装应用或打开开通页面，返回 false
	 */
	private boolean isInstalled_PayApp(Menun menu) {
		boolean isOK = false;
		boolean isNeedToPay = menu.isNeedToPay();
		// A menu that needs payment always returns false, so onItemClick stops. An appType 1
		// package that is not installed is offered for install first. Otherwise payPage must pass
		// isHttpUrl; it then opens in WebviewActivity with the Android interface enabled and the
		// Menun passed as a Serializable.
		if (isNeedToPay) {

			if (menu.appType == 1 && !isInstalledApp(menu.compPkg, 0)) {
				installApk(activity, menu.appName, menu.downloadUrl, null);
			} else {
				if (!Tools.isHttpUrl(menu.payPage))
					ApplicationUtils
							.toastMakeTextLong("地址有误 PayPage=" + menu.payPage);
				else {
					Bundle mBundle = new Bundle();
					mBundle.putString("moduleName", "开通《" + menu.appName + "》");
					mBundle.putString("url", menu.payPage);
					mBundle.putString("appKey", menu.appId);
					mBundle.putString("appKeyName", "appKey=" + menu.appId);
					mBundle.putBoolean("addAndroidInterface", true);
					mBundle.putSerializable("menu", menu);
					Utils.startActivity(activity, WebviewActivity.class,
							mBundle);
				}
			}
		} else
			isOK = true;
		return isOK;
	}

	/**
	 * The token request runs off the UI thread. An empty token ends the run silently, and the
	 * finally block still closes the dialog.
	 */
	public void startAppByToken(final Intent intent, final Menun menun) {
		Utils.showProgressDialog(activity, "请稍候", "正在获取身份验证码…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = new UserInfoService()
							.getRequestToken(menun.appId);
					if (TextUtils.isEmpty(token))
						return;
					Intent mIntent = intent;
					// A non-empty compCLS swaps in a fresh explicit intent, so extras that
					// putOtherParams added to the launch intent are not carried over.
					if (!TextUtils.isEmpty(menun.compCLS)) {
						mIntent = new Intent();
						mIntent.setComponent(new ComponentName(menun.compPkg,
								menun.compCLS));
					}
					mIntent.putExtra("requestToken", token);
					mIntent.putExtra("platformKey", BaseService.platformKey);
					// This calls the private startActivity from the worker thread, which sends
					// failures to catchException.
					startActivity(mIntent);
				} catch (Exception ex) {
					Log.e("ItemClickListener", ex.getMessage(), ex);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * The intent starts as MAIN with the LAUNCHER category, but setAction later replaces MAIN with
	 * VIEW while the category stays. Menu params are not added here.
	 */
	public void startAppLBS(final Menun menu) {
		Utils.showProgressDialog(activity, "请稍候", "正在获取身份验证码…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String mmjText = new UserInfoService()
							.getRequestToken(menu.appId);
					if (TextUtils.isEmpty(mmjText))
						return;
					Intent mIntent = new Intent(Intent.ACTION_MAIN);
					mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					mIntent.putExtra("requestToken", mmjText);
					mIntent.putExtra("platformKey", BaseService.platformKey);
					ComponentName c = new ComponentName(menu.compPkg,
							menu.compCLS);
					mIntent.setComponent(c);
					mIntent.setAction(Intent.ACTION_VIEW);
					startActivity(mIntent);
				} catch (Exception ex) {
					Log.e("ItemClickListener", ex.getMessage(), ex);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * The token comes from getInlineToken keyed by the menu category, and the same category is
	 * then added to the intent.
	 */
	public void startEshoreWeibo(final Menun mMenun) {
		Utils.showProgressDialog(activity, "请稍候", "正在获取身份验证码…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = new UserInfoService()
							.getInlineToken(mMenun.category);
					if (TextUtils.isEmpty(token)) {
						return;
					}
					Intent mIntent = getEshoreWeiboIntent();
					mIntent.putExtra("token", token);
					if (UserInfoService.UserInfo_2 != null) {
						int userType = UserInfoService.UserInfo_2
								.getUserType();
						// The branches are checked in order, so a temporary user of any type other
						// than 50 gets user_type 2 (type 40 included). A type outside 40, 50 and
						// 60 that is not temporary, or a null UserInfo_2, adds no user_type.
						if (userType == 50) {
							mIntent.putExtra("user_type", 1);
						} else if (userType == 60
								|| UserInfoService.isTemporaryUser()) {
							mIntent.putExtra("user_type", 2);
						} else if (userType == 40) {
							mIntent.putExtra("user_type", 3);
						}
					}
					if (!TextUtils.isEmpty(mMenun.category)) {
						mIntent.addCategory(mMenun.category);
					}
					putOtherParams(mIntent, mMenun);
					startActivity(mIntent);
				} catch (Exception ex) {
					Log.e("ItemClickListener", ex.getMessage(), ex);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();

	}

	/**
	 * The caller's intent itself receives the token extra.
	 */
	public void startAppInline(final Intent intent) {
		Utils.showProgressDialog(activity, "请稍候", "正在获取身份验证码…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = new UserInfoService().getInlineToken();
					if (TextUtils.isEmpty(token)) {
						return;
					}
					intent.putExtra("token", token);
					startActivity(intent);
				} catch (Exception ex) {
					Log.e("ItemClickListener", ex.getMessage(), ex);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * The token and platform key go both into extras and into a data Uri
	 * "requestToken=<token>,platformKey=<key>", so the receiver can read either. The IWrong check
	 * compares compCLS here.
	 */
	public void startNLApplication(final Menun menu) {
		Utils.showProgressDialog(activity, "请稍候", "正在获取身份验证码…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = new UserInfoService()
							.getRequestToken(menu.appId);
					if (TextUtils.isEmpty(token))
						return;
					Intent mIntent = new Intent();
					mIntent.setComponent(new ComponentName(menu.compPkg,
							menu.compCLS));
					mIntent.putExtra("requestToken", token);
					mIntent.putExtra("platformKey", BaseService.platformKey);
					mIntent.setData(Uri.parse("requestToken=" + token
							+ ",platformKey=" + BaseService.platformKey));
					if ("com.selritia.tbkt_old.activity.iwrong.IWrongActivity"
							.equals(menu.compCLS)) {
						setIWrongIntentExtra(mIntent);
					}
					startActivity(mIntent);
				} catch (Exception ex) {
					Log.e("ItemClickListener", ex.getMessage(), ex);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * Starts an in-app class named by the full compPkg, so the IWrong check compares compPkg, not
	 * compCLS. Utils.startActivity is called from the worker thread.
	 */
	public void startNLActivity(final Menun menu) {
		Utils.showProgressDialog(activity, "请稍候", "正在获取身份验证码…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = new UserInfoService()
							.getRequestToken(menu.appId);
					if (TextUtils.isEmpty(token))
						return;
					Bundle bundle = new Bundle();
					bundle.putString("requestToken", token);
					bundle.putString("platformKey", BaseService.platformKey);
					if ("com.selritia.tbkt_old.activity.iwrong.IWrongActivity"
							.equals(menu.compPkg)) {
						setIWrongIntentExtra(bundle);
					}
					Tools.printBundle(bundle);
					Utils.startActivity(activity,
							Class.forName(menu.compPkg), bundle);
				} catch (Exception ex) {
					Log.e("ItemClickListener", ex.getMessage(), ex);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();

	}

	/**
	 * note_from is always "6". Type 50 gives user type "0" and its own id as student id, 60 gives
	 * "1" with CurrentChildrenId, 40 gives "2" with an empty id, and any other type adds neither
	 * key. A null UserInfo_2 throws after note_from is set, and the exception is logged.
	 */
	public void setIWrongIntentExtra(Bundle bundle) {
		try {
			UserInfo userInfo = UserInfoService.UserInfo_2;
			bundle.putString("intent_key_note_from", "6");
			bundle.putString("intent_key_note_user_id",
					String.valueOf(userInfo.getUserId()));
			bundle.putString("intent_key_note_name", userInfo.getUsername());
			if (userInfo.getUserType() == 50) {
				bundle.putString("intent_key_note_user_type", "0");
				bundle.putString("intent_key_note_student_id",
						String.valueOf(userInfo.getUserId()));
			} else if (userInfo.getUserType() == 60) {
				bundle.putString("intent_key_note_user_type", "1");
				bundle.putString("intent_key_note_student_id",
						String.valueOf(UserInfoService.CurrentChildrenId));
			} else if (userInfo.getUserType() == 40) {
				bundle.putString("intent_key_note_user_type", "2");
				bundle.putString("intent_key_note_student_id", "");
			}
		} catch (Exception ex) {
			Log.e("ItemClickListener", ex.getMessage(), ex);
		}
	}

	/**
	 * getExtras hands back a copy, so the filled bundle has to be merged back with putExtras. An
	 * intent without extras makes getExtras return null, and the exception is logged.
	 */
	public void setIWrongIntentExtra(Intent intent) {
		try {
			Bundle mBundle = intent.getExtras();
			setIWrongIntentExtra(mBundle);
			intent.putExtras(mBundle);
		} catch (Exception ex) {
			Log.e("ItemClickListener", ex.getMessage(), ex);
		}
	}

	/**
	 * Fire-and-forget: nothing here reports the result or an error.
	 */
	private void setSysMsgReaded(final Menun menu) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new PanelService().setSysMsgReaded(menu.appId);
			}
		}).start();
	}

	/**
	 * Used from worker threads, so a failed start is passed to catchException instead of reaching
	 * the thread.
	 */
	private void startActivity(Intent intent) {
		try {
			Tools.printBundle(intent.getExtras());
			activity.startActivity(intent);
		} catch (Exception ex) {
			catchException(intent, ex);
		}
	}

	/**
	 * Only the ydt, tbkt and weibo packages get a user-visible error, posted to the UI thread
	 * because callers run on worker threads. Other failures, or an intent with no component, are
	 * only logged.
	 */
	private void catchException(Intent mIntent, Exception e) {
		try {
			Log.e("ItemClickListener", e.getMessage(), e);
			String pkgName = mIntent.getComponent().getPackageName();
			if (e instanceof ClassNotFoundException
					|| e instanceof ActivityNotFoundException) {
				if (ydtPackageName.equals(pkgName)
						|| tbktPackageName.equals(pkgName)
						|| eshoreWeiboPackageName.equals(pkgName))
					Utils.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Utils.error(activity, "打开失败，请确认是最新的扩展包");
						}
					});

			}
		} catch (Exception e2) {
			Log.e("ItemClickListener", e2.getMessage(), e2);
		}
	}

	public static Intent getEshoreWeiboIntent() {
		Intent mIntent = new Intent();
		mIntent.setComponent(new ComponentName(eshoreWeiboPackageName,
				"cn.eshore.LoginActivity"));
		return mIntent;
	}

	/**
	 * Each param becomes a String extra under its own key; a null map leaves the intent unchanged.
	 */
	public static void putOtherParams(Intent mIntent, Menun mMenun) {
		try {
			HashMap<String, String> params = mMenun.params;
			if (params == null)
				return;
			for (String key : params.keySet()) {
				mIntent.putExtra(key, params.get(key));
			}
		} catch (Exception ex) {
			Log.e("ItemClickListener", ex.getMessage(), ex);
		}
	}

	/**
	 * Version 0 accepts any installed version. When the package is missing, a dialog appears whose
	 * Runnable downloads the player; the method returns false either way.
	 */
	public static boolean isInstalledTbktPlayer(final Activity activity) {
		final String package_name = "com.selritia.videplay";
		final boolean success = isInstalledApp(activity, package_name,
				"您的手机暂未安装播放器", 0, new Runnable() {
					public void run() {
						new UpdateService(activity)
								.installOtherApk(
										"视频播放器",
										"https://appstore.example:8082/apps/player/yhynvn.apk");
					}
				});
		return success;
	}

	/**
	 * Same pattern with oPlayerVersionCode as the minimum.
	 */
	public static boolean isInstalledOplayerApp(final Activity activity) {
		final String package_name = "com.selritia.yxt.oplayer";
		final boolean success = isInstalledApp(activity, package_name,
				"您的手机暂未安装播放器", oPlayerVersionCode, new Runnable() {
					public void run() {
						new UpdateService(activity).installOtherApk("视频播放器",
								"https://mobile.example/NLOPlayer.apk");
					}
				});
		return success;
	}

	/**
	 * An installed versionCode below homecaVersionCode (2) counts as missing and brings up the
	 * download dialog.
	 */
	public static boolean isInstalledHomecaApp(final Activity activity) {
		final String package_name = "com.selritia.homeca.demo";
		final boolean success = isInstalledApp(activity, package_name,
				"您的手机暂未安装播放器", homecaVersionCode, new Runnable() {
					public void run() {
						new UpdateService(activity).installOtherApk("视频播放器",
								"https://mobile.example/HomecaPlayer.apk");
					}
				});
		return success;
	}

	public static boolean isInstalledJXPlayerApp(final Activity activity) {
		final String package_name = "com.selritia.videolan.vlc";
		final boolean success = isInstalledApp(activity, package_name,
				"您的手机暂未安装播放器", JXPlayerVersionCode, new Runnable() {
					public void run() {
						new UpdateService(activity).installOtherApk("视频播放器",
								"https://mobile.example/JXPlayer.apk");
					}
				});
		return success;
	}

	/**
	 * The package, minimum version and download URL all come from the PlayInfo.
	 */
	public static boolean isInstalledOtherPlayerApp(final Activity activity,
			final PlayInfo mPlayInfo) {
		final String package_name = mPlayInfo.compPKG;
		final boolean success = isInstalledApp(activity, package_name,
				"您的手机暂未安装播放器", mPlayInfo.playerVersion, new Runnable() {
					public void run() {
						new UpdateService(activity).installOtherApk("视频播放器",
								mPlayInfo.playerDownloadUrl);
					}
				});
		return success;
	}

	/**
	 * The four-argument overload passes version 0, which isInstalledApp raises to 302 for this
	 * package. The download runs only when ESHORE_DOWNLOAD_URL is stored and non-empty.
	 */
	public static boolean isInstalledEshoreApp(final Activity activity) {
		final String package_name = eshoreWeiboPackageName;
		final boolean success = isInstalledApp(activity, package_name,
				"您的手机暂未安装《 家校易信》。", new Runnable() {

					@Override
					public void run() {
						String url = SPUtil.getValue("ESHORE_DOWNLOAD_URL", "");
						if (!TextUtils.isEmpty(url))
							installApk(activity, "家校易信",
									SPUtil.getValue("ESHORE_DOWNLOAD_URL", ""),
									null);
					}
				});
		return success;
	}

	public static void startOplayer(final Activity activity,
			final String videoPath, String videoTitle) {
		// When the network check fails, it shows its own message and nothing starts.
		if (Tools.isNetworkAvailableAndshowMsg()) {
			boolean isInstalledOplayerApp = isInstalledOplayerApp(activity);
			if (isInstalledOplayerApp) {
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName(
						"com.selritia.yxt.oplayer",
						"com.selritia.yxt.oplayer.ui.VideoPlayerActivity"));
				mIntent.addCategory("video_player");
				mIntent.putExtra("path", videoPath);
				mIntent.putExtra("title", videoTitle);
				activity.startActivity(mIntent);
			}
		}
	}

	/**
	 * @param videoPath
	 * @param videoTitle
	 * @param run
	 *            不为 null 时，未安装播放器则运行它（如改用应用内播放器）后返回，不提示安装
	 */
	public static void startNLPlayer(final Activity activity,
			final String videoPath, String videoTitle, final Runnable run) {
		// Fallback chain: the in-app player activity, then the same activity inside the tbkt
		// package, then oplayer at oPlayerVersionCode, then run, and finally an oplayer download.
		// Each step that starts something returns.
		boolean networkAvailableAndshowMsg = Tools.isNetworkAvailableAndshowMsg();
		if (networkAvailableAndshowMsg == false)
			return;
		if (TextUtils.isEmpty(videoPath)) {
			ApplicationUtils.toastMakeTextLong("地址为空");
			return;
		}
		String mTbktVideoPlayActivityName = "com.selritia.videoplaybdu.VideoPlayActivity";

		boolean isExist = Tools.existActivity(activity,
				mTbktVideoPlayActivityName);

		// If starting the in-app activity throws, the exception is printed and the chain moves on
		// to the tbkt package.
		if (isExist) {
			try {
				Bundle mBundle = new Bundle();
				Tools.printBundle(mBundle);
				mBundle.putString("VideoPath", videoPath);
				Utils.startActivity(activity,
						Class.forName(mTbktVideoPlayActivityName), mBundle);
				return;
			} catch (Exception e) {
				Tools.printStackTrace("ItemClickListener", e);
			}

		}

		String mPackageName = tbktPackageName;

		try {
			if (isInstalledApp(mPackageName, 0)) {
				Intent mIntent = new Intent();
				mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mIntent.setComponent(new ComponentName(mPackageName,
						mTbktVideoPlayActivityName));
				mIntent.putExtra("VideoPath", videoPath);
				activity.startActivity(mIntent);
				return;
			}
		} catch (Exception ex) {
			Tools.printStackTrace("ItemClickListener", ex);
		}

		mPackageName = "com.selritia.yxt.oplayer";
		try {
			// An exception in this step shows a toast and returns, so neither run nor the download
			// is reached.
			if (isInstalledApp(mPackageName, oPlayerVersionCode)) {
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName(
						mPackageName,
						"com.selritia.yxt.oplayer.ui.VideoPlayerActivity"));
				mIntent.addCategory("video_player");
				mIntent.putExtra("path", videoPath);
				mIntent.putExtra("title", videoTitle);
				activity.startActivity(mIntent);
				return;
			} else {
				if (run != null) {
					run.run();
					return;
				}
			}
		} catch (Exception ex) {
			Tools.printStackTrace("ItemClickListener", ex);
			ApplicationUtils.toastMakeTextLong("打开失败");
			return;
		}
		// Reached only when oplayer is missing or too old and run is null.
		new UpdateService(activity).installOtherApk("视频播放器",
				"https://mobile.example/NLOPlayer.apk");
	}

	/**
	 * A null run means a missing player always leads to the download.
	 */
	public static void startNLPlayer(final Activity activity, String videoPath,
			String videoTitle) {
		startNLPlayer(activity, videoPath, videoTitle, null);
	}

	public static void startTbktPlayer(final Activity activity, String videoPath) {
		if (Tools.isNetworkAvailableAndshowMsg()) {
			boolean success = isInstalledTbktPlayer(activity);
			if (success) {
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName("com.selritia.videplay",
						"com.selritia.videplay.VideoPlayActivity"));
				// The fixed data Uri and the VideoPath extra are what this player is started with.
				mIntent.setData(Uri.parse("NLVideoPlay"));
				mIntent.putExtra("VideoPath", videoPath);
				Tools.printBundle(mIntent.getExtras());
				activity.startActivity(mIntent);
			}
		}
	}

	/**
	 * An exception while the intent is built, including from getBeginTime or getEndTime, shows a
	 * toast with the swing-card time values instead of starting.
	 */
	public static void startHomecaCardPlayer(final Activity activity,
			PlayInfo mPlayInfo, String thingName) {
		if (Tools.isNetworkAvailableAndshowMsg()) {
			boolean Installed = isInstalledHomecaApp(activity);
			if (Installed) {
				try {
					Intent mIntent = new Intent();
					mIntent.setComponent(new ComponentName(
							"com.selritia.homeca.demo",
							"com.dyne.homeca.playrecord.RemoteRecordPlayActivity"));
					mIntent.putExtra("Cameraserverurl", mPlayInfo.url);
					mIntent.putExtra("Camerasn", thingName);
					mIntent.putExtra("Camerain", mPlayInfo.deviceNo);
					mIntent.putExtra("beginTime", mPlayInfo.getBeginTime());
					mIntent.putExtra("endTime", mPlayInfo.getEndTime());
					// Credentials are added only when non-empty.
					if (!TextUtils.isEmpty(mPlayInfo.account))
						mIntent.putExtra("UserName", mPlayInfo.account);
					if (!TextUtils.isEmpty(mPlayInfo.password))
						mIntent.putExtra("Password", mPlayInfo.password);
					Tools.printBundle(mIntent.getExtras());
					activity.startActivity(mIntent);
				} catch (Exception ex) {
					Tools.printStackTrace("startHomecaCardPlayer", ex);
					ApplicationUtils
							.toastMakeTextLong("时间格式不正 swingCardTime="
									+ mPlayInfo.swingCardTime
									+ " |swingCardTimeDeviation="
									+ mPlayInfo.swingCardTimeDeviation);
				}
			}
		}
	}

	/**
	 * There is no try block, so exceptions reach the caller; startPlayer catches them.
	 */
	public static void startHomecaPlayer(final Activity activity,
			PlayInfo mPlayInfo) {
		if (Tools.isNetworkAvailableAndshowMsg()) {
			boolean Installed = isInstalledHomecaApp(activity);
			if (Installed) {
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName("com.selritia.homeca.demo",
						"com.selritia.homeca.demo.VideoActivity"));

				mIntent.putExtra("Cameraserverurl", mPlayInfo.url);
				mIntent.putExtra("Camerasn", "视频监控");
				mIntent.putExtra("Camerain", mPlayInfo.deviceNo);
				if (!TextUtils.isEmpty(mPlayInfo.account))
					mIntent.putExtra("UserName", mPlayInfo.account);
				if (!TextUtils.isEmpty(mPlayInfo.password))
					mIntent.putExtra("Password", mPlayInfo.password);
				Tools.printBundle(mIntent.getExtras());
				activity.startActivity(mIntent);

			}
		}
	}

	public static void startJXPlayer(final Activity activity, String videoPath) {
		if (Tools.isNetworkAvailableAndshowMsg()) {
			boolean Installed = isInstalledJXPlayerApp(activity);
			if (Installed) {
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName("com.selritia.videolan.vlc",
						"org.videolan.vlc.gui.PlayerActivity"));
				mIntent.putExtra("path", videoPath);
				Tools.printBundle(mIntent.getExtras());
				activity.startActivity(mIntent);
			}
		}
	}

	/**
	 * The component comes from the PlayInfo, and the credentials are added even when null or
	 * empty.
	 */
	public static void startHMPlayer(final Activity activity, PlayInfo mPlayInfo) {
		if (Tools.isNetworkAvailableAndshowMsg()) {
			boolean Installed = isInstalledOtherPlayerApp(activity, mPlayInfo);
			if (Installed) {
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName(mPlayInfo.compPKG,
						mPlayInfo.compCLS));
				mIntent.putExtra("deviceName", mPlayInfo.deviceNo);
				mIntent.putExtra("userName", mPlayInfo.account);
				mIntent.putExtra("password", mPlayInfo.password);
				Tools.printBundle(mIntent.getExtras());
				activity.startActivity(mIntent);
			}
		}
	}

	/**
	 * The component comes from the PlayInfo, with the URL, control flag and extra parameter passed
	 * as extras.
	 */
	public static void startOtherPlayerByParams(final Activity activity,
			PlayInfo mPlayInfo) {
		if (Tools.isNetworkAvailableAndshowMsg()) {
			boolean Installed = isInstalledOtherPlayerApp(activity, mPlayInfo);
			if (Installed) {
				Intent mIntent = new Intent();
				mIntent.setComponent(new ComponentName(mPlayInfo.compPKG,
						mPlayInfo.compCLS));
				mIntent.putExtra("path", mPlayInfo.url);
				mIntent.putExtra("HasControlPower", mPlayInfo.isControlPower);
				mIntent.putExtra("ExParam", mPlayInfo.exParam);

				Tools.printBundle(mIntent.getExtras());
				activity.startActivity(mIntent);
			}
		}
	}

	public static void startPlayer(final Activity activity,
			final PlayInfo menu, String menuName) {
		try {
			// An empty URL blocks only playerType 3 or lower. Dispatch examples: 22, or 2 with
			// isCardView, goes to the card player; 2 otherwise goes to live video; 3 to JXPlayer;
			// 4 to HM; above 4 to the params player (22 is caught earlier); anything at or below 1
			// goes to oplayer.
			if (TextUtils.isEmpty(menu.url) && menu.playerType <= 3) {
				ApplicationUtils.toastMakeTextLong("播放地址为空.");
			} else if (menu.playerType == 22
					|| (menu.isCardView && menu.playerType == 2)) {
				startHomecaCardPlayer(activity, menu, menuName);
			} else if (menu.playerType == 2) {
				startHomecaPlayer(activity, menu);
			} else if (menu.playerType == 3) {
				startJXPlayer(activity, menu.url);
			} else if (menu.playerType == 4) {
				startHMPlayer(activity, menu);
			} else if (menu.playerType > 4) {
				startOtherPlayerByParams(activity, menu);
			} else {
				startOplayer(activity, menu.url, menuName);
			}
		} catch (Exception ex) {
			// Any other exception is only printed.
			if (ex instanceof ClassNotFoundException) {
				Utils.error(activity, "找不到：视频监控功能，请确认已是最新版");
			}
			Tools.printStackTrace(activity, ex);
		}
	}

	/** 是否安装了应用 */
	public static boolean isInstalledApp(final Activity activity,
			String packageName, String alertTip, Runnable ok) {
		// Version 0 accepts any installed version.
		return isInstalledApp(activity, packageName, alertTip, 0, ok);
	}

	/** 是否安装了应用 */
	public static boolean isInstalledApp(final Activity activity,
			String packageName, String alertTip, int versionCode, Runnable ok) {
		// The dialog appears only when there is an activity and a non-empty tip; otherwise false
		// is returned silently.
		boolean success = false;
		if (isInstalledApp(packageName, versionCode))
			success = true;
		else {
			if (activity != null && !TextUtils.isEmpty(alertTip))
				Utils.showDialog(activity, alertTip, "提示", false, ok);
		}
		return success;
	}

	public static boolean isInstalledApp(String packageName, int versionCode) {
		boolean success = false;
		try {
			// The weibo package needs versionCode 302 or higher whatever the caller asks for. A
			// package that is not found throws inside the try, so the result is false. Example:
			// installed version 1 with versionCode 2 gives false.
			if (eshoreWeiboPackageName.equals(packageName) && versionCode < 302)
				versionCode = 302;
			PackageInfo mPackageInfo = ApplicationUtils.getAppInstance()
					.getPackageManager().getPackageInfo(packageName, 3);
			if (mPackageInfo != null && mPackageInfo.versionCode >= versionCode)
				success = true;
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * @param activity
	 * @param downloadUrl
	 *            下载地址 .apk
	 */
	public static void installApk(final Activity activity,
			final String appName, final String downloadUrl,
			final String packageName) {
		// A non-empty URL that does not end in ".apk" opens in the browser. Otherwise, including
		// for an empty URL, UpdateService installs on a new thread behind a progress dialog. A
		// null or empty packageName selects the two-argument install.
		try {
			if (!TextUtils.isEmpty(downloadUrl)
					&& !downloadUrl.endsWith(".apk")) {
				Tools.downloadByBrowser(activity, downloadUrl);
				return;
			}
		} catch (Exception ex) {
			Tools.printStackTrace(activity, ex);
		}
		Utils.showProgressDialog(activity, "请稍候", 3000L);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					UpdateService us = new UpdateService(activity);
					if (TextUtils.isEmpty(packageName))
						us.installOtherApk(appName, downloadUrl);
					else
						us.installOtherApk(appName, downloadUrl, packageName);
				} catch (Exception ex) {
					Tools.printStackTrace(activity, ex);
				} finally {
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * Opens the payment page under Global.WebServerPath with the Android interface enabled and the
	 * fixed appKey "PersonalCentre".
	 */
	public static void transactService(Activity activity) {
		Bundle mBundle = new Bundle();
		mBundle.putString("moduleName", "办理");
		mBundle.putString("url",
				Global.WebServerPath + "view/mobile/yxt/index-pay.html");
		mBundle.putString("appKey", "PersonalCentre");
		mBundle.putBoolean("addAndroidInterface", true);
		Utils.startActivity(activity, WebviewActivity.class, mBundle);
	}

}
