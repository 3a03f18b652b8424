/*
 * Lets an activity obtain an image or video from the camera, the system picker, a multi-select
 * album screen or a video recorder, and reports the outcome through a listener. showAlertDialog
 * shows a chooser, and its row clicks reach onClick, which launches another activity under one of
 * the request codes. The host must pass its onActivityResult to handleActivityForResult. That
 * method resolves or validates the file, sends single images through compression and the crop
 * screen, and then calls the listener with the request code. The methods share mFilePictures (the
 * result file), mTemporaryPictures (the file in progress), which (the last source) and
 * imageSelected, and saveInstance/restoreInstance carry this state across activity recreation.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AlbumVideoRecordActivity;
import com.selritia.jxhd.client.yxt.activity.common.ImageCrop;
import com.selritia.jxhd.client.yxt.activity.common.ImageMutilDetailActivity;
import com.selritia.jxhd.client.yxt.activity.common.ImageMutilSelectAlbumActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 获取照片，外部调用只需要现实化本类即可，调用本类的方法
 * <p/>
 * showAlertDialog()--->getImagePath()--->doCropPhoto()
 * doAgain()
 * handleActivityForResult();
 */

public class ObtainPicturesCall implements android.view.View.OnClickListener {
    /**
     * Result file read by callers. It holds the blank camera target before capture, the picked
     * file after a gallery pick, the cropped file after PHOTORESOULT, and null after an empty
     * recording.
     */
    public File mFilePictures;
    // 临时图片，相机拍照的第一张，裁剪后的一张，系统选择的第一张，裁剪后的最后一张
    public File mTemporaryPictures;
    //常量-相机
    public static final int SELECT_CAMER = 1;
    //常量-裁剪结果
    public static final int PHOTORESOULT = 2;
    //常量-选图
    public static final int SELECT_PICTURE = 3;
    //常量-同时选择相机和裁剪
    public static final int CAMER_AND_CROP = 4;
    public static final int SELECT_PICTURE_MUTIL = 5;
    public static final int SELECT_PICTURE_MUTIL_SHOW = 6;
    public static final int RECORD_VIDEO = 7;
    /**
     * Limit in megabytes, compared in bytes as 30 * 1024 * 1024 = 31457280.
     */
    public static final int UPLOAD_VIDEO_MAX = 30;
    public static final int SELECT_VIDEO = 8;

    // 常量-出错，重新拍照
    public static final int DO_AGAIN = 11;
    private Activity mActivity;
    /**
     * Read only when the dialog is first built, so setType must come before the first
     * showAlertDialog.
     */
    private int type = ONLY_PICTUR;
    public static final int ONLY_PICTUR = 100;
    public static final int ONLY_VIDEO = 101;
    /**
     * Any type other than ONLY_PICTUR or ONLY_VIDEO, such as this one, leaves all four chooser
     * rows visible.
     */
    public static final int PICTURE_VIDEO = 102;
    /**
     * Stays 0 with the one-argument constructor. Below 2, the album row opens the single picker
     * and crop. From 2 up, it opens the multi-select screen, and above 1 cropped photos are
     * appended to imageSelected.
     */
    private int selectedMax;
    /**
     * Created only when the cap is positive, and later replaced wholesale by the list the
     * multi-select screens return.
     */
    public ArrayList<ImageItem> imageSelected;

    public Dialog mDialog;

    public ObtainPicturesCall(Activity activity) {
        mActivity = activity;
    }

    public ObtainPicturesCall(Activity activity, int selectedMax) {
        mActivity = activity;
        this.selectedMax = selectedMax;
        if (this.selectedMax > 0) {
            imageSelected = new ArrayList<ImageItem>();
        }
    }

    public void setType(int _type) {
        type = _type;
    }

    /**
     * 显示对话
     */
    public void showAlertDialog() {
        // The dialog is built once and reused, so row visibility reflects the type at the first
        // call.
        if (mDialog == null) {
            mDialog = Tools.getChooseDialog(mActivity, R.layout.pop_camera_choice, this);
            ((TextView) mDialog.findViewById(R.id.tv_max)).setText("最大" + UPLOAD_VIDEO_MAX + "M");
            if (type == ONLY_PICTUR) {
                mDialog.findViewById(R.id.ll_record_video_main).setVisibility(View.GONE);
                mDialog.findViewById(R.id.ll_select_video).setVisibility(View.GONE);
            } else if (type == ONLY_VIDEO) {
                mDialog.findViewById(R.id.ll_camera_main).setVisibility(View.GONE);
                mDialog.findViewById(R.id.ll_album_main).setVisibility(View.GONE);
            }
        }
        mDialog.show();
    }

