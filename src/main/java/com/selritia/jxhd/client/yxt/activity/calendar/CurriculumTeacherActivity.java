/*
 * Hosts the teacher's timetable with two tabs, both showing CurriculumDailyActivity, on the same
 * layout and top bar as CurriculumMainActivity. The first tab passes isTeacherWeekLesson true so
 * the daily view loads the teacher's own lessons, while the second omits it and so loads with the
 * flag false. Radio button 0 picks the first tab and radio button 2 the second, and the refresh
 * button restarts the screen through IntentActivityRefresh.
 */
package com.selritia.jxhd.client.yxt.activity.calendar;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.selritia.jxhd.client.yxt.activity.BaseTabActivity;
import com.selritia.jxhd.client.yxt.activity.system.IntentActivityRefresh;
import com.selritia.jxhd.client.yxt.transport.TransportHttp;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class CurriculumTeacherActivity extends BaseTabActivity implements View.OnClickListener, NLTopbar.OnSubmitListener
{
	private LocalActivityManager manager;
	private TabHost tabHost;

	public static int minSection = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		initView();
		initTabHost();
	}

	private void initView()
	{
		setContentView(R.layout.curriculum_main);
		mNLTopbar.showRadioButton(null, "个人", "全班");
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_refresh, this);

		findViewById(R.id.ll_pathName).findViewById(R.id.radioButton0).setOnClickListener(this);
		findViewById(R.id.ll_pathName).findViewById(R.id.radioButton2).setOnClickListener(this);
	}

	private void initTabHost()
	{
		tabHost = this.getTabHost();
		// Reuses the tab tags from CurriculumMainActivity; no WEEK tab is added here, so the daily
		// view's week refresh finds nothing to update.
		tabHost.addTab(tabHost.newTabSpec(CurriculumMainActivity.DAILY).setIndicator(CurriculumMainActivity.DAILY)
				.setContent(new Intent(this, CurriculumDailyActivity.class).putExtra("isTeacherWeekLesson", true)));
		tabHost.addTab(tabHost.newTabSpec(CurriculumMainActivity.ALL_CLASS).setIndicator(CurriculumMainActivity.ALL_CLASS)
				.setContent(new Intent(this, CurriculumDailyActivity.class)));
		tabHost.setCurrentTab(0);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.radioButton0)
			tabHost.setCurrentTabByTag(CurriculumMainActivity.DAILY);
		else if (v.getId() == R.id.radioButton2)
			tabHost.setCurrentTabByTag(CurriculumMainActivity.ALL_CLASS);
	}

	@Override
	public void TbSubmit()
	{
		// Same refresh as in CurriculumMainActivity, but passing this class's name so the teacher
		// screen is the one reopened.
		TransportHttp.setPullToRefresh();
		Bundle mBundle = new Bundle();
		mBundle.putString("intentActivityRefresh", this.getClass().getName());
		Utils.startActivity(this, IntentActivityRefresh.class, mBundle);
		this.finish();
	}
}
