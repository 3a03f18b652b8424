/*
 * Shows one album's photos in a grid, with a drop-down popup for switching albums when the album
 * list passed in holds more than one album with photos. initData reads the intent extras, which
 * are either an album list plus a position or a single album. It then runs initView,
 * initSpinnerPageData and initGridView in that order, because the spinner setup needs the views
 * found by initView and the grid listener needs the chosen album's id. After each page load the
 * grid's AlbumGridViewListener calls refreshSpinnerPageData, so the popup's photo counts follow
 * the grid. For types 5 and 3 the top bar's submit button opens an ObtainPicturesCall, whose
 * result starts an add screen under request code 1004.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;

import java.util.Iterator;

import org.bunny.myqq.R;

/**
 * 
 * <p>Title: 相册GridViewActivity</p>
 *
 */
public class AlbumGridViewActivity extends BaseActivity implements BaseActivity.SaveInstance, NLTopbar.OnReloadListener {
    /* 相册类型 */
    private int type;
    /* 相册分页信息 */
    private PageDataSerializable mPageData;
    /* 相册分页信息 */
    private PageData pageDataAlbum = null;
    // 获取相片接口
    private ObtainPicturesCall mPicturesCall;
    // 相册坐标适配器帮助类
    private GridViewHelper gridViewHelper;
    // 相册坐标适配器监听器
    private AlbumGridViewListener gridViewListener;
    // 相册标题信息
    private Album album;
    // 相册标题显示
    private TextView tv_pathName;
    // 相册标题选择布局
    private RelativeLayout rl_spinner;
    // 相册标题选择标题显示
    private TextView tv_spinner;
    /* 弹出选择框 */
    private PopupWindow popWindow;
    // 相册选择框列表适配器帮助类
    private ListViewHelper mSpinnerListViewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes this activity, which implements BaseActivity.SaveInstance, so the base class can
        // reach saveInstanceState and restoreInstanceState below.
        super.onCreate(savedInstanceState, this);
        setContentView(R.layout.abc_action_menu_layout);
        initData();
    }

    /**
     * Ensures the guide dialog is considered only on the first focus change of this activity
     * instance.
     */
    private boolean isFirstWindowFocusChanged = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Uses the same condition that makes the spinner visible. The flag is cleared below
        // whatever the outcome, so if pageDataAlbum is still null on the first focus change, the
        // guide is never shown.
        if (isFirstWindowFocusChanged && pageDataAlbum != null && pageDataAlbum.getList().size() > 1) {
            Tools.showGuideDialog(AlbumGridViewActivity.this, R.layout.abc_action_mode_bar, 2);
        }
        isFirstWindowFocusChanged = false;
    }

    private void initData() {
        try {
            // If there are no extras, this throws, and the exception goes to doErrorReload like
            // any other failure in this block.
            Bundle bundle = getIntent().getExtras();
            type = bundle.getInt("type", 0);
            mPageData = (PageDataSerializable) bundle.getSerializable("list");
            // With a list, the album is taken from it at the given position, which defaults to 0.
            album = mPageData != null ? (Album) mPageData.get(bundle.getInt("position", 0)) : null;
            if (album == null) {
                album = (Album) bundle.getSerializable("album");
                // Clearing mPageData makes initSpinnerPageData skip the spinner, so a single
                // passed-in album shows only the plain path name.
                mPageData = null;
            }
            if (album == null) {
                // With neither extra present, the activity cannot show anything, so it falls
                // through to the error reload path.
                throw new UnCatchException();
            }
            initView();
            initSpinnerPageData();
            initGridView();
        } catch (Exception e) {
            // The top bar's reload calls errorReload, which runs initData again and retries the
            // whole sequence.
            mNLTopbar.doErrorReload(e);
        }
    }

    private void initView() {
        tv_pathName = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.tv_pathName);
        rl_spinner = (RelativeLayout) findViewById(com.selritia.jxhd.ykt.R.id.rl_spinner);
        tv_spinner = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.tv_spinner);
        tv_pathName.setText(album.getName());
        tv_spinner.setText(album.getName());
        // Only types 5 and 3 get an add action; the pictures call is created lazily on the first
        // tap.
        if (this.type == 5 || this.type == 3) {
            mNLTopbar.setSubmitListener(new NLTopbar.OnSubmitListener() {
                @Override
                public void TbSubmit() {
                    if (mPicturesCall == null)
                        initObtainPicturesCall();
                    mPicturesCall.showAlertDialog();
                }
            });
        }
    }

    private void initGridView() {
        Utils.showProgressDialog(this);
        // The listener starts with this album's id; switching albums in the popup later overwrites
        // gridViewListener.albumId.
        gridViewListener = new AlbumGridViewListener(this, type, album.getId());
        gridViewHelper = new GridViewHelper(this, R.layout.abc_action_menu_item_layout,
                (GridView) findViewById(com.selritia.jxhd.ykt.R.id.gridview), gridViewListener);
        // The listener reads loaded photos through gridHelp in setItemView and onItemClick, so the
        // back reference must be set before bindData.
        gridViewListener.gridHelp = gridViewHelper;
        gridViewHelper.setShowNoData(true);
        // Each page requests 24 photos.
        gridViewHelper.setPageSize(24); // 设置每页的记录行数。
        gridViewHelper.setRefreshGridView(true, true);
        gridViewHelper.bindData();
    }

    private void initSpinnerPageData() {
        if (mPageData != null) {
            pageDataAlbum = new PageData();
            try {
                // Only albums with a photo count above zero are kept. For example, counts 5, 0 and
                // 2 keep two albums, so the spinner is shown; counts 5, 0 and 0 keep one album, so
                // only the path name is shown.
                for (Object object : mPageData.list) {
                    Album albumTemp = ((Album) object);
                    if (albumTemp.getPhotoCount() > 0)
                        pageDataAlbum.getList().add(object);
                }
                if (pageDataAlbum.getList().size() > 1) {
                    tv_pathName.setVisibility(View.GONE);
                    rl_spinner.setVisibility(View.VISIBLE);
                    rl_spinner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                showPopupWindow(v);
                            } catch (Exception e) {
                                Tools.printStackTrace(AlbumGridViewActivity.this, e);
                                ApplicationUtils.toastMakeTextLong("暂时没有相册！");
                            }
                        }
                    });
                } else {
                    tv_pathName.setVisibility(View.VISIBLE);
                    rl_spinner.setVisibility(View.GONE);
                    rl_spinner.setFocusable(true);
                    rl_spinner.setClickable(true);
                }
            } catch (Exception e) {
                Tools.printStackTrace(this, e);
                rl_spinner.setVisibility(View.GONE);
                rl_spinner.setFocusable(true);
                rl_spinner.setClickable(true);
            }
        }
    }

    private void showPopupWindow(View parent) {
        // The popup and its list helper are built on the first tap and reused afterwards.
        if (popWindow == null) {
            View view = (View) getLayoutInflater().inflate(com.selritia.jxhd.ykt.R.layout.panel_pop_select_userinfo, null);
            // The popup is two thirds of the screen wide, wraps its height, and takes focus
            // through the last argument.
            popWindow = new PopupWindow(view, ApplicationUtils.getScreenWidth() * 2 / 3, LayoutParams.WRAP_CONTENT, true);
            popWindow.setAnimationStyle(com.selritia.jxhd.ykt.R.style.PopupAnimation2);
            // A background drawable is set so that touches outside the popup can dismiss it.
            popWindow.setBackgroundDrawable(new BitmapDrawable());
            popWindow.setFocusable(true); // 获取焦点
            popWindow.setOutsideTouchable(true);
            Listener listener = new Listener();
            mSpinnerListViewHelper = new ListViewHelper(this, R.layout.abc_action_mode_close_item,
                    (ListView) view.findViewById(com.selritia.jxhd.ykt.R.id.listview), listener);
            listener.lvHelp = mSpinnerListViewHelper;
            mSpinnerListViewHelper.isShowNoData = false;
            mSpinnerListViewHelper.bindData(false);
        }
        // Tapping the spinner while the popup is open closes it.
        if (popWindow.isShowing()) {
            popWindow.dismiss();
        } else {
            if (pageDataAlbum != null && pageDataAlbum.getList().size() == 0) {
                ApplicationUtils.toastMakeTextLong("暂时没有相册！");
            } else {
                // Shifts the popup left by half its width, minus half the title's width. For
                // example, a 600 px popup and a 200 px title give xPos = -300 + 100 = -200.
                int xPos = -popWindow.getWidth() / 2 + tv_spinner.getWidth() / 2;
                popWindow.showAsDropDown(parent, xPos, 0);
            }
        }
    }

    /**
     * Keeps the popup's photo count for albumId in step with the record count of the latest grid
     * load.
     */
    public void refreshSpinnerPageData(long albumId, int recordCount) {
        try {
            // The spinner is visible only when pageDataAlbum holds more than one album, so this
            // check also guards the loop against a null list.
            if (rl_spinner.getVisibility() == View.VISIBLE) {
                for (Object object : pageDataAlbum.getList()) {
                    Album albumTemp = ((Album) object);
                    if (albumTemp.getId() == albumId) {
                        albumTemp.setPhotoCount(recordCount);
                        if (mSpinnerListViewHelper != null) {
                            // The list refresh is posted through Utils.runOnUiThread because this
                            // method is called from the grid listener's page loading.
                            Utils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSpinnerListViewHelper.refreshList(false);
                                }
                            });
                        }
                        // Album ids are treated as unique, so the loop stops at the first match.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Tools.printStackTrace(this, e);
        }
    }

    /*------------------------------------------------------------------------------
     * 获取相片接口开发 
    /*----------------------------------------------------------------------------*/
    /**
     * 初始化获取相片接口
     */
    public void initObtainPicturesCall() {
        mPicturesCall = new ObtainPicturesCall(AlbumGridViewActivity.this, 9);
        mPicturesCall.setType(102);
        // 实现接口监听器
        mPicturesCall.setOnOperateReturnListener(new ObtainPicturesCall.OnOperateReturnListener() {
            // 获取相片并处理
            @Override
            public void doResult(int requestCode) {
                // A result of 8 or 7 with a captured file goes to AlbumVideoAddActivity and
                // returns early; every other result falls through to AlbumAddPhotoActivity.
                if (requestCode == 8 || requestCode == 7) {
                    if (mPicturesCall.mFilePictures != null) {
                        Bundle mBundle = new Bundle();
                        mBundle.putInt("REQUEST_CODE", requestCode);
                        mBundle.putInt("type", type);
                        // The extra keys depend on type: type 5 uses activityId and shareName, and
                        // every other type uses albumId and albumName.
                        mBundle.putLong(type == 5 ? "activityId" : "albumId", album.getId());
                        mBundle.putString(type == 5 ? "shareName" : "albumName", album.getName());
                        mBundle.putString(AlbumVideoRecordActivity.FileNameArg,
                                mPicturesCall.mFilePictures.getAbsolutePath());
                        Utils.startActivityForResult(AlbumGridViewActivity.this, AlbumVideoAddActivity.class,
                                mBundle, 1004);
                        return;
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("type", type);
                bundle.putSerializable("imageSelected", mPicturesCall.imageSelected);
                // A type other than 5 or 3 gets no id or name in this bundle.
                if (type == 5) {
                    bundle.putLong("activityId", album.getId());
                    bundle.putString("shareName", album.getName());
                } else if (type == 3) {
                    bundle.putLong("albumId", album.getId());
                    bundle.putString("albumName", album.getName());
                }
                Utils.startActivityForResult(AlbumGridViewActivity.this, AlbumAddPhotoActivity.class, bundle,
                        1004);
                // Only the photo branch clears mPicturesCall; the video branch returns before
                // reaching this.
                mPicturesCall.clear();
            }
        });
    }

    @Override
    public void errorReload() {
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every result is forwarded first, so the pictures call can handle its own requests
            // whatever their code is.
            if (mPicturesCall != null)
                mPicturesCall.handleActivityForResult(requestCode, resultCode, data);
            // Code 1001 comes from AlbumImageDetailActivity, started by a grid tap. A
            // refreshGridView flag in the result triggers a full refresh and sets the refresh
            // intent; otherwise only the grid is redrawn.
            if (requestCode == 1001 && resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("refreshGridView", false)) {
                    gridViewHelper.refresh(true);
                    AlbumPhotoRefreshUtils.setRefreshIntent(this);
                } else
                    gridViewHelper.refreshGrid();
            } else if (requestCode == 1004 && resultCode == RESULT_OK) {
                // gridViewHelper is null if initData failed before initGridView ran.
                if (gridViewHelper != null) {
                    gridViewHelper.refresh();
                }
            }
        } catch (Exception e) {
            Tools.printStackTrace(this, e);
        }
    }

    /**
     * 保存instance
     * @param savedInstanceState
     */
    @Override
    public void saveInstanceState(Bundle savedInstanceState) {
        if (mPicturesCall != null)
            mPicturesCall.saveInstance(savedInstanceState);
    }

    /**
     * 还原instance
     * @param savedInstanceState
     */
    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        // The call is recreated before restoring, so a capture that was pending when the activity
        // was destroyed can still be handled in onActivityResult.
        if (mPicturesCall == null)
            initObtainPicturesCall();
        mPicturesCall.restoreInstance(savedInstanceState);
    }

    /*------------------------------------------------------------------------------
     * 相册选择框监听器 
    /*----------------------------------------------------------------------------*/
    /**
     * 相册选择框监听器
     */
    class Listener implements ListViewListener {
        /**相册选择框ListView适配器帮助类.*/
        public ListViewHelper lvHelp;

        public Listener() {
        }

        @Override
        public void setItemView(View view, int position) {
            ViewHolder holder;
            if (view.getTag() == null) {
                holder = new ViewHolder();
                holder.tvAlbumName = (TextView) view.findViewById(com.selritia.jxhd.ykt.R.id.tv_albumName);
                holder.tvSchoolName = (TextView) view.findViewById(com.selritia.jxhd.ykt.R.id.tv_photoCount);
                holder.ivDiv = (ImageView) view.findViewById(com.selritia.jxhd.ykt.R.id.iv_tick);
                view.setBackgroundResource(com.selritia.jxhd.ykt.R.drawable.listview_bg);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();
            // Positions index into the filtered pageDataAlbum, not the original mPageData list.
            Album item = (Album) pageDataAlbum.getList().get(position);
            // Compares by reference, so the tick appears only when album is the same object as
            // this list entry.
            if (album == item)
                holder.ivDiv.setVisibility(View.VISIBLE);
            else
                holder.ivDiv.setVisibility(View.INVISIBLE);
            holder.tvAlbumName.setText(item.getName());
            holder.tvSchoolName.setText("共" + item.getPhotoCount() + "个");
        }

        @Override
        public PageData getPageData(int pageSize, int pageNum) {
            // Returns the whole filtered list whatever pageSize and pageNum are.
            return pageDataAlbum;
        }

        public final class ViewHolder {
            public TextView tvAlbumName;
            public TextView tvSchoolName;
            public ImageView ivDiv;
        }

        @Override
        public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt,
                long paramLong) {
            Album item = (Album) pageDataAlbum.getList().get(paramInt);
            // Picking the album that is already shown only closes the popup.
            if (album != item) {
                Utils.showProgressDialog(AlbumGridViewActivity.this);
                try {
                    album = item;
                    tv_spinner.setText(album.getName());
                    // The new id must be set before refresh(true), so that the listener's next
                    // getPageData call loads the newly chosen album.
                    gridViewListener.albumId = album.getId();
                    gridViewHelper.refresh(true);
                    // Redraws the popup list so the tick moves to the new album.
                    lvHelp.refreshData(false);
                } catch (Exception e) {
                    ApplicationUtils.toastMakeTextLong("相册切换失败！");
                    Utils.dismissProgressDialog();
                    Tools.printStackTrace(AlbumGridViewActivity.this, e);
                }
            }
            // Reached on every tap, whether the switch succeeded, failed or was skipped.
            popWindow.dismiss();
        }
    }
}
