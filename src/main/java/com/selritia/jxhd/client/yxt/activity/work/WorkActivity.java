/*
 * Shows the homework list through a ListViewHelper and sends the user on to the check, search and
 * publish screens. onCreate sets the layout and the top-bar popup before it builds the list,
 * because the helper looks up its ListView in the inflated layout. A long press stores the pressed
 * WorkData in mWorkData, so that a result from the check screen (request 1) can replace that
 * item's workToUserList. A result from the publish screen (request 2) triggers a pull-to-refresh
 * instead.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.ykt.R;

public class WorkActivity extends BaseActivity implements View.OnClickListener
{
	private ListViewHelper mListViewHelper;
	private WorkData mWorkData;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
		initWorkList();
	}

	private void initView()
	{
		setContentView(R.layout.work_list);
		// 搜索、增加
		mNLTopbar.showMoreBtn(R.layout.work_add_pop, null);
	}

	private void initWorkList()
	{
		WorkListener listener = new WorkListener(this);
		mListViewHelper = new ListViewHelper(this, R.layout.work_parent_sticky_list_item2,
				(ListView) this.findViewById(R.id.listview), listener);
		// The listener has to exist before the helper, so the helper is handed back to it once the
		// helper is built.
		listener.mListViewHelper = mListViewHelper;
		mListViewHelper.setDivider(false);
		mListViewHelper.bindData();
		// 长按作业：检查、评分（返回 requestCode 1）
		mListViewHelper.setListViewOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter position goes through getItemLocation before the page-data lookup.
				// The item is kept in mWorkData so that onActivityResult can update the same
				// object.
				mWorkData = (WorkData) mListViewHelper.getPageDataItem(mListViewHelper.getItemLocation(position));
				Bundle bundle = new Bundle();
				bundle.putSerializable("homework", mWorkData);
				Utils.startActivityForResult(WorkActivity.this, WorkCheckActivity.class, bundle, 1);
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// A cancelled check screen, or a missing long-press item, leaves the stored list
			// untouched.
			if (1 == requestCode && resultCode == RESULT_OK && data != null && mWorkData != null)
			{
				if (mWorkData.haveWorkToUserList())
				{
					mWorkData.workToUserList.clear();
				}
				mWorkData.workToUserList = ((WorkData) data.getSerializableExtra("homework")).workToUserList;
			}
			else if (2 == requestCode && resultCode == RESULT_OK)
			{
				// 刷新列表
				mListViewHelper.showPullToRefresh(false);
			}
		}
		catch (Exception e)
		{
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.rl_searchWork)
		{
			Utils.startActivity(this, WorkSearchActivity.class);
		}
		else if (v.getId() == R.id.rl_addWork)
		{
			Utils.startActivityForResult(this, HomeworkPublishActivity.class, 2);
		}
	}

}
