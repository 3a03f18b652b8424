/*
 * Lets the user pick one SMS sender-name signature from a server-provided list and writes the
 * choice into a caller's text view. Construction sizes the dialog from a stored or default height
 * and starts a worker-thread fetch. The worker sends message 1 to the handler, which restores the
 * saved index, builds the list and resizes the dialog, and message 2, which pushes the length
 * limit into SmsSendActivity. isLoading stops show from starting a second fetch while one is
 * running, and a failed fetch clears it so the next show retries. mCheckedIndex is the shared
 * selection read by the adapter, getText and saveLastTimeValueToLocal.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

import com.selritia.jxhd.client.yxt.activity.message.SmsSendActivity;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

public class NLSignSenderNameDialog {

    public interface OnResultListener {

        /**
         * 选中短信签名
         * */
        public void doResult();
    }

    private Adapter adapter;

    private TextView etSign;

    private Dialog mDialog;

    private Activity activity;

    private Bundle mSignSettingBundle;

    private MessageService service = new MessageService();

    /**
     * Appended when the server allows sending unsigned; getText maps it back to an empty string.
     */
    private String mNullSign = "无签名";

    /**
     * Set when a fetch starts and cleared when its result is applied or the list comes back empty.
     */
    private boolean isLoading = false;

    /**
     * Index into mSenderNameArray of the selected entry; starts at 0 and is restored from
     * preferences once the list arrives.
     */
    private int mCheckedIndex = 0;

    private ArrayList<String> mSenderNameArray;

    // 短信字数限制
    public int mSmsContentMaxLength = -1;

    public NLSignSenderNameDialog(Activity activiyt, TextView et) {
        this.activity = activiyt;
        this.etSign = et;
        initDialog();
    }

    private void getList() {
        isLoading = true;
        setListViewVisible(false);
        new Thread(new Runnable() {

            public void run() {

                // Runs on the worker thread; the fields set here are read later on the UI thread
                // by updateHandler.
                mSignSettingBundle = service.getSignSetting();

                if (mSignSettingBundle != null
                        && mSignSettingBundle
                                .containsKey("SignSenderNameList")) {
                    mSenderNameArray = (ArrayList<String>) mSignSettingBundle
                            .getSerializable("SignSenderNameList");

                    if (mSenderNameArray != null) {
                        // A true "SignSetSignName" appends mNullSign at the end, e.g. ["A","B"]
                        // becomes ["A","B",mNullSign].
                        if (mSignSettingBundle.getBoolean("SignSetSignName")) {
                            mSenderNameArray.add(mNullSign);
                        }
                    }

                    // 取短信字数限制
                    mSmsContentMaxLength = mSignSettingBundle.getInt(
                            "SmsContentMaxLength", -1);
                }
                // An empty or missing list leaves the spinner showing and resets isLoading, so the
                // next show fetches again.
                if (!isSenderNameArrayEmpty()) {
                    updateHandler.sendEmptyMessage(1);
                } else {
                    // 加载失败，允许下次显示时重新加载
                    isLoading = false;
                }

                // 设置短信字限制
                if (mSmsContentMaxLength > 0
                        && activity instanceof SmsSendActivity) {
                    // Routed through the handler, so the activity is touched on the thread that
                    // created this object rather than on the worker.
                    updateHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    private Handler updateHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The index is restored before initListView, so the first rendered rows already
                // show the restored selection.
                resumeLastTimeValueFromLocal();
                setListViewVisible(true);
                initListView();
                setDialogHeight();
                if (etSign != null) {
                    etSign.setText(mSenderNameArray.get(mCheckedIndex));
                }
                isLoading = false;
            } else if (msg.what == 2) {
                ((SmsSendActivity) activity)
                        .setContentMaxTextLength(mSmsContentMaxLength);
            }
        }

    };

    public boolean isSenderNameArrayEmpty() {
        return mSenderNameArray == null || mSenderNameArray.size() == 0;
    }

    public void initDialog() {
        mDialog = Tools.getDialog(activity, R.layout.pop_sign_sender_name,
                null, null);

        // The height is applied before the fetch, so the dialog opens at the last measured size,
        // or 260dp, while the list loads.
        setDialogDefaultHeight();

        getList();

    }

    private void initListView() {
        ListView listview = (ListView) mDialog.findViewById(R.id.listview);
        adapter = new Adapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                if (etSign != null) {
                    // etSign and the index update immediately; dismissal waits 200 ms so the user
                    // sees the radio change.
                    etSign.setText(mSenderNameArray.get(position));
                }
                mCheckedIndex = position;
                adapter.notifyDataSetChanged();
                Utils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mDialog.dismiss();
                    }
                }, 200L);
            }
        });

    }

    /**
     * 列表为空时重新加载，显示dialog
     */
    public void show() {
        if (mDialog != null) {
            // Skips refetching while a fetch is in flight or once a list has loaded.
            if (!isLoading && isSenderNameArrayEmpty()) {
                getList();
            }
            mDialog.show();
        }
    }

    /**
     * 获取选中的签名，无签名时返回空字符串
     * 
     * @return 选中的签名
     */
    public String getText() {
        String s;
        if (isSenderNameArrayEmpty()) {
            s = "";
        } else {
            s = mSenderNameArray.get(mCheckedIndex);
        }
        // Both an absent list and the no-signature entry yield "".
        return TextUtils.equals(s, mNullSign) ? "" : s;
    }

    /**
     * 设置显示列表内容，隐藏加载时的圆圈
     * 
     * @param isShowListView
     *            true显示列表,false显示加载圆圈
     * 
     */
    private void setListViewVisible(boolean isShowListView) {
        if (isShowListView) {
            findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
            findViewById(R.id.progressbar).setVisibility(View.GONE);
        } else {
            findViewById(R.id.scrollview).setVisibility(View.GONE);
            findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        }
    }

    private void setDialogHeight() {
        try {
            final ListView mListView = (ListView) mDialog
                    .findViewById(R.id.listview);
            // A fixed 53.5dp is added for the area above the list.
            final int titleHeight = Tools.dip2px(53.5f);
            // The listener stays registered, so every layout pass re-measures. A changed height is
            // stored uncapped but applied capped at the window height: a 400px list plus a 160px
            // title gives 560, which becomes 500 on a 500px window.
            mListView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            WindowManager.LayoutParams mLayoutParams = mDialog
                                    .getWindow().getAttributes();
                            int height = mListView.getHeight() + titleHeight;
                            if (height != mLayoutParams.height) {
                                SPUtil.setValue(
                                        "NLSignSenderNameDialogHeight", height);
                                mLayoutParams.height = Math
                                        .min(ApplicationUtils
                                                .getWindowHeight(activity),
                                                height);
                                mDialog.getWindow().setAttributes(mLayoutParams);
                            }
                        }
                    });
        } catch (Exception e) {
            Tools.printStackTrace("NLSignSenderNameDialog", e);
        }
    }

    private void setDialogDefaultHeight() {
        try {
            WindowManager.LayoutParams mLayoutParams = mDialog.getWindow()
                    .getAttributes();
            // Uses the height stored from the last session, or 260dp, capped by the window height;
            // the width is the screen width minus 40dp.
            mLayoutParams.height = Math.min(
                    ApplicationUtils.getWindowHeight(activity),
                    SPUtil.getValue("NLSignSenderNameDialogHeight",
                            Tools.dip2px(260)));
            mLayoutParams.width = ApplicationUtils.getScreenWidth()
                    - Tools.dip2px(40);
            mDialog.getWindow().setAttributes(mLayoutParams);
        } catch (Exception e) {
            Tools.printStackTrace("NLSignSenderNameDialog", e);
        }
    }

    public void isSuccessful(boolean result) {
        // Shows a long toast; on success it also marks the activity result as RESULT_OK.
        if (result) {
            ApplicationUtils.toastMakeTextLong("操作成功！");
            activity.setResult(Activity.RESULT_OK);
        } else {
            ApplicationUtils.toastMakeTextLong("操作失败!");
        }
    }

    private View findViewById(int id) {
        // Returns null instead of throwing when the dialog has not been built.
        return mDialog == null ? null : mDialog.findViewById(id);
    }

    private void resumeLastTimeValueFromLocal() {
        int mLastCheckedIndex = SPUtil.getValue(
                "NLSignSenderNameDialog_mLastSenderName", 0);
        // A stored index outside the current list is ignored; for example, index 3 with three
        // entries keeps mCheckedIndex as it was.
        if (mSenderNameArray.size() > mLastCheckedIndex) {
            mCheckedIndex = mLastCheckedIndex;
        }
    }

    /***
     * 保存选中的签名位置到本地
     */
    @SuppressWarnings("deprecation")
    public void saveLastTimeValueToLocal() {
        // Stores the position, not the name, so a reordered list restores whatever entry now sits
        // there.
        SPUtil.setValue("NLSignSenderNameDialog_mLastSenderName", mCheckedIndex);
    }

    private class Adapter extends BaseAdapter {

        private LayoutInflater inflater = activity.getLayoutInflater();

        @Override
        public int getCount() {
            // Reports zero rows while the list is null.
            return isSenderNameArrayEmpty() ? 0 : mSenderNameArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mSenderNameArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.pop_sign_sender_name_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.rbCheck = (RadioButton) convertView
                        .findViewById(R.id.rb_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvName.setText(String.valueOf(getItem(position)));

            // Both the check state and the background are set on every call, because recycled rows
            // keep their previous state.
            if (position == mCheckedIndex) {
                holder.rbCheck.setChecked(true);
                convertView.setBackgroundResource(R.drawable.lv_perssed);
            } else {
                holder.rbCheck.setChecked(false);
                convertView.setBackgroundResource(R.drawable.white);
            }

            return convertView;
        }

    }

    private static class ViewHolder {

        public TextView tvName;

        public RadioButton rbCheck;

    }
}
