/*
 * Builds its whole layout in code when the dialog is created: a rounded white panel with a title,
 * a message and two equal-width buttons, sized from the screen density. Only the cancel button
 * gets a handler here; the yes button carries an id so the caller can find it and attach its own.
 */
package com.selritia.jxhd.client.yxt.activity.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.ykt.R;

/**
 * 短信推荐给好友的确认对话框。“确定”按钮（R.id.share_button_yes）的点击由调用方设置，
 * “取消”按钮（R.id.share_button_no）关闭对话框。
 */
public class ShareDialog extends Dialog {

	public ShareDialog(Context context) {
		super(context);
	}

	public ShareDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content and its buttons exist only after onCreate has run, which happens on the
		// first create or show call, so the yes button must be looked up after that.
		setContentView(createContentView());
		// Tapping outside the panel closes the dialog, just as the cancel button does.
		setCanceledOnTouchOutside(true);
	}

	private View createContentView() {
		Context context = getContext();
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are dp values multiplied by density. Example: density 2 gives 32 px padding, 12 px
		// corners and a 560 px minimum width.
		int padding = (int) (16 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(6 * density);
		root.setBackgroundDrawable(background);
		root.setMinimumWidth((int) (280 * density));

		TextView title = new TextView(context);
		title.setId(R.id.share_dialog_title);
		title.setText("分享给好友");
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		root.addView(title);

		TextView message = new TextView(context);
		message.setText("将通过短信把本应用推荐给所选的号码，确定发送吗？");
		message.setTextColor(Color.DKGRAY);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		message.setPadding(0, padding, 0, padding);
		root.addView(message);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);

		Button no = new Button(context);
		no.setId(R.id.share_button_no);
		no.setText("取消");
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Zero width and weight 1 on both buttons split the row equally.
		buttons.addView(no, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		Button yes = new Button(context);
		yes.setId(R.id.share_button_yes);
		yes.setText("确定");
		buttons.addView(yes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		root.addView(buttons);
		return root;
	}
}
