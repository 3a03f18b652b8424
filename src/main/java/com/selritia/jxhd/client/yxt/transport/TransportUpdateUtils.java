/*
 * Serves read requests from a response cache with background refresh. doPost returns a cached copy
 * when one exists and the call is not a pull-to-refresh, then refreshes it either on a one-off
 * thread that redraws the given list or by queuing the request for the worker that start()
 * launches. Otherwise it posts with up to three network attempts, validates the JSON and stores
 * it. The worker drains the shared basket while bRunning is set.
 */
package com.selritia.jxhd.client.yxt.transport;

import android.util.Log;

import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 读数据的请求：返回经 checkValid 的 JSON（ResultState 不为1时抛出异常），并用 CacheDataHttp 缓存。
 * <p>
 * 有缓存且不是下拉刷新时直接返回缓存，同时把该请求放入后台更新篮子（start() 后由后台线程更新缓存）；
 * 下拉刷新（TransportHttp.setPullToRefresh）时绕过缓存。带文件的请求不缓存。TransportUtils 是它以 Cmd 为参数的旧版本。
 */
public class TransportUpdateUtils {

	private static final String TAG = "TransportUpdateUtils";

	/**
	 * 后台更新篮子，最多100个请求；满时新的请求被丢弃
	 */
	private static LinkedBlockingQueue<HashMap<String, Object>> basket = new LinkedBlockingQueue<HashMap<String, Object>>(100);

	private static volatile boolean bRunning = false;

	/**
	 * 发送请求
	 * 
	 * @param paramsMap
	 *            请求参数
	 * @return 经过校验的返回数据
	 */
	public static JSONObject doPost(HashMap<String, Object> paramsMap) throws Exception {
		return doPost(paramsMap, null);
	}

	/**
	 * 发送请求。返回缓存时，若给出了列表，则在后台取最新数据，数据有变化时更新缓存并刷新该列表。
	 * 
	 * @param paramsMap
	 *            请求参数
	 * @param lvh
	 *            显示这些数据的列表，可为null
	 */
	public static JSONObject doPost(HashMap<String, Object> paramsMap, ListViewHelper lvh) throws Exception {
		// For a temporary user, a non-null answer from checkTemporaryUserPermission is returned as
		// is, with no network or cache access.
		if (UserInfoService.isTemporaryUser()) {
			JSONObject responseJson = BaseService.checkTemporaryUserPermission(paramsMap);
			if (responseJson != null) {
				return responseJson;
			}
		}
		boolean isRefresh = TransportHttp.getPullToRefresh();
		boolean isCache = isCacheable(paramsMap);
		if (isCache && !isRefresh) {
			JSONObject cache = CacheDataHttp.getCacheData(paramsMap);
			if (cache != null) {
				if (lvh != null) {
					updateInBackground(paramsMap, cache.toString(), lvh);
				} else {
					addRequest(paramsMap);
				}
				// The cached copy is returned at once, so the caller may see stale data until the
				// background update lands.
				return cache;
			}
		}
		String responseData = post(paramsMap);
		// Validation runs before caching, so a response that makes checkValid throw is never
		// stored.
		JSONObject responseJson = BaseService.checkValid(responseData);
		if (isCache) {
			if (isRefresh) {
				CacheDataHttp.removeCacheData(paramsMap);
			}
			CacheDataHttp.addCacheData(paramsMap, responseData);
		}
		return responseJson;
	}

	/**
	 * 发送请求，网络出错时最多试3次（超时、服务器返回的错误状态不重试）
	 */
	private static String post(HashMap<String, Object> paramsMap) throws Exception {
		// Attempts 0, 1 and 2 make three tries with a 1 s pause between them; for example, two
		// IOExceptions followed by a success return after about two seconds.
		for (int i = 0;; i++) {
			try {
				if (!Tools.isNetworkAvailable()) {
					ApplicationUtils.toastMakeText(R.string.NET_ERR);
					throw new UnCatchException();
				}
				return new ConnectorHttp().doPost(paramsMap);
			} catch (Exception e) {
				// No network (UnCatchException), timeouts and any non-IO exception are rethrown at
				// once; other IOExceptions are retried until the third failure.
				if (e instanceof UnCatchException || e instanceof SocketTimeoutException
						|| !(e instanceof IOException) || i >= 2) {
					throw e;
				}
				Log.e(TAG, String.valueOf(e.getMessage()), e);
				Tools.threadSleep(1000);
			}
		}
	}

