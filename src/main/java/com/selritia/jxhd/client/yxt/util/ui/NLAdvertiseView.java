/*
 * Shows a rotating advertisement carousel with dot indicators. showAdvertises asks the adapter for
 * data on a worker thread, then posts to updateHandler, which builds one image page per item and
 * the dots on the UI thread and then starts the auto-advance loop. The loop thread wakes
 * periodically and messages advertiseHandler, which moves the pager forward one page and wraps at
 * the end. Touches, pause/restart and window attach/detach toggle the shared isRun flag and stop
 * or recreate the loop thread. Page scrolling is slowed by swapping in a fixed-duration scroller,
 * and pages animate with an accordion transform.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.system.Advertise;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;
import com.nineoldandroids.view.ViewHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 学校公告控件
 */
public class NLAdvertiseView extends LinearLayout {
	
	/**
	 * getData is called off the UI thread, so it may block; onClick is called from an image's
	 * click listener on the UI thread.
	 */
	public interface AdverticeAdapter {
		ArrayList<Advertise> getData();
		
		void onClick(Advertise advertice);
	}
	
	/**
	 * Only inflates the layout into this view; the pager, dots and frame are looked up once data
	 * has arrived.
	 */
	public NLAdvertiseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.nl_advetise_view, this, true);
	}
	
	/** 点状指示 */
	private ArrayList<View> dots;
	/** 公告个数 */
	private int advertiseCount = 0;
	/** 点状索引 */
	private int oldPosition = 0;
	/** 是否循环 */
	private boolean isRun = true;
	
	/** 数据提供 */
	private AdverticeAdapter adapter;
	
	/** 公告视图 */
	private FrameLayout flAdvertise;
	private LinearLayout llAdvertiseDot;
	private ViewPager viewPager;
	
	/**
	 * This is the adapter's own list, which is grown to four entries when it holds two;
	 * advertiseCount keeps the real count.
	 */
	private ArrayList<Advertise> advertises;
	private ArrayList<View> advertiseListViews;
	
	private ViewPagerAdapter vpa;
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Passed to Tools.setVisibleByMove when a hidden advertisement frame is revealed.
	 */
	private View nextBrotherView;
	
	/** 循环线程 */
	private Thread loopThread;
	
	/**
	 * 载入公告视图
	 */
	public void showAdvertises(AdverticeAdapter adapter, final View nextBrotherView) {
		this.adapter = adapter;
		this.nextBrotherView = nextBrotherView;
		
		// Results return through updateHandler: message 1 builds the pager, and message 2 (null or
		// empty list) hides this whole view.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					advertises = NLAdvertiseView.this.adapter.getData();
					if (advertises != null && advertises.size() > 0) {
						advertiseCount = advertises.size();
						// 公告是两条时各复制一份
						if (advertises.size() == 2) {
							// Two items become four pages, for example A B A' B'. advertiseCount
							// stays 2, so dots and positions still use the real count.
							advertises.add(advertises.get(0).clone());
							advertises.add(advertises.get(1).clone());
						}
						
						updateHandler.sendEmptyMessage(1);
					} else {
						updateHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					// On an exception no message is sent, so the pager is never built and the
					// loading bar stays visible.
					Tools.printStackTrace(context, e);
				}
			}
		}).start();
	}
	
	/**
	 * 初始化公告视图.
	 */
	private void initAdvertiseViewPager() {
		
		flAdvertise = (FrameLayout) findViewById(R.id.fl_advertise);
		llAdvertiseDot = (LinearLayout) findViewById(R.id.ll_advertice_dot);
		
		viewPager = (ViewPager) findViewById(R.id.vp_advertise);
		
		((NLViewPager) viewPager).mParnetViewPager = mParnetViewPager;
		viewPager.setPageTransformer(true, new AccordionTransformer());
		
		advertiseListViews = new ArrayList<View>();
		
		// 添加点状指示
		dots = new ArrayList<View>();
		
		// 添加公告
		for (int i = 0; i < advertises.size(); i++) {
			// Copied into a final local so each listener reports its own item, clones included.
			final int index = i;
			// 1.加载公告
			final ImageView image = new ImageView(context);
			AsyncImageLoader.loadDrawable(image, advertises.get(index).imageUrl);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapter != null) {
						adapter.onClick(advertises.get(index));
					}
				}
			});
			
			advertiseListViews.add(image);
		}
		
		// Dots appear only for more than one real item. The first dot comes from the layout, and
		// count-1 more are inflated. For example, a count of 3 gives v_dot0 plus two 5dp dots,
		// each with a 10dp left margin.
		if (advertiseCount > 1) {
			llAdvertiseDot.setVisibility(View.VISIBLE);
			
			// 2.添加点状指示器
			dots = new ArrayList<View>();
			dots.add(findViewById(R.id.v_dot0));
			for (int i = 0; i < advertiseCount - 1; i++) {
				View dot = inflater.inflate(R.layout.panel_advertise_dot, null);
				dots.add(dot);
				
				LayoutParams layoutParams = new LayoutParams(Tools.dip2px(5), Tools.dip2px(5));
				layoutParams.leftMargin = Tools.dip2px(10);
				llAdvertiseDot.addView(dot, layoutParams);
			}
		}
		
		vpa = new ViewPagerAdapter(advertiseListViews, viewPager);
		
		// Needs viewPager assigned above, because the reflective swap targets that instance.
		setViewPagerScrollSpeed();
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int selectedPosition) {
				// The page index is reduced first by the page count, then by the real count. With
				// two items shown as four pages, page 3 gives dot 3 % 2 = 1. The previous dot is
				// reset before the new one is highlighted.
				int position = selectedPosition % advertiseListViews.size();
				vpa.setCureentRadioButtontIndex(position);
				position = position % advertiseCount;
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				oldPosition = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		vpa.setFirstViewPage(true);
		
		// A frame that was GONE is revealed through the sibling-aware move when a sibling was
		// given; otherwise it is simply made visible. In both cases the loading bar is hidden
		// afterwards.
		if (nextBrotherView != null && flAdvertise.getVisibility() == View.GONE) {
			Tools.setVisibleByMove(flAdvertise, nextBrotherView);
		} else {
			Tools.setVisible(flAdvertise);
		}
		
		Tools.setGone(findViewById(R.id.ll_loading_progressbar));
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 不是一个View的情况不用处理
		if (advertiseCount > 1) {
			// A finger down stops rotation and drops queued advance messages so the pager does not
			// jump under the user. Up or cancel re-enables rotation. The event always continues to
			// super.
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isRun = false;
					advertiseHandler.removeCallbacksAndMessages(null);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					isRun = true;
					advertiseHandler.removeCallbacksAndMessages(null);
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The handler binds to the thread that constructs the view, so the worker's messages run
	 * there.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == (1)) {
				try {
					initAdvertiseViewPager();
					initLoopThread();
				} catch (Exception e) {
					Tools.printStackTrace(context, e);
				}
			} else if (msg.what == 2) {
				// 没有公告时隐藏视图
				setVisibility(View.GONE);
			}
		};
	};
	
	private void initLoopThread() {
		// 选择图片线程
		if (loopThread != null) {
			loopThread.interrupt();
			loopThread = null;
		}
		if (advertiseCount >= 2) {
			loopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The first advance comes after about 8 seconds (3 + 5), then about every
						// 5 seconds. While paused, the loop still wakes but only clears queued
						// messages.
						Thread.sleep(3000);
						while (true) {
							Thread.sleep(5000);
							if (isRun) {
								advertiseHandler.sendEmptyMessage(0);
							} else {
								advertiseHandler.removeCallbacksAndMessages(null);
							}
						}
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						Log.e("PanelActivity", e.getMessage(), e);
					}
				}
			});
			loopThread.start();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A non-null vpa means the pager was built; this restarts the loop that detaching stopped.
		if (vpa != null && loopThread == null) {
			initLoopThread();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (loopThread != null) {
			loopThread.interrupt();
			loopThread = null;
		}
		// Clears pending ticks so nothing advances the pager after detach.
		advertiseHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * 暂停循环. 
	 */
	public void pause() {
		// Has an effect only when there is something to rotate.
		if (advertiseCount >= 2) {
			isRun = false;
			advertiseHandler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * 重新开始循环.
	 */
	public void restart() {
		if (advertiseCount >= 2) {
			// Only sets the flag; the next advance waits for the loop's next wake, up to about 5
			// seconds later.
			isRun = true;
		}
	}
	
	/** 父视图 */
	public ViewPager mParnetViewPager;
	
	private Handler advertiseHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// isRun is checked again because a tick may have been queued before a touch or pause.
			// The target wraps: with 4 pages, index 3 goes to 0.
			if (msg.what == 0 && isRun) {
				vpa.setViewPagesetCurrentItem((vpa.cureentRadioButtontIndex + 1) % advertiseListViews.size());
			}
		}
	};
	
	/**
	 * 修改ViewPager滚动速度.
	 */
	public void setViewPagerScrollSpeed() {
		try {
			// Replaces ViewPager's private mScroller field by reflection; if lookup or assignment
			// throws, the error is logged and the default scroller stays.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
			mScroller.set(viewPager, scroller);
		} catch (Exception e) {
			
			Tools.printStackTrace("NLAdvertiseView", e);
		}
	}
	
	private class FixedSpeedScroller extends Scroller {
		
		private int mDuration = 2000; // Scroller滚动时间默认250，即0.25秒
		/**
		 * Read once at construction; a scroll distance of at least this width is treated as a full
		 * page turn.
		 */
		private int mScreenWidth = ApplicationUtils.getScreenWidth();
		
		public FixedSpeedScroller(Context context) {
			super(context);
		}
		
		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}
		
		public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
			super(context, interpolator);
		}
		
		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// Full-page scrolls use the fixed duration instead of the received one
			if (dx >= mScreenWidth) {
				super.startScroll(startX, startY, dx, dy, mDuration);
			} else {
				super.startScroll(startX, startY, dx, dy, duration);
			}
		}
		
		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Same rule for the four-argument form; shorter scrolls keep Scroller's default
			// duration.
			if (dx >= mScreenWidth) {
				super.startScroll(startX, startY, dx, dy, mDuration);
			} else {
				super.startScroll(startX, startY, dx, dy);
			}
		}
	}
	
	/**
	 * 肘形翻页动画
	 */
	private static class AccordionTransformer implements ViewPager.PageTransformer {
		
		@Override
		public void transformPage(View view, float position) {
			// Position -1 is fully left, 0 is centred and 1 is fully right. The left page shrinks
			// toward its right edge (at -0.25 its scale is 0.75), and the right page grows from
			// its left edge (at 0.25 its scale is 0.75). Pages beyond that range reset to full
			// width.
			if (position < -1) {
				ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5f);
				ViewHelper.setPivotY(view, view.getMeasuredHeight() * 0.5f);
				ViewHelper.setScaleX(view, 1);
			} else if (position <= 0) {
				ViewHelper.setPivotX(view, view.getMeasuredWidth());
				ViewHelper.setPivotY(view, 0);
				ViewHelper.setScaleX(view, 1 + position);
			} else if (position <= 1) {
				ViewHelper.setPivotX(view, 0);
				ViewHelper.setPivotY(view, 0);
				ViewHelper.setScaleX(view, 1 - position);
			} else {
				ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5f);
				ViewHelper.setPivotY(view, view.getMeasuredHeight() * 0.5f);
				ViewHelper.setScaleX(view, 1);
			}
		}
	}
}
