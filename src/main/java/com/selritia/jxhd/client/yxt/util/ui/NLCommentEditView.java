/*
 * A comment input bar that uses a ViewSwitcher to move between the text panel (child 0) and the
 * recording panel (child 1). It also shows the confirm button when the box has text and the
 * add-picture button when it is empty. The constructor inflates the layout, binds the children,
 * wires the listeners and then applies an optional hint. The context must be an Activity, because
 * it is cast and later used for soft-keyboard calls.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

/**
 * 评论编辑控件
 */
public class NLCommentEditView extends LinearLayout implements View.OnClickListener {
	
	public NLCommentEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast throws ClassCastException for any context that is not an Activity.
		activity = (Activity) context;
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.nl_comment_editview, this, true);
		// Must run before initWidgetEvent and before the hint is applied, since both use the
		// fields it assigns.
		initWidget();
		initWidgetEvent();
		
		// 获取自定义的属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.selritia);
		// The text at styleable index 3 becomes the hint only when it is non-empty, so the
		// layout's own hint remains otherwise.
		CharSequence mCharSequence = typedArray.getText(3);
		if (!TextUtils.isEmpty(mCharSequence)) {
			etContent.setHint(typedArray.getText(3));
		}
		
		typedArray.recycle();
	}
	
	private Button btnRecord, btnKeyboard, btnNmgInput, btnAddImage;
	private EditText etContent;
	private Button btnSure;
	private ViewSwitcher mViewSwitcher;
	
	private Activity activity;
	private LayoutInflater inflater;
	
	private void initWidget() {
		btnRecord = (Button) findViewById(R.id.btn_record);
		
		btnAddImage = (Button) findViewById(R.id.btn_add_picture);
		
		btnSure = (Button) findViewById(R.id.btn_sure);
		
		btnKeyboard = (Button) findViewById(R.id.btn_keyboard);
		
		btnNmgInput = (Button) findViewById(R.id.btn_nmg_input);
		
		etContent = (EditText) findViewById(R.id.et_content);
		
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
	}
	
	private void initWidgetEvent() {
		// 录音/键盘
		btnRecord.setOnClickListener(this);
		btnKeyboard.setOnClickListener(this);
		
		setSwitchAddPictureListener();
		
		// The extra input button is visible only when Global.isNeimenggu() returns true.
		if (Global.isNeimenggu()) {
			btnNmgInput.setVisibility(View.VISIBLE);
		} else {
			btnNmgInput.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 文字监听 #有变化，加减号可见性也会变化,#没有变化，加减号可见性也不会变化
	 */
	private void setSwitchAddPictureListener() {
		etContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, so the two buttons always follow the content: empty text
				// shows add-picture and hides confirm, and any text does the reverse.
				try {
					if (Tools.isEmpty(etContent)) {
						Tools.setVisible(btnAddImage);
						Tools.setGone(btnSure);
					} else {
						Tools.setVisible(btnSure);
						Tools.setGone(btnAddImage);
					}
				} catch (Exception e) {
					Tools.printStackTrace(activity, e);
				}
			}
		});
	}
	
	public void switcherView(int index) {
		int currentChildIndex = mViewSwitcher.getDisplayedChild();
		// Asking for the child already on screen does nothing, which avoids a needless flip.
		if (currentChildIndex == index) {
			return;
		}
		
		// Only indexes 0 and 1 are handled. The keyboard is shown after returning to the text
		// panel and hidden before moving to the recording panel.
		if (index <= 1) {
			if (index == 0) {
				mViewSwitcher.showPrevious();
				Tools.showSoftInput(activity, etContent);
			} else if (index == 1) {
				Tools.hideSoftInput(activity, etContent);
				mViewSwitcher.showNext();
			}
		}
	}
	
	/**
	 * 设置输入框最大输入行
	 * @param maxlines
	 */
	public void setContentMaxLines(int maxlines) {
		etContent.setMaxLines(maxlines);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The record button opens panel 1 and the keyboard button returns to panel 0.
		if (id == R.id.btn_record) {
			switcherView(1);
		} else if (id == R.id.btn_keyboard) {
			switcherView(0);
		}
	}
}
