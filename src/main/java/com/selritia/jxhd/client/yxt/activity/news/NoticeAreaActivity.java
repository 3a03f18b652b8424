/*
 * Shows a list of notices of type 3: the layout is set, then a NoticListListener and a
 * ListViewHelper are linked to each other and the helper binds its data.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import android.os.Bundle;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.ykt.R;

public class NoticeAreaActivity extends BaseActivity {
	private NoticeService service = new NoticeService();
	private ListViewHelper noticeList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.notice_area_list);
	}

	private void initData() {
		NoticListListener listener = new NoticListListener(this, service, 3);
		noticeList = new ListViewHelper(this, R.layout.notice_list_item,
				(ListView) findViewById(R.id.notice_layout_list), listener);
		// The helper takes the listener in its constructor, so the back link is set afterwards and
		// before bindData.
		listener.lvHelp = noticeList;
		noticeList.bindData();
	}
}
