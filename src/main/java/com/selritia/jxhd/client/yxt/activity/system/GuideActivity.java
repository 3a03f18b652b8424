/*
 * Shows a full-screen, non-cycling pager of guide images, one page for each resource id in guides.
 * The last page carries an enter button that opens MainActivity and closes the guide. Selecting
 * the last page records in shared preferences that the guide has been seen.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ViewPagerAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

public class GuideActivity extends Activity
{
	/** 存放布局 */
	private ArrayList<View> listViews = new ArrayList<View>();
	/** 向左滑动的ViewPager */
	private ViewPager viewPager;
	/** 布局对象 */
    private LayoutInflater inflater;
    /** 数据适配器 */
	private ViewPagerAdapter vpa;
	/**表示是否显示好引导页*/
	private static String IS_SHOW_GUIDE="IS_SHOW_GUIDE_3.0";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
		initViewPager();
		viewPager.setCurrentItem(0);
	}

	private void initView() 
	{
		setContentView(R.layout.main_guid);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	inflater = LayoutInflater.from(this);
	}
	
	private void initViewPager() 
	{
		viewPager = (ViewPager)findViewById(R.id.vPager);
		
		int len = guides.length;
		
		for (int i = 0; i < len; i++)
			showImage(i);
		
		// The adapter receives both the page list and the pager, with cycling turned off.
		vpa = new ViewPagerAdapter(listViews,viewPager);
		vpa.isCycle=false;
		//设置ViewPager事件监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageSelected(int id)
			{
				// This keeps the adapter's page indicator in step with the selected page. The seen
				// flag is written only when the page at index size minus 1, the last one, is
				// selected.
				vpa.setCureentRadioButtontIndex(id);
				if(id == listViews.size()-1){
					ApplicationUtils.readSP.edit().putBoolean(IS_SHOW_GUIDE, true).commit();
				}
			}
		});
	}
	
	private void showImage(int i) 
	{
		View view = inflater.inflate(R.layout.guide_item, null);
		listViews.add(view);
		
		ImageView image = (ImageView) view.findViewById(R.id.iv_image);
        image.setBackgroundResource(guides[i]);
        
        // Only the page for the final entry gets the enter button. With three ids, for example,
        // that is page index 2.
        if (guides.length == i + 1)
        {
            View btn = view.findViewById(R.id.iv_goin);
            btn.setVisibility(View.VISIBLE);
            btn.findViewById(R.id.iv_goin).setOnClickListener(
            	new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Utils.startActivity(GuideActivity.this, MainActivity.class);
						GuideActivity.this.finish();
					}
				});
        }
	}

	public static boolean isShowGuideBefore()
	{
		return true;
	}
	
	private final int[] guides = new int[0];

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears the page views so the list no longer holds them once the activity is destroyed.
		listViews.clear();
	}
}
