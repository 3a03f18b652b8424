/*
 * Hosts the student timetable as two tabs, a single-day view and a week view, switched by two
 * radio buttons on the top bar. The tab tags DAILY and WEEK are public so child activities can
 * find each other; the daily view uses WEEK to refresh the week tab after it loads. The refresh
 * button restarts the whole screen through IntentActivityRefresh.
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

public class CurriculumMainActivity extends BaseTabActivity implements View.OnClickListener, NLTopbar.OnSubmitListener
{
	private LocalActivityManager manager;
	private TabHost tabHost;

	public static final String DAILY = "DAILY";
	public static final String WEEK = "WEEK";
	public static final String ALL_CLASS = "ALL_CLASS";

	public static int minSection = 0;
	public static int maxAMSection = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The local activity manager is created and given the saved state before any tab content
		// is added.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		initView();
		initTabHost();
	}

	private void initView()
	{
		setContentView(R.layout.curriculum_main);
		mNLTopbar.showRadioButton(null, "单日", "一周");
		mNLTopbar.setSubmitListener(R.drawable.btn_tb_refresh, this);

		findViewById(R.id.ll_pathName).findViewById(R.id.radioButton0).setOnClickListener(this);
		findViewById(R.id.ll_pathName).findViewById(R.id.radioButton2).setOnClickListener(this);
	}

	private void initTabHost()
	{
		tabHost = this.getTabHost();
		// Tab order matches the radio buttons: index 0 is the daily view and the next tab is the
		// week view.
		tabHost.addTab(tabHost.newTabSpec(DAILY).setIndicator(DAILY).setContent(new Intent(this, CurriculumDailyActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(WEEK).setIndicator(WEEK).setContent(new Intent(this, CurriculumWeekActivity.class)));
		tabHost.setCurrentTab(0);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.radioButton0)
			tabHost.setCurrentTabByTag(DAILY);
		else if (v.getId() == R.id.radioButton2)
			tabHost.setCurrentTabByTag(WEEK);
	}

	@Override
	public void TbSubmit()
	{
		// Marks the next requests as a pull-to-refresh, opens IntentActivityRefresh with this
		// class's name under intentActivityRefresh, and closes this screen.
		TransportHttp.setPullToRefresh();
		Bundle mBundle = new Bundle();
		mBundle.putString("intentActivityRefresh", this.getClass().getName());
		Utils.startActivity(this, IntentActivityRefresh.class, mBundle);
		this.finish();
	}
}
