/*
 * Builds a single input row from a title TextView, an EditText, a clear icon, an end arrow icon
 * and a divider, configured from styled attributes (hint, minimum height, single line, phone
 * keyboard, editable or not). When editing is on, text and focus listeners keep the icons in step:
 * the clear icon shows only while the field is focused and non-empty, and otherwise the arrow
 * shows. The title is hidden while the field has focus and shown when content is present. A
 * touch-down paints a pressed background and moves focus into the field.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

/**
 * 自定义EditText代替原系统EditText
 */
public class NLEditText extends LinearLayout {

	/** 内容 title */
	private TextView vtTitle;
	/** 内容 */
	private EditText etContent;
	/** 右边清空按钮 */
	private ImageView ivClear;
	/** 右边箭头按钮 */
	private ImageView ivEnd;
	/** 分隔符号 */
	private ImageView ivDivider;
	/** LinearLayout */
	private LinearLayout mLinearLayout;

	/** 是否显示清理文字按钮 */
	public boolean isShowClear = true;

	/**
	 * Only the attribute-set constructor inflates the layout; with this one every child-view field
	 * stays null, so callers must build this view from XML before calling any other method.
	 */
	public NLEditText(Context context) {
		super(context);
	}

	public NLEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.nl_edittext, this, true);

		vtTitle = (TextView) view.findViewById(R.id.tv_title);
		etContent = (EditText) view.findViewById(R.id.et_content);
		ivClear = (ImageView) view.findViewById(R.id.iv_clear);
		ivEnd = (ImageView) view.findViewById(R.id.iv_end);
		ivDivider = (ImageView) view.findViewById(R.id.iv_divider);
		mLinearLayout = (LinearLayout) view.findViewById(R.id.ll_content);

		// 自定义属性按 R.styleable.selritia 中的下标读取
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.selritia);
		vtTitle.setHint(typedArray.getText(6));
		etContent.setHint(typedArray.getText(3));
		int minHeight = typedArray.getDimensionPixelOffset(2, 0);
		// The attribute is applied only above 60dp; for example, a 50dp value is ignored and the
		// layout's own minimum height stays.
		if (minHeight > Tools.dip2px(60)) {
			mLinearLayout.setMinimumHeight(minHeight);
		}
		if (typedArray.getBoolean(4, false)) {
			etContent.setSingleLine();
			etContent.setEllipsize(TextUtils.TruncateAt.END);
		}
		if (typedArray.getBoolean(5, false)) {
			// 设置弹出数字键盘
			etContent.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		// 是否显示默认清空按钮
		boolean isShowClearFlag = typedArray.getBoolean(0, true);
		// With attribute 0 false, no listeners are attached and the field is disabled, so the
		// clear icon never appears and the arrow is hidden too.
		if (isShowClearFlag)
			initClearToEditText();
		else {
			view.setEnabled(false);
			etContent.setEnabled(false);
			setEndVisible(GONE);
		}
		// Recycle must follow the last typedArray read, because the array cannot be read after it
		// is returned.
		typedArray.recycle();
	}

	/** 设置标题 */
	public void setTitle(CharSequence text) {
		// The title text is set as the TextView's hint, not its text.
		vtTitle.setHint(text);
	}

	/** 设置内容 */
	public void setContent(CharSequence text) {
		etContent.setText(text);
		// 若内容不为空设置title显示
		if (!Tools.isEmpty(etContent)) {
			vtTitle.setVisibility(View.VISIBLE);
			Tools.clearEidtTextError(etContent);
		} else {
			vtTitle.setVisibility(View.GONE);
		}
	}

	/** 得到内容 */
	public String getContent() {
		return Tools.getText(etContent);
	}

	/** 设置内容 */
	public void setText(CharSequence text) {
		// Alias of setContent, so both names keep the title visibility in sync.
		setContent(text);
	}

	/** 得到内容 */
	public String getText() {
		return getContent();
	}

	public EditText getEditText() {
		return etContent;
	}

	/**
	 * Disabling the field freezes the icons: setEditTextClear skips all changes while the field is
	 * disabled.
	 */
	public void setEditTextEnabled(boolean enabled) {
		etContent.setEnabled(enabled);
	}

	/** 设置分隔符显示 */
	public void setDividerVisible(int visable) {
		ivDivider.setVisibility(visable);
	}

	/** 设置Arrow按钮显示 */
	public void setEndVisible(int visable) {
		ivEnd.setVisibility(visable);
	}

	/** 自定义EditText与清空按钮 */
	public void initClearToEditText() {
		// 为EditText添加TextChangedListener
		etContent.addTextChangedListener(new TextWatcher() {
			// 输入文本之前的状态
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override // 输入文本中的状态
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			// 输入文本之后的状态
			public void afterTextChanged(Editable s) {
				// This runs after every edit, so the clear icon appears and disappears as text is
				// typed or deleted.
				setEditTextClear();
				// 恢复默认
				if (!Tools.isEmpty(etContent)) {
					etContent.setError(null);
				}
			}
		});

		// 设置焦点改变的监听
		etContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Forwards focus to whatever click listener setOnClickListener put on the
					// inner layout.
					mLinearLayout.performClick();
					vtTitle.setVisibility(View.GONE); // 获取焦点 设置title隐藏
				} else if (!Tools.isEmpty(etContent)) {
					vtTitle.setVisibility(View.VISIBLE); // 内容不为空 设置title显示
				}
				setEditTextClear();
			}
		});

		// 设置点击清除按钮的监听
		ivClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying through setContent also hides the title, and the text watcher then
				// swaps the clear icon back to the arrow.
				setContent("");
			}
		});
	}

	/**
	 * Does nothing when isShowClear is false or the field is disabled; any exception is logged and
	 * swallowed, not rethrown.
	 */
	private void setEditTextClear() {
		try {
			if (isShowClear && etContent.isEnabled()) {
				if (etContent.isFocused() && !Tools.isEmpty(etContent)) {
					Tools.setVisible(ivClear);
					Tools.setGone(ivEnd);
				} else {
					Tools.setGone(ivClear);
					Tools.setVisible(ivEnd);
				}
			}
		} catch (Exception e) {
			Log.e("NLEditText", e.getMessage(), e);
		}
	}

	/**
	 * The listener goes to the inner layout, the arrow and the field rather than to this view. The
	 * field loses long-press and cannot take focus from touch, so a tap fires the listener instead
	 * of placing a cursor.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mLinearLayout.setOnClickListener(l);
		ivEnd.setOnClickListener(l);
		ivEnd.setClickable(true);
		etContent.setOnClickListener(l);
		etContent.setLongClickable(false);
		etContent.setFocusable(true);
		etContent.setFocusableInTouchMode(false);
	}

	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
		// When this view is disabled, no background or focus change happens; in every case the
		// event still goes to super so children receive it.
		if (isEnabled()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setBackgroundResource(R.drawable.lv_perssed);
				if (etContent.isEnabled()) {
					etContent.requestFocus(); // ---获取焦点
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				setBackgroundResource(R.drawable.transparent);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
