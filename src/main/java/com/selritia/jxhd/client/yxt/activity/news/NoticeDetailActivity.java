/*
 * Pages through notice details in a ViewPager, one NoticeDetailFragment per entry of the
 * PageDataSerializable passed as extra "list". Each fragment reads its notice on a worker thread,
 * filling in missing fields from NoticeService, then shows it in a WebView on the main thread. The
 * adapter's refreshView stores the current page's notice in the shared notice field and marks it
 * read, and onClick uses that field for comment and share. Further pages come from loadMordData
 * with the type from extra "type".
 */
package com.selritia.jxhd.client.yxt.activity.news;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.news.Notice;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.NLWebViewDetail;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

public class NoticeDetailActivity extends BaseFragmentActivity implements
		View.OnClickListener, PageDataSerializable.LoadMordDataListener {
	private int type;
	PageDataSerializable mPageData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initViewPageAdapter();
	}

	private void initView() {
		setContentView(R.layout.news_news_fragment);
		mNLTopbar.showMoreBtn(R.layout.notice_more_pop, null);
	}

	private ViewPager viewPager;

	private void initViewPageAdapter() {
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type");
		mPageData = (PageDataSerializable) bundle.getSerializable("list");
		mPageData.setActivity(this);
		viewPager = (ViewPager) findViewById(R.id.pager);
		mViewPagerAdapter = new ViewPagerAdapter(this, viewPager,
				mPageData.recordCount);
	}

	private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter {
		public ViewPagerAdapter(BaseFragmentActivity mBaseFragmentActivity,
				ViewPager mViewPager, int mSize) {
			super(mBaseFragmentActivity, mViewPager, mPageData);
		}

		@Override
		public void refreshView() {
			// The notice at the current item becomes the one onClick comments on or shares, and is
			// marked read by its id.
			int position = viewPager.getCurrentItem();
			notice = (Notice) mPageData.get(position);
			Tools.setRead(notice.getId());
		}

		@Override
		public Fragment getFragment() {
			return new NoticeDetailFragment(NoticeDetailActivity.this);
		}

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.rl_comment) {
			Bundle bundle = new Bundle();
			// The comment screen reads this id under the key "id", with a default of 0.
			bundle.putLong("id", notice.getId());
			Utils.startActivity(this, NoticeCommentActity.class, bundle);
		} else if (view.getId() == R.id.rl_share) {
			initNLShareUtil();
			StringBuffer mContent = new StringBuffer();
			// Share text is the title in 【】 followed by the summary, or the content with HTML tags
			// removed when the summary is empty; e.g. title A with summary B gives 【A】B.
			mContent.append("【").append(notice.getTitle()).append("】");
			if (!TextUtils.isEmpty(notice.summary)) {
				mContent.append(notice.summary);
			} else {
				mContent.append(Tools.delHTMLTag(notice.getContent()));
			}
			if (TextUtils.isEmpty(mContent)) {
				ApplicationUtils.toastMakeTextLong("内容为空，分享失败");
			} else {
				mNLShareUtil.openShare(mContent.toString());
			}
		}
	}

	private Notice notice;

	public static class NoticeDetailFragment extends NLDetailFragment {

		/**
		 * Used by the adapter so the fragment can reach the activity's page data and service
		 * directly.
		 */
		public NoticeDetailFragment(NoticeDetailActivity mNoticeDetailActivity) {
			this.mNoticeDetailActivity = mNoticeDetailActivity;
		}

		/**
		 * Android recreates fragments through this no-argument constructor, leaving
		 * mNoticeDetailActivity null until initData takes it from getActivity().
		 */
		public NoticeDetailFragment() {
		}

		NoticeDetailActivity mNoticeDetailActivity;
		NLWebViewDetail mNLWebViewDetail;

		@Override
		protected int getFragmentLayoutResource() {
			return R.layout.layout_nl_webview;
		}

		@Override
		protected void initView() {
			mNLWebViewDetail = (NLWebViewDetail) findViewByIdFromFragment(R.id.nl_webview_detail);
			WebView mWebView = mNLWebViewDetail.getWebView();
			ProgressBar mloadingProgress = (ProgressBar) findViewByIdFromFragment(R.id.loading_progress);
			Tools.addProgressChangedListener(mWebView, mloadingProgress);
		}

		Notice item = null;
		@Override
		protected void initData() {
			final int position = getPosition();
			if (mNoticeDetailActivity == null)
				mNoticeDetailActivity = (NoticeDetailActivity) getActivity();
			// The lookup and service.load run on a new thread; the result, possibly null, is
			// handed to updateHandler, which touches the views.
			new Thread(new Runnable() {
				@Override
				public void run() {
					item = (Notice) mNoticeDetailActivity.mPageData
							.get(position);
					// Opened from a message, the notice holds only its id: the rest is fetched.
					if (item != null && TextUtils.isEmpty(item.getTitle()))
						mNoticeDetailActivity.service.load(item);
					Message msg = new Message();
					msg.obj = item;
					updateHandler.sendMessage(msg);
				}
			}).start();
		}

		/**
		 * Created on the thread that builds the fragment, so handleMessage runs there. The WebView
		 * is filled only when the notice's id, narrowed to int, equals mHaveLoadId (not -1) and a
		 * listener helper is set; any other case, including a null notice, makes the view reload.
		 */
		Handler updateHandler = new Handler() {
			public void handleMessage(Message message) {
				Notice mNotice = (Notice) message.obj;
				if (mNotice != null
						&& mHaveLoadId != -1
						&& (int) mNotice.getId() == mHaveLoadId
						&& mNLDetailFragmentListenerHelper != null) {
					mNLDetailFragmentListenerHelper.updateWebView(mNLWebViewDetail
								.getWebView(), mNotice);
				} else {
					mNLWebViewDetail.reLoadingData();
				}
			}
		};
	}

	NoticeService service = new NoticeService();

	@Override
	public PageData loadMordData(int pageSize, int pageNum) {
		return service.getList(pageSize, pageNum, type);
	}
}
