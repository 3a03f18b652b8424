/*
 * Static entry points that run the temporary-user permission check and otherwise hand the request
 * to a new connector per call, so this class keeps no client or session state between calls.
 */
package com.selritia.jxhd.client.yxt.transport;

import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class Transport {
    /**
     * 发送Post请求
     * 
     * @param paramsMap 请求参数
     * @return 返回数据
     */
    public static String doPost(HashMap<String, Object> paramsMap) throws Exception {
        // A non-null result from the check is returned as the response and no request is sent;
        // null lets the call proceed.
        if (UserInfoService.isTemporaryUser()) {
            JSONObject responseJson = BaseService.checkTemporaryUserPermission(paramsMap);
            if (responseJson != null) {
                return responseJson.toString();
            }
        }
        ConnectorHttp httpclient = new ConnectorHttp();
        return httpclient.doPost(paramsMap);
    }

    /**
     * 发送Post请求
     * 
     * @param url 请求地址
     * @param paramsMap 请求参数
     * @return 返回数据
     */
    public static String doPost(String url, HashMap<String, Object> paramsMap) throws Exception {
        if (UserInfoService.isTemporaryUser()) {
            JSONObject responseJson = BaseService.checkTemporaryUserPermission(paramsMap);
            if (responseJson != null) {
                return responseJson.toString();
            }
        }
        ConnectorHttp httpclient = new ConnectorHttp();
        return httpclient.doPost(url, paramsMap);
    }

    /**
     * Skips the temporary-user check and sends a name-value list through ConnectorFlatroof instead
     * of the JSON map.
     */
    public static String doPostToFlatroof(String url, List<NameValuePair> params) throws Exception {
        ConnectorFlatroof httpclient = new ConnectorFlatroof();
        return httpclient.doPost(url, params);
    }
}
