/*
 * Inflates a top navigation bar with a back button, a title, an optional right-hand action or
 * popup menu, optional tab buttons tied to a ViewPagerAdapter, a count badge and a full-screen
 * error panel with a reload button. The hosting Activity is kept from construction and is used for
 * window flags, inflating, finishing and optional callbacks (OnClickListener, OnReloadListener,
 * OnFinishConfiremListener). While the error panel is visible, isErrorReload() makes submit
 * clicks, popup clicks and tab switches do nothing. doErrorReload and setProgressBarVisibility
 * post their view changes through Utils.runOnUiThread, so they may be called from other threads.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.SystemBarTintManager;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 
 * 自定义顶部导航Banner(后退，标题，提交)
 *
 */

public class NLTopbar extends LinearLayout implements OnClickListener {

	/**
	 * The context must be an Activity, because both constructors cast it; the remaining fields are
	 * looked up from the inflated nl_topbar layout and stay null until first used.
	 */
	private Activity activity;
	private TextView pathName, tvNumber;
	private RelativeLayout rl_topbar;
	private LinearLayout ll_pathName;

	/**
	 * 右辅助按钮弹出窗口
	 */
	public PopupWindow popupWindow;

	/**
	 * Inflates nl_topbar into this view and wires the back button, then sets the title from the
	 * styleable attribute at index 6; TypedArray.getText returns null when that attribute is
	 * absent.
	 */
	public NLTopbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
		LayoutInflater.from(context).inflate(R.layout.nl_topbar, this, true);
		initView();

