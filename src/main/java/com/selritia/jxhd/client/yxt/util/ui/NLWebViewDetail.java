/*
 * Shows an article: a title, optional author and time rows, an optional publishing-organization
 * row, a progress bar and an embedded NLWebView. Callers push header text through the setters, and
 * content through loadUrl or loadDataWithBaseURL, both handed straight to the web view.
 * reLoadingData shows the progress bar and setTitle hides it, so the title arriving marks loading
 * as finished.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selritia.jxhd.ykt.R;

public class NLWebViewDetail extends LinearLayout {
	
	private NLWebView mNLWebView;
	private LinearLayout llSubTitle ;
	private LinearLayout llDept ;
	private TextView vtTitle ;
	private TextView tvTime ;
	private TextView tvLeftTime ;
	private TextView tvAuthor ;
	private TextView tvLeftAuthor ;
	private TextView tvPublishOrg ;
	private ProgressBar mProgressBar;
	
	

	public NLWebViewDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		View mNLWebViewDetail = LayoutInflater.from(context).inflate(R.layout.nl_webview_detail, this, true);
		mNLWebView = (NLWebView)mNLWebViewDetail.findViewById(R.id.nl_webview);
		llSubTitle = (LinearLayout)mNLWebViewDetail.findViewById(R.id.ll_sub_title);
		llDept = (LinearLayout)mNLWebViewDetail.findViewById(R.id.ll_dept);
		vtTitle = (TextView)mNLWebViewDetail.findViewById(R.id.tv_title);
		tvTime = (TextView)mNLWebViewDetail.findViewById(R.id.tv_time);
		tvLeftTime = (TextView)mNLWebViewDetail.findViewById(R.id.tv_left_time);
		tvAuthor = (TextView)mNLWebViewDetail.findViewById(R.id.tv_author);
		tvLeftAuthor = (TextView)mNLWebViewDetail.findViewById(R.id.tv_left_author);
		tvPublishOrg = (TextView)mNLWebViewDetail.findViewById(R.id.tv_publish_org);
		mProgressBar = (ProgressBar)mNLWebViewDetail.findViewById(R.id.progressbar);
	}
	
	public NLWebView getWebView(){
		return mNLWebView;
	}
	
	public void setTitle(CharSequence text){
		mProgressBar.setVisibility(View.GONE);
		vtTitle.setText(text);
	}
	
	/**
	 * Either this or setTime makes the shared sub-title row visible, each together with its own
	 * label.
	 */
	public void setAuthor(CharSequence text){
		llSubTitle.setVisibility(View.VISIBLE);
		tvLeftAuthor.setVisibility(View.VISIBLE);
		tvAuthor.setVisibility(View.VISIBLE);
		tvAuthor.setText(text);
	}
	
	public void setTime(CharSequence text){
		llSubTitle.setVisibility(View.VISIBLE);
		tvLeftTime.setVisibility(View.VISIBLE);
		tvTime.setVisibility(View.VISIBLE);
		tvTime.setText(text);
	}
	
	public void setPublishOrg(CharSequence text){
		// Empty or null text leaves the organization row as the layout set it.
		if(!TextUtils.isEmpty(text)){
			llDept.setVisibility(View.VISIBLE);
			tvPublishOrg.setText(text);
		}
	}

	public void loadDataWithBaseURL(String data) {
		mNLWebView.loadDataWithBaseURL(data);
	}

	public void loadUrl(String url) {
		mNLWebView.loadUrl(url);
	}

	/** 重新加载：显示进度条，页面重新载入 */
	public void reLoadingData() {
		// The bar stays up until the next setTitle call hides it.
		mProgressBar.setVisibility(View.VISIBLE);
		mNLWebView.reload();
	}
	
}
