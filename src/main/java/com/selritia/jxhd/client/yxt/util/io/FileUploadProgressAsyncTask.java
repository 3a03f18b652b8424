/*
 * Uploads a parameter map to the server's action endpoint as a multipart POST while a circular
 * progress dialog shows the percentage sent. Subclasses supply onComplition, which receives
 * whether the server reply counts as success. Before execution the dialog is created and shown,
 * doInBackground delegates to uploadFile, upload byte counts flow through ProgressOutHttpEntity
 * into publishProgress and onto the dialog, and onPostExecute sets the final dialog state. If the
 * server reports a session timeout, uploadFile logs in again and repeats itself once, guarded by
 * the timeOutAutoLogin flag kept on the task instance.
 */
package com.selritia.jxhd.client.yxt.util.io;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.transport.ConnectorHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLCircularProgressDialog;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传AsyncTask
 *
 */
public abstract class FileUploadProgressAsyncTask extends
		AsyncTask<Map<String, Object>, Integer, String> {
	/** TAG */
	private String TAG = "FileUploadProgressAsyncTask";
	/** Context */
	private Context context;
	/** 进度条框 */
	private NLCircularProgressDialog progressDialog;
	/** httpClient cookie */
	private CookieStore cookieStore;
	/** 上传内容总大小 */
	private long totalSize;
	/** 返回结果 */
	private String strResult = "服务器无法连接，请检查网络";
	/** 请求url */
	private String url = Global.WebServerPath + "mobile/action.ashx";
	/** timeOutAutoLogin */
	private boolean timeOutAutoLogin = false;

	/**
	 * Creates a new FileUploadProgressAsyncTask.
	 * 
	 * @param context
	 *            Context
	 */
	public FileUploadProgressAsyncTask(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is shown at once; the runnable that makes it cancelable is handed to
		// Utils.runOnUiThread together with 20000, and the null check covers the field being unset
		// when it runs.
		progressDialog = NLCircularProgressDialog.createDialog(context);
		Utils.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.setCancelable(true);
					}
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}			
			}
		}, 20000);
		progressDialog.show();
	}

	@Override
	protected String doInBackground(Map<String, Object>... params) {
		// Only the first map is used; any further params passed to execute are ignored.
		return uploadFile(url, params[0]);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		boolean complitionResult = false;
		try {
			// The finally block guarantees onComplition runs exactly once with the computed flag,
			// even when isAddSuccess or the dialog calls throw, in which case the flag stays
			// false.
			complitionResult = BaseService.isAddSuccess(result);
			if (complitionResult) {
				progressDialog.setProgress(100);
				progressDialog.dismiss(1000);
			} else {
				// A progress of -1 is how this task marks a failed upload on the dialog.
				progressDialog.setProgress(-1);
			}
		} catch (Exception e) {
			progressDialog.setProgress(-1);
			Tools.printStackTrace(TAG, e);
			BaseService.handleException(e);
		} finally {
			onComplition(complitionResult);
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param url
	 *            请求url
	 * @param paramsMap
	 *            请求参数
	 * @return 服务器返回结果
	 */
	public String uploadFile(String url, Map<String, Object> paramsMap) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// Each entry in paramsMap becomes a form field or file part, and the wrapped entity
			// reports bytes written so the percentage can be derived against totalSize.
			Tools.threadSleep(800);
			HttpEntity httpEntity = mapToHttpEntity(paramsMap);

			totalSize = httpEntity.getContentLength();

			ProgressOutHttpEntity entity = new ProgressOutHttpEntity(
					httpEntity, new ProgressOutHttpEntity.ProgressListener() {

						@Override
						public void transferred(long num) {
							// 调用publishProgress()更新进度
							publishProgress((int) (100L * num / totalSize));
						}
					});

			httpClient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setEntity(entity);

			// 显式绑定Cookie
			cookieStore = ConnectorHttp.cookieStore;
			// A shared cookie store with at least one cookie is reused; otherwise the stored
			// session code is sent by hand as a JSESSIONID cookie, and with neither the request
			// goes without a session.
			if (cookieStore != null && cookieStore.getCookies().size() > 0) {
				httpClient.setCookieStore(cookieStore);
			} else if (BaseService.stateCode != null) {
				httpRequest.setHeader("Cookie", "JSESSIONID="
						+ BaseService.stateCode);
			}

			// 执行
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 得到响应相关信息
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.i("ConnectorHttp", "--返回：" + strResult);

				// 如果超时自动登录，则再请求一次
				if (strResult.indexOf("\"ResultState\":101") != -1) {
					if (!timeOutAutoLogin) {
						timeOutAutoLogin = true;
						if (LoginService.timeOutAutoLogin()) {
							httpClient.setCookieStore(cookieStore);
							return uploadFile(url, paramsMap);
						} else {
							ApplicationUtils
									.toastMakeText(R.string.STATE_LOGOUT);
							throw new UnCatchException();
						}
					}
				}

				// 保存httpClient的Cookie
				cookieStore = httpClient.getCookieStore();
			}
		} catch (Exception e) {
			// On any failure or a non-200 status, the method returns whatever strResult last held,
			// initially the network error message.
			Tools.printStackTrace("FileUploadAsyncTask", e);
		} finally {
			if (httpClient != null && httpClient.getConnectionManager() != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return strResult;
	}

	/**
	 * 把Map转换为MultipartEntity
	 * 
	 * @param map
	 *            键值对
	 * @return MultipartEntity
	 * @throws JSONException
	 * @throws UnsupportedEncodingException
	 */
	public HttpEntity mapToHttpEntity(Map<String, Object> map)
			throws JSONException, UnsupportedEncodingException {
		// A HashSet collapses duplicate File values, so the same file given under two keys is
		// uploaded once.
		HashSet<File> fileSet = new HashSet<File>();
		JSONObject json = new JSONObject();
		Iterator<Entry<String, Object>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, Object> entry = iter.next();
			if (entry.getValue() != null) {

				// A File value is sent only as a file part and never appears in the JSON; missing
				// paths and directories are skipped.
				if (entry.getValue() instanceof File) {
					File mEntryFile = (File) entry.getValue();
					if (mEntryFile.exists() && mEntryFile.isFile()) {
						fileSet.add((File) entry.getValue());
					}
					continue;
				}

				// A HashSet value contributes its existing files as parts and is still written
				// into the JSON as a whole.
				if (entry.getValue() instanceof HashSet<?>) {

					@SuppressWarnings("unchecked")
					HashSet<Object> tmpHashSet = (HashSet<Object>) entry
							.getValue();
					for (Object hashSetObejct : tmpHashSet) {
						if (hashSetObejct instanceof File) {
							File mEntryFile = (File) hashSetObejct;
							if (mEntryFile.exists() && mEntryFile.isFile()) {
								fileSet.add(mEntryFile);
							}
						}
					}
				}
				json.put(entry.getKey().toString(), entry.getValue());
			}
		}

		Log.i("ConnectorHttp", "++请求 (文件上专)：" + json.toString());

		MultipartEntity mMultipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		// The server receives all non-file parameters as one UTF-8 JSON string in the "request"
		// part, followed by every file under the same part name "Data".
		mMultipartEntity.addPart("request", new StringBody(json.toString(),
				Charset.forName(HTTP.UTF_8)));

		for (File file : fileSet) {
			mMultipartEntity.addPart("Data", new FileBody(file));
		}

		return mMultipartEntity;
	}

	/**
	 * 完成
	 */
	protected abstract void onComplition(boolean result);
}
