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
			runner.tapMenu("请假记录");
			System.out.println(runner.screen());
			runner.current.findViewById(R.id.iv_topbar_write).performClick();
			runner.settle(300);
			runner.tap("新增请假");
			System.out.println(runner.screen());
			runner.tap("请选择请假学生");
			System.out.println(runner.screen());
			//for (android.widget.TextView v : AppRunner.views(runner.current.getWindow().getDecorView(), android.widget.TextView.class)) System.out.println(v.getClass().getSimpleName()+" "+Integer.toHexString(v.getId())+" "+v.getText()+"|"+v.getHint());
		} finally {
			runner.stop();
		}
	}
}
