package com.selritia.jxhd.client.yxt.activity.card;

import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.datamodel.card.CardDaily;
import com.selritia.jxhd.client.yxt.util.ui.AttendanceView;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.List;

/** The app under test and the steps the card tests share. The seed's swipes are on days counted from today. */
abstract class CardSteps {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	static String day(int fromToday) {
		return LocalDate.now().plusDays(fromToday).toString();
	}

	/** The list's label of that day (今天, 昨天, 前天 in this month, else M月d日). */
	static String label(int fromToday) {
		return CardDailyActivity.parseTime(day(fromToday));
	}

	/** The swipes ("8:12 迟到, 15:50 早退") the timeline of the list row showing this text draws. */
	String timeline(String rowText) {
		ListView list = (ListView) runner.current.findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++)
			for (TextView t : AppRunner.views(list.getChildAt(i), TextView.class))
				if (rowText.equals(t.getText().toString())) {
					AttendanceView view = (AttendanceView) list.getChildAt(i).findViewById(R.id.attendanceView);
					List<CardDaily.Recode> records = ReflectionHelpers.getField(view, "list");
					StringBuilder out = new StringBuilder();
					for (int j = 0; records != null && j < records.size(); j++)
						out.append(j > 0 ? ", " : "").append(records.get(j).swingCardTime).append(' ').append(records.get(j).inOutType);
					return out.toString();
				}
		throw new AssertionError("no row " + rowText + " on " + runner.screen());
	}

	/** Opens the topbar's date dialog, turns its wheels to the day and confirms. */
	void pickDate(String day) {
		runner.current.findViewById(R.id.rl_spinner).performClick();
		runner.settle(100);
		List<NumberPicker> wheels = AppRunner.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class);
		String[] ymd = day.split("-");
		wheels.get(2).setMaxValue(31); // the day wheel follows the month when the wheels are read
		for (int i = 0; i < 3; i++)
			wheels.get(i).setValue(Integer.parseInt(ymd[i]));
		runner.tap("确定");
	}

	/** Taps a view of the row showing this text (e.g. its SMS button). */
	void tapInRow(String rowText, int viewId) {
		ListView list = (ListView) runner.current.findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++)
			for (TextView t : AppRunner.views(list.getChildAt(i), TextView.class))
				if (rowText.equals(t.getText().toString())) {
					View v = list.getChildAt(i).findViewById(viewId);
					v.performClick();
					runner.follow();
					return;
				}
		throw new AssertionError("no row " + rowText + " on " + runner.screen());
	}
}
