/*
 * Lists the comments on one blog article and lets the user post a new one. The article id comes
 * from the intent extra "id". ListViewHelper pages the comments through Listener.getPageData and
 * fills each row through setItemView. Sending checks the text, hides the keyboard and shows a
 * progress dialog. A worker thread then posts a BlogLeaveWord carrying the current user's id and
 * name. On success the worker queues a toast and message 0 on updateHandler, which reloads the
 * list and clears the input on the main thread.
 */
package com.selritia.jxhd.client.yxt.activity.blog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.blog.BlogLeaveWord;
import com.selritia.jxhd.client.yxt.service.BlogService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

/**
 * 日志留言 <br/>
 */
public class BlogLeaveWordActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText et_word_content;
	private Button btn_send;
	BlogService service = new BlogService();
	// 刷新handler
	private Handler updateHandler = new Handler() {
		// Only what == 0 is handled, and only the successful post in submit sends it.
		public void handleMessage(Message m) {
			switch (m.what) {
			case 0:
				// listViewHelper is set in initWidget, so this guard only matters if a message
				// arrives before the widgets exist. In that case the input is not cleared either.
				if (listViewHelper != null) {
					listViewHelper.refreshData();
					et_word_content.setText("");
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
	}

	private void initView() {
		setContentView(R.layout.blogs_leaveword);
	}

	private ListViewHelper listViewHelper;

	private void initWidget() {
		et_word_content = (EditText) findViewById(R.id.et_word_content);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);

		Listener listener = new Listener();
		listViewHelper = new ListViewHelper(this, R.layout.blog_view,
				(ListView) findViewById(R.id.lv_blog_leaveword), listener);
		// The flag is set before bindData so that it already applies to the first load.
		listViewHelper.isShowNoData = false;
		listViewHelper.bindData();
	}

	class Listener implements ListViewListener {

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			// The id is read again on every page request. This assumes the intent carries extras,
			// as BlogDetailActivity.TbSubmit provides.
			long blogId = getIntent().getExtras().getLong("id");
			PageData pageData = service.getCommentList(pageSize, pageNum,
					blogId);
			return pageData;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

		}

		@Override
		public void setItemView(View view, int position) {
			// position indexes the list the helper currently holds, which is the one its paging
			// has loaded.
			BlogLeaveWord item = (BlogLeaveWord) listViewHelper.getPageData()
					.getList().get(position);
			TextView adder = (TextView) view.findViewById(R.id.tv_word_adder);
			TextView date = (TextView) view.findViewById(R.id.tv_word_date);
			TextView content = (TextView) view
					.findViewById(R.id.tv_word_content);
			adder.setText(item.getAdderName());
			date.setText(item.getAddTime());
			content.setText(item.getContent());
		}

	}

	private void submit() throws Exception {
		// An empty field only shows a toast, with no dialog or thread started.
		if (Tools.isEmpty(et_word_content)) {
			ApplicationUtils.toastMakeTextLong(R.string.text_is_empty);
		} else {
			// content and blogId are final locals so the worker Runnable can capture them, and the
			// text is trimmed before posting.
			final String content = et_word_content.getText().toString().trim();
			final long blogId = getIntent().getExtras().getLong("id");
			Tools.hideSoftInput(this);
			Utils.showProgressDialog(this,
					org.bunny.myqq.R.dimen.abc_search_view_preferred_width,
					R.string.connect_server);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BlogLeaveWord item = new BlogLeaveWord();
						item.setRelationId(blogId);
						item.setContent(content);
						// The adder's id and name are taken from UserInfoService.UserInfo_2 at
						// send time.
						item.setAdderId(UserInfoService.UserInfo_2
								.getUserId());
						item.setAdderName(UserInfoService.UserInfo_2
								.getUsername());
						boolean rs = service.add(item);
						if (rs) {
							// The toast is posted to the main-thread handler instead of being
							// shown directly from the worker thread.
							updateHandler.post(new Runnable() {
								@Override
								public void run() {
									Utils.showToast(BlogLeaveWordActivity.this,
											R.string.msg_logs_leaveword_finish);
								}
							});
							// The list is refreshed and the input cleared only after a success.
							updateHandler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
						// A failure is only logged, so the user sees the dialog close with no
						// message.
						Log.e("BlogLeaveWordActivity", e.getMessage(), e);
					}
					// This runs after both the success path and a caught exception, because the
					// catch swallows every Exception.
					Utils.dismissProgressDialog();
				}
			});
			thread.start();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_send) {
			try {
				// submit declares throws Exception, so anything it throws synchronously is only
				// printed here.
				submit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
