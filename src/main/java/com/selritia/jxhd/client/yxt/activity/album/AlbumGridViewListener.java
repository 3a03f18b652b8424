/*
 * Supplies the photo grid with its pages and item views, and opens the photo detail screen when a
 * photo is tapped. getPageData chooses an AlbumService query by type, passing albumId as the key;
 * type 0 pages by the last photo id seen instead of by page number. After each non-null load it
 * reports the record count to AlbumGridViewActivity through refreshSpinnerPageData when that
 * activity is the host. gridHelp must be set before items are drawn or tapped, because setItemView
 * and onItemClick read the loaded data through it.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.GridViewListener;
import com.selritia.jxhd.ykt.R;

import java.io.Serializable;

/**
 * <p>Title: 相册坐标适配器监听器</p>
 * <p>Description: 根据相册类型显示不同的相片</p>
 *
 */
public class AlbumGridViewListener implements GridViewListener, Serializable {
    private static final String TAG = "AlbumGridViewListener";
    /**
     * Used by getSerializableAlbumGridViewListener to build a copy that carries no activity.
     */
    public AlbumGridViewListener() {
    }
    public AlbumGridViewListener(Activity activity, int type, long albumId) {
        this.activity = activity;
        this.type = type;
        this.albumId = albumId; // 当是圈子相册时，albumId存放的是圈子Id
    }
    // 相册类型
    private int type;
    // 相册ID 
    public long albumId;
    // 广场相册获取每页最后一条相片id
    public long lastPhotoId = 0;
    // 相册坐标适配器帮助类
    public GridViewHelper gridHelp;
    // activity
    private Activity activity;
    // 相册Service
    public AlbumService service = new AlbumService();
    @Override
    public PageData getPageData(int pageSize, int pageNum) {
        // Stays null for a type outside 0 to 5 or when a query throws, and null is what gets
        // returned in those cases.
        PageData pagedata = null;
        try {
            if (type == 5)
                pagedata = service.getListByActivityId(pageSize, pageNum, albumId);
            else if (type == 1)
                pagedata = service.getGroupList(pageSize, pageNum, albumId);
            else if (type == 2)
                pagedata = service.getClassList(pageSize, pageNum, albumId);
            else if (type == 3)
                pagedata = service.getList(pageSize, pageNum, albumId);
            else if (type == 4)
                pagedata = service.getSchoolList(pageSize, pageNum, albumId);
            else if (type == 0)
            {
                // Page 1 resets the cursor, so a refresh starts again from lastPhotoId 0.
                if (pageNum == 1)
                    lastPhotoId = 0;
                // Always asks for page 1 and moves through the list by cursor instead. For
                // example, if a page ends with photo id 500, the next call passes 500.
                pagedata = service.getSquareList(pageSize, 1, lastPhotoId);
                try {
                    // An empty or null page throws here; the exception is logged and the previous
                    // cursor is kept.
                    lastPhotoId = ((Photo) pagedata.getList().get(pagedata.getList().size()-1)).getId();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } 
            }
            if (pagedata != null && activity instanceof AlbumGridViewActivity) {
                ((AlbumGridViewActivity) activity).refreshSpinnerPageData(albumId, pagedata.getRecordCount());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return pagedata;
    }

    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", paramInt);
        bundle.putInt("type", type);

        // The tapped position indexes into this serialized list, which travels with a copy of this
        // listener that has the activity and service removed.
        bundle.putSerializable("list", gridHelp.getPageDataSerializable());
        bundle.putSerializable("albumGridViewListener", getSerializableAlbumGridViewListener());
        Utils.showProgressDialog(activity, "请稍候", "数据加载中...");
        Utils.startActivityForResult(activity, AlbumImageDetailActivity.class, bundle,
                1001);

        // 相册照片Listener所需的属性
        AlbumPhotoRefreshUtils.setPhotoList(gridHelp.getPageData());
    }

    @Override
    public void setItemView(View view, int position) {
        ViewHolder holder;
        if (view.getTag() == null) {
            holder = new ViewHolder();
            holder.imageview = (ImageView) view.findViewById(R.id.album_new_square_item_image);
            holder.ivPlayer = (ImageView) view.findViewById(R.id.iv_player);
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
            holder.tvPraise = (TextView) view.findViewById(R.id.tv_praise);
            holder.tvComment = (TextView) view.findViewById(R.id.tv_comment);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();
        try {
            final Photo photo = (Photo) gridHelp.getPageData().getList().get(position);
            // Tags the image view with the photo URL before the image load is started.
            holder.imageview.setTag(photo.getUrl_L());
            holder.tvTitle.setText(photo.getPhotoName());
            holder.tvPraise.setText("(" + photo.getTestimonial() + ")");
            holder.tvComment.setText("(" + photo.getReplyCount() + ")");
            if (photo.isVideo())
                holder.ivPlayer.setVisibility(View.VISIBLE);
            else
                holder.ivPlayer.setVisibility(View.GONE);
            // The image is requested at a third of the screen width.
            AsyncImageLoader.load(holder.imageview, photo.getUrl_L(), AsyncImageLoader.screenWidth / 3,
                    AsyncImageLoader.screenHeight, false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public final class ViewHolder {
        public ImageView imageview;
        public ImageView ivPlayer;
        public TextView tvTitle;
        public TextView tvPraise;
        public TextView tvComment;
    }

    /**
     * 返回序列化的listener.
     * @return 返回序列化的对象， 该对象去除activy、gridHelp、service
     */
    public AlbumGridViewListener getSerializableAlbumGridViewListener() {
        AlbumGridViewListener listener = new AlbumGridViewListener();
        listener.type = type;
        listener.albumId = albumId; // 当是圈子相册时，albumId存放的是圈子Id
        // Copying lastPhotoId gives the copy the same type 0 cursor position as this listener.
        listener.lastPhotoId = lastPhotoId;
        listener.gridHelp = null;
        listener.service = null;
        listener.activity = null;
        return listener;
    }
}
