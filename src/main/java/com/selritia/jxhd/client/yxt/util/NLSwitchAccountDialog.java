/*
 * Shows a dialog listing the cached accounts from UserUtils.getUserList(), with a synthetic
 * "返回登录页" entry (mTempCacheUser) placed first and the current user's row pre-checked. Tapping
 * another row marks it, then a delayed task dismisses the dialog and passes the chosen CacheUser
 * to OnResultListener, or null for the synthetic entry. The dialog opens at a remembered height
 * read from SPUtil under key "NLSwitchAccountDialog". After each layout it refits to the list and
 * writes the new height back under the same key. initDialog fixes the order: default height, load
 * list, insert entry, preselect, bind list, attach the refit listener.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.datamodel.sqlite.CacheUser;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ui.NLCircleImageView;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 切换账号对话框
 */
public class NLSwitchAccountDialog {
    private CacheUser mTempCacheUser;// 临时数据用于切换到登录界面

    private Activity activity;
    private OnResultListener mOnResultListener;
    private Dialog mDialog;
    private Adapter adapter;
    private ArrayList<CacheUser> itemDataList = new ArrayList<CacheUser>();
    /**
     * Holds at most one entry, since every add is preceded by clear(); the adapter checks
     * membership to draw the radio state.
     */
    private HashSet<CacheUser> itemSelected = new HashSet<CacheUser>();

    /**
     * Captured once from UserInfo_2 at construction, so a signed-in user must exist; used both for
     * preselection and to ignore taps on the current account.
     */
    private long userId;

    public NLSwitchAccountDialog(Activity activiyt, OnResultListener listener) {
        this.activity = activiyt;
        this.mOnResultListener = listener;
        userId = UserInfoService.UserInfo_2.getUserId();
        initDialog();
    }


    /**
     * With a null or empty user list it returns after setting the default height, so the dialog
     * has no adapter and no refit listener but show() still displays it.
     */
    public void initDialog() {
        mDialog = Tools.getDialog(activity,
                R.layout.pop_panel_switch_account_listview, null, null);
        setDialogDefaultHeight();
        this.itemDataList = UserUtils.getUserList();
        if (itemDataList == null || itemDataList.size() <= 0)
            return;
        mTempCacheUser = new CacheUser();
        // The synthetic entry goes to position 0; the adapter and click handler recognise it by
        // reference, not by its fields.
        itemDataList.add(0, mTempCacheUser);
        // Runs before initListView, so adapter is still null and no refresh is triggered here.
        setInitId(userId);
        initListView();
        setDialogHeight();
    }

