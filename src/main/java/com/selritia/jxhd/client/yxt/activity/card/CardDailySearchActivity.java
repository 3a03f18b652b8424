/*
 * Lets a parent choose a date range for swipe records and returns it to the caller. The two fields
 * are prefilled from the caller's cardDaily. On submit the days are widened to whole-day bounds
 * and returned as starTime and endTime with RESULT_OK, or rejected with a toast.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.customview.datepicker.DatePickerUtils;
import com.selritia.jxhd.ykt.R;

/**
 * 家长查询刷卡记录
 */
public class CardDailySearchActivity extends BaseActivity implements NLTopbar.OnSubmitListener {
	private EditText timeFrom, timeTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
	}

	private void initView() {
		setContentView(R.layout.card_search);
		mNLTopbar.setSubmitListener("搜索", this);
	}

	private void initWidget() {
		timeFrom = (EditText) findViewById(R.id.et_card_timeFrom);
		timeTo = (EditText) findViewById(R.id.et_card_timeTo);
		CardDaily cardDaily = (CardDaily) getIntent().getSerializableExtra("cardDaily");
		if (cardDaily != null) {
			// Only the day part of the current range is shown, so the fields hold yyyy-MM-dd text.
			timeFrom.setText(Tools.formatDate(cardDaily.starTime, "yyyy-MM-dd"));
			timeTo.setText(Tools.formatDate(cardDaily.endTime, "yyyy-MM-dd"));
		}
		// 点击选择日期
		Utils.initSearchDate(this, timeFrom, timeTo);
	}

	@Override
	public void TbSubmit() {
		// The same day picked for both fields becomes that day 00:00:00 to 23:59:59.
		String begin = Tools.getText(timeFrom) + " 00:00:00";
		String end = Tools.getText(timeTo) + " 23:59:59";

		int temp = DatePickerUtils.compareStrDate(begin, end);
		// A zero or positive comparison keeps the screen open with the toast; only other results
		// are returned to the caller.
		if (temp == 0 || temp > 0) {
			Utils.showToast(CardDailySearchActivity.this, "结束时间不能比开始时间早");
		} else {
			Intent mIntent = new Intent();
			mIntent.putExtra("starTime", begin);
			mIntent.putExtra("endTime", end);
			setResult(RESULT_OK, mIntent);
			finish();
		}
	}
}
