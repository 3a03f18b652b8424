/*
 * Loads the image named by the "path" extra, lets the user turn it in 90-degree steps and crop it,
 * and writes the result back over the same file. An invalid path closes the activity after a
 * one-second delay with result 11. On the first window focus a non-portrait image is turned once
 * by clicking the rotate button in code. Each turn reruns initView, which rotates mBitmap and
 * rebuilds the layout and the CropImage. Crop writes the selected area and save writes the whole
 * rotated bitmap; both return RESULT_OK, and cancel returns 11.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.srop.CropImage;
import com.selritia.jxhd.client.yxt.util.ui.srop.CropImageView;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @Description 图片裁剪
 * 
 */
public class ImageCrop extends BaseActivity implements BaseActivity.SaveInstance
{

    private CropImageView mImageView;
    private CropImage mCrop;
    private Bitmap mBitmap;

    /**
     * Counts quarter turns. saveAllBitmap writes nothing when the count is a multiple of 4: after
     * 4 turns, 4 % 4 == 0, so the file is left as it is.
     */
    private int rotateaTimes = 0;
    /**
     * Allows one retry of initView after a failure; it is reset on success.
     */
    private boolean isError = false;
    private boolean isFirstWindowFocusChanged = true;

    private String path;// 图片路径

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState,this);
        path = getIntent().getStringExtra("path");// 图片路径
        if (!Utils.isImageFile(path))
        {
            // initView is skipped, so mImageView and mCrop stay null; onDestroy checks for that.
            errorHandler.sendEmptyMessageDelayed(0, 1000);
        }
        else
        {
            initView();
        }
    }

    /**
     * Created during construction on the main thread, so the delayed message is handled there and
     * may touch the UI.
     */
    private Handler errorHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            ApplicationUtils.toastMakeTextLong("图片格式错误，请重新操作！");
            setResult(11);
            finish();
        };
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Acts on the first focus gain only, once the layout exists, so the rotate button can be
        // clicked.
        if (isFirstWindowFocusChanged && hasFocus)
        {
            isFirstWindowFocusChanged = false;
            if (Utils.isImageFile(path) && !Utils.isImagePortrait(path))
            {
                findViewById(R.id.rotate).performClick();
            }
        }
    }

    /**
     * The first call decodes the file. Each later call rotates the current bitmap by 90 degrees
     * into a new bitmap, recycles the old one after the copy, then reloads the whole layout and
     * crop helper for the new bitmap.
     */
    private void initView()
    {
        try
        {
            if (mBitmap == null)
            {
                mBitmap = BitmapFactory.decodeFile(path);// 原图
            }
            else
            {
                rotateaTimes++;
                Matrix m = new Matrix();
                m.setRotate(90);
                Bitmap tempBitmap = mBitmap;
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false);
                Utils.imageRecycled(tempBitmap);
            }

            setContentView(R.layout.crop_view);
            ((Button) this.findViewById(R.id.cancel)).setText(this.getIntent().getStringExtra("againName"));

            mImageView = (CropImageView) findViewById(R.id.image);
            mImageView.setImageBitmap(mBitmap);
            mImageView.setImageBitmapResetBase(mBitmap, true);

            mCrop = new CropImage(this, mImageView);
            mCrop.crop(mBitmap);
            isError = false;
        }
        catch (Exception e)
        {
            Tools.printStackTrace("ImageCrop", e);
            // Exceptions and OutOfMemoryError both go to redoInitView, which allows one more
            // attempt.
            redoInitView();
        }
        catch (OutOfMemoryError e)
        {
            Utils.catchOutOfMemoryError(e);
            redoInitView();
        }
    }

    /**
     * The first failure sets isError and runs initView again; a second failure in a row shows a
     * toast and closes the activity.
     */
    private void redoInitView()
    {
        if (isError)
        {
            ApplicationUtils.toastMakeTextLong("设备内存不足，请重新操作！");
            finish();
        }
        else
        {
            isError = true;
            initView();
        }
    }

    public void onClick(View v)
    {
        if (v.getId() == R.id.cancel)
        {
            setResult(11);
            finish();
        }
        else if (v.getId() == R.id.crop)
        {
            saveBitmap();

            setResult(RESULT_OK);
            finish();
        }
        else if (v.getId() == R.id.save)
        {
            saveAllBitmap();

            setResult(RESULT_OK);
            finish();
        }
        else if (v.getId() == R.id.rotate)
        {
            initView();
        }
    }

    public void saveBitmap()
    {
        Bitmap bmp = null;
        try
        {
            // Only the area chosen in the crop view is written; if the write fails, the cropped
            // bitmap is recycled.
            bmp = mCrop.cropAndSave(mBitmap);// 裁剪后的图；
            writeJpeg(bmp, path);
        }
        catch (Exception e)
        {
            Log.e("ObtainPicturesCall", e.getMessage(), e);
            Utils.imageRecycled(bmp);
        }
    }

    public void saveAllBitmap()
    {
        if (rotateaTimes % 4 == 0)
        {
            return;
        }
        try
        {
            Bitmap bmp = mBitmap;
            writeJpeg(bmp, path);
        }
        catch (Exception e)
        {
            Log.e("ObtainPicturesCall", e.getMessage(), e);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to a file beside path and then moves it over path,
     * so a failed write leaves the source file as it was.
     */
    private static void writeJpeg(Bitmap bmp, String path) throws IOException
    {
        File target = new File(path);
        File tempFile = File.createTempFile("crop", ".tmp", target.getParentFile());
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try
            {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream))
                {
                    throw new IOException("compress failed");
                }
                fileOutputStream.flush();
            }
            finally
            {
                fileOutputStream.close();
            }
            // The temp file sits in the same folder as the target, so renameTo replaces the file
            // in one step.
            if (!tempFile.renameTo(target))
            {
                throw new IOException("rename failed");
            }
        }
        finally
        {
            // Removes the temp file if compressing or renaming failed; after a successful rename
            // the temp name no longer exists.
            tempFile.delete();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The null checks cover the path where initView never ran because the file was not an
        // image.
        if (mImageView != null)
        {
            mImageView.clear();
        }
        if (mCrop != null)
        {
            mCrop.clear();
        }
        if (mBitmap != null && !mBitmap.isRecycled())
        {
            mBitmap.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void saveInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState)
    {
    }

}
