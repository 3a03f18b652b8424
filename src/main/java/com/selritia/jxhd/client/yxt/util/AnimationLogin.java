/*
 * Plays a login-screen intro when the passed bundle's "showAnimition" flag is true and the API
 * level is at least 11. The constructor hides the form, top logo and bottom bar and enlarges the
 * centre logo, and it must run before showAnimation. showAnimation then, once only, shrinks the
 * logo and moves it up to the top logo's spot while the form slides in from below, followed by the
 * bottom bar.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.selritia.jxhd.ykt.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

public class AnimationLogin {
	private View ivLogo;
	private View scMain;
	private View ivLogoTop;
	private View llBottomBar;
	private AnimatorSet mFormInAnimatorSet;
	private AnimatorSet mLogoInAnimatorSet;
	private boolean isShowAnimition;
	private boolean mIsDo;

	/**
	 * 控件可见操作应该在此构造中领先处理好
	 * 
	 * @param activity
	 * @param mBudle
	 *            包含是否显示动画的参数
	 */
	public AnimationLogin(Activity activity, Bundle mBudle) {
		try {
			if (mBudle != null) {
				isShowAnimition = mBudle.getBoolean("showAnimition", false);
			}

			// When animation is off the view fields stay null, and showAnimation's same check
			// keeps them from being used.
			if (!isShowAnimation()) {
				return;
			}
			ivLogo = activity.findViewById(R.id.iv_logo);
			scMain = activity.findViewById(R.id.login_scoll);
			ivLogoTop = activity.findViewById(R.id.iv_top);
			llBottomBar = activity.findViewById(R.id.ll_bottom_bar);

			ivLogo.setVisibility(View.VISIBLE);
			ivLogoTop.setVisibility(View.INVISIBLE);
			scMain.setVisibility(View.INVISIBLE);
			llBottomBar.setVisibility(View.INVISIBLE);

			ViewHelper.setScaleX(ivLogo, 1.5f);
			ViewHelper.setScaleY(ivLogo, 1.5f);

		} catch (Exception e) {
			Tools.printStackTrace("AnimationLogin", e);
		} finally {
			// Runs even if setup threw, so the flag is cleared from the activity's intent in every
			// case.
			activity.getIntent().removeExtra("showAnimition");
		}
	}

	/**
	 * 显示动画
	 */
	public void showAnimation() {
		try {
			if (!isShowAnimation() || mIsDo)
				return;
			playLogoInAnim();
			playFormInAnim();
			// Set only after both sets have started, so if an exception is thrown first, a later
			// call tries again.
			mIsDo = true;
		} catch (Exception e) {
			Tools.printStackTrace("AnimationLogin", e);
		}
	}

	public boolean isShowAnimation() {
		return isShowAnimition && Build.VERSION.SDK_INT >= 11;
	}

	private void playLogoInAnim() {
		// logo的动画
		int[] mLogoPosition = new int[2];
		int[] mLogoTopPosition = new int[2];
		ivLogo.getLocationOnScreen(mLogoPosition); // 注意Y的值是屏幕上的位置，其值会随着动画的执行而变化
		ivLogoTop.getLocationOnScreen(mLogoTopPosition);
		// Example: top logo at y=100 and logo at y=400 give -300; with a top height of 80 the
		// target below becomes -320.
		int mTranslationY = mLogoTopPosition[1] - mLogoPosition[1];

		// 撤销原有的动画
		if (mLogoInAnimatorSet != null && mLogoInAnimatorSet.isRunning()) {
			mLogoInAnimatorSet.cancel();
			mLogoInAnimatorSet = null;
		}
		mLogoInAnimatorSet = new AnimatorSet();
		mLogoInAnimatorSet.playTogether(ObjectAnimator.ofFloat(ivLogo,
				"scaleX", 1.0f), ObjectAnimator.ofFloat(ivLogo, "scaleY", 1.0f),
				// 这里需要减去图标和上一个图标的高度的差值
				ObjectAnimator.ofFloat(ivLogo, "translationY",
						mTranslationY + -0.25f * ivLogoTop.getMeasuredHeight()));
		mLogoInAnimatorSet.setDuration(900);
		mLogoInAnimatorSet.start();
	}

	private void playFormInAnim() {
		// 控件上移归位的动画
		if (mFormInAnimatorSet != null && mFormInAnimatorSet.isRunning()) {
			mFormInAnimatorSet.cancel();
			mFormInAnimatorSet = null;
		}
		ObjectAnimator mScMainAnimation = ObjectAnimator.ofFloat(scMain, "y",
				ApplicationUtils.getScreenHeight(), 0);
		ObjectAnimator mLlBottomBar = ObjectAnimator.ofFloat(llBottomBar, "y",
				ApplicationUtils.getScreenHeight(),
				ViewHelper.getY(llBottomBar));

		mScMainAnimation.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				scMain.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// After the form arrives, the moving logo is swapped for the static top logo.
				ivLogo.setVisibility(View.INVISIBLE);
				ivLogoTop.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		mLlBottomBar.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				llBottomBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		mFormInAnimatorSet = new AnimatorSet();
		mFormInAnimatorSet.play(mScMainAnimation);
		// The AnimatorSet duration is applied to each child, so the bar waits 900 ms and the whole
		// sequence takes about 1800 ms.
		mFormInAnimatorSet.play(mLlBottomBar).after(mScMainAnimation);
		mFormInAnimatorSet.setDuration(900);
		mFormInAnimatorSet.start();
	}
}
