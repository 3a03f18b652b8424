package com.selritia.jxhd.client.yxt;

import android.view.View;
import android.widget.ListView;

import com.selritia.jxhd.ykt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Explore {
	@Test
	public void run() throws Exception {
		AppRunner runner = new AppRunner();
		runner.server.log = true;
		try {
			runner.start();
			runner.login("teacher1", "123456a");
			runner.tapMenu("通知公告");
			System.out.println(runner.screen());
			runner.tap("开学典礼通知");
			System.out.println(runner.screen());
			runner.current.findViewById(R.id.iv_topbar_write).performClick();
			runner.settle(300);
			android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(runner.app()).getLatestPopupWindow();
			System.out.println("popup " + pw);
			pw.getContentView().findViewById(R.id.rl_comment).performClick();
			runner.follow();
			System.out.println(runner.screen());
			for (View v : AppRunner.views(runner.current.getWindow().getDecorView(), android.widget.ImageView.class))
				if (v.getId() == R.id.iv_left_face && v.isShown()) { v.performClick(); break; }
			runner.follow();
			System.out.println(runner.screen());
		} finally {
			runner.stop();
		}
	}
}
