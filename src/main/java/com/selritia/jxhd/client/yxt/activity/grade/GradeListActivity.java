/*
 * Shows the exam list screen, binding the list view to a GradeListViewListener through a
 * ListViewHelper. Teachers get a top-bar search button that opens GradeSearchActivity; other users
 * get the more menu. onClick opens the analysis or search screen for views with the matching ids.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class GradeListActivity extends BaseActivity implements NLTopbar.OnSubmitListener, View.OnClickListener {
	private ListViewHelper lvhGradeSearch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initGradeList();
	}

	private void initView() {
		setContentView(R.layout.grades);
		if (UserInfoService.isTeacher()) {
			mNLTopbar.setSubmitListener(R.drawable.btn_tb_search,// 搜索图标
					this);
		} else {
			mNLTopbar.showMoreBtn(R.layout.grade_more_pop, null);
		}
	}
	
	private void initGradeList() {
		GradeListViewListener mGradeListViewListener = new GradeListViewListener(this);
		lvhGradeSearch = new ListViewHelper(this, R.layout.grade_sticky_item_ls,
				(ListView) findViewById(R.id.listview), mGradeListViewListener);
		// The listener reads lvh in its row, header and click callbacks, so lvh must be set before
		// bindData starts loading.
		mGradeListViewListener.lvh = lvhGradeSearch;
		lvhGradeSearch.bindData();
	}
	
	@Override
	public void TbSubmit() {
		Utils.startActivity(this, GradeSearchActivity.class);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_analyse) {
			Utils.startActivity(this, GradeAnalyseParentActivity.class);
		} else if(v.getId() == R.id.rl_search) {
			Utils.startActivity(this, GradeSearchActivity.class);
		}
	}

}
