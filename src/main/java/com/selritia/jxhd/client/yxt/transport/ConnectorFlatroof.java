/*
 * Sends form-encoded POST requests to the host and port taken from Global and returns the response
 * body as text. All instances share static connection settings and one retry policy, while each
 * doPost creates its own DefaultHttpClient, shares the session through ConnectorHttp.cookieStore
 * and shuts the client down in finally. A body containing status 301 triggers one automatic
 * re-login per instance, followed by a resend.
 */
package com.selritia.jxhd.client.yxt.transport;

import android.util.Log;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * http连接
 */
public class ConnectorFlatroof
{

    private static HttpHost target = new HttpHost(Global.flatroofIp,
            Global.flatroofPort, "http");
    /**
     * Set by each doPost and closed by shutDownClient, so shutDownClient needs an earlier doPost.
     */
    private DefaultHttpClient httpClient;
    private static HttpParams httpParams = new BasicHttpParams();

    /**
     * Shown in the non-200 log message, and overwritten by each successful response body.
     */
    private String strResult = "服务器无法连接，请检查网络";

    private static HttpRequestRetryHandler requestRetryHandler;

    private boolean timeOutAutoLogin=false;//解决超时自动登录时 死循环
    
    /**
     * Every client built from httpParams gets 20000 ms connect and read timeouts, an 8192-byte
     * socket buffer and redirect following.
     */
    static
    {
        // 设置链接超时
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        // 设置socket的超时时间
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        HttpClientParams.setRedirecting(httpParams, true);

        // 连接失败后的重试策略
        requestRetryHandler = new HttpRequestRetryHandler() {

            // 自定义的恢复策略
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
            {
                // Stops once 3 executions are reached; NoHttpResponseException is retried and SSL
                // handshake failures are not. For other IOExceptions, requests carrying an entity
                // are not retried, and the HttpPost used by doPost carries one.
                Log.i("HttpRequestRetryHandler", "retryRequest");

                // 设置恢复策略，最多执行3次

                if (executionCount >= 3)
                {
                    Log.i("HttpRequestRetryHandler", "executionCount= " + executionCount);

                    return false;

                } else if (exception instanceof NoHttpResponseException)
                {
                    Log.i("HttpRequestRetryHandler", "NoHttpResponseException ");

                    return true;

                } else if (exception instanceof SSLHandshakeException)
                {
                    Log.i("HttpRequestRetryHandler", "SSLHandshakeException ");

                    return false;
                }

                HttpRequest request = (HttpRequest) context
                        .getAttribute(ExecutionContext.HTTP_REQUEST);

                // True for entity-carrying requests such as HttpPost, which are the ones not
                // retried below.
                boolean idempotent = (request instanceof HttpEntityEnclosingRequest);

                if (!idempotent)
                {
                    return true;
                }

                return false;
            }
        };
    }

    public String doPost(String url, NameValuePair... nameValuePairs) throws Exception
    {
        // Copied into an ArrayList because Arrays.asList is fixed-size and doPost(List) adds to
        // the list.
        List<NameValuePair> params = new ArrayList<NameValuePair>(
                Arrays.asList(nameValuePairs));

        return doPost(url, params);
    }

    /**
     * Adds stateCode to params, so the list must be modifiable and the caller sees the change. A
     * non-200 status throws IOException, a failed re-login throws UnCatchException, and every
     * exception is logged and rethrown.
     */
    public String doPost(String url, List<NameValuePair> params) throws Exception
    {
        try
        {
            BasicNameValuePair stateCode = new BasicNameValuePair(
                    "stateCode", BaseService.stateCode);
            params.add(stateCode);

            HttpPost httpRequest = new HttpPost(url);

            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            // 创建一个连接对象
            httpClient = new DefaultHttpClient(httpParams);

            // 设置HttpRequestRetryHandler（尝试连续3次的请求）
            httpClient.setHttpRequestRetryHandler(requestRetryHandler);

            // Reuses ConnectorHttp's cookies when it holds any; otherwise the session id in
            // stateCode goes out as a JSESSIONID cookie header.
            if (ConnectorHttp.cookieStore != null
                    && ConnectorHttp.cookieStore.getCookies().size() > 0)
            {
                httpClient.setCookieStore(ConnectorHttp.cookieStore);

            } else
            {
                if (BaseService.stateCode != null)
                {
                    httpRequest.setHeader("Cookie", "JSESSIONID=" + BaseService.stateCode);
                }
            }

            Log.i("ConnectorFlatroof", "++请求url：" + url);

            // 日志中不输出会话标识
            List<NameValuePair> loggedParams = new ArrayList<NameValuePair>(params);
            loggedParams.remove(stateCode);
            Log.i("ConnectorFlatroof", "++请求：" + loggedParams.toString());

            HttpResponse httpResponse = httpClient.execute(target, httpRequest);

            if (httpResponse.getStatusLine().getStatusCode() != 200)
            {
                Log.e("ConnectorFlatroof", "--返回IOException：" + strResult);

                throw new IOException();
            }

            strResult = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);

            // The 301 check reads the body text; the HTTP status has already been checked to be
            // 200.
            if (strResult.indexOf("\"status\":301") != -1&&!timeOutAutoLogin)
            {
                // 请求中删除stateCode ,使服务器重新创建服务器
                params.remove(stateCode);

                // Because stateCode was taken out of params, the resend adds a fresh pair instead
                // of a second one.
                Log.i("ConnectorFlatroof", "timeOutAutoLogin"+timeOutAutoLogin);
                // The flag is never reset, so each instance attempts re-login at most once; a
                // later 301 body is returned as a normal result.
                timeOutAutoLogin=true;//解决超时自动登录时 死循环
                if (!new LoginService().timeOutAutoLogin())
                {
                    ApplicationUtils.toastMakeTextLong("帐号在别处登录或会话已超时,请重新登录");

                    throw new UnCatchException();

                } else
                {
                	
                    // The current client is closed before the recursive call replaces httpClient
                    // with a new one.
                    shutDownClient();
                    return doPost(url, params);
                }
            }

            Log.i("ConnectorFlatroof", "--返回：" + strResult);

            // Saving this client's cookie store lets later requests here and in ConnectorHttp
            // reuse the session.
            ConnectorHttp.cookieStore = httpClient.getCookieStore();

            Log.i("httpjson",strResult);
            return strResult;

        } catch (Exception e)
        {
            Log.e("ConnectorFlatroof", e.getMessage(), e);
            throw e;

        } finally
        {
            // Runs after success and failure alike, shutting down whichever client httpClient
            // holds at that point.
            shutDownClient();
        }
    }

    public void shutDownClient()
    {
        httpClient.getConnectionManager().shutdown();
    }

    public static String getTargetUrl()
    {
        // Gives the scheme, host and port of target as a URI string.
        return target.toURI();
    }
}
