/*
 * Wraps HTML fragments into a full page whose viewport and CSS keep images and tables within the
 * screen width. It then loads them with the global server path as the base URL, so relative links
 * resolve against that path.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selritia.jxhd.client.yxt.activity.app.Global;

/**
 * 显示文章正文（HTML片段）的WebView：图片按屏幕宽度缩放，相对地址按服务器地址解析。
 */
public class NLWebView extends WebView
{
	/** 图片和表格不超过屏幕宽度 */
	private static final String HEAD = "<html><head>"
			+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
			+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
			+ "<style>img{max-width:100%;height:auto;}table{max-width:100%;}"
			+ "body{word-wrap:break-word;}</style></head><body>";

	private static final String FOOT = "</body></html>";

	public NLWebView(Context context)
	{
		super(context);
		init();
	}

	public NLWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init()
	{
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setSupportZoom(true);
		// A plain WebViewClient makes links load inside this view instead of being handed to
		// another app.
		setWebViewClient(new WebViewClient());
	}

	/**
	 * 显示HTML内容；不是完整页面时加上页头，使图片适应宽度
	 */
	public void loadDataWithBaseURL(String data)
	{
		String html = data == null ? "" : data;
		// Input that already starts with an html tag is loaded as it is; the test ignores case and
		// leading spaces. Null becomes an empty page.
		if (!html.trim().toLowerCase().startsWith("<html"))
		{
			html = HEAD + html + FOOT;
		}
		String baseUrl = TextUtils.isEmpty(Global.WebServerPath) ? null : Global.WebServerPath;
		loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
	}
}