    private void initListView() {
        ListView listview = (ListView) mDialog.findViewById(R.id.listview);
        adapter = new Adapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                final CacheUser item = itemDataList.get(position);
                // Only a tap on the same user id and the same stored server name is ignored; the
                // same id on another server goes through.
                if (item.getUserId() == userId
                        && item.getServerName().equals(
                        SPUtil.getEspecialValue("serverName", ""))) {
                    return;// 避免登录同一账号重复退出到登录页面
                }
                if (itemDataList != null)
                    itemSelected.clear();
                itemSelected.add(item);
                adapter.notifyDataSetChanged();
                // Dismissal and the callback are deferred (delay argument 200) so the checked row
                // is briefly visible before the dialog closes.
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        if (mOnResultListener == null) {
                            return;
                        }
                        // Reference check maps the synthetic login entry to a null result; every
                        // real account is passed through as is.
                        if (item != mTempCacheUser) {
                            mOnResultListener.doResult(item);
                        } else {
                            mOnResultListener.doResult(null);
                        }
                    }
                }, 200);

            }
        });
    }

    public void show() {
        if (mDialog != null)
            mDialog.show();
    }

    /**
     * List adapter; the platform-switch flag is read once when the adapter is created, so later
     * changes do not show until a new dialog is built.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater inflater;
        private boolean isCanSwitchPlatform;
        private AsyncImageLoader.LoaderImageOptions options;

        public Adapter() {
            inflater = activity.getLayoutInflater();
            isCanSwitchPlatform = Global.isCanSwitchPlatform();

            options = new AsyncImageLoader.LoaderImageOptions();
            // Avatars are requested at 54dp square.
            options.width = Tools.dip2px(54);
            options.height = Tools.dip2px(54);
        }

        @Override
        public int getCount() {
            return itemDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.pop_panel_switch_account_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.tvSubName = (TextView) convertView
                        .findViewById(R.id.tv_subname);
                holder.rbCheck = (RadioButton) convertView
                        .findViewById(R.id.rb_check);
                holder.ivFace = (NLCircleImageView) convertView
                        .findViewById(R.id.iv_face);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CacheUser item = itemDataList.get(position);
            // The synthetic row shows the app icon and the login-page label; its sub line shows
            // the app name only when platform switching is allowed.
            if (item == mTempCacheUser) {
                holder.ivFace
                        .setImageResource(R.drawable.icon);
                holder.tvName.setText("返回登录页");
                holder.tvSubName.setText(Global.appName);
                if (isCanSwitchPlatform) {
                    holder.tvSubName.setText(Global.appName);
                } else {
                    holder.tvSubName.setText("");
                }
            } else {

                AsyncImageLoader.load(holder.ivFace, item.getImageUrl(),
                        options);
                // Real accounts show "name (type)" below, and the title adds the app name after
                // the account only when platform switching is allowed.
                holder.tvSubName.setText(item.getUserName() + " ("
                        + item.getUserTypeName() + ")");
                if (isCanSwitchPlatform) {
                    holder.tvName.setText(item.getAccount() + "  "
                            + item.getAppName());
                } else {
                    holder.tvName.setText(item.getAccount());
                }
            }
            // The checked row gets both a checked radio and the pressed background; all others are
            // reset, which recycled views require.
            if (itemSelected.contains(item)) {
                holder.rbCheck.setChecked(true);
                convertView.setBackgroundResource(R.drawable.lv_perssed);
            } else {
                holder.rbCheck.setChecked(false);
                convertView.setBackgroundResource(R.drawable.white);
            }
            // Hides the sub line when it is empty, e.g. for the synthetic row when platform
            // switching is off.
            if (Tools.isEmpty(holder.tvSubName)) {
                holder.tvSubName.setVisibility(View.GONE);
            } else {
                holder.tvSubName.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

    /**
     * An id of 0 is ignored and keeps the current selection. Otherwise the first entry with that
     * id is selected, and the scan stops there.
     */
    public void setInitId(long userId) {
        if(userId != 0) {
            itemSelected.clear();
            for (CacheUser item : itemDataList) {
                if (userId == item.getUserId()) {
                    itemSelected.add(item);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public interface OnResultListener {
        public abstract void doResult(CacheUser info);
    }

    /**
     * Refits the height after each layout that changes it. The cap is max(2/3 of window height, 300 px); for
     * example, a 1200 px window gives 800. A 500 px list plus a 160 px title gives 660. The result
     * is stored as the next opening's default.
     */
    private void setDialogHeight() {
        try {
            final ListView mListView = (ListView) mDialog
                    .findViewById(R.id.listview);
            // Fixed title height in dp, added to the measured list height before capping.
            final int titleHeight = Tools.dip2px(53.5f);
            mListView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            WindowManager.LayoutParams mLayoutParams = mDialog.getWindow()
                                    .getAttributes();
                            int halfHeight = Math.max(
                                    ApplicationUtils.getWindowHeight(activity) * 2 / 3,
                                    300);// 获得窗口2/3的高度
                            int height = Math.min(mListView.getHeight()
                                    + titleHeight, halfHeight);
                            // Writes only when the height changes, because the listener stays
                            // registered and runs on every layout pass.
                            if (height != mLayoutParams.height) {
                            SPUtil.setValue("NLSwitchAccountDialog", height);
                            mLayoutParams.height = height;
                            mDialog.getWindow().setAttributes(mLayoutParams);
                            }
                        }
                    });

        } catch (Exception e) {
            Tools.printStackTrace("NLShareDialog", e);
        }
    }

    /**
     * Starts at 260dp, replaced by any stored height, then capped at the window height; e.g. a
     * stored 900 px in an 800 px window gives 800. Width is screen width minus 40dp.
     */
    private void setDialogDefaultHeight() {
        try {
            WindowManager.LayoutParams mLayoutParams = mDialog.getWindow().getAttributes();
            int height = Tools.dip2px(260);
            height = SPUtil.getValue("NLSwitchAccountDialog", height);
            height = Math.min(ApplicationUtils.getWindowHeight(activity),
                    height);
            mLayoutParams.height = height;
            mLayoutParams.width = ApplicationUtils.getScreenWidth()
                    - Tools.dip2px(40f);
            mDialog.getWindow().setAttributes(mLayoutParams);
        } catch (Exception e) {
            Tools.printStackTrace("NLShareDialog", e);
        }
    }

    /**
     * Shows a success or failure toast; on success it also sets RESULT_OK on the host activity.
     */
    public void isSuccessful(boolean isSuccessful) {
        if (isSuccessful) {
            ApplicationUtils.toastMakeTextLong("操作成功！");
            activity.setResult(Activity.RESULT_OK);
        } else {
            ApplicationUtils.toastMakeTextLong("操作失败!");
        }
    }

    private static class ViewHolder {
        public RadioButton rbCheck;
        public TextView tvName;
        public TextView tvSubName;
        public NLCircleImageView ivFace;
    }

}
