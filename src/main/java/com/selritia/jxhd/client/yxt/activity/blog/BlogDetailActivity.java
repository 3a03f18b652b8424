/*
 * Shows blog articles one per page in a swipeable pager. The pages come from the serializable page
 * data that the list screen passes under "list", and the list type comes under "type". The adapter
 * makes a DetailFragment for each page, and each fragment reads its article from the activity's
 * shared mPageData on a worker thread. The fragment builds an HTML page from the article and
 * passes it through a Handler that loads it into the web view. refreshView stores the current
 * article's id and marks it read, and the topbar "评论" button opens BlogLeaveWordActivity with that
 * id.
 */
package com.selritia.jxhd.client.yxt.activity.blog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.blog.BlogArticle;
import com.selritia.jxhd.client.yxt.service.BlogService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.NLWebViewDetail;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

/**
 * 日志详情 <br/>
 */
public class BlogDetailActivity extends BaseFragmentActivity implements
		NLTopbar.OnSubmitListener, PageDataSerializable.LoadMordDataListener {
	private int type;
	private ViewPager viewPager;
	BlogService service = new BlogService();
	/**
	 * Only refreshView sets this, so TbSubmit passes 0 until refreshView has run.
	 */
	private long id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initViewPageAdapter();
	}

	private void initView() {
		setContentView(R.layout.blog_detail);
		mNLTopbar.setSubmitListener("评论",this);
	}

	PageDataSerializable mPageData;

	private void initViewPageAdapter() {
		Bundle bundle = getIntent().getExtras();
		// The type keeps the meaning used by BlogListActivity: 1 is the personal list and 2 is the
		// class list. loadMordData passes it back to the service.
		type = bundle.getInt("type");
		mPageData = (PageDataSerializable) bundle.getSerializable("list");
		// The page data gets this activity, which implements LoadMordDataListener, so further
		// pages come from loadMordData.
		mPageData.setActivity(this);
		viewPager = (ViewPager) findViewById(R.id.pager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(this, viewPager,
				mPageData.recordCount);
		mViewPagerAdapter = adapter;
	}

	public static class DetailFragment extends NLDetailFragment {

		BlogDetailActivity context;

		/**
		 * This constructor lets the framework recreate the fragment. context is then null, which
		 * is why initData falls back to getActivity().
		 */
		public DetailFragment() {
			super();
		}

		public DetailFragment(BlogDetailActivity context) {
			super();
			this.context = context;
		}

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

		NLWebViewDetail mNLWebViewDetail;
		BlogArticle item = null;
		// 加载html数据
		@Override
		protected void initData() {
			if (context == null) {
				context = (BlogDetailActivity) getActivity();
			}
			new Thread(new Runnable() {
				public void run() {
					// The article is read from the activity's shared page data at this fragment's
					// position. This happens off the UI thread, and only the finished HTML crosses
					// back.
					item = (BlogArticle) context.mPageData.get(position);
					// Title, author and time are escaped through htmlText, so a title "A<B" shows
					// as "A&lt;B". Content is inserted unescaped, so its own markup is rendered.
					String html = "<html><head></head><body><h3>"
							+ htmlText(item.getTitle())
							+ "</h3><div style=\"foat:left;color:#AAA;\">"
							+ htmlText(item.getAdderName()) + "&nbsp;&nbsp;&nbsp;&nbsp"
							+ htmlText(item.getAddTime())
							+ "</div><div>&nbsp;</div><hr/><div style=\"text-indent:2em;\">"
							+ item.getContent() + "</div></body></html>";
					Message m = updateHandler.obtainMessage();
					m.obj = html;
					updateHandler.sendMessage(m);
				}
			}).start();
		}

		/**
		 * String.valueOf turns a null field into the text "null" before escaping, so a missing
		 * value never throws here.
		 */
		private static String htmlText(Object value) {
			return TextUtils.htmlEncode(String.valueOf(value));
		}

		/**
		 * A Handler built with no Looper argument binds to the thread that constructs the
		 * fragment, so handleMessage touches the web view on that thread and not on the worker
		 * thread.
		 */
		Handler updateHandler = new Handler() {
			public void handleMessage(Message message) {
				String html = (String) message.obj;
				mNLWebViewDetail.loadDataWithBaseURL(html);
			}
		};
	}

	private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter {
		public ViewPagerAdapter(BaseFragmentActivity mBaseFragmentActivity,
				ViewPager mViewPager, int mSize) {
			super(mBaseFragmentActivity, mViewPager, mPageData);
		}

		@Override
		public void refreshView() {
			// The page on screen decides which article becomes the comment target.
			int position = viewPager.getCurrentItem();
			BlogArticle item = (BlogArticle) mPageData.get(position);
			// id is saved here so that TbSubmit opens comments for the article currently shown.
			id = item.getArticleId();
			Tools.setRead(id, new TextView[] {});
		}

		@Override
		public Fragment getFragment() {
			// Every page gets a new fragment bound to this activity, so each one reads the same
			// mPageData.
			return new DetailFragment(BlogDetailActivity.this);
		}
	}

	@Override
	public PageData loadMordData(int pageSize, int pageNum) {
		// The same type as the list screen keeps later pages consistent with the pages already
		// shown.
		return service.getList(pageSize, pageNum, type);
	}

	@Override
	public void TbSubmit() {
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);
		Utils.startActivity(this, BlogLeaveWordActivity.class, bundle);
	}
}
