/*
 * Base class for one detail page. Subclasses supply the layout, initView() and initData(), and
 * this class wraps the layout in a FrameLayout so that an error overlay can cover it. The adapter
 * sets the position and the shared paged data before the view is created. onViewCreated then finds
 * the item, on a background thread if it is not yet in the list, and hands control to initData()
 * on the main thread. Items are rendered into a WebView by a helper that reads their getters
 * reflectively: the activity when it implements NLDetailFragmentListenerHelper, and
 * HtmlWebViewHelper otherwise.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 详情页（ViewPageFragmentStatePageAdapter 的一页）的基类。
 * <p>
 * 创建视图时先 initView()；该页的数据项（PageDataSerializable.get(position)）已在内存中时直接 initData()，
 * 否则在后台线程加载该项后再 initData()，加载失败则显示“点击重新加载”。
 * 加载后的数据项的编号放在 id / mHaveLoadId 中。
 */
public abstract class NLDetailFragment extends Fragment
{
	private static final String TAG = "NLDetailFragment";

	private static final String ARG_POSITION = "position";

	/** 该页在ViewPager中的位置 */
	protected int position;

	/** 该页数据项的编号（数据项的 getId() 或 id 字段），未知时为 -1 */
	protected long id = -1;

	/** 已加载的数据项编号，-1 表示尚未加载 */
	protected int mHaveLoadId = -1;

	/** 把已加载的数据项显示到WebView中 */
	protected NLDetailFragmentListenerHelper mNLDetailFragmentListenerHelper;

	/** 该页的根视图 */
	public View frament;

	/** 该页布局（frament 中的第一个子视图） */
	private View contentView;

	/** 出错时显示的重新加载视图 */
	private TextView errorView;

	private boolean isError = false;

	private PageDataSerializable mPageData;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 把数据项显示到WebView中
	 */
	public interface NLDetailFragmentListenerHelper
	{
		void updateWebView(WebView webView, Object item);
	}

	public NLDetailFragment()
	{
		super();
		// This is the default helper; onCreate replaces it with the activity when the activity
		// implements the interface.
		mNLDetailFragmentListenerHelper = new HtmlWebViewHelper();
	}

	/** 该页的布局 */
	protected abstract int getFragmentLayoutResource();

	/** 查找视图 */
	protected abstract void initView();

	/** 加载数据 */
	protected abstract void initData();

	public int getPosition()
	{
		return position;
	}

	/**
	 * 由ViewPageFragmentStatePageAdapter在创建页面时设置
	 */
	public void setPosition(int position)
	{
		this.position = position;
		if (!isAdded())
		{
			// Arguments are written only while the fragment is not yet added. Keeping the position
			// there lets onCreate restore it when the system recreates the fragment without
			// calling setPosition again.
			Bundle args = getArguments() == null ? new Bundle() : getArguments();
			args.putInt(ARG_POSITION, position);
			setArguments(args);
		}
	}

	/**
	 * 由ViewPageFragmentStatePageAdapter设置：该页数据所在的分页数据
	 */
	public void setPageData(PageDataSerializable pageData)
	{
		this.mPageData = pageData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			position = getArguments().getInt(ARG_POSITION, position);
		}
		if (getActivity() instanceof NLDetailFragmentListenerHelper)
		{
			mNLDetailFragmentListenerHelper = (NLDetailFragmentListenerHelper) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout root = new FrameLayout(inflater.getContext());
		// The page layout is inflated without attaching and added as the first child of a
		// FrameLayout, so an error view added later stacks on top of it.
		contentView = inflater.inflate(getFragmentLayoutResource(), root, false);
		root.addView(contentView);
		frament = root;
		// A new view hierarchy has no overlay yet, so the error state and any error view from an
		// earlier hierarchy are dropped.
		isError = false;
		errorView = null;
		initView();
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		loadItemAndInitData();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clearing frament tells pending background results that the view is gone, so they skip
		// initData().
		frament = null;
		contentView = null;
		errorView = null;
	}

