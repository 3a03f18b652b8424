/*
 * Shows the saved information list. It builds an InformationListListener with type id -1, so the
 * saved list is loaded and no dates are shown, and wires it to a ListViewHelper over the layout's
 * list view. The list is reloaded when the detail screen returns RESULT_OK for request code 1.
 */
package com.selritia.jxhd.client.yxt.activity.information;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.information.InforType;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.ykt.R;

/**
 * 功能：信息收藏箱页面Activity
 */
public class InformationSavedActivity extends BaseActivity {
    /**信息列表部件Helper*/
    private ListViewHelper mListViewHelper;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initListView();
    }

    /**
     * 功能：初始化页面布局
     */
    private void initView() {
        setContentView(R.layout.information_saved_list);
    }


    private void initListView(){
        InforType savedInforType = new InforType(-1,"收藏夹");
        InformationListListener listener = new InformationListListener(this,savedInforType);
        mListViewHelper = new ListViewHelper(this, R.layout.information_list_item, 
                (ListView) findViewById(R.id.listview),listener);
        // Must be assigned before bindData, because binding rows reads lvHelp inside the listener.
        listener.lvHelp = mListViewHelper;
        mListViewHelper.setDivider(false);
        mListViewHelper.bindData();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Request code 1 is the code the listener's row click uses to open the detail screen.
         if(requestCode == 1 && resultCode == RESULT_OK){
            mListViewHelper.refreshData();
         }
    }
}
