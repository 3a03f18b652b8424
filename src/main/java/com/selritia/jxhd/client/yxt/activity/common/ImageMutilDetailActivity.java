/*
 * Shows the images passed in the "IMAGE_SELECTED" extra in a full-screen pager, one per page, each
 * with a tap-to-toggle selection mark. Each page's fragment reads its ImageItem from the
 * activity's mPageData by position, flips isSelected on that shared object and updates the
 * activity's count, which is capped at 9 and shown in the topbar. When the user taps "完成" or
 * presses back, the activity returns RESULT_CANCELED if count still equals the number passed in.
 * Otherwise it returns RESULT_OK with the items still selected.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ui.NLDetailFragment;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.client.yxt.util.ui.ViewPageFragmentStatePageAdapter;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 校讯通单张图片显示
 * 
 */
public class ImageMutilDetailActivity extends BaseFragmentActivity implements NLTopbar.OnSubmitListener
{
    /**
     * 依附在activity上的fragment
     * 
     */
    private class ViewPagerAdapter extends ViewPageFragmentStatePageAdapter
    {
        /**
         * mSize is ignored; the adapter reads the activity's mPageData, which must be filled
         * before this constructor runs.
         */
        public ViewPagerAdapter(BaseFragmentActivity mBaseFragmentActivity, ViewPager mViewPager, int mSize)
        {
            super(mBaseFragmentActivity, mViewPager, ImageMutilDetailActivity.this.mPageData);
        }

        @Override
        public Fragment getFragment()
        {
            // Passes the activity so the page can reach mPageData and count directly.
            return new DetailFragment(ImageMutilDetailActivity.this);
        }

        @Override
        public void refreshView()
        {
        }
    }

    /**
     * 依附在viewpager上的fragment,具体显示视图内容
     * 
     */
    public static class DetailFragment extends NLDetailFragment
    {
        ImageItem item = null;
        private ImageView image;

        private ImageView selected;

        ImageMutilDetailActivity context;

        /**
         * Used when the framework recreates the fragment; context is then null and initView falls
         * back to getActivity().
         */
        public DetailFragment()
        {
        }

        public DetailFragment(ImageMutilDetailActivity context)
        {
            this.context = context;
        }

        @Override
        protected int getFragmentLayoutResource()
        {
            return R.layout.image_mutil_detail_fragment_item;
        }

        @Override
        protected void initView()
        {
            if (context == null)
            {
                context = (ImageMutilDetailActivity) getActivity();
            }
            // The page's position indexes into the same mPageData list the adapter was given.
            item = (ImageItem) context.mPageData.get(getPosition());
            image = (ImageView) findViewById(R.id.iv_image);
            selected = (ImageView) findViewById(R.id.iv_selected);
            AsyncImageLoader.loadDrawable(image, item.imagePath);
            showSelectedState();

            selected.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Deselecting is always allowed. Selecting works only while fewer than 9 are
                    // chosen; at count 9 the toast is shown and nothing changes.
                    if (item.isSelected)
                    {
                        item.isSelected = !item.isSelected;
                        --context.count;
                    }
                    else
                    {
                        if (context.count < 9)
                        {
                            item.isSelected = !item.isSelected;
                            ++context.count;
                        }
                        else
                        {
                            ApplicationUtils.toastMakeTextLong(R.string.image_mutil_select_desring);
                        }
                    }
                    showSelectedState();
                    // The topbar count is refreshed on every tap, including refused ones.
                    context.mNLTopbar.showSelectedNumber(context.count);
                }
            });
        }

        @Override
        protected void initData()
        {
        }

        final void showSelectedState()
        {
            if (item.isSelected)
            {
                selected.setImageResource(R.drawable.image_mutil_big_selected); // 选中状态
            }
            else
            {
                selected.setImageResource(R.drawable.image_mutil_big_unselected); // 未选中状态
            }
        }

        /**
         * Looks up views inside frament rather than the activity, so each page finds its own image
         * and mark.
         */
        private View findViewById(int id)
        {
            return frament.findViewById(id);
        }
    }

    /**
     * Package-private so DetailFragment can change it. It starts at the number of images passed
     * in.
     */
    int count;

    private PageDataSerializable mPageData;

    private ArrayList<ImageItem> imageSelected;

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initView();
        initViewPageAdapter();

    }

    private void initView()
    {
        setContentView(R.layout.image_mutil_detail_fragment);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 使用系统默认,无背景色
        mNLTopbar.setSubmitListener("完成", this);
        // Clears the topbar's own background and tints its container with toast_bg so the image
        // shows full screen.
        mNLTopbar.getChildAt(0).setBackgroundDrawable(null);
        findViewById(R.id.rl_topbar).setBackgroundColor(getResources().getColor(R.color.toast_bg));
    }

    private void initViewPageAdapter()
    {
        imageSelected = (ArrayList<ImageItem>) getIntent().getExtras().getSerializable("IMAGE_SELECTED");
        mPageData = new PageDataSerializable();
        mPageData.setActivity(this);
        // With no list or an empty list, mPageData keeps its defaults and count stays 0.
        if (imageSelected != null && imageSelected.size() > 0)
        {
            count = imageSelected.size();
            mPageData.list = imageSelected;
            mPageData.pageNum = 1;
            mPageData.recordCount = count;
            mNLTopbar.showSelectedNumber(count);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        mViewPagerAdapter = new ViewPagerAdapter(this, viewPager, mPageData.recordCount);
        viewPager.setPageMargin(0);
    }

    @Override
    public void TbSubmit()
    {
        goBack();
    }

    /**
     * Only the count is compared. For example, with 5 passed, deselecting and reselecting the same
     * one gives 5 and returns canceled; deselecting 2 gives 3 and returns those 3 items.
     */
    private void goBack()
    {
        if (imageSelected != null && imageSelected.size() >= 1)
        {
            if (count == imageSelected.size())
            {
                // 未改变选中状态 response canceled
                setResult(RESULT_CANCELED);
                finish();
            }
            else
            {
                // 选定图片并返回预览界面
                ArrayList<ImageItem> newimageSelected = new ArrayList<ImageItem>();
                for (ImageItem item : imageSelected)
                {
                    if (item.isSelected)
                    {
                        newimageSelected.add(item);
                    }
                }
                Intent mIntent = new Intent();
                mIntent.putExtra("IMAGE_SELECTED", newimageSelected);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        }
        else
        {
            // 无选择 response canceled
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first key-down of a press calls goBack, so held-key repeats do not run it
        // again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

}
