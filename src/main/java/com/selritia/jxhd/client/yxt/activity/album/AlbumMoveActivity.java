/*
 * Lets the user pick targets from a checkbox list and then either share or move. When the type
 * extra equals SHARE_PHOTO_ALBUM, rows are ClassOrGroup entries with independent checkboxes backed
 * by each item's flag, and submit shares the photo or album to the flagged ones. For any other
 * type, rows are albums with a single selection tracked by checkedId and checkedButton, and submit
 * takes the move path. pageDataAlbum is read both when rows are bound and in submitShare.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.datamodel.album.ClassOrGroup;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;

import java.util.Iterator;

import org.bunny.myqq.R;

/**
 * 相片移动 相馆分享
 */
public class AlbumMoveActivity extends BaseActivity implements NLTopbar.OnSubmitListener {

    //图片移动
    public static final int MOVE_PHOTO = 6;
    //相馆分享
    public final static int SHARE_PHOTO_ALBUM = 5;

    /**
     * A photo without an album shares the photo, an album without a photo shares the album; any
     * other combination makes no share call.
     */
    private Album album;
    private Photo photo;
    /**
     * Compared only with SHARE_PHOTO_ALBUM; every other value, MOVE_PHOTO included, takes the move
     * path.
     */
    private int type; // 类型

    private AlbumService service = new AlbumService();
    /**
     * Id of the single album chosen for a move; 0 means none and blocks submitMovePhoto.
     */
    private long checkedId = 0;
    /**
     * The checkbox currently shown as checked, so ticking another one can untick it; null when
     * nothing is chosen.
     */
    private CompoundButton checkedButton = null;
    private PageData pageDataAlbum;

