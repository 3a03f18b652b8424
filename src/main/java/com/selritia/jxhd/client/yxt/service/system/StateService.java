/*
 * Keeps the login session checked in the background: start() launches one daemon thread that calls
 * stateHttp every five minutes and starts the TransportUpdateUtils cache updater, while stop()
 * clears the shared flag, interrupts the thread and stops the updater. stateHttp reports the
 * IsOnline flag and turns every failure into false.
 */
package com.selritia.jxhd.client.yxt.service.system;

import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 状态服务：检查登录状态（会话是否仍有效），登录后在后台定时检查以保持会话，并启动缓存的后台更新。
 */
public class StateService extends BaseService {

	private static final String TAG = "StateService";

	/**
	 * 状态检查命令
	 */
	public static final String stateCmd = "10002";

	/**
	 * 定时检查的间隔：5分钟
	 */
	private static final long INTERVAL = 5 * 60 * 1000L;

	private static volatile boolean bRunning = false;

	private static Thread stateThread;

	public StateService() {
	}

	/**
	 * 检查登录状态：会话有效时返回true。会话过期时 ConnectorHttp 会自动重新登录一次，成功也返回true。
	 */
	public boolean stateHttp() {
		boolean result = false;
		try {
			// 进程被回收后从SP中恢复会话钥匙
			if (TextUtils.isEmpty(stateCode) && ApplicationUtils.readSP != null) {
				stateCode = ApplicationUtils.readSP.getString("stateCode", null);
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", stateCmd);
			JSONObject jo = checkValid(Transport.doPost(params));
			// A response without IsOnline counts as online; any exception, including one thrown by
			// checkValid, gives false.
			result = jo.optBoolean("IsOnline", true);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()), e);
			result = false;
		}
		return result;
	}

	/**
	 * 登录后启动：缓存的后台更新，以及定时的状态检查
	 */
	public static synchronized void start() {
		// Runs before the flag check, so every call also starts the updater if it is not running.
		TransportUpdateUtils.start();
		if (bRunning) {
			return;
		}
		bRunning = true;
		stateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				StateService service = new StateService();
				while (bRunning) {
					try {
						// Sleeps first, so the first check comes 300000 ms after start(); the
						// interrupt from stop() ends the loop here.
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
					// Checked again after waking so no request is sent once stop() has cleared the
					// flag.
					if (bRunning) {
						service.stateHttp();
					}
				}
			}
		}, TAG);
		stateThread.setDaemon(true);
		stateThread.start();
	}

	/**
	 * 注销时停止
	 */
	public static synchronized void stop() {
		bRunning = false;
		if (stateThread != null) {
			stateThread.interrupt();
			stateThread = null;
		}
		TransportUpdateUtils.stop();
	}
}
