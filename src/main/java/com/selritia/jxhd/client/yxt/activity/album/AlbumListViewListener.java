/*
 * Supplies page data and row views for an album list whose source depends on type: 3 lists the
 * current user's albums, 2 the class albums and 1 the group albums. getPageData fetches each page
 * from AlbumService, and setItemView binds each album into a cached ViewHolder; share, delete and
 * rename buttons are shown only in edit mode on the user's own list. Background work reports back
 * through updateHandler: message 1 toasts success and refreshes the list, 2 toasts failure and 3
 * hides progressBar. showRenameDialog stores its EditText in etName, which submit reads later, so
 * a dialog must have been opened before submit runs.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.datamodel.user.UserInfo;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLShareDialog;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ImageViewProgress;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class AlbumListViewListener implements ListViewListener {

    private AlbumActivity activity;
    /**
     * Selects the data source in getPageData and whether rows can be edited; any value other than
     * 1, 2 or 3 makes getPageData return null.
     */
    private int type;
    /**
     * May stay null, in which case message 3 does nothing.
     */
    public LinearLayout progressBar;
    /**
     * Must be set before rows are bound or message 1 arrives, since both dereference it without a
     * null check.
     */
    public ListViewHelper lvHelp;
    // 相馆编辑状态
    public boolean edit = false;
    /**
     * Captured when the listener is created; reassigning UserInfoService.UserInfo_2 later does not
     * change this reference.
     */
    private UserInfo userinfo = UserInfoService.UserInfo_2;
    private AlbumService service = new AlbumService();
    /**
     * Replaced each time a rename dialog opens; submit and the dismiss callback read the most
     * recent one.
     */
    public EditText etName;

    public AlbumListViewListener(AlbumActivity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    /**
     * Handler() binds to the looper of the thread that creates the listener, so the worker threads
     * below send their results through it to reach that thread.
     */
    protected Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Utils.showSubmitSuccessToast();
                lvHelp.showPullToRefresh(false);
            } else if (msg.what == 2) {
                Utils.showToast(activity, R.string.yxt_bad);
            } else if (msg.what == 3) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public PageData getPageData(int pageSize, int pageNum) {
        PageData pagedata = null;
        // Any exception is logged and null is returned, the same result as an unknown type.
        try {
            if (type == 3) {
                pagedata = service.getListByUserId(pageSize, pageNum, userinfo.getUserId());
            } else if (type == 2) {
                // Class albums are paged but this call takes no class id.
                pagedata = service.getListByClassId(pageSize, pageNum);
            } else if (type == 1) {
                // Group albums come back in one call; pageSize and pageNum are not passed for this
                // type.
                pagedata = service.getGroupAlbumList();
            }
        } catch (Exception e) {
            Log.e("AlbumListViewListener", e.getMessage(), e);
        } finally {
            // In finally, so the progress bar is hidden whether the fetch succeeds, throws or
            // matches no type.
            updateHandler.sendEmptyMessage(3);
        }
        return pagedata;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void setItemView(View view, int position) {
        //相册
        final Album album = (Album)lvHelp.getPageData().getList().get(position);
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder as its tag; only a fresh row does the
        // findViewById lookups.
        if (view.getTag() == null) {
            holder = new ViewHolder();
            holder.album_head_image = (ImageView) view.findViewById(R.id.album_head_image);
            holder.album_parent = view.findViewById(R.id.rl_album);
            holder.album_album_photo = (ImageViewProgress) view.findViewById(R.id.album_album_photo);
            holder.album_new_name = (TextView) view.findViewById(R.id.album_new_name);
            holder.album_new_num = (TextView) view.findViewById(R.id.album_new_num);
            holder.album_people_name = (TextView) view.findViewById(R.id.album_people_name);
            holder.album_time = (TextView) view.findViewById(R.id.album_time);
            holder.album_descript = (TextView) view.findViewById(R.id.tv_descript);
            //编辑工具条
            holder.rl_tools_bar = (RelativeLayout) view.findViewById(R.id.rl_tools_bar);
            holder.delete = (Button) view.findViewById(R.id.album_delete);
            holder.rename = (Button) view.findViewById(R.id.album_rename);
            holder.share = (Button) view.findViewById(R.id.album_share);
            // Keeps the layout's own scale type so that a row with photos can restore it after the
            // same view showed an empty album with CENTER.
            holder.photoScaleType = holder.album_album_photo.getScaleType();

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //编辑状态
        if(type == 3 && edit && album.getId() != 0) {
            // 显示出编辑工具条
            holder.rl_tools_bar.setVisibility(View.VISIBLE);

            // 手机相册不可重命名和删除
            if (album.getName().equals("手机相册")) {
                // Both buttons are set explicitly either way, because a recycled row may still
                // have them hidden or shown for another album.
                holder.rename.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
            }  else {
                holder.rename.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
            }
            final ViewHolder finalHolder = holder;

            // Listeners are replaced on every bind, so a recycled row acts on the album it now
            // shows.
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is anchored to this row's share button and given the album id
                    // with kind 4; its result callback runs the share on a new thread.
                    final NLShareDialog mNLShareDialog = new NLShareDialog(activity, finalHolder.share,album.getId(),4);
                    mNLShareDialog.setOnResultListener(new NLShareDialog.OnResultListener() {
                        @Override
                        public void doResult() {
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        Utils.showProgressDialog(activity);
                                        // The target is the id NLShareDialog returns for kind 1;
                                        // an exception skips isSuccessful and only prints the
                                        // trace.
                                        mNLShareDialog.isSuccessful(service.shareAlbum(album.getId(),mNLShareDialog.getShareIdByType(1)));//班级ID
                                    } catch (Exception e) {
                                        Tools.printStackTrace(activity, e);
                                    } finally {
                                        Utils.dismissProgressDialog();
                                    }
                                }}).start();
                        }
                    });
                    mNLShareDialog.show();
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete starts only from the confirmation Runnable.
                    Tools.deleteConfiremDialog(activity, new Runnable() {
                        @Override
                        public void run() {
                            Utils.showSubmitProgressDialog(activity);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // True refreshes through message 1, false toasts through
                                        // message 2; an exception sends neither, leaving the list
                                        // as it was.
                                        if (service.deleteAlbum(album.getId())) {
                                            updateHandler.sendEmptyMessage(1);
                                        } else {
                                            updateHandler.sendEmptyMessage(2);
                                        }
                                    } catch (Exception e) {
                                        Tools.printStackTrace(activity, e);
                                    } finally {
                                        Utils.dismissProgressDialog();
                                    }
                                }
                            }).start();
                        }
                    }, null);
                }
            });

            holder.rename.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The rename itself happens in submit, once the dialog's confirm Runnable
                    // runs.
                    showRenameDialog(album);
                }
            });

        } else {
            // Rows outside edit mode hide the toolbar; old listeners stay on its buttons but
            // cannot be clicked while they are gone.
            holder.rl_tools_bar.setVisibility(View.GONE);
        }


        holder.album_parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks the album up again by position at click time, so it reflects the page data
                // as it is when tapped.
                Album album = (Album)lvHelp.getPageData().getList().get(position);
                if(album.getPhotoCount()==0){
                    ApplicationUtils.toastMakeText("此相册暂无相片！");
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("type", type);
                    bundle.putSerializable("list", lvHelp.getPageDataSerializable());
                    bundle.putSerializable("album", album);
                    // Request code 1001 identifies this launch when the grid activity returns; the
                    // whole page list and the tapped position go with it.
                    Utils.startActivityForResult(activity, AlbumGridViewActivity.class, bundle, 1001);
                }
            }
        });

        // Id 0 is the class-share entry: it gets a fixed label and no avatar.
        if(album.getId()==0){
            holder.album_people_name.setText("班级分享");
        } else{

            // Type 3 shows the signed-in user's avatar and name; other types use the sharer fields
            // stored on the album.
            if(this.type == 3){
                AsyncImageLoader.loadDrawableSuitableImage(holder.album_head_image,userinfo.getPhotoUrl());
                holder.album_people_name.setText(userinfo.getUsername());
            }else{
                AsyncImageLoader.loadDrawableSuitableImage(holder.album_head_image,album.shareFace);
                holder.album_people_name.setText(album.shareName);
            }
        }
        holder.album_time.setText(Tools.formatTimeStampString(album.shareTime));
        holder.album_time.setText(Tools.formatTimeStampString(album.shareTime));
        holder.album_new_name.setText(album.getName());
        // For example, 12 photos gives 共12个.
        holder.album_new_num.setText("共" + album.getPhotoCount() + "个");
        holder.album_descript.setText(album.getDescn());
        // Empty albums show a fixed drawable centred; others load the cover image at half of
        // AsyncImageLoader.screenHeight.
        if (album.getPhotoCount() == 0) {
            // 默认图片
            holder.album_album_photo.setImageResource(org.bunny.myqq.R.drawable.abc_spinner_ab_holo_light);
            holder.album_album_photo.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            holder.album_album_photo.setScaleType(holder.photoScaleType);
            AsyncImageLoader.load(holder.album_album_photo, album.getImageUrl(), AsyncImageLoader.screenHeight/2, false);
        }
    }



    /**
     * Tools.getDialog receives the layout, a confirm Runnable that calls submit and a second
     * Runnable that hides the keyboard. The field is filled with the current name before showing,
     * so confirming without edits hits the unchanged-name case and does nothing.
     */
    public void showRenameDialog(final Album album) {
        Dialog mDialog = Tools.getDialog(this.activity, R.layout.pop_album_rename, new Runnable() {
            @Override
            public void run() {
                submit(album);
            }}, new Runnable() {
                @Override
                public void run() {
                    Tools.hideSoftInput(activity, etName);
                }
            });

        etName = (EditText) mDialog.findViewById(R.id.tv_name);
        etName.setText(album.getName());
        mDialog.show();
    }

    /**
     * An empty name asks for input and an unchanged name does nothing. The album is renamed
     * locally before updateAlbum runs on a background thread, so it stays renamed even if the
     * update returns false. The list refreshes only on success.
     */
    private void submit(final Album album) {
        Tools.hideSoftInput(activity, etName);
        String name = Tools.getText(etName);
        if (TextUtils.isEmpty(name)) {
            ApplicationUtils.toastMakeTextLong(R.string.please_fill_in);
        } else if (!name.equals(album.getName())) {
            // The name 手机相册 is reserved: no album may take it, and the album already called that
            // may not be renamed, each case with its own message.
            if (name.equals("手机相册")) {
                ApplicationUtils.toastMakeTextLong(R.string.please_rename);
            } else if (album.getName().equals("手机相册")) {
                ApplicationUtils.toastMakeTextLong(R.string.please_renameagain);
            } else {
                album.setName(name);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (service.updateAlbum(album)) {
                            updateHandler.sendEmptyMessage(1);
                        } else {
                            // Posted to the handler so the toast runs on its thread rather than
                            // the worker.
                            updateHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationUtils.toastMakeTextLong("重命名失败！");
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Held as the row's tag so rebinding skips the view lookups; photoScaleType is captured once
     * when the holder is made.
     */
    private final class ViewHolder {
        public View album_parent;
        public ImageView album_head_image;
        public ImageViewProgress album_album_photo;
        public TextView album_new_name; // 相册名称
        public TextView album_new_num; // 相馆张数
        public TextView album_people_name; // 创建者
        public TextView album_time; // 相馆最新时间
        public TextView album_descript;

        // 编辑工具条
        public RelativeLayout rl_tools_bar;
        public Button share;
        public Button delete;
        public Button rename;
        public ImageView.ScaleType photoScaleType;

    }
}
