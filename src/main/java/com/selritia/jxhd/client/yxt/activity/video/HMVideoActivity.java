/*
 * Lists video-monitoring devices from VideoService.getHMVideoList through a ListViewHelper, which
 * asks the inner Listener for data, binds each row and forwards taps. Tapping a row puts the
 * device name, user name and password in a Bundle and starts com.huamaitel.server.HM_MainActivity,
 * which is looked up by name at runtime. If that class is not in the app, an error message is
 * shown.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.video.Device;
import com.selritia.jxhd.client.yxt.service.VideoService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class HMVideoActivity extends BaseActivity {
    private VideoService service = new VideoService();
    
    /**
     * Holds the loaded PageData; setItemView and onItemClick read devices from it by position.
     */
    private ListViewHelper lvhTaskCheck;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        initListView();
    }
    
    private void initView() {
        setContentView(R.layout.sc_hm_video_list);
    }

    private void initListView() {
        Listener listener = new Listener();
        lvhTaskCheck = new ListViewHelper(this, R.layout.sc_hm_list_item,
                (ListView) findViewById(R.id.listview), listener);
        // Starts loading, which calls Listener.getPageData.
        lvhTaskCheck.bindData();
    }

    // === 内部类 ===
    class Listener implements ListViewListener {
        @Override
        public PageData getPageData(int pageSize, int pageNum) {
            PageData pageData = service.getHMVideoList();           
            return pageData;
        }

        @Override
        public void setItemView(View view, int position) {
            ViewHolder holder;
            Object tag = view.getTag();
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs once per row
            // view.
            if (tag == null) {
                holder = new ViewHolder();
                holder.tvName = (TextView) view.findViewById(R.id.tv_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            
            Device item = (Device)lvhTaskCheck.getPageDataItem(position);
            holder.tvName.setText(item.getDeviceName());
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Device item = (Device)lvhTaskCheck.getPageData().getList().get(position);
            
            try {
                Bundle bundle = new Bundle();
                bundle.putString("deviceName", item.getDeviceName());
                bundle.putString("userName", item.getUsername());
                bundle.putString("password", item.getPassword());
                // Looking the class up by name lets a missing player surface as
                // ClassNotFoundException at tap time.
                Utils.startActivity(HMVideoActivity.this, Class.forName("com.huamaitel.server.HM_MainActivity"), bundle);
            } catch (Exception e) {
                // Only a missing class gets a user message; every exception is also passed to
                // printStackTrace.
                if(e instanceof ClassNotFoundException){
                    Utils.error(HMVideoActivity.this, "找不到：视频监控功能，请确认已是最新版");
                }
                Tools.printStackTrace(HMVideoActivity.this, e);
            }
        }

        public final class ViewHolder {
            public TextView tvName;
        }
    }
}
