/*
 * Lets the user write a blog entry with a title and a body and post it. onCreate sets the layout
 * and the topbar "发送" button first, then looks up the two edit fields that the submit callback
 * reads. Submitting checks both fields, shows a progress dialog and posts the article on a
 * background thread. On success the screen sets result code 11 and closes, which BlogListActivity
 * checks in its onActivityResult to reload the personal list.
 */
package com.selritia.jxhd.client.yxt.activity.blog;

import android.os.Bundle;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.blog.BlogArticle;
import com.selritia.jxhd.client.yxt.service.BlogService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

/**
 * 新增日志 <br/>
 */
public class BlogAddActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener {
	private NLEditText etTitle;
	private NLEditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
	}

	private void initView() {
		setContentView(R.layout.log_add);
		mNLTopbar.setSubmitListener("发送", this);
	}

	private void initWidget() {
		etTitle = (NLEditText) findViewById(R.id.etTitle);
		etContent = (NLEditText) findViewById(R.id.etContent);
	}

	private boolean checkValid() {
		// checkValid is the negation of Tools.isEmptyShowHint over both fields, and a false result
		// stops TbSubmit before any dialog or thread starts.
		return !Tools.isEmptyShowHint(etTitle, etContent);
	}

	@Override
	public void TbSubmit() {
		if (checkValid()) {
			Utils.showProgressDialog(this);
			new Thread(new Runnable() {
				public void run() {
					try {
						BlogArticle blog = new BlogArticle();
						blog.setTitle(etTitle.getText());
						blog.setContent(etContent.getText());
						BlogService service = new BlogService();
						boolean result = service.add(blog);
						if (result) {
							ApplicationUtils.toastMakeTextLong("发表成功");
							// The code 11, together with request code 1 from
							// BlogListActivity.TbSubmit, makes the list screen reload its personal
							// page.
							setResult(11);
							finish();
						} else {
							ApplicationUtils.toastMakeTextLong("发表失败,请重试");
						}
					} catch (Exception e) {
						Tools.printStackTrace(BlogAddActivity.this, e);
					} finally {
						// This sits in finally so the dialog closes after a success, a failed post
						// or an exception.
						Utils.dismissProgressDialog();
					}
				}
			}).start();
		}
	}
}
