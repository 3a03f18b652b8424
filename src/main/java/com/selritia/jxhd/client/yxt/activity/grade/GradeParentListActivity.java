/*
 * Shows the parent's exam list with expandable rows, bound through a ListViewHelper to a
 * GradeParentListViewListener. The top bar always shows the more menu. onClick and TbSubmit open
 * the analysis or search screens the same way GradeListActivity does.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLSlideExpandableListView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class GradeParentListActivity extends BaseActivity implements NLTopbar.OnSubmitListener, View.OnClickListener {
	private ListViewHelper mListViewHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initGradeList();
	}

	private void initView() {
		setContentView(R.layout.grades);
		mNLTopbar.showMoreBtn(R.layout.grade_more_pop, null);
	}
	
	private void initGradeList() {
		// The helper below looks up the same list view again. The cast that follows assumes the
		// layout's listview is an NLSlideExpandableListView.
		ListView mListView = (ListView) findViewById(R.id.listview);
		GradeParentListViewListener mGridListViewListener = new GradeParentListViewListener(this);
		mListViewHelper = new ListViewHelper(this, R.layout.grade_sticky_item_parent,
				(ListView) findViewById(R.id.listview), mGridListViewListener);
		// The helper is handed to the listener before bindData starts the first load.
		mGridListViewListener.lvh = mListViewHelper;
		// Registers the row's main area, expandable area and state icon as the views handled by
		// the helper's action clicks.
		mListViewHelper.addOnActionClickListener(R.id.ll_main, R.id.ll_expandable, R.id.iv_list_item_state);
		((NLSlideExpandableListView) mListView).setAutoCollapseLastOne(false);
		mListViewHelper.bindData();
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
