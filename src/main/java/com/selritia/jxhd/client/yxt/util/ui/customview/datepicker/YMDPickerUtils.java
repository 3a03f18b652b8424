/*
 * Builds a three-column year, month and day wheel picker backed by one Calendar. The constructor
 * seeds the calendar from the first ten characters of the initial string, or leaves it at today.
 * crateDateTimePicker builds new NumberPickers from the calendar, and each wheel change calls
 * readPickers, which writes the wheels back into the calendar and narrows the day range.
 * dateChange reads the wheels once more and formats the calendar, so before crateDateTimePicker it
 * returns the initial date.
 */
package com.selritia.jxhd.client.yxt.util.ui.customview.datepicker;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 年、月、日三列滚轮的日期选择：new YMDPickerUtils(activity, "yyyy-MM-dd") 后把
 * crateDateTimePicker() 的视图放进对话框，确定时用 dateChange() 取选中的日期。
 */
public class YMDPickerUtils {

	private static final int YEAR_RANGE = 10;

	private final Activity activity;
	private final Calendar calendar = Calendar.getInstance();

	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;

	/**
	 * @param initDate
	 *            初始日期 "yyyy-MM-dd"（后面可以带时间）；为空或无法解析时为今天
	 */
	public YMDPickerUtils(Activity activity, String initDate) {
		this.activity = activity;
		// Strings shorter than 8 characters are ignored; longer ones are cut to 10, so a trailing
		// time is dropped.
		if (initDate != null && initDate.trim().length() >= 8) {
			try {
				String date = initDate.trim();
				if (date.length() > 10) {
					date = date.substring(0, 10);
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
				sdf.setLenient(false);
				// A non-lenient parse rejects impossible dates, and the calendar then stays at
				// today.
				calendar.setTime(sdf.parse(date));
			} catch (ParseException e) {
				// 用今天
			}
		}
	}

	/**
	 * 生成年/月/日选择视图（每次调用生成新的视图，初始为当前选中的日期）
	 */
	public View crateDateTimePicker() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);

		int year = calendar.get(Calendar.YEAR);
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// The range is the current year ±10, widened to include the initial year so that year can
		// still be selected.
		yearPicker = newPicker(Math.min(year, currentYear - YEAR_RANGE),
				Math.max(year, currentYear + YEAR_RANGE), year);
		monthPicker = newPicker(1, 12, calendar.get(Calendar.MONTH) + 1);
		// The day range comes from the month currently in the calendar.
		dayPicker = newPicker(1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				readPickers();
			}
		};
		yearPicker.setOnValueChangedListener(listener);
		monthPicker.setOnValueChangedListener(listener);
		dayPicker.setOnValueChangedListener(listener);

		addColumn(layout, yearPicker, "年");
		addColumn(layout, monthPicker, "月");
		addColumn(layout, dayPicker, "日");
		return layout;
	}

	private NumberPicker newPicker(int min, int max, int value) {
		NumberPicker picker = new NumberPicker(activity);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		// Blocks focus on the wheel's inner text field, so values cannot be typed in.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}

	private void addColumn(LinearLayout layout, NumberPicker picker, String unit) {
		layout.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView label = new TextView(activity);
		label.setText(unit);
		int padding = (int) (6 * activity.getResources().getDisplayMetrics().density);
		label.setPadding(padding, 0, padding, 0);
		layout.addView(label);
	}

	/**
	 * 从滚轮读出日期，并让日的范围跟随年月（如 2 月只有 28/29 天）
	 */
	private void readPickers() {
		if (yearPicker == null) {
			return;
		}
		// The day is set to 1 before year and month change, so a day of 31 cannot roll the
		// calendar into the next month before getActualMaximum runs.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, yearPicker.getValue());
		calendar.set(Calendar.MONTH, monthPicker.getValue() - 1);
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// E.g. day 31, after a 30-day month is chosen, becomes 30.
		int day = Math.min(dayPicker.getValue(), maxDay);
		dayPicker.setMaxValue(maxDay);
		dayPicker.setValue(day);
		calendar.set(Calendar.DAY_OF_MONTH, day);
	}

	/**
	 * 选中的日期 "yyyy-MM-dd"
	 */
	public String dateChange() {
		readPickers();
		// A new formatter on each call; the result always has the form yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(calendar.getTime());
	}
}