		// 获取自定义属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.selritia);
		setTitle(typedArray.getText(6));
		typedArray.recycle();
	}

	/**
	 * Programmatic variant: same inflation and wiring, but no title is set.
	 */
	public NLTopbar(Context context) {
		super(context);
		activity = (Activity) context;
		LayoutInflater.from(context).inflate(R.layout.nl_topbar, this, true);
		initView();
	}

	/**
	 * android 4.4以上系统使用沉浸式bar时，topbar加上paddingTop(StatusBar高度)
	 * @see WindowManager.LayoutParams#FLAG_TRANSLUCENT_STATUS
	 * @see SystemBarTintManager
	 */
	public void initStatusBarbackground(){
		try {
			if (Build.VERSION.SDK_INT >= 19) {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				SystemBarTintManager tintManager = new SystemBarTintManager(activity);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setStatusBarTintResource(R.color.status_bartint_bg);
				// getParent() is null until the bar is attached, and the resulting exception is
				// only logged, so call this after the bar has been added to a layout.
				View mParentView = (View) getParent();
				// 父View未设置fitsSystemWindows时，手动留出状态栏高度
				if (!mParentView.getFitsSystemWindows()) {
					// Keeps the existing left, right and bottom padding and replaces only the top
					// padding with the value from Tools.getInternalDimensionSize(), so the content
					// sits below the translucent status bar.
					setPadding(getPaddingLeft(), 
							Tools.getInternalDimensionSize(), 
							getPaddingRight(), 
							getPaddingBottom());
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}
	}

	/**
	 * 初始化元素
	 */
	private void initView() {
		rl_topbar = (RelativeLayout) findViewById(R.id.rl_topbar);
		pathName = (TextView) findViewById(R.id.tv_pathName);
		// The max title width needs the real widths of the back button and the right zone, which
		// are only known after layout, so it is computed once in a global layout callback; e.g.
		// screen 1080 minus back 144 minus right 144 gives 792 px.
		rl_topbar.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						try {
							TextView tv_pathName = (TextView)findViewById(R.id.tv_pathName) ;
							//pathNameTextview 设置最大宽度(总宽度-返回按钮的宽度-右辅助按钮的宽度)
							tv_pathName.setMaxWidth(ApplicationUtils.getScreenWidth()
									-findViewById(R.id.iv_topbar_back).getWidth()
									-findViewById(R.id.zl_topright).getWidth());
							// Removing the listener makes the width computation run only on the
							// first layout pass; later changes to the button widths do not update
							// it.
							NLTopbar.this.rl_topbar.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
						} catch (Exception e) {
							Tools.printStackTrace("TopBar", e);
						}
					}
				});
		findViewById(R.id.iv_topbar_back).setOnClickListener(this);
	}

	/**
	 * 设置topbar不可见(view.gone)
	 * 
	 * @param visibility
	 */
	public void setTopbarVisibility(int visibility) {
		if (rl_topbar == null) {
			rl_topbar = (RelativeLayout) findViewById(R.id.rl_topbar);
		}
		rl_topbar.setVisibility(View.GONE);
	}

	/**
	 * 设置顶部导航的标题
	 * 
	 * @param text
	 */
	public void setTitle(CharSequence text) {
		this.pathName.setText(text);
	}

	/**
	 * 设置顶部导航的标题
	 * 
	 * @param resid
	 */
	public void setTitle(int resid) {
		this.pathName.setText(resid);
	}

	/**
	 * 显示右上角的关闭图标
	 */
	public void showCloseIcon() {
		((ImageView) findViewById(R.id.iv_topbar_back))
				.setImageResource(R.drawable.topbar_close_normal);
	}

	/**
	 * 设置右上角的提交按钮
	 * @param name
	 * @param submitListener
	 */
	public void setSubmitListener(String name, OnSubmitListener submitListener) {
		// The text form uses the iv_topbar_submit Button, while the other overloads use the
		// iv_topbar_write image view.
		Button btn = (Button) findViewById(R.id.iv_topbar_submit);
		btn.setText(name);
		setSubmitListener(btn, submitListener);
	}

	/**
	 * 设置右上角的提交按钮，设置图标使用默认的
	 * 
	 * @param submitListener
	 */
	public void setSubmitListener(final OnSubmitListener submitListener) {
		View view = findViewById(R.id.iv_topbar_write);
		setSubmitListener(view, submitListener);
	}
	
	/**
	 * 设置右上角的图标和监听事件
	 * 
	 * @param btnId
	 * @param submitListener
	 */
	public void setSubmitListener(int btnId,
			final OnSubmitListener submitListener) {
		// The view is cast to ImageView to swap its icon, so btnId must be a drawable resource.
		View view = findViewById(R.id.iv_topbar_write);
		((ImageView) view).setImageResource(btnId);
		setSubmitListener(view, submitListener);
	}

	/**
	 * 设置图标为Drawable且监听事件
	 * @param btnId
	 * @param submitListener
	 */
	public void setSubmitListenerForDrawable(int btnId,final OnSubmitListener submitListener){
		// The icon is placed as a left compound drawable and the text is cleared, so the button
		// shows only the image.
		Drawable mDrawable = activity.getResources().getDrawable(btnId);
		Button btn = (Button) findViewById(R.id.iv_topbar_submit);
		btn.setText("");
		btn.setCompoundDrawablesWithIntrinsicBounds(mDrawable, null, null, null);
		setSubmitListener(btn, submitListener);
	}
	
	/**
	 * 设置右上角的按钮可见，并且设置监听事件
	 * 
	 * @param view
	 * @param submitListener
	 */
	private void setSubmitListener(View view, final OnSubmitListener submitListener) {
		// Shared by all public setSubmitListener variants: makes the chosen view visible and
		// installs the guarded click handler.
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the error panel is shown, or when
				// Tools.isFastDoubleClick(1500) reports a repeated tap, so a double tap cannot
				// submit twice.
				if (isErrorReload()||Tools.isFastDoubleClick(1500)) {
					return;
				}
				// The keyboard is hidden before the callback runs; a null listener just hides the
				// keyboard.
				Tools.hideSoftInput(activity);
				if (submitListener != null) {
					submitListener.TbSubmit();
				}
			}
		});
	}

	/** 显示更多的按钮，并且赋值图标为默认的图标 */
	public void showMoreBtn(final int layoutId, final Runnable mRunnable) {
		// 150 is the default popup width in dp, converted to pixels by Tools.dip2px when the popup
		// is built.
		showMoreBtn(layoutId, mRunnable, 150);
	}
	
	/** 显示更多的按钮 ，并且赋值图标为默认的图标*/
	public void showMoreBtn(final int layoutId, final Runnable mRunnable,int width) {
		View view = findViewById(R.id.iv_topbar_write);
		((ImageView) view).setImageResource(R.drawable.topbar_more_normal);
		showMoreBtn(view, layoutId, mRunnable,width);
	}

	/** 设置写日志或新建等按钮可见 */
	public void showWriteBtn(final int layoutId, final Runnable mRunnable) {
		showWriteBtn(layoutId, mRunnable, 150);
	}
	
	/** 设置写日志或新建等按钮可见 */
	public void showWriteBtn(final int layoutId, final Runnable mRunnable,int width) {
		// Unlike showMoreBtn, keeps whatever icon iv_topbar_write already has.
		View view = findViewById(R.id.iv_topbar_write);
		showMoreBtn(view, layoutId, mRunnable,width);
	}

	/**
	 * 加载一个可以点击的layout资源作为弹出的更多操作
	 * @param view
	 * @param layoutId
	 * @param mRunnable
	 * @param width
	 */
	private void showMoreBtn(View view, final int layoutId,final Runnable mRunnable,
			final int width) {
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new OnClickListener() {
			@SuppressLint("InflateParams")
			@Override
			public void onClick(View v) {
				if (isErrorReload()) {return;}
				// The popup is built once on the first click and then reused, so layoutId and
				// width only take effect on that first click.
				if (popupWindow == null) {

					// 一个自定义的布局，作为显示的内容
					View contentView = activity.getLayoutInflater().inflate(
							layoutId, null);
					// 创建一个PopupWindow<br>
					// 第一个参数指向一个View，当PopupWindow中得Touchable为true是，焦点首先转到PopupWindow本身的用户事件处理，之后再处理默认View
					// 第二个和第三个分别为PopupWindow的宽和高
					popupWindow = new PopupWindow(contentView, Tools.dip2px(width),
							LayoutParams.WRAP_CONTENT, true);

					// 设置动画效果
					popupWindow.setAnimationStyle(R.style.PopupAnimation2);
					// 要为popWindow设置一个背景，直接影响popWindow的关闭事件。当popWindow设置了背景，back键关闭，touch外面关闭。如果不设置，需要自己在touch事件中处理关闭<br>
					popupWindow.setBackgroundDrawable(new BitmapDrawable());

					// 设置此参数获得焦点，否则无法点击
					popupWindow.setFocusable(true);
					// 外部点击消失
					popupWindow.setOutsideTouchable(true);
					
					//特殊处理：遍历ll_pop_main的直接子View，可点击的RelativeLayout使用activity作为点击事件
					LinearLayout popLinearLayout = (LinearLayout)popupWindow.getContentView().findViewById(R.id.ll_pop_main) ;
					
					// Each direct child of ll_pop_main that is a clickable RelativeLayout sends
					// its clicks to the Activity, but only when the Activity implements
					// OnClickListener; otherwise the items keep whatever listeners the layout
					// gives them.
					if(popLinearLayout!=null
							&& activity!=null
							&&activity instanceof OnClickListener){
						OnClickListener mOnClickListener = (OnClickListener)activity;
						int len = popLinearLayout.getChildCount() ;
						for(int i=0;i<len;i++){
							View item = popLinearLayout.getChildAt(i);
							if(item.isClickable()
									&&(item instanceof RelativeLayout)){
								item.setOnClickListener(mOnClickListener);
							}
						}
					}
				}
				// mRunnable runs on every click, before the popup is shown or dismissed.
				if (mRunnable != null) {
					mRunnable.run();
				}
				// The interceptor is set again on each click, replacing the previous one.
				popupWindow.setTouchInterceptor(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// On any touch-down the dismiss is posted with a 300 delay and false is
						// returned, so the tapped item still receives its click before the popup
						// closes.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							Utils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									popupWindow.dismiss();
								}
							},300);
							return false;
						}
						return false;
					}
				});
				if(popupWindow!=null&&popupWindow.isShowing()){
					popupWindow.dismiss();
				}else{
					// The click toggles the popup: it shows as a drop-down under the button with
					// an x offset of half the popup width, or is dismissed if already showing.
					popupWindow.showAsDropDown(v, popupWindow.getWidth() / 2, 0);
				}
			}
		});
	}

	/************************************
	 * 以下是设置topbar为radiobutton的逻辑处理
	 ************************************/

	private ViewPagerAdapter vpa;

	/**
	 * Holds the tabs in the order they were added; the list position is the tab index used by
	 * setCheckRadioButton.
	 */
	private ArrayList<RadioButton> radioButttons;

	/**
	 * 在标题栏里显示Radiobutton
	 * 
	 * @param vpa
	 *            :关联的vpa
	 * @param tabName
	 *            :显示标签
	 */
	public void showRadioButton(ViewPagerAdapter vpa, String... tabName) {
		// vpa is kept for tab clicks and for restoring the checked tab after an error reload.
		this.vpa = vpa;
		if(this.vpa!=null)
			this.vpa.setViewPagerScrollSpeed();
		ll_pathName = (LinearLayout) findViewById(R.id.ll_pathName);
		if (ll_pathName != null) {
			if (pathName != null) {
				pathName.setVisibility(View.GONE);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Adds layout_radiobuton to ll_pathName and hides the plain title text.
			ll_pathName.addView(activity.getLayoutInflater().inflate(
					R.layout.layout_radiobuton, null), params);
			// A single name or none hides the tab area entirely; two names use radioButton0 and
			// radioButton2 and hide the middle button; three names use all three.
			if (tabName.length > 1) {
				addRadioButton(R.id.radioButton0, tabName[0]);
				if (tabName.length == 3) {
					addRadioButton(R.id.radioButton1, tabName[1]);
					addRadioButton(R.id.radioButton2, tabName[2]);
				} else if (tabName.length == 2) {
					ll_pathName.findViewById(R.id.radioButton1).setVisibility(
							View.GONE);
					addRadioButton(R.id.radioButton2, tabName[1]);
				}
				// Checks the first tab; this changes only the button state and does not move the
				// pager.
				setCheckRadioButton(0);// 默认显示第一个
			} else {
				ll_pathName.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 添加RadioButton，设置点击事件和标签文字
	 * 
	 * @param index
	 *            :RadioButton的id
	 * @param tabName
	 */
	private void addRadioButton(int index, String tabName) {
		// Each call appends to the list, so the list order follows the order of the addRadioButton
		// calls.
		if (radioButttons == null) {
			radioButttons = new ArrayList<RadioButton>();
		}
		RadioButton mRadioButton = (RadioButton) ll_pathName.findViewById(index);
		mRadioButton.setOnClickListener(this);
		mRadioButton.setText(tabName);
		radioButttons.add(mRadioButton);
	}

	/**
	 * 切换RadioButton状态
	 * 
	 * @param index
	 */
	public void setCheckRadioButton(int index) {
		// Out-of-range or early calls do nothing, e.g. index 2 with only two tabs returns without
		// change.
		if(ll_pathName==null
				||radioButttons==null
				|| radioButttons.size()<=index ){
			return;
		}
		radioButttons.get(index).setChecked(true);
	}

	/**
	 * 显示待处理个数的效果
	 * 
	 * @param num
	 *            小于0表示不显示
	 */
	public void showSelectedNumber(int num) {
		// A negative count hides the badge; 0 is still shown as "0".
		if (num < 0) {
			Tools.setGone(tvNumber);
			return;
		}
		String text;
		// Counts above 99 are shown as the fixed text " 99+", e.g. 150 becomes " 99+".
		if (num > 99) {
			text = " 99+";
		} else {
			text = String.valueOf(num);
		}
		try {
			// On the first call the badge is found and set directly, without animation.
			if (tvNumber == null) {
				tvNumber = (TextView) findViewById(R.id.tv_topbar_number);
				tvNumber.setText(text);
				Tools.setVisible(tvNumber);
			} else if (!TextUtils.equals(text, tvNumber.getText())) {
				// 显示待处理提示
				Animation animation = AnimationUtils.loadAnimation(activity,
						R.anim.topbar_number_scale_in);
				// When the text changes, the scale-in animation runs first, and its end listener
				// sets the new text and plays scale-out; an unchanged text skips the animation.
				final String finalText = text;
				animation
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								tvNumber.setText(finalText);
								tvNumber.startAnimation(AnimationUtils
										.loadAnimation(activity,
												R.anim.topbar_number_scale_out));
							}
						});
				tvNumber.startAnimation(animation);
			}
			// Reached on both branches, and also when the text is unchanged, so the badge is
			// always made visible for a non-negative count.
			Tools.setVisible(tvNumber);
		} catch (Exception e) {
			Tools.printStackTrace("TopBar", e);
		}
	}

	/**
	 * 错误处理，重新加载逻辑
	 */
	public void doErrorReload(final Runnable run) {
		// Switches the bar into error mode: saves the title, shows error_reload below the bar,
		// hides the right zone, spinner and refresh icon, and wires the reload button to undo all
		// of that before running run.
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// INVISIBLE rather than GONE keeps the right zone's space in the layout.
					findViewById(R.id.zl_topright).setVisibility(View.INVISIBLE);
					// The current title is captured before being replaced so the reload button can
					// put it back.
					final String originatePathName = pathName.getText()
							.toString();
					setTitle("出错啦！");
					final LinearLayout ll = (LinearLayout) findViewById(R.id.error_reload);
					// The panel height is the screen height minus the bar height, e.g. 1920 minus
					// 144 gives 1776 px.
					ll.getLayoutParams().height = ApplicationUtils.getScreenHeight()
							- rl_topbar.getHeight();
					ll.setVisibility(View.VISIBLE);
					final View spinnerView = findViewById(R.id.rl_spinner);
					boolean isSpinnerVisibility=(spinnerView.
							getVisibility()==View.VISIBLE);
					// If the spinner replaced the title, the title is shown again for the error
					// message, and wasSpinnerVisible records that the spinner must come back on
					// reload.
					if (isSpinnerVisibility) {
						spinnerView.setVisibility(View.GONE);
						pathName.setVisibility(View.VISIBLE);
					}
					// This call is posted to run later; by then the panel is visible, so it takes
					// its error branch and only hides the refresh icon.
					setProgressBarVisibility(false);
					final boolean wasSpinnerVisible=isSpinnerVisibility;
					findViewById(R.id.btn_reload_button).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Hiding the panel first makes isErrorReload() false again
									// before the title, tab and spinner are restored and run is
									// called.
									ll.setVisibility(View.GONE);
									findViewById(R.id.zl_topright).setVisibility(View.VISIBLE);
									setTitle(originatePathName);
									// Re-checks the tab the adapter reports as current.
									if (vpa != null&&radioButttons!=null) {
											setCheckRadioButton(vpa.cureentRadioButtontIndex);
									}
									if (wasSpinnerVisible) {
										spinnerView.setVisibility(View.VISIBLE);
										pathName.setVisibility(View.GONE);
									}
									if (run != null) {
										run.run();
									}
								}
							});
					ApplicationUtils.vibrate();
				} catch (Exception e) {
					Tools.printStackTrace(activity, e);
				} finally {
					// The progress dialog is dismissed even if the error setup throws.
					Utils.dismissProgressDialog();
				}
			}
		});
	}

	/**
	 * 空参数错误，不抛异常
	 */
	public void doErrorReload() {
		// Logs an UnCatchException and then follows doErrorReload(Exception).
		doErrorReload(new UnCatchException());
	}

	/**
	 * 不需要activity实现OnReloadListener接口
	 */
	public void doErrorReload(Exception e, Runnable run) {
		// Logs e and shows the error panel with run as the reload action, whatever the Activity
		// implements.
		Tools.printStackTrace(activity, e);
		doErrorReload(run);
	}

	/**
	 * ！！！注意此方法内包含run，需要activity实现OnReloadListener接口
	 */
	public void doErrorReload(Exception e) {
		Tools.printStackTrace(activity, e);
		// The error panel appears only when the Activity implements OnReloadListener; otherwise
		// the exception is logged and nothing is shown.
		if (activity instanceof OnReloadListener) {
			doErrorReload(new Runnable() {
				@Override
				public void run() {
					((OnReloadListener) activity).errorReload();
				}
			});
		}
	}

	/**
	 * True while the error_reload panel is visible; the submit, popup, tab and refresh handlers
	 * check it.
	 */
	public boolean isErrorReload() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.error_reload);
		return (ll != null && ll.getVisibility() == View.VISIBLE);
	}

	/**
	 * 设置refresh状态
	 * 
	 * @param isVisible
	 */
	public void setProgressBarVisibility(final boolean isVisible) {
		// While the error panel is visible, a request to show the refresh icon is turned into
		// hiding it.
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View mRefreshView = findViewById(R.id.pb_topbar_loading);
					if(isErrorReload()){
						mRefreshView.clearAnimation();
						mRefreshView.setVisibility(View.GONE);
						return;
					}
					// Showing the rotating refresh icon hides the right action zone, and hiding
					// the icon shows the zone again.
					if (isVisible) {
						mRefreshView.setVisibility(View.VISIBLE);
						mRefreshView.startAnimation(AnimationUtils
								.loadAnimation(activity,R.anim.rotate_refresh));
						findViewById(R.id.zl_topright).setVisibility(View.INVISIBLE);
					} else {
						mRefreshView.clearAnimation();
						mRefreshView.setVisibility(View.GONE);
						findViewById(R.id.zl_topright).setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Tools.printStackTrace("NLTopbar setProgressBarVisibility", e);
				}
			}
		});
	}

	/**
	 * 模拟点击finish按钮
	 */
	public void finish() {
		// Runs through onClick, so the finish confirmation still applies.
		findViewById(R.id.iv_topbar_back).performClick();
	}

	/**
	 * 获得弹出窗口中的组件
	 * @param id 
	 */
	public View findViewByIdInPopWindow(int id) {
		// Returns null until the popup has been built by its first click.
		if (activity == null||popupWindow==null) {
			return null;
		}
		return popupWindow.getContentView().findViewById(id);
	}

	@Override
	public void onClick(View v) {
		// Back closes the Activity unless it implements OnFinishConfiremListener and
		// isFinishConfirem() returns true, in which case Tools.finishConfiremDialog is shown.
		if (v.getId() == R.id.iv_topbar_back) {
			if (activity instanceof OnFinishConfiremListener
					&& ((OnFinishConfiremListener) activity).isFinishConfirem()) {
				Tools.finishConfiremDialog(activity);
			} else {
				Tools.hideSoftInput(activity);
				activity.finish();
			}

		} else if (v.getId() == R.id.radioButton0) {
			// Tab clicks move the pager only when an adapter is set and the error panel is hidden;
			// the keyboard is hidden either way.
			if (vpa != null &&!isErrorReload()) {
				vpa.setViewPagesetCurrentItem(0);
			}
			Tools.hideSoftInput(activity);
		} else if (v.getId() == R.id.radioButton1) {
			// With three tabs, size minus 2 gives page 1.
			if (vpa != null &&!isErrorReload()) {
				vpa.setViewPagesetCurrentItem(radioButttons.size()-2);
			}
			Tools.hideSoftInput(activity);
		} else if (v.getId() == R.id.radioButton2) {
			// radioButton2 is the last tab: page 2 with three tabs, or page 1 with two tabs,
			// because the middle button is then hidden.
			if (vpa != null &&!isErrorReload()) {
				vpa.setViewPagesetCurrentItem(radioButttons.size()-1);
			}
			Tools.hideSoftInput(activity);
		}
	}

	/**
	 * 
	 * 自定义监听：右上角的提交事件的监听
	 *
	 */
	public interface OnSubmitListener {
		/**
		 * Called by the submit click handler after the click guard and after the keyboard is
		 * hidden.
		 */
		void TbSubmit();
	}

	/**
	 * 
	 * 自定义监听：点击标题栏上的返回时，如果是需要确认退出，则重写返回监听
	 *
	 */
	public interface OnFinishConfiremListener {

		/**
		 * 如果返回true则需要调用Tools.finishConfiremDialog(activity);
		 */
		boolean isFinishConfirem();
	}

	/**
	 * 出错后，点击reload重新加载的监听事件
	 */
	public interface OnReloadListener {
		 /**
		  * Called when the reload button is pressed, if the error panel was opened by
		  * doErrorReload(Exception).
		  */
		 void errorReload();
	}

}