	/**
	 * 带文件的请求不缓存
	 */
	private static boolean isCacheable(HashMap<String, Object> paramsMap) {
		for (Object value : paramsMap.values()) {
			if (value instanceof File || value instanceof HashSet) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 后台取最新数据；与缓存不同时更新缓存，并在界面线程刷新列表
	 */
	private static void updateInBackground(final HashMap<String, Object> paramsMap, final String cache,
			final ListViewHelper lvh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String responseData = new ConnectorHttp().doPost(paramsMap);
					if (checkValidForUpdate(responseData)
							&& !new JSONObject(responseData).toString().equals(cache)) {
						CacheDataHttp.addCacheData(paramsMap, responseData);
						Utils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									lvh.refreshData(false);
								} catch (Exception e) {
									Log.e(TAG, String.valueOf(e.getMessage()), e);
								}
							}
						});
					}
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()), e);
				}
			}
		}).start();
	}

	/**
	 * 开始后台更新
	 */
	public static void start() {
		if (!bRunning) {
			basket.clear();
			bRunning = true;
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (bRunning) {
							// take() only follows a non-empty check, so the loop polls every 5 s
							// instead of blocking while the basket is empty or the network is
							// down.
							if (!basket.isEmpty() && Tools.isNetworkAvailable()) {
								doPostForUpdate(basket.take());
							} else {
								Thread.sleep(5000);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, String.valueOf(e.getMessage()), e);
					} finally {
						// Any exception ends the worker and resets the flag, so a later start()
						// can launch a new one.
						bRunning = false;
					}
				}
			}, TAG);
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * 停止后台更新
	 */
	public static void stop() {
		bRunning = false;
		basket.clear();
	}

	/**
	 * 更新一个请求的缓存，失败时再试一次
	 */
	private static void doPostForUpdate(HashMap<String, Object> paramsMap) {
		// Two attempts: a rejected response throws from checkValidForUpdate, is logged, waits 1 s
		// and is retried; if both fail the cache is left untouched.
		for (int i = 0; i < 2; i++) {
			try {
				String responseData = new ConnectorHttp().doPost(paramsMap);
				if (checkValidForUpdate(responseData)) {
					CacheDataHttp.addCacheData(paramsMap, responseData);
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getMessage()), e);
				Tools.threadSleep(1000);
			}
		}
	}

	private static boolean checkValidForUpdate(String jsonStr) throws Exception {
		// Returns true or throws: a ResultState other than 1 raises UnCatchException, and a body
		// that is not a JSON object fails the cast.
		if (((JSONObject) new JSONTokener(jsonStr).nextValue()).optInt("ResultState") != 1) {
			throw new UnCatchException();
		}
		return true;
	}

	/**
	 * 把请求放入后台更新篮子（已在篮子中的相同请求不重复放入）
	 */
	@SuppressWarnings("unchecked")
	public static void addRequest(HashMap<String, Object> paramsMap) {
		try {
			if (paramsMap == null || !isCacheable(paramsMap)) {
				return;
			}
			for (Iterator<HashMap<String, Object>> iter = basket.iterator(); iter.hasNext();) {
				// HashMap.equals matches maps with equal keys and values, so an identical pending
				// request is not queued twice.
				if (iter.next().equals(paramsMap)) {
					return;
				}
			}
			// The shallow clone keeps later key changes to the caller's map out of the queue;
			// offer drops the request when all 100 slots are full.
			basket.offer((HashMap<String, Object>) paramsMap.clone());
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()), e);
		}
	}
}