	/**
	 * 保证该页的数据项在内存中，然后 initData()
	 */
	private void loadItemAndInitData()
	{
		// Without paged data there is nothing to look up, so initData() runs at once and id stays
		// unchanged.
		if (mPageData == null)
		{
			initData();
			return;
		}
		// Items already in the list are used synchronously: with 10 loaded items, position 3 is
		// read directly, while position 10 or beyond needs a load.
		if (position < getListSize(mPageData))
		{
			setLoadedItem(getItem(mPageData, position));
			initData();
			return;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Object item = null;
				try
				{
					// Pages share one PageDataSerializable, so locking on it makes their get()
					// calls run one at a time.
					synchronized (mPageData)
					{
						item = mPageData.get(position);
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "load item " + position, e);
				}
				final Object loaded = item;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The result is delivered on the main thread; if the view was destroyed in
						// the meantime, it is dropped.
						if (frament == null)
						{
							return;
						}
						if (loaded == null)
						{
							// A null item, whether get() returned null or threw, shows the error
							// overlay, and tapping it repeats the whole lookup rather than only
							// initData().
							doErrorReload(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									loadItemAndInitData();
								}
							});
						}
						else
						{
							setLoadedItem(loaded);
							initData();
						}
					}
				});
			}
		}).start();
	}

	private void setLoadedItem(Object item)
	{
		long itemId = getItemId(item);
		// id and mHaveLoadId are overwritten only when the item has a numeric id, so an item
		// without one leaves the previous values in place.
		if (itemId != -1)
		{
			id = itemId;
			mHaveLoadId = (int) itemId;
		}
	}

	/**
	 * 根视图中查找
	 */
	public View findViewByIdFromFragment(int viewId)
	{
		return frament == null ? null : frament.findViewById(viewId);
	}

	/**
	 * 显示“点击重新加载”，点击后重新 initData()。可以在任意线程调用。
	 */
	public void doErrorReload()
	{
		doErrorReload(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				initData();
			}
		});
	}

	/**
	 * 显示“点击重新加载”，点击后执行 listener。可以在任意线程调用。
	 */
	public void doErrorReload(final View.OnClickListener listener)
	{
		// isError is set at once on the calling thread, while the view work is posted to the main
		// thread when the call comes from another thread.
		isError = true;
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showErrorView(listener);
				}
			});
		}
		else
		{
			showErrorView(listener);
		}
	}

	private void showErrorView(final View.OnClickListener listener)
	{
		// frament is null before onCreateView and after onDestroyView, so no overlay is shown at
		// those times.
		if (!(frament instanceof FrameLayout))
		{
			return;
		}
		// The error view is created once per view hierarchy and reused on later failures; only its
		// click listener is replaced.
		if (errorView == null)
		{
			errorView = new TextView(frament.getContext());
			errorView.setText("网络不给力，点击重新加载");
			errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			errorView.setTextColor(Color.GRAY);
			errorView.setGravity(Gravity.CENTER);
			errorView.setBackgroundColor(Color.WHITE);
			((FrameLayout) frament).addView(errorView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		errorView.setVisibility(View.VISIBLE);
		if (contentView != null)
		{
			// INVISIBLE rather than GONE keeps the content's layout in place under the overlay.
			contentView.setVisibility(View.INVISIBLE);
		}
		errorView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				isError = false;
				errorView.setVisibility(View.GONE);
				// The overlay removes its own listener before running the retry, so the retry can
				// show it again with a fresh listener.
				errorView.setOnClickListener(null);
				if (contentView != null)
				{
					contentView.setVisibility(View.VISIBLE);
				}
				if (listener != null)
				{
					listener.onClick(v);
				}
			}
		});
	}

	/**
	 * 是否正显示出错视图
	 */
	public boolean isError()
	{
		return isError;
	}

	static int getListSize(PageDataSerializable pageData)
	{
		// Only items already held in list are counted; a null list counts as empty.
		return pageData == null || pageData.list == null ? 0 : pageData.list.size();
	}

	private static Object getItem(PageDataSerializable pageData, int position)
	{
		try
		{
			// An index outside the list, or a null list, yields null instead of throwing.
			return pageData.list.get(position);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * 数据项的编号：getId() 或 id 字段，没有时为 -1
	 */
	static long getItemId(Object item)
	{
		if (item == null)
		{
			return -1;
		}
		try
		{
			// getMethod finds only public methods, including inherited ones. A getId returning the
			// Integer 42 gives 42, while a non-numeric return falls through to the field lookup.
			Method method = item.getClass().getMethod("getId");
			Object value = method.invoke(item);
			if (value instanceof Number)
			{
				return ((Number) value).longValue();
			}
		}
		catch (Exception e)
		{
			// 没有getId()，再找id字段
		}
		try
		{
			// getField likewise sees only public fields; anything missing or non-numeric ends in
			// -1.
			Field field = item.getClass().getField("id");
			Object value = field.get(item);
			if (value instanceof Number)
			{
				return ((Number) value).longValue();
			}
		}
		catch (Exception e)
		{
			// 没有编号
		}
		return -1;
	}

	private static String getText(Object item, String getter)
	{
		try
		{
			Object value = item.getClass().getMethod(getter).invoke(item);
			// A missing getter, a failing call or a null result all become an empty string, so
			// callers never get null.
			return value == null ? "" : String.valueOf(value);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * 默认的显示：标题 + 正文（getTitle() / getContent()）。WebView 在 NLWebViewDetail 中时，
	 * 标题、作者（getAuthor()）、时间（getTime()）、发布单位（getPublishOrg()）显示在其标题栏，网页只显示正文。
	 */
	public static class HtmlWebViewHelper implements NLDetailFragmentListenerHelper
	{
		@Override
		public void updateWebView(WebView webView, Object item)
		{
			if (webView == null || item == null)
			{
				return;
			}
			String title = getText(item, "getTitle");
			String content = getText(item, "getContent");
			StringBuilder html = new StringBuilder();
			View parent = webView;
			// Walks up the ancestors until it reaches an NLWebViewDetail or a parent that is not a
			// View.
			while (parent.getParent() instanceof View && !(parent instanceof NLWebViewDetail))
			{
				parent = (View) parent.getParent();
			}
			if (parent instanceof NLWebViewDetail)
			{
				NLWebViewDetail detail = (NLWebViewDetail) parent;
				detail.setTitle(title);
				String author = getText(item, "getAuthor");
				if (!TextUtils.isEmpty(author))
				{
					detail.setAuthor(author);
				}
				String time = getText(item, "getTime");
				if (!TextUtils.isEmpty(time))
				{
					detail.setTime(time);
				}
				// Author and time are set only when non-empty, while the publishing organization
				// is always set, even when it is empty.
				detail.setPublishOrg(getText(item, "getPublishOrg"));
			}
			else if (!TextUtils.isEmpty(title))
			{
				html.append("<h3>").append(TextUtils.htmlEncode(title)).append("</h3><hr/>");
			}
			// The content is inserted without escaping, so any markup in it is rendered as HTML.
			html.append("<div>").append(content).append("</div>");
			if (webView instanceof NLWebView)
			{
				((NLWebView) webView).loadDataWithBaseURL(html.toString());
			}
			else
			{
				// A plain WebView loads the markup as UTF-8 text/html with no base URL.
				webView.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
			}
		}
	}
}
