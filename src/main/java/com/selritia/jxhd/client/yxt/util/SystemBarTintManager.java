/*
 * Colours the area behind a translucent status bar by adding a View to the window's decor view,
 * pinned to the top and sized to the system status bar height. The constructor decides once
 * whether tinting can work and adds the view hidden. setStatusBarTintEnabled shows the view only
 * if that check passed, and setStatusBarTintResource sets its background.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 透明状态栏（WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS，Android 4.4 起）时的状态栏着色：
 * 在窗口 DecorView 顶部放一个与状态栏等高的 View，显示指定的颜色或图片。
 * 须在窗口加上透明状态栏标志之后构造；没有该标志时着色不生效（View 保持隐藏）。
 */
public class SystemBarTintManager {

	private final View mStatusBarTintView;
	private final boolean mStatusBarAvailable;

	public SystemBarTintManager(Activity activity) {
		Window window = activity.getWindow();
		ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
		// Read once here: adding the translucent flag after construction does not make tinting
		// available.
		mStatusBarAvailable = Build.VERSION.SDK_INT >= 19
				&& (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;

		mStatusBarTintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity.getResources()));
		params.gravity = Gravity.TOP;
		mStatusBarTintView.setLayoutParams(params);
		mStatusBarTintView.setVisibility(View.GONE);
		// The decor view is a FrameLayout, so the TOP gravity in the layout params pins the view
		// to the top edge.
		decorViewGroup.addView(mStatusBarTintView);
	}

	/**
	 * 是否显示状态栏着色
	 */
	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(mStatusBarAvailable && enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * 状态栏着色使用的资源（颜色或 drawable）
	 */
	public void setStatusBarTintResource(int res) {
		mStatusBarTintView.setBackgroundResource(res);
	}

	private static int getStatusBarHeight(Resources res) {
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		// Uses the platform's own status_bar_height dimension; if it cannot be found the view gets
		// height 0 and shows nothing.
		return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
	}
}
