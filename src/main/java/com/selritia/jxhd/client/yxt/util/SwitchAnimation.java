/*
 * Builds an entrance animation for a GridView's children and hands it to a
 * LayoutAnimationController. Each cell scales up from 30% around its centre while fading in, one
 * cell after another. bindAnimationForChild is the only entry point, and createAnimation builds
 * the per-child animation set for the requested type.
 */
package com.selritia.jxhd.client.yxt.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;

/**
 * 面板切换时宫格子项的进场动画：子项依次由小放大、由透明到不透明
 */
public class SwitchAnimation {

	/** 单个子项的动画时长 */
	private static final long DURATION = 300;
	/** 相邻子项开始时间的间隔，占单项时长的比例 */
	private static final float DELAY = 0.15f;

	public enum AnimationType {
		/** 从中心放大 */
		SCALE
	}

	public SwitchAnimation() {
	}

	/**
	 * 给宫格的子项设置进场动画，并在下一次布局时播放
	 */
	public void bindAnimationForChild(GridView gridView, AnimationType type) {
		if (gridView == null || type == null) {
			return;
		}
		// DELAY is a fraction of the child duration: 0.15 × 300 ms means each child starts 45 ms
		// after the previous one.
		LayoutAnimationController controller = new LayoutAnimationController(createAnimation(type), DELAY);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		gridView.setLayoutAnimation(controller);
		// scheduleLayoutAnimation only arms the animation; requestLayout forces the layout pass
		// that actually plays it.
		gridView.scheduleLayoutAnimation();
		gridView.requestLayout();
	}

	private Animation createAnimation(AnimationType type) {
		// Passing true makes the scale and alpha parts share the set's decelerate interpolator.
		AnimationSet set = new AnimationSet(true);
		switch (type) {
		case SCALE:
		default:
			set.addAnimation(new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			set.addAnimation(new AlphaAnimation(0f, 1f));
			break;
		}
		set.setDuration(DURATION);
		set.setInterpolator(new DecelerateInterpolator());
		return set;
	}
}
