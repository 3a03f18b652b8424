/*
 * Shows the user's homework summary as a list whose rows come from a WorkListener driven by a
 * ListViewHelper, plus a subject dropdown whose result reloads the list. onCreate builds the
 * dropdown before the list helper exists; this works because the result callback reads
 * mListViewHelper only when it fires.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.os.Bundle;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.NLSubjectDropdownDialog;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.ykt.R;

/**
 * 我的作业汇总
 */
public class WorkViewParentActivity extends BaseActivity {
    private ListViewHelper mListViewHelper;
    public NLSubjectDropdownDialog mNLTopbarDropdownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        showSubejctDialog();
        initWorkList();
    }

    private void initView() {
        setContentView(R.layout.work_list);
    }

    private void initWorkList() {
        WorkListener l = new WorkListener(WorkViewParentActivity.this);
        mListViewHelper = new ListViewHelper(this,
                R.layout.work_parent_sticky_list_item2, (ListView) this.findViewById(R.id.listview), l);
        // The listener is created before the helper that needs it, so the helper reference is set
        // on it afterwards, before bindData loads rows.
        l.mListViewHelper = mListViewHelper;
        mListViewHelper.setDivider(false);
        mListViewHelper.bindData();
    }

    public void showSubejctDialog() {
        mNLTopbarDropdownDialog = new NLSubjectDropdownDialog(this, true);
        mNLTopbarDropdownDialog.setOnResultListener(new NLSubjectDropdownDialog.OnResultListener() {
            @Override
            public void doResult() {
                mListViewHelper.refreshData();
            }
        });
    }
}
