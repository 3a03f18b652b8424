/*
 * Wraps ConnectorHttp with the temporary-user check, a response cache and retries, and runs one
 * background thread that drains a bounded queue of commands to refresh cached data. doPost serves
 * a cached answer when the command allows it and queues the same command, so the worker fetches a
 * fresh copy and rewrites the cache. start must be called for the queue to be processed, and stop
 * only lowers the flag the worker polls.
 */
package com.selritia.jxhd.client.yxt.transport;

import android.util.Log;

import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.Cmd;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransportUtils {
    /**
     * Holds at most 100 queued background refreshes; further ones are dropped once it is full.
     */
    private static LinkedBlockingQueue<Cmd> basket = new LinkedBlockingQueue<Cmd>(100);// 更新/同步服务篮子
    /**
     * Volatile so the worker thread sees stop(). It is checked once per loop pass, so the worker
     * ends after its current sleep or request.
     */
    private static volatile boolean bRunning = false;

    public static JSONObject doPost(Cmd mCmd) throws Exception {
        JSONObject responseJson = null;
        if (UserInfoService.isTemporaryUser()) {
            responseJson = BaseService.checkTemporaryUserPermission(mCmd.getParamsMap());
            if (responseJson != null) {
                return responseJson;
            }
        }
        // Read before the cache check and cleared by the read, so a pending refresh is used up
        // even by a command that does not cache.
        boolean mIsRefresh = TransportHttp.getPullToRefresh();
        // 缓存
        if (mCmd.isCacheData() && !mIsRefresh) {
            responseJson = CacheDataHttp.getCacheData(mCmd.getParamsMap());
            if (responseJson != null) {
                // Serving from cache still queues a background refresh; a duplicate or a full
                // queue simply drops it.
                addRequest(mCmd);
                return responseJson;
            }
        }
        // Up to three attempts, one second apart. An unavailable network is thrown inside the try,
        // so it is retried too and toasts each time. If all three fail, the last exception is
        // thrown.
        for (int i = 0; i < 3; i++) {
            try {
                if (!Tools.isNetworkAvailable()) {
                    ApplicationUtils.toastMakeText(R.string.NET_ERR);
                    throw new UnCatchException();
                }
                ConnectorHttp httpclient = new ConnectorHttp();
                String responseData = httpclient.doPost(mCmd);
                // If checkValid throws, this attempt is retried like a network failure and the
                // cache is not written.
                responseJson = BaseService.checkValid(responseData);
                // 缓存处理
                if (mCmd.isCacheData()) {
                    if (mIsRefresh) {
                        CacheDataHttp.removeCacheData(mCmd.getParamsMap());
                    }
                    CacheDataHttp.addCacheData(mCmd.getParamsMap(), responseData);
                }
                break;
            } catch (Exception e) {
                // 更新请求超时时直接抛出，其余情况等待后重试
                if (i < 2 && !(e instanceof SocketTimeoutException && mCmd.isUpdating())) {
                    Log.e("TransportUtils", e.getMessage(), e);
                    Tools.threadSleep(1000);
                } else {
                    throw e;
                }
            }
        }
        return responseJson;
    }

    /**
     * 同步服务
     */
    public static synchronized void start() {
        // Clearing the basket on start drops anything queued while no worker ran. The worker
        // sleeps 5 s while the basket is empty or the network is down. Any exception that escapes,
        // such as an interrupt during take, ends it and resets bRunning so start can launch a new
        // one.
        if (!bRunning) {
            basket.clear();
            bRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (bRunning) {
                            if (!basket.isEmpty() && Tools.isNetworkAvailable()) {
                                doPostForUpdate(basket.take());
                            } else {
                                Thread.sleep(5000);
                            }
                        }
                    } catch (Exception e) {
                        bRunning = false;
                        Log.e("TransportUtils", e.getMessage(), e);
                    }
                }
            }).start();
        }
    }

    /**
     * 更新/同步数据
     * 
     * @param mCmd
     */
    private static void doPostForUpdate(Cmd mCmd) {
        String responseData;
        // Two attempts one second apart. A ResultState other than 1 throws inside
        // checkValidForUpdate and counts as a failure, and after the second failure the command is
        // dropped without notice.
        for (int i = 0; i < 2; i++) {
            try {
                ConnectorHttp httpclient = new ConnectorHttp();
                responseData = httpclient.doPost(mCmd);
                if (checkValidForUpdate(responseData)) {
                    // 缓存处理
                    CacheDataHttp.addCacheData(mCmd.getParamsMap(), responseData);
                    break;
                }
            } catch (Exception e) {
                Log.e("TransportUtils", e.getMessage(), e);
                Tools.threadSleep(1000);
            }
        }
    }

    /**
     * JSON是否有效
     * 
     * @param jsonStr
     * @return
     * @throws UnCatchException
     * @throws JSONException
     */
    public static boolean checkValidForUpdate(String jsonStr) throws UnCatchException,
            JSONException {
        // optInt yields 0 when ResultState is absent, so a missing field counts as failure. A
        // reply that is not a JSON object fails the cast instead.
        int resultState = ( (JSONObject)new JSONTokener(jsonStr).nextValue() ).optInt("ResultState");
        if (resultState != 1) {
            throw new UnCatchException();
        }
        return true;
    }

    /**
     * 停止服务
     */
    public static void stop() {
        bRunning = false;
    }

    /**
     * Duplicates are found by comparing toString() output, so two commands with equal text count
     * as one queued request.
     */
    public static void addRequest(Cmd mCmd) {
        try {
            for (Iterator<Cmd> iter = basket.iterator(); iter.hasNext();) {
                try {
                    Cmd temp = iter.next();
                    if (temp.toString().equals(mCmd.toString())) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e("TransportUtils", e.getMessage(), e);
                }
            }
            basket.offer(mCmd);
        } catch (Exception e) {
            Log.e("TransportUtils", e.getMessage(), e);
        }

    }
}
