/*
 * Sends one POST to the web service and returns the response body as a string. doPost first has
 * mapToHttpEntity pack the map into a single JSON "request" field. That call also sets whether
 * files force a multipart body, and that flag plus marker keys pick one of three timeout profiles
 * for a fresh client. Session cookies sit in the static cookieStore, shared by every instance. A
 * body carrying ResultState 101 triggers one automatic re-login per instance and a repeat of the
 * same request.
 */
package com.selritia.jxhd.client.yxt.transport;

import android.util.Log;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.Cmd;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorHttp {
    private DefaultHttpClient httpClient;
    private String strResult = "服务器无法连接，请检查网络";
    /**
     * Shared by all instances. It is replaced only after a 200 response and is attached to the
     * next client whenever it holds at least one cookie.
     */
    public static CookieStore cookieStore = null;// 高版本httpClient Cookie的持久化
    private String defaultUrl = Global.WebServerPath + "mobile/action.ashx";

    /** 自动登录标记 */
    private boolean timeOutAutoLogin = false;
    /** 是否包含文件 */
    private boolean isMultipart = false;
    private static HttpParams httpParams;

    public static final String DEBUG_PARAMS = "DEBUG_PARAMS";

    public static final String LONG_TIME_POST = "LONG_TIME_POST";
    private static HttpParams httpParamsForHostFile;

    public static final String LONG_TIME_UPDATE = "LONG_TIME_UPDATE";
    private static HttpParams httpParamsForUpdate;

    static {
        // Three profiles are built once and shared, all following redirects: default with 20 s
        // connect and read timeouts, host-file with 30 s, update with 60 s. doPost picks one per
        // call.
        httpParams = new BasicHttpParams();
        // 设置超时时间
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpClientParams.setRedirecting(httpParams, true);

        httpParamsForHostFile = new BasicHttpParams();
        // 设置超时时间
        HttpConnectionParams.setConnectionTimeout(httpParamsForHostFile, 30000);
        HttpConnectionParams.setSoTimeout(httpParamsForHostFile, 30000);
        HttpConnectionParams.setSocketBufferSize(httpParamsForHostFile, 12278);
        HttpClientParams.setRedirecting(httpParamsForHostFile, true);

        httpParamsForUpdate = new BasicHttpParams();
        // 设置超时时间
        HttpConnectionParams.setConnectionTimeout(httpParamsForUpdate, 60000);
        HttpConnectionParams.setSoTimeout(httpParamsForUpdate, 60000);
        HttpConnectionParams.setSocketBufferSize(httpParamsForUpdate, 8192);
        HttpClientParams.setRedirecting(httpParamsForUpdate, true);
    }

    /**
     * Gives up once executionCount reaches 3. Always retries when the server sent no response and
     * never after an SSL handshake failure. Otherwise retries only requests that enclose no
     * entity, so a POST with a body ends at the last return false.
     */
    private static HttpRequestRetryHandler requestRetryHandler = new HttpRequestRetryHandler() {
        @Override
        public boolean retryRequest(IOException exception, int executionCount,
                HttpContext context) {
            // 设置恢复策略，在发生异常时候将自动重试3次
            if (executionCount >= 3) {
                return false;// Do not retry if over max retry count
            }
            if (exception instanceof NoHttpResponseException) {// Retry if the server dropped connection on us
                return true;
            }
            if (exception instanceof SSLHandshakeException) {// Do not retry on SSL handshake exception
                return false;
            }
            HttpRequest request = (HttpRequest) context.getAttribute("http.request");
            boolean idempotent = (request instanceof HttpEntityEnclosingRequest);
            if (!idempotent) {// Retry if the request does not enclose an entity
                return true;
            }
            return false;
        }
    };

    /**
     * A requestUrl entry overrides defaultUrl, but it is still serialized into the JSON body like
     * any other entry.
     */
    public String doPost(HashMap<String, Object> paramsMap) throws Exception {
        if (paramsMap.get("requestUrl") != null) {
            return doPost(String.valueOf(paramsMap.get("requestUrl")), paramsMap);
        }
        return doPost(defaultUrl, paramsMap);
    }

    public String doPost(Cmd mCmd) throws Exception {
        return doPost(mCmd.getRequestUrl(defaultUrl), mCmd.getParamsMap());
    }

    /**
     * The entity is built before the timeouts are chosen because mapToHttpEntity sets isMultipart.
     * Exceptions are logged and rethrown, and finally shuts the client down on every path,
     * including after the recursive retry returns.
     */
    public String doPost(String url, HashMap<String, Object> paramsMap) throws Exception {
        try {
            HttpPost httpRequest = new HttpPost(url);
            // 注意添加Map<String, Object>类型的params参数
            httpRequest.setEntity(mapToHttpEntity(paramsMap));
            if (paramsMap.containsKey(DEBUG_PARAMS)) {
                throw new UnCatchException();
            }
            // Order matters: files or LONG_TIME_POST give 30 s even when LONG_TIME_UPDATE is also
            // set, so a map with both markers gets 30 s, not 60 s.
            if (isMultipart || paramsMap.containsKey(LONG_TIME_POST)) {
                httpClient = new DefaultHttpClient(httpParamsForHostFile);
            } else if (paramsMap.containsKey(LONG_TIME_UPDATE)) {
                httpClient = new DefaultHttpClient(httpParamsForUpdate);
            } else {
                httpClient = new DefaultHttpClient(httpParams);
            }
            httpClient.setHttpRequestRetryHandler(ConnectorHttp.requestRetryHandler);
            // Stored cookies win. Only when the store is null or empty does the request fall back
            // to a JSESSIONID header from BaseService.stateCode, and with neither, no cookie is
            // sent.
            if (cookieStore != null && cookieStore.getCookies().size() > 0) {
                httpClient.setCookieStore(cookieStore);
            } else if (BaseService.stateCode != null) {
                httpRequest.setHeader("Cookie", "JSESSIONID=" + BaseService.stateCode);
            }
            log("++请求url：" + url);

            // 取得HttpResponse
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // HttpStatus.SC_OK表示连接成功
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                strResult = EntityUtils.toString(httpResponse.getEntity());
                log("--返回：" + strResult);//返回json数据
                // This is a plain substring test, so only the exact text "ResultState":101 without
                // spaces triggers re-login. The instance flag allows a single re-login, so the
                // recursive call returns a second 101 body as is instead of looping.
                if (strResult.indexOf("\"ResultState\":101") != -1 && !timeOutAutoLogin) {
                    timeOutAutoLogin = true;
                    // Session过期，系统重新执行自动登录操作，正常返回则继续执行操作
                    boolean isSuc = LoginService.timeOutAutoLogin();
                    if (isSuc == false) {// 自动登录不成功提示并进行主页面(登录页面)
                        ApplicationUtils.toastMakeText(R.string.STATE_LOGOUT);
                        throw new UnCatchException();
                    } else {// 登录成功，继续完成操作
                        // The old client is shut down here. The recursive doPost builds a new
                        // client, which takes the static cookieStore if it now holds cookies.
                        httpClient.setCookieStore(cookieStore);
                        shutDownClient();
                        return doPost(url, paramsMap);
                    }
                }
            } else {
                Log.e("ConnectorHttp", "--返回IOException：" + strResult);
                throw new IOException();
            }
            cookieStore = httpClient.getCookieStore();
            return strResult;
        } catch (Exception e) {
            Log.e("ConnectorHttp", e.getMessage(), e);
            throw e;
        } finally {
            shutDownClient();
        }
    }

    /**
     * Exceptions are swallowed, so a second call, or a call before httpClient exists (as when
     * DEBUG_PARAMS throws first), returns quietly.
     */
    public void shutDownClient() {
        try {
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
        }
    }

    /**
     * Null values and the two timing markers are skipped. Example: {id:5, LONG_TIME_POST:0}
     * becomes a UTF-8 URL-encoded form with request={"id":5}. Adding photo:File for an existing
     * file gives a multipart body with that request part plus one Data part.
     */
    public HttpEntity mapToHttpEntity(Map<String, Object> map) throws JSONException,
            UnsupportedEncodingException {
        // Reset on each call because the field outlives calls on the same instance and doPost
        // reads it afterwards.
        isMultipart = false;
        HttpEntity entity = null;
        HashSet<File> fileSet = new HashSet<File>();
        JSONObject json = new JSONObject();
        for (Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, Object> entry = iter.next();
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (LONG_TIME_POST.equals(entry.getKey()) || LONG_TIME_UPDATE.equals(entry.getKey())) {
                continue;
            }
            // A File value goes only into the upload set, never into the JSON; a missing path or a
            // directory is dropped without error.
            if (value instanceof File) {
                File mEntryFile = (File) value;
                if (mEntryFile.exists() && mEntryFile.isFile()) {
                    fileSet.add((File) value);
                    isMultipart = true;
                }
                continue;
            } else if (value instanceof HashSet) {
                for (Object hashSetObejct : (HashSet<?>) value) {
                    if (hashSetObejct instanceof File) {
                        File mEntryFile = (File) hashSetObejct;
                        if (mEntryFile.exists() && mEntryFile.isFile()) {
                            fileSet.add((File) mEntryFile);
                            isMultipart = true;
                        }
                    }
                }
            }
            json.put(entry.getKey().toString(), value);// 使用Json表达文字
        }
        log("++请求：" + json.toString());
        if (isMultipart) {
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            entity = multipartEntity;
            multipartEntity.addPart("request", new StringBody(json.toString(), Charset.forName("UTF-8")));
            // The HashSet removes duplicate files, and every file uses the same part name, so they
            // arrive as repeated Data parts.
            for (File file : fileSet) {
                multipartEntity.addPart("Data", new FileBody(file));
            }
            log("++请求 文件上专----------------------------：");
        } else {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("request", json.toString()));
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        }
        return entity;
    }

    /**
     * Like the two helpers below, this stores 0, a value no check reads since only the key's
     * presence matters, and leaves a null map alone.
     */
    public static void addDebug(Map<String, Object> map) {
        if (map != null) {
            map.put(DEBUG_PARAMS, 0);
        }
    }

    public static void addLongTimePost30s(Map<String, Object> map) {
        if (map != null) {
            map.put(LONG_TIME_POST, 0);
        }
    }

    public static void addLongTimeUpdate60s(Map<String, Object> map) {
        if (map != null) {
            map.put(LONG_TIME_UPDATE, 0);
        }
    }

    private static void log(String msg) {
        Tools.log_i("ConnectorHttp", msg);
    }

}
