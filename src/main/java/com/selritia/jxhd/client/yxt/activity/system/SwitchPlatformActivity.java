/*
 * Lets the user pick a server platform from a grid loaded through LoginService, with a search box
 * above it. onCreate clears the stored server name, and GridViewHelper pulls the platforms through
 * Listener.getPageData. That call also hands the list to initSearchView on the UI thread.
 * NLSearchView filters by name plus the extra Guangdong city rule in otherFilter and pushes
 * matches back through publishResultsAndRefresh. Tapping an unselected platform saves its key,
 * initializes Global from it, marks it selected and finishes with RESULT_OK after 500 ms.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.system.Platform;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.GridViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLSearchView;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

public class SwitchPlatformActivity extends Activity implements NLSearchView.OnPublishResultsListener,
        NLSearchView.OtherFilterListener, NLTopbar.OnReloadListener {
    private NLTopbar mNLTopbar;
    private NLSearchView mNLSearchView;
    private GridView gridview;
    private GridViewHelper mGridViewHelper;
    /**
     * Name of the platform tapped in this session; it starts empty, so initially no item is drawn
     * as selected.
     */
    private String mAppName = "";

    private ArrayList<String> nameList;

    /**
     * Comma-joined city names and their two-letter initials, searched by substring in otherFilter.
     */
    private final String guangDongCities = "广州,韶关,汕头,佛山,茂名,湛江,肇庆,惠州,梅州,汕尾,河源,阳江,清远,东莞,中山,潮州,揭阳,云浮";
    private final String guangDongCityLetters = "gz,sg,st,fs,mm,zj,zq,hz,mz,sw,hy,yj,qy,dg,zs,cz,jy,yf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.clearServerName();
        initView();
        initGridview();
    }

    private void initView() {
        setContentView(R.layout.switch_platform_main);

        mNLSearchView = (NLSearchView) findViewById(R.id.search);
        gridview = (GridView) findViewById(R.id.gridview);

        mNLTopbar = (NLTopbar) findViewById(R.id.topbar);
        mNLTopbar.setTitle("请选择");
    }

    private void initGridview() {
        Listener listener = new Listener();
        mGridViewHelper = new GridViewHelper(this, R.layout.switch_platform_gridview_item, gridview, listener);
        mGridViewHelper.setRefreshGridView(true, false);
        mGridViewHelper.bindData();
    }

    /** 初始化搜索控件，填充数据 */
    public void initSearchView(ArrayList<Platform> platformList) {
        // Rebuilds the search data only for a non-empty list whose size differs from the last one.
        // A first load of 30 platforms builds it, and a reload of 30 skips it.
        if (platformList.size() != 0 && (nameList == null || nameList.size() != platformList.size())) {
            nameList = new ArrayList<String>();
            for (Platform item : platformList) {
                nameList.add(item.name);
            }
            mNLSearchView.initSearchWidget(this, nameList, platformList);
            mNLSearchView.setOtherFilterListener(this);
            mNLSearchView.setHintText("输入平台名称(或拼音首字母)");
        }
    }

    @Override
    public void publishResultsAndRefresh(ArrayList<?> resultList) {
        // Replaces the grid's page list with the filtered results, so setItemView positions index
        // the filtered list, not the full one.
        mGridViewHelper.getPageData().setList(resultList);
        mGridViewHelper.refreshGrid();
    }

    @Override
    public boolean otherFilter(CharSequence mCharSequence, String data) {
        boolean matched = false;
        try {
            // Queries under three characters also match entries containing the Guangdong province
            // name when the query is a substring of either city string; for example "gz" matches.
            // Any exception leaves the result false.
            if (mCharSequence.length() < 3 && data.contains("广东")) {
                if (guangDongCities.contains(mCharSequence.toString()) || guangDongCityLetters.contains(mCharSequence)) {
                    matched = true;
                }
            }
        } catch (Exception e) {
        }
        return matched;
    }

    @Override
    public void errorReload() {
        // Retries the platform load through the grid helper after a failure.
        mGridViewHelper.refresh();
    }

    @Override
    protected void onDestroy() {
        // The search view is cleared before the activity's own teardown.
        mNLSearchView.clear();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        if (ApplicationUtils.isSDK4_0_More()) {
            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
        }
    }

    protected class Listener implements GridViewListener {

        @Override
        public PageData getPageData(int pageSize, int pageNum) {
            PageData mPagedata = null;
            final ArrayList<Platform> platformList = new LoginService().getPlatformList();
            // A failed load shows the topbar reload option and returns null page data.
            if (platformList == null) {
                mNLTopbar.doErrorReload();
            } else {
                mPagedata = new PageData();
                mPagedata.getList().addAll(platformList);

                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initSearchView(platformList);
                    }
                });
            }
            return mPagedata;
        }

        @Override
        public void setItemView(View view, int position) {
            ViewHolder holder;
            if (view.getTag() == null) {
                holder = new ViewHolder();
                holder.item = view.findViewById(R.id.ll_content);
                holder.image = (ImageView) view.findViewById(R.id.iv_image);
                holder.tvName = (TextView) view.findViewById(R.id.tv_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Reads from the helper's current page data, which may be the search-filtered list.
            final Platform mPlatform = (Platform) mGridViewHelper.getPageData().getList().get(position);

            holder.tvName.setText(mPlatform.name);
            // Names longer than 8 by Tools.calculateLength get 14sp text and the rest 16sp; both
            // branches set a size because views are reused.
            if (Tools.calculateLength(mPlatform.name) > 8) {
                holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            } else {
                holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            }

            // The selected item gets a mark, the selected background and no click listener, so
            // tapping it again does nothing.
            if (mAppName.equals(mPlatform.name)) {
                holder.image.setVisibility(View.VISIBLE);
                holder.item.setBackgroundResource(R.drawable.gridview_item_selected);
                holder.item.setOnClickListener(null);
            } else {
                holder.image.setVisibility(View.GONE);
                holder.item.setBackgroundResource(R.drawable.switch_platform_item_selector);
                holder.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Global.saveServerNameMetaData(mPlatform.key);
                        Global.initGlobalValues(mPlatform);
                        mAppName = mPlatform.name;
                        mGridViewHelper.refreshGrid();

                        Tools.hideSoftInput(SwitchPlatformActivity.this);
                        // The 500 ms delay keeps the refreshed selection visible before the
                        // activity closes.
                        Utils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }, 500);
                    }
                });
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }

        public final class ViewHolder {
            public View item;
            public ImageView image;
            public TextView tvName;
        }
    }
}
