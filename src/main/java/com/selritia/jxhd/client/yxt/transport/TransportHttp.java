/*
 * Holds a one-shot pull-to-refresh flag that TransportUtils.doPost consumes to bypass its cache,
 * plus a plain GET helper that parses a JSON object reply.
 */
package com.selritia.jxhd.client.yxt.transport;

import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.exception.UnCatchException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransportHttp {

    public boolean isShowNetSetDiao = true;

    private static boolean isPullToRefresh=false;

    public static synchronized void setPullToRefresh() {
        isPullToRefresh = true;
    }
    
    /**
     * Test-and-clear under the class lock: after one setPullToRefresh, exactly one caller gets
     * true and every later caller gets false until the flag is set again.
     */
    public static synchronized boolean getPullToRefresh() {
        boolean result = false;
        if(isPullToRefresh) {
            isPullToRefresh = false;
            result = true;
        }
        return result;
    }
    
    /**
     * Uses a default client with none of ConnectorHttp's timeout profiles or cookies. A non-200
     * status throws UnCatchException and an empty body a plain Exception. A body that parses to
     * anything but an object, such as an array, fails the cast. The connection manager is shut
     * down on every path.
     */
    public static JSONObject doGet(String url) throws Exception{

            Log.i("ConnectorHttp","++doGet请求url："+url);
            HttpGet httpGet=new HttpGet(url);
            DefaultHttpClient httpClient=new DefaultHttpClient();
            try {
                HttpResponse httpResponse=httpClient.execute(httpGet);
             
                if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                        String jsonStr = EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
                        Log.i("ConnectorHttp","--返回："+jsonStr);
                        if (TextUtils.isEmpty(jsonStr)) {
                            throw new Exception();
                        }
                        return (JSONObject)new JSONTokener(jsonStr).nextValue();
                } else {
                    Log.i("ConnectorHttp","--返回：Status != 200");
                    throw new UnCatchException();
                }
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
    }
}