    /**
     * Values of ClassOrGroup.getType that submitShare sorts into the class, group and school id
     * lists.
     */
    public static final int TYPE_SCHOOL_ALBUM = 3;
    public static final int TYPE_CLASS_ALBUM = 1;
    public static final int TYPE_GROUP_ALBUM = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView comes first because initAlbumList looks up the list view in the content it
        // sets.
        initView();
        initData();
        initAlbumList();
    }

    private void initView() {
        setContentView(R.layout.abc_list_menu_item_radio);
    }

    private void initData() {
        // Extras must be present; photo and album may each be missing, and a missing type reads as
        // 0 and so takes the move path.
        Bundle bundle = getIntent().getExtras();
        photo = (Photo) bundle.getSerializable("photo");
        album = (Album) bundle.getSerializable("album");
        type = bundle.getInt("type");
        if (type == SHARE_PHOTO_ALBUM) {
            mNLTopbar.setTitle("分享到：");
        } else {
            mNLTopbar.setTitle("移动到：");
        }
        mNLTopbar.setSubmitListener("确定", this);
    }

    class Listener implements ListViewListener {
        @Override
        public PageData getPageData(int pageSize, int pageNum) {
            return null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void setItemView(View view, final int position) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.album_share_move_check = (CheckBox) view.findViewById(com.selritia.jxhd.ykt.R.id.album_share_move_check);
                holder.album_share_move_name = (TextView) view.findViewById(com.selritia.jxhd.ykt.R.id.album_share_move_name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Share rows allow many selections, each kept on its item's flag, so the checked state
            // survives view recycling.
            if(type == SHARE_PHOTO_ALBUM ) {
                final ClassOrGroup item = (ClassOrGroup)pageDataAlbum.getList().get(position);
                holder.album_share_move_name.setText("[" + item.getTypeName() + "]  " + item.getName());
                holder.album_share_move_check.setTag(item.getId());
                holder.album_share_move_check.setChecked(item.isFlag());
                holder.album_share_move_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompoundButton button = (CompoundButton) v;
                        item.setFlag(button.isChecked());
                    }
                });
            } else {
                final Album albumItem = (Album)pageDataAlbum.getList().get(position);
                holder.album_share_move_name.setText(albumItem.getName());
                holder.album_share_move_check.setTag(albumItem.getId());
                // Checked state is derived from checkedId, so a recycled view never keeps another
                // album's tick.
                holder.album_share_move_check.setChecked(checkedId == albumItem.getId());
                holder.album_share_move_check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompoundButton button = (CompoundButton) v;
                        // Ticking records the id stored as the tag and unticks the previous box:
                        // with album 4 ticked, ticking album 9 sets checkedId to 9 and clears the
                        // box of 4. Unticking clears both fields.
                        if (button.isChecked()) {
                            checkedId = (Long) button.getTag();
                            if(checkedButton!=null && checkedButton!=button){
                                checkedButton.setChecked(false);
                            }
                            checkedButton = button;
                        } else {
                            checkedId = 0;
                            checkedButton = null;
                        }
                    }
                });
                // A rebound row that shows the chosen album becomes checkedButton, so the recorded
                // button follows the view now displaying it.
                if(holder.album_share_move_check.isChecked()){
                    checkedButton = holder.album_share_move_check;
                }
            }
        }
    }

    private void initAlbumList() {
        Listener listener = new Listener();
        ListViewHelper albumLvh = new ListViewHelper(this, R.layout.abc_popup_menu_item_layout, (ListView) findViewById(com.selritia.jxhd.ykt.R.id.album_move_listview), listener);
        albumLvh.bindData();
    }

    private void submitMovePhoto() {
        try {
            // The large-image URL must map to a non-empty path, then an album must be chosen; only
            // then is the progress dialog shown.
            String path = Utils.getpath(photo.getUrl_L());
            if (TextUtils.isEmpty(path)) {
                Utils.showToast(com.selritia.jxhd.ykt.R.string.please_select_photo);
            } else if (checkedId == 0) {
                ApplicationUtils.toastMakeTextLong("请选择要移动到的相册！");
            } else {
                Utils.showSubmitProgressDialog(this);
                // The worker schedules finish 1000 ms later on the UI thread and dismisses the
                // progress dialog; no result code is set on this path.
                new Thread(new Runnable() {
                    private long albumid = checkedId;

                    @Override
                    public void run() {
                        try {
                            Utils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 1000);
                        } catch (Exception e) {
                            Tools.printStackTrace(AlbumMoveActivity.this, e);
                        } finally {
                            Utils.dismissProgressDialog();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            Tools.printStackTrace(this, e);
        }
    }

    private void submitShare() {
        // Each flagged id is appended with a trailing comma that is cut off after the loop:
        // ticking classes 7 and 9 gives 7,9, and no tick leaves an empty string.
        String classIds = "";
        String grouoIds= "";
        String schoolIds= "";
        for (Object object : pageDataAlbum.getList()) {
            ClassOrGroup item = (ClassOrGroup) object;
            if (item.isFlag()) {
                if (item.getType() == TYPE_CLASS_ALBUM) {
                    classIds += item.getId() + ",";
                } else if (item.getType() == TYPE_GROUP_ALBUM){
                    grouoIds += item.getId() + ",";
                }else if ( item.getType() == TYPE_SCHOOL_ALBUM){
                    schoolIds += item.getId() + ",";
                }
            }
        }
        if (classIds.length() != 0) {
            classIds = classIds.substring(0, classIds.length() - 1);
        }
        if (grouoIds.length() != 0) {
            grouoIds= grouoIds.substring(0, grouoIds.length() - 1);
        }
        if (schoolIds.length() != 0) {
            schoolIds= schoolIds.substring(0, schoolIds.length() - 1);
        }
        final String cids = classIds;
        final String gids = grouoIds;
        final String sids = schoolIds;
        Utils.showSubmitProgressDialog(AlbumMoveActivity.this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Photo sharing always sends the class and group lists, even when empty, and
                    // the school list only when ApplicationUtils.isSichuan is set; album sharing
                    // sends class ids only.
                    if (photo != null && album ==null) {
                        isSuccessful(service.shares(photo.getId(), cids,1));
                        isSuccessful(service.shares(photo.getId(), gids, 2));
                        if(ApplicationUtils.isSichuan){
                            isSuccessful(service.shares(photo.getId(), sids, 3));
                        }
                    } else if (photo == null && album !=null) {
                        isSuccessful(service.shareAlbum(album.getId(),cids));//不带群和全校
                    }
                    // An exception from any share call skips this, so the activity stays open; the
                    // progress dialog is dismissed either way.
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1000);
                } catch (Exception e) {
                    Log.e("AlbumMoveActivity", e.getMessage(), e);
                } finally {
                    Utils.dismissProgressDialog();
                }
            }
        }).start();
    }

    /**
     * Any success sets RESULT_OK, and a later failure in the same submit does not clear it; each
     * call shows its own toast.
     */
    private void isSuccessful(boolean isSuccessful) {
        if (isSuccessful) {
            ApplicationUtils.toastMakeTextLong("操作成功！");
            setResult(RESULT_OK);
        } else {
            ApplicationUtils.toastMakeTextLong("操作失败!");
        }
    }

    public final class ViewHolder {
        public TextView album_share_move_name;
        public CheckBox album_share_move_check;
    }

    @Override
    public void TbSubmit() {
        if (type == SHARE_PHOTO_ALBUM) {
            submitShare();
        } else {
            submitMovePhoto();
        }
    }
}
