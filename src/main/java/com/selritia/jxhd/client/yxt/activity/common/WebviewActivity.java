/*
 * Shows a web page in a WebView inside an activity whose behaviour is set by intent extras: a url,
 * an optional appKey for getting a request token, a title and several flags. onCreate runs
 * initView, which reads the extras into mBundle, then initWebView, which sets up settings and
 * callbacks, then initData, which builds and loads the URL. This order matters because the later
 * steps read mBundle and mWebView. The activity registers itself as the JavaScript object
 * android_interface, and updateJsInterface adds or removes it as pages change so that it stays
 * attached while pages are on the start URL's host. Its @JavascriptInterface methods let the page
 * report payment or login results, open menus and apps, share, dial and hide the top bar, and
 * several of them end by finishing the activity.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.BaseService;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;

/**
 * @Description: 网页activity
 */
public class WebviewActivity extends BaseActivity implements NLTopbar.OnSubmitListener, NLTopbar.OnReloadListener{

	/**
	 * Created in initWebView from the layout; every later method relies on it being set, so
	 * initWebView must run before initData.
	 */
	private WebView mWebView;
	
	/**
	 * Intent extras, read once in initView: url, appKey, appKeyName, moduleName, and the flags
	 * addAndroidInterface (default true), saveOpenLog and pushUpOut (both default false).
	 */
	private Bundle mBundle;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWebView();
		initData();
	}
	
	/**
	 * Loads the layout and share helper and wires the top bar's refresh button to TbSubmit. The
	 * title is set from moduleName only when that extra is non-empty; otherwise the layout's title
	 * stays.
	 */
	@SuppressLint("JavascriptInterface")
	private void initView() {
		setContentView(R.layout.webview);
		initNLShareUtil();
		mBundle = getIntent().getExtras();
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_refresh, this);
		mNLTopbar.showCloseIcon();
		String title = mBundle.getString("moduleName");
		if(!TextUtils.isEmpty(title)) {
			mNLTopbar.setTitle(title);
		}

	}
	
	/**
	 * Turns on JavaScript and disables the cache, so each load hits the network. Zoom is allowed,
	 * but Tools.setZoomControlGone hides its on-screen controls. A wide viewport is fitted to the
	 * screen width, and a progress bar is fed by load progress.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.wv_news_web);
		mWebView.setBackgroundColor(getResources().getColor(R.color.white)); // 设置背景色
		mWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(true);
		WebSettings webSettings = mWebView.getSettings(); // 设置支持javascript脚本
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		Tools.setZoomControlGone(mWebView);
		Tools.addProgressChangedListener(mWebView, (ProgressBar) findViewById(R.id.loading_progress));
		// Attached before the first page loads so the start page can use it; updateJsInterface
		// removes it later if navigation leaves the start host.
		if(mBundle.getBoolean("addAndroidInterface", true)) {
			mWebView.addJavascriptInterface(this, "android_interface");
		}
		mWebView.setWebViewClient(new WebViewClient() {//设置WebViewClient
			
			// Runs the host check for the new URL and then loads it in this same WebView, so links
			// open inside the activity rather than in a separate browser.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				updateJsInterface(url);
				view.loadUrl(url);
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mNLTopbar.setProgressBarVisibility(false);
				// Re-registered after each finished page. On a touch down or up it gives the
				// WebView focus if it lacks it; returning false leaves the touch for the WebView
				// to handle as usual.
				mWebView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
						}
						return false;
					}
				});
				// With saveOpenLog set, stores true under the key returned by
				// Tools.getLocalDate(), marking that the page was opened on that date.
				if(mBundle.getBoolean("saveOpenLog", false)) {
					SPUtil.setValue(Tools.getLocalDate(), true);
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Checked again here because loadUrl calls and redirects reach onPageStarted
				// without passing through shouldOverrideUrlLoading.
				updateJsInterface(url);
				Tools.debugLog("WebviewActivity url = " + url);
				mNLTopbar.setProgressBarVisibility(true);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Shows a network message when offline and switches the top bar to its
				// error-reload state, whose retry reaches errorReload below.
				Tools.isNetworkAvailableAndshowMsg();
                mNLTopbar.doErrorReload();
			}

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error instead of proceeding.
                handler.cancel();//证书无效时不加载
            }
			
		});
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads that pass Tools.isHttpUrl are handed to ItemClickListener.installApk;
				// all others are ignored.
				if(Tools.isHttpUrl(url)) {
					ItemClickListener.installApk(WebviewActivity.this, null, url, null);
				}
			}
		});
	}
	
	/**
	 * Takes one of three paths: with no url it shows the error-reload state, a url without an
	 * appKey loads as is, and a url with an appKey is loaded only after a request token is
	 * fetched.
	 */
	private void initData() {
		final String url = mBundle.getString("url");//获取URL
		final String appKey = mBundle.getString("appKey");
		final String appKeyName = mBundle.getString("appKeyName");
		if(TextUtils.isEmpty(url)) {
			mNLTopbar.doErrorReload();
		} else if(TextUtils.isEmpty(appKey)) {
			mWebView.loadUrl(url);
		} else {
			// Fetching the token is a network call, so it runs on a worker thread, and only the
			// final loadUrl is posted back to the UI thread.
			mNLTopbar.setProgressBarVisibility(true);
			//由于 token 要延迟加载， token 发不能阻塞UI主线程。
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					try {
						String requestToken = new UserInfoService().getRequestToken(appKey);
						if( TextUtils.isEmpty(requestToken)) {
							ApplicationUtils.toastMakeTextLong("token为空");
							throw new UnCatchException();
						} 
						// Picks the separator so the added parameters join any existing query
						// string. For a url ending in ?x=1, appKeyName k=v and token T, the result
						// ends in ?x=1&platformType=android&k=v&requestToken=T&platformKey=
						// followed by BaseService.platformKey.
						String diviStr = "?";
						if(url.contains("?")) {
							diviStr  = "&"; 
						}
						final StringBuffer str = new StringBuffer(url);
						str.append(diviStr).append("platformType=android");
						 //如果规定了 url的验证防止丢失 传递参数为可选项
						if(!TextUtils.isEmpty(appKeyName)) {
							str.append("&").append(appKeyName);
						} 
						str.append("&requestToken=").append(requestToken);
						// platformKey is appended only when neither the url nor appKeyName already
						// carries one, which avoids a duplicate parameter.
						if( !str.toString().contains("&platformKey=")) {
							str.append("&platformKey=").append(BaseService.platformKey);
						}
						Utils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mWebView.loadUrl(str.toString());
							}
						});
					} catch (Exception e) {
						mNLTopbar.doErrorReload(e);
					} 
					
				}
			}).start();
		}
	}
	
	/**
	 * Back steps through the WebView history before closing the activity; the repeat-count check
	 * ignores the auto-repeat events of a held-down key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)	&& (mWebView.canGoBack())) {
			// Runs the host check against the previous history entry before going back. Index
			// current-1 is valid here because canGoBack returned true.
			updateJsInterface(mWebView.copyBackForwardList().getItemAtIndex(mWebView.copyBackForwardList().getCurrentIndex() - 1).getUrl());
			mWebView.goBack();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
	/**
	 * Adds the interface when the URL's host equals the start url's host, ignoring case. It
	 * removes it for a null URL, when addAndroidInterface is false, for any other host, and when
	 * the start url has no host. With a start URL on host A, pages on A keep the interface and a
	 * link to host B drops it.
	 */
	private void updateJsInterface(String url) {
		if(url == null || !mBundle.getBoolean("addAndroidInterface", true)) {
			mWebView.removeJavascriptInterface("android_interface");
			return;
		}
		String host = Uri.parse(mBundle.getString("url", "")).getHost();
		if(host != null && host.equalsIgnoreCase(Uri.parse(url).getHost())) {
			mWebView.addJavascriptInterface(this, "android_interface");
		} else {
			mWebView.removeJavascriptInterface("android_interface");
		}
	}
	
	@Override
	public void TbSubmit() {
		if(mWebView != null) {
			mWebView.reload();
		}
	}
	
	@Override
	public void errorReload() {
		initData();
	}
	
	@Override
	public void finish() {
		// pushUpOut selects a slide-up exit animation; overridePendingTransition is called after
		// finish so that it applies to this exit.
		super.finish();
		if(mBundle.getBoolean("pushUpOut", false)) {
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		}
	}
	
	@JavascriptInterface
	public void refreshMenu(final int resultCode, final String msg) {
		try {
			Tools.debugLog("开通结果 resultCode = " + resultCode + " msg = " + msg);
			if(resultCode == 1) {
				Menun menu = (Menun)getIntent().getSerializableExtra("menu");
				if(menu != null) {
					new MenuService(this).payMenu(menu);
					new ItemClickListener(this, null).doEvent(null, menu);
				} else {
					ApplicationUtils.toastMakeTextLong(R.string.webview_no_menu);
				}
				if(!TextUtils.isEmpty(msg)) {
					ApplicationUtils.toastMakeTextLong(msg);
				}
				finish();
			} else {
				if(!TextUtils.isEmpty(msg)) {
					Utils.error(this, msg);
				} else {
					Utils.error(this, "操作失败");
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	@JavascriptInterface
	public void transactService2RefreshMenu(final int resultCode, final String msg) {
		Tools.debugLog("开通结果 resultCode = " + resultCode + " msg = " + msg);
		Utils.showProgressDialog(WebviewActivity.this, 6000);
		new Thread(new Runnable() {
			public void run() {
				try {
					MenuService mService = new MenuService(WebviewActivity.this);
					MenuService.clear();
					mService.removeMenuFromLocation();
					mService.getMenuList();
					MainPanelActivity.refreshPanel(WebviewActivity.this, 3);
					Menun menu = (Menun)getIntent().getSerializableExtra("menu");
					if(menu != null) {
						new MenuService(WebviewActivity.this).payMenu(menu);
						new ItemClickListener(WebviewActivity.this, null).doEvent(null, menu);
					}
					finish();
				} catch (Exception e) {
					Tools.printStackTrace(WebviewActivity.this, e);
				} finally {
					if(!TextUtils.isEmpty(msg)) {
						ApplicationUtils.toastMakeTextLong(msg);
					}
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}
	
	@JavascriptInterface
	public void openMenu(final String msg) {
		try {
			Menun menu = (Menun)getIntent().getSerializableExtra("menu");
			if(menu != null) {
				new ItemClickListener(this, null).doEvent(null, menu);
			} else {
				ApplicationUtils.toastMakeTextLong(R.string.webview_no_menu);
			}
			if(!TextUtils.isEmpty(msg)) {
				ApplicationUtils.toastMakeTextLong(msg);
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		} finally {
			finish();
		}
	}
	
	/**
	 * @Description: 登录结果
	 * @param resultCode 登录结果码 1为成功，其他为失败
	 * @param msg 登录后的返回信息
	 */
	@JavascriptInterface
	public void onLoginResult(final int resultCode, final String msg) {
		try {
			Tools.debugLog("注册结果 resultCode = " + resultCode + " msg = " + msg);
			if(resultCode == 1) {
				if(!TextUtils.isEmpty(msg)){
					Intent mIntent = new Intent();
					mIntent.putExtra("userName", msg);
					setResult(RESULT_OK, mIntent);
				}
				finish();
			} else {
				if(!TextUtils.isEmpty(msg)) {
					Utils.error(this, msg);
				} else {
					Utils.error(this, "操作失败");
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	/**
	 * @Description: 登录接口
	 * @param userName 用户名
	 * @param password 密码
	 */
	@JavascriptInterface
	public void login(final String userName, final String password) {
		Intent mIntent = new Intent();
		mIntent.putExtra("userName", userName);
		mIntent.putExtra("password", password);
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	@JavascriptInterface
	public void callPhone(final String mPhone) {
		try {
			if(TextUtils.isEmpty(mPhone)) {
				ApplicationUtils.toastMakeTextLong("号码为空.");
			} else {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://" + mPhone));
				startActivity(intent);
			}
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	@JavascriptInterface
	public void alter(String message) {
		ApplicationUtils.toastMakeTextLong(message);
	}
	
	@JavascriptInterface
	public void printLog(String message) {
		Tools.debugLog(TextUtils.isEmpty(message) ? "log is empty" : message);
	}
	
	@JavascriptInterface
	public String getImei(){
		return Tools.getIMEI();
	}
	
	@JavascriptInterface
	public void openShare(final String targetUrl, final String title, final String content, final String imageUrl, final String definitionNo){
		
		SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						new PanelService().hadDoShare(definitionNo);
					}
				}).start();
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
			}
		};
		mNLShareUtil.openShare(targetUrl, title, content, imageUrl, mSnsPostListener);
	}
	
	@JavascriptInterface
	public void openShare(final String targetUrl, final String title, final String content, final String imageUrl){
		openShare(targetUrl, title, content, imageUrl, null);
	}
	
	/**
	 * 判断是否已经安装改应用
	 * @param packageName 包名
	 * @param versionCode 版本号
	 * @return
	 */
	@JavascriptInterface
	public boolean isInstalledApp(final String packageName, final int versionCode) {
		return ItemClickListener.isInstalledApp(packageName, versionCode);
	}
	
	@JavascriptInterface
	public boolean isInstalledApp(final String packageName) {
		return isInstalledApp(packageName, 0);
	}
	
	@JavascriptInterface
	public void startApp(String compPkg, String compCLS, String appId, String downloadUrl, String otherParams) {
		try {
			Menun mMenun = new Menun();
			mMenun.compPkg = compPkg;
			mMenun.compCLS = compCLS;
			mMenun.appId   = appId;
			mMenun.downloadUrl = downloadUrl;
			mMenun.sourcePlatform = -1;
			if(!TextUtils.isEmpty(otherParams)) {
				String[] params = otherParams.split("&");
				mMenun.params = new HashMap<String, String>();
				for(String str:params) {
					try {
						String[] param = str.trim().split("=");
						if(param != null && param.length > 1) {
							if("category".equals(param[0])) {
								mMenun.category = param[1];
							} else {
								mMenun.params.put(param[0], param[1]);
							}
						}
					} catch (Exception e) {
						Log.e("MenuService", e.getMessage(), e);
					}
				}
			}
			new ItemClickListener(this, null).startPersonalActivity(mMenun);
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
	
	@JavascriptInterface
	public void setToolbarGone() {
		mNLTopbar.setTopbarVisibility(View.GONE);
	}
}