    // 使用系统摄像头拍照
    public void cameraPictures() {
        try {
            // Marks the camera as the source, so doAgain re-shoots and doCropPhoto labels the redo
            // button accordingly.
            which = 0;
            mFilePictures = Tools.getBlankImageFile();
            Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            // The camera writes into this blank file, so mFilePictures already names the photo
            // when SELECT_CAMER returns; a failure creating the file or starting the intent ends
            // in the error dialog.
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFilePictures));
            mActivity.startActivityForResult(mIntent, SELECT_CAMER);
            mActivity.overridePendingTransition(org.bunny.myqq.R.anim.abc_fade_in, R.anim.hold);
        } catch (Exception e) {
            Utils.showDialog(mActivity, "录制失败，请检测是否存在SD卡", "提示");
        }
    }

    // 获取系统sd卡中的图片
    public void systemPictures() {
        // Marks gallery image as the source; a redo or a rejected pick reopens this same picker.
        which = 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择图片"),
                SELECT_PICTURE);
    }

    public void systemPicturesMutil() {
        // Passes the cap and the current selection; the screen sends the edited list back under
        // the same key, and which is left unchanged.
        Bundle mBundle = new Bundle();
        mBundle.putInt("IMAGE_MAX", selectedMax);
        mBundle.putSerializable("IMAGE_SELECTED", imageSelected);
        mBundle.putSerializable("IMAGE_SELECTED", imageSelected);
        Utils.startActivityForResult(mActivity,
                ImageMutilSelectAlbumActivity.class, mBundle,
                SELECT_PICTURE_MUTIL);
    }

    public void systemVideo() {
        // Marks gallery video as the source, so doAgain reopens the video picker and doCropPhoto
        // starts no crop.
        which = 2;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择视频"), SELECT_VIDEO);
    }

    public void showImageMutilDetail(int position) {
        // Opens the preview at the given index over the current selection; the possibly edited
        // list returns under SELECT_PICTURE_MUTIL_SHOW.
        Bundle mBundle = new Bundle();
        mBundle.putInt("position", position);
        mBundle.putSerializable("IMAGE_SELECTED", imageSelected);
        Utils.showProgressDialog(mActivity);
        Utils.startActivityForResult(mActivity, ImageMutilDetailActivity.class,
                mBundle, SELECT_PICTURE_MUTIL_SHOW);
    }

    public void doCropPhoto() {
        // Does nothing unless mFilePictures exists. The image is compressed first, and the
        // original is used when the compressor returns an empty path.
        if (mFilePictures != null && mFilePictures.exists()) {
            String mCompressedFilePath = Utils.imageCompress(mFilePictures.getAbsolutePath());
            if (TextUtils.isEmpty(mCompressedFilePath)) {
                mTemporaryPictures = mFilePictures;
            } else {
                mTemporaryPictures = new File(mCompressedFilePath);
            }

            Intent intent = new Intent(mActivity, ImageCrop.class);
            intent.putExtra("path", mTemporaryPictures.getAbsolutePath());
            // Only camera (0) and gallery image (1) reach the crop screen, whose result arrives as
            // PHOTORESOULT; with which 2 nothing is launched.
            if (which == 0) {
                intent.putExtra("againName", "重拍");
                mActivity.startActivityForResult(intent, PHOTORESOULT);
            } else if (which == 1) {
                intent.putExtra("againName", "重选");
                mActivity.startActivityForResult(intent, PHOTORESOULT);
            }
        }

    }

    public void getImagePath(Intent data) {
        try {
            // Null data throws here and lands in the catch, like a non-image file.
            Uri uri = data.getData();
            String path = Tools.getFilePathByUri(uri);
            if (!TextUtils.isEmpty(path)) {
                mTemporaryPictures = new File(path);
            } else if (uri != null) {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    mTemporaryPictures = file;
                }
            }
            if (!Utils.isImageFile(mTemporaryPictures)) {
                throw new Exception();
            }
            mFilePictures = mTemporaryPictures;
        } catch (Exception e) {
            // On failure, mFilePictures is left as it was and the picker is reopened.
            ApplicationUtils.toastMakeTextLong("图片格式错误，请重新操作！");
            systemPictures();
        }
    }

    public void getVideoPath(Intent data) {
        try {
            Uri uri = data.getData();
            String path = Tools.getFilePathByUri(uri);
            if (!TextUtils.isEmpty(path)) {
                mTemporaryPictures = new File(path);
            } else if (uri != null) {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    mTemporaryPictures = file;
                }
            }
            // No type check is made, so the caller tests existence and size; null data ends in the
            // catch and reopens the video picker.
            mFilePictures = mTemporaryPictures;
        } catch (Exception e) {
            ApplicationUtils.toastMakeTextLong("视频格式错误，请重新操作！");
            systemVideo();
        }
    }

    /**
     * Last source: 0 camera, 1 gallery image, 2 gallery video.
     */
    private int which = 0;

    public void handleActivityForResult(int requestCode, int resultCode,
                                        Intent data) {
        Log.i("ObtainPicturesCall", "__requestCode=" + requestCode + " | resultCode=" + resultCode);
        // After recreation, the first result is treated as RESULT_OK so the flow continues from
        // the restored files.
        if (isRestoreInstanceState()) {
            resultCode = Activity.RESULT_OK;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else if (resultCode == DO_AGAIN) {
            // A result code of 11 from any launched screen repeats the source recorded in which.
            doAgain();
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_CAMER) {
                // The photo is already at mFilePictures, so it goes straight to compression and
                // crop.
                doCropPhoto();
            } else if (requestCode == SELECT_PICTURE) {
                // The picked file must be resolved into mFilePictures before doCropPhoto can use
                // it.
                getImagePath(data);
                doCropPhoto();
            } else if (requestCode == PHOTORESOULT) {
                // mTemporaryPictures is the file given to the crop screen, and it becomes the
                // result. The listener is called even when that file is missing.
                if (mTemporaryPictures != null
                        && mTemporaryPictures.exists()) {
                    mFilePictures = mTemporaryPictures;
                    if (selectedMax > 1 && imageSelected != null) {
                        // With a multi-image cap, the cropped photo joins the selection with
                        // imageId "-1".
                        ImageItem itm = new ImageItem();
                        itm.imageId = "-1";
                        itm.imagePath = mFilePictures.getAbsolutePath();
                        imageSelected.add(itm);
                    }
                }
                if (mOnOperateReturnListener != null) {
                    mOnOperateReturnListener.doResult(requestCode);
                }
            } else if (requestCode == SELECT_PICTURE_MUTIL
                    || requestCode == SELECT_PICTURE_MUTIL_SHOW) {
                // The returned list replaces the current one; it is null if the screen sent no
                // extra.
                imageSelected = (ArrayList<ImageItem>) data.getSerializableExtra("IMAGE_SELECTED");
                if (mOnOperateReturnListener != null) {
                    mOnOperateReturnListener.doResult(requestCode);
                }
            } else if (requestCode == RECORD_VIDEO) {
                String mPath = data.getStringExtra(AlbumVideoRecordActivity.FileNameArg);
                File mFile = new File(mPath);
                // The listener is called only for an existing regular file of non-zero length;
                // otherwise the result is cleared and the user is told.
                if (mFile.exists() && mFile.isFile() && mFile.length() > 0) {
                    mFilePictures = mFile;
                    if (mOnOperateReturnListener != null) {
                        mOnOperateReturnListener.doResult(requestCode);
                    }
                } else {
                    mFilePictures = null;
                    ApplicationUtils.toastMakeTextLong("录制失败，视频文件损坏，请重新录制");
                }
            } else if (requestCode == SELECT_VIDEO) {
                getVideoPath(data);
                if (mFilePictures != null && mFilePictures.exists() && mFilePictures.isFile()) {
                    long len = mFilePictures.length();
                    // A file of 31457281 bytes exceeds 31457280 and only shows the size message;
                    // the listener runs only for files within the limit.
                    if (len > UPLOAD_VIDEO_MAX * 1024 * 1024) {
                        //文件不能超过30M;
                        ApplicationUtils.toastMakeTextLong(ApplicationUtils.getAppInstance().getString(R.string.video_file_more_than, UPLOAD_VIDEO_MAX));
                    } else {
                        if (mOnOperateReturnListener != null) {
                            mOnOperateReturnListener.doResult(requestCode);
                        }
                    }
                } else {
                    ApplicationUtils.toastMakeTextLong("选择文件失败，请重新操作");
                }
            }
        }
    }

    public interface OnOperateReturnListener {
        void doResult(int requestCode);
    }

    public void doAgain() {
        // Camera redo calls cameraPictures, which creates a fresh blank file, so the earlier
        // capture file is no longer the result.
        if (which == 0) {
            cameraPictures();
        } else if (which == 1) {
            systemPictures();
        } else if (which == 2) {
            systemVideo();
        }
    }

    private boolean isRestoreInstanceState() {
        boolean isRestore = false;
        // Clears the host's restore flag while reading it, so this returns true at most once per
        // recreation; hosts that are not BaseActivity always get false.
        if (mActivity != null && (mActivity instanceof BaseActivity)
                && ((BaseActivity) mActivity).isRestoreInstanceState) {
            ((BaseActivity) mActivity).isRestoreInstanceState = false;
            isRestore = true;
        }
        return isRestore;
    }

    public void saveInstance(Bundle savedInstanceState) {
        try {
            // Uses the keys restoreInstance reads; any exception, including a null bundle, is
            // swallowed and the rest is skipped.
            savedInstanceState.putInt("which", which);
            if (mFilePictures != null) {
                savedInstanceState.putString("FilePictures",
                        mFilePictures.getAbsolutePath());
            }
            if (mTemporaryPictures != null) {
                savedInstanceState.putString("TemporaryPictures", mTemporaryPictures.getAbsolutePath());
            }

            if (selectedMax > 0) {
                savedInstanceState.putInt("selectedMax", selectedMax);
                savedInstanceState.putSerializable("imageSelected", imageSelected);
            }
        } catch (Exception e) {

        }
    }

    public void restoreInstance(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        try {
            // A missing int key reads as 0, so the cap and selection are restored only when a
            // positive cap was saved, and an empty saved list keeps the current one.
            if (savedInstanceState.getInt("selectedMax") > 0) {
                selectedMax = savedInstanceState.getInt("selectedMax");
                ArrayList<ImageItem> imageSelectedTemp = (ArrayList<ImageItem>) savedInstanceState
                        .getSerializable("imageSelected");
                if (imageSelectedTemp != null && imageSelectedTemp.size() > 0) {
                    imageSelected = imageSelectedTemp;
                }

            }

            // A saved 0 is not applied, so which keeps its current value, whose default is also 0.
            if (savedInstanceState.getInt("which") > 0) {
                which = savedInstanceState.getInt("which");
            }
            if (!TextUtils.isEmpty(savedInstanceState
                    .getString("FilePictures"))) {
                mFilePictures = new File(savedInstanceState
                        .getString("FilePictures"));
            }

            if (!TextUtils.isEmpty(savedInstanceState.getString("TemporaryPictures"))) {
                mTemporaryPictures = new File(savedInstanceState
                        .getString("TemporaryPictures"));
                // Blocks the calling thread for 500 ms after the in-progress file is restored.
                Thread.sleep(500);
            }
        } catch (Exception e) {
        }
    }

    public HashSet<File> getFileSet(boolean isCompress) {
        // The set collapses repeated paths. An exception, such as a null compressed path, stops
        // the loop and returns the files gathered so far.
        HashSet<File> fileSet = new HashSet<File>();
        try {
            if (imageSelected != null) {
                for (ImageItem item : imageSelected) {
                    if (isCompress) {
                        fileSet.add(new File(Utils.imageCompress(item.imagePath)));
                    } else {
                        fileSet.add(new File(item.imagePath));
                    }
                }
            }
        } catch (Exception e) {
            Tools.printStackTrace(mActivity, e);
        }
        return fileSet;
    }

    public int getMax() {
        return selectedMax;
    }

    /**
     * Empties the list but keeps the same instance; a multi-select result replaces the instance
     * instead.
     */
    public void clear() {
        if (imageSelected != null) {
            imageSelected.clear();
        }
    }

    private OnOperateReturnListener mOnOperateReturnListener;

    public void setOnOperateReturnListener(
            OnOperateReturnListener mOnOperateReturnListener) {
        this.mOnOperateReturnListener = mOnOperateReturnListener;
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.ll_camera_main) {
                cameraPictures();
            } else if (v.getId() == R.id.ll_album_main) {
                // A cap of 0 or 1 uses the single picker and crop path; 2 or more opens the
                // multi-select screen.
                if (selectedMax < 2) {
                    systemPictures();
                } else {
                    systemPicturesMutil();
                }
            } else if (v.getId() == R.id.ll_record_video_main) {
                //录制视频
                Utils.startActivityForResult(mActivity, AlbumVideoRecordActivity.class, new Bundle(), RECORD_VIDEO);
            } else if (v.getId() == R.id.ll_select_video) {
                //选择视频
                systemVideo();
            }
        } catch (Exception e) {
            Tools.printStackTrace(mActivity, e);
        }
    }

    /**
     * 校验视频大小是否符合要求 return true 符合要求
     */
    public static boolean checkVideoSize(File mFile) {
        boolean isOk = false;
        // Null, missing, non-regular or under-1000-byte files get the upload error. Files over
        // 31457280 bytes get the size message, so only 1000 to 31457280 bytes inclusive return
        // true.
        if (mFile == null || !mFile.exists() || !mFile.isFile() || mFile.length() < 1000) {
            ApplicationUtils.toastMakeTextLong(R.string.video_file_error_upload);
        } else {
            long len = mFile.length();
            if (len > UPLOAD_VIDEO_MAX * 1024 * 1024) {
                //文件不能超过30M;
                ApplicationUtils.toastMakeTextLong(ApplicationUtils.getAppInstance().getString(R.string.video_file_more_than, UPLOAD_VIDEO_MAX));
            } else {
                isOk = true;
            }
        }
        return isOk;
    }
}
