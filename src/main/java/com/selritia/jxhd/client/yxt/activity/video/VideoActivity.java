/*
 * Shows the videos of one category in a grid, using the category id and name from the intent
 * extras "Id" and "CategoryName". VideoGridViewListener builds the GridViewHelper that loads and
 * shows the grid. The grid reloads when an activity started with request code 1 returns RESULT_OK.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLGrid;
import com.selritia.jxhd.ykt.R;

public class VideoActivity extends BaseActivity {

    private GridViewHelper gridViewHelper;
    private String categoryName;
    private long categoryId;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initView();
        initWidget();
    }
    
    private void initView() {
        setContentView(R.layout.video);
    }
    
    private void initWidget() {
        Bundle bundle = getIntent().getExtras();
        // A missing "Id" extra reads as 0 through Bundle.getLong.
        categoryId = bundle.getLong("Id");
        categoryName = bundle.getString("CategoryName");

        GridView gridView = (NLGrid) findViewById(R.id.video_gridview);
        VideoGridViewListener listener = new VideoGridViewListener(this, gridView, categoryId);
        gridViewHelper = listener.getGridViewHelper(null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK reloads; any other result leaves the grid as it is.
        if (1 == requestCode && RESULT_OK == resultCode) {
            if (gridViewHelper != null) {
                gridViewHelper.refresh();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Drops the helper reference before the activity is torn down.
        if (gridViewHelper != null) {
            gridViewHelper = null;
        }
        super.onDestroy();
    }
}
