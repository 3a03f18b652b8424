/*
 * Form for adding a video category. The top-bar submit button calls TbSubmit, which trims both
 * fields, requires both to be non-empty, and sends a VideoCategory with only its name and
 * description set to VideoService.update. On success it returns result code 11 and finishes; on
 * failure it shows a toast and keeps the form open.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.os.Bundle;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.video.VideoCategory;
import com.selritia.jxhd.client.yxt.service.VideoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class VideoCategoryAddActivity extends BaseActivity implements NLTopbar.OnSubmitListener {

    private VideoService service = new VideoService();

    private EditText etCategoryName;
    private EditText etCategoryDescn;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initView();
        initWidget();
    }
    
    private void initView() {
        setContentView(R.layout.video_category_add);       
        mNLTopbar.setSubmitListener("添加", this);
    }
    
    private void initWidget() {
        etCategoryName = (EditText) findViewById(R.id.et_video_categoryname);
        etCategoryDescn = (EditText) findViewById(R.id.et_video_categorydescn);
    }

    @Override
    public void TbSubmit() {
        String categoryName = etCategoryName.getEditableText().toString().trim();
        String categoryDescn = etCategoryDescn.getEditableText().toString().trim();

        // Because of the trim, a field holding only spaces counts as empty.
        if (categoryName.equals("") || categoryDescn.equals("")) {
            Utils.showToast(this, getString(R.string.please_fill_in));
        } else {
            VideoCategory item = new VideoCategory();
            item.setName(categoryName);
            item.setDescn(categoryDescn);

            // update runs synchronously on the UI thread, so the screen waits for the reply.
            if (service.update(item)) {
                // The caller receives 11, not RESULT_OK.
                setResult(11);
                finish();
            } else {
                ApplicationUtils.toastMakeTextLong("操作失败，请重新操作！");
            }
        }
    }
}
