/*
 * Shows a popup of share targets and sends the chosen share to another app through an Intent.
 * showDialog builds the Dialog once, initItems picks the option view ids for the type given to the
 * constructor, and initListener makes those views visible and routes their clicks to onClick.
 * onClick runs the matching share and closes the popup, while shareToEshore builds the Intent with
 * getIntent on a background thread behind a progress dialog. With the NOTICE type, setNotice must
 * be called before a share option is tapped, because getIntent reads the notice's title and
 * summary.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.datamodel.news.Notice;
import com.selritia.jxhd.client.yxt.datamodel.system.Version;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.ykt.R;

public class ShareUtils implements View.OnClickListener {
    private Activity context;
    private Dialog editDialog;
    /**
     * View ids of the share options for the current type; initItems fills it before initListener
     * reads it.
     */
    private int[] items;
    private Notice notice;

    public static final int NOTICE = 1;
    public static final int SETTING = 2;

    /**
     * NOTICE or SETTING; any other value gives an empty option list and makes getIntent throw.
     */
    private int type;

    public ShareUtils(Activity context, int type) {
        this.context = context;
        this.type = type;
    }

    public void showDialog() {
        // The dialog is built only on the first call, so the option set chosen from type stays
        // fixed for this instance.
        if (editDialog == null) {
            editDialog = new Dialog(context, R.style.pop_dialog_choose);
            editDialog.setContentView(R.layout.panel_more_share_pop);
            editDialog.setCanceledOnTouchOutside(true);
            initItems();
            initListener();
        }
        // Toggles the popup: calling again while it is showing dismisses it instead of showing it
        // again.
        if (editDialog != null && editDialog.isShowing()) {
            editDialog.dismiss();
        } else {
            editDialog.show();
        }
    }

    public void setNotice(Notice notice) {
        this.notice = notice;
    }

    private void initListener() {
        // Only the listed ids are made visible and clickable; ids not found in the layout are
        // skipped, and other views keep their layout visibility.
        for (int item : items) {
            View view = editDialog.findViewById(item);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(this);
            }
        }
    }

    private void initItems() {
        if (type == NOTICE) {
            items = new int[]{R.id.ll_eshore_timeline, R.id.ll_eshore_friend};
        } else if (type == SETTING) {
            items = new int[]{R.id.ll_msg, R.id.ll_eshore_timeline, R.id.ll_eshore_friend};
        } else {
            items = new int[]{};
        }
    }

    /**
     * 获取分享用的Intent
     *
     * @return
     * @throws Exception
     */
    private Intent getIntent() throws Exception {

        Intent mIntent = ItemClickListener.getEshoreWeiboIntent();
        // NOTICE content reads as 【title】summary, e.g. title "Exam" and summary "Friday" give
        // "【Exam】Friday"; a null notice throws here and shareToEshore shows the failure toast.
        if (type == NOTICE) {
            //如果是供选择的分享通知
            StringBuffer mStringBuffer = new StringBuffer();
            //【通知标题】通知摘要
            mStringBuffer.append("【").append(notice.getTitle())
                    .append("】")
                    .append(notice.summary);
            mIntent.putExtra("content", mStringBuffer.toString());
            mIntent.addCategory("share_notice");

        } else if (type == SETTING) {
            mIntent.putExtra("source_url", Version.getDownloadUrl());
            mIntent.putExtra("app_name", ApplicationUtils.getAppInstance().getString(R.string.app_main));
            mIntent.putExtra("content", new PanelService().getShareContent());
            mIntent.addCategory("share_apk");
            //{"thumb"} 指定分享的缩略图
            Bitmap yxtIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            byte[] thumb_byte = Utils.Bitmap2Bytes(yxtIconBitmap);
            // The icon bitmap goes to Utils.imageRecycled only after its bytes are taken, so the
            // Intent carries the byte array rather than the bitmap.
            Utils.imageRecycled(yxtIconBitmap);
            mIntent.putExtra("thumb", thumb_byte);
        } else {
            throw new Exception();
        }
        return mIntent;
    }

    /**
     * 短消息分享
     */
    private void shareToMsg() {
        Utils.showProgressDialog(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.dismissProgressDialog();
            }
        }).start();
    }

    /**
     * 分享到翼校通
     *
     * @param isTimeline
     */
    private void shareToEshore(final boolean isTimeline) {
        // When ItemClickListener.isInstalledEshoreApp returns false nothing happens: no progress
        // dialog and no message.
        if (ItemClickListener.isInstalledEshoreApp(context)) {
            Utils.showProgressDialog(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent mIntent = getIntent();
                        mIntent.putExtra("is_to_timeline", isTimeline);
                        Tools.printBundle(mIntent.getExtras());
                        context.startActivity(mIntent);
                    } catch (Exception e) {
                        Tools.printStackTrace(context, e);
                        ApplicationUtils.toastMakeTextLong("分享失败。");
                    } finally {
                        // Runs on both success and failure, so the progress dialog shown before
                        // the thread started is dismissed either way.
                        Utils.dismissProgressDialog();
                    }
                }
            }).start();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_msg) {
            //发短消息
            shareToMsg();
        } else if (v.getId() == R.id.ll_eshore_friend) {
            //分享给翼校通好友
            shareToEshore(false);
        } else if (v.getId() == R.id.ll_eshore_timeline) {
            //分享给翼校通时间线
            shareToEshore(true);
        }
        // The popup closes after any click, including ids that match no branch.
        editDialog.dismiss();
    }
}
