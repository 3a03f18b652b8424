/*
 * Lists notices of type 11 through a NoticListListener and ListViewHelper, and lets permitted
 * users open NoticeAddActivity for that type, reloading the list when it returns RESULT_OK.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class NoticeEpidemicActivity extends BaseActivity implements NLTopbar.OnSubmitListener{
    private ListViewHelper noticeLvh;
    private NoticeService service = new NoticeService();
    /**
     * Used for both the list and the type passed to NoticeAddActivity, so both refer to the same
     * notices.
     */
    private int noticeType = 11;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initAddNoticeBtn();
        initNotice();
    }

    private void initView()
    {
        setContentView(R.layout.notice_epidemic);
    }

    private void initNotice() {
        NoticListListener listener = new NoticListListener(this, service, noticeType);
        noticeLvh = new ListViewHelper(this, R.layout.notice_list_item, (ListView)findViewById(R.id.listview), listener);
        // The helper needs the listener at construction, so the listener gets its helper
        // afterwards, before bindData.
        listener.lvHelp = noticeLvh;
        noticeLvh.bindData();
    }
    
    private void initAddNoticeBtn() {
        UserInfo userInfo = UserInfoService.UserInfo_2;
        // The publish button appears only for a loaded user of type 40 with powerSchoolNotice set;
        // otherwise this activity attaches no submit listener to the topbar.
        if(userInfo != null && userInfo.getUserType() == 40 && userInfo.powerSchoolNotice)
            mNLTopbar.setSubmitListener("发布", this);
    }

    @Override
    public void TbSubmit()
    {
      Bundle bundle = new Bundle();
      // Request code 1 here is the one onActivityResult checks.
      bundle.putInt("type", noticeType);
      Utils.startActivityForResult(this, NoticeAddActivity.class, bundle, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Reload only when NoticeAddActivity, started with request 1, returns RESULT_OK. Other
        // results leave the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            noticeLvh.refreshData();
        }
    }
}
