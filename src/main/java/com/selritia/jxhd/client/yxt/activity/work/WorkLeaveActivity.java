/*
 * Shows the leave-word comments on one homework and lets the user post a new one. The inner
 * Listener loads each page from WorkService and, on every load, stores the intent's workId in a
 * field that wordSend later reads. A post therefore depends on at least one list load having run
 * first. Sending runs on a background thread, and its outcome reaches the UI through
 * updateHandler, which refreshes the list and clears the input box.
 */
package com.selritia.jxhd.client.yxt.activity.work;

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
import com.selritia.jxhd.client.yxt.datamodel.work.WorkLeaveWord;
import com.selritia.jxhd.client.yxt.service.WorkService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class WorkLeaveActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_word_content;
    private Button btn_send;
    /**
     * Set only in Listener.getPageData, from the intent extras.
     */
    private long workId;
    private ListViewHelper listViewHelper;
    private WorkService service=new WorkService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initWidget();
		initLeaveList();
	}

    private void initView() {
    	setContentView(R.layout.blogs_leaveword);
    }

    private void initWidget() {
        et_word_content = (EditText) findViewById(R.id.et_word_content);
        // Users of type 40 get no input area, and btn_send stays null with no click listener.
        if (UserInfoService.UserInfo_2.getUserType() == 40) {
            findViewById(R.id.leavework_layout).setVisibility(View.GONE);
        } else {
            btn_send = (Button) findViewById(R.id.btn_send);
            btn_send.setOnClickListener(this);
        }
    }

    private void initLeaveList() {
        ListViewListener listener = new Listener();
        listViewHelper = new ListViewHelper(this, R.layout.blog_view, (ListView) findViewById(R.id.lv_blog_leaveword), listener);
        // An empty comment list shows no placeholder.
        listViewHelper.isShowNoData = false;
        listViewHelper.bindData();
    }

    private void wordSend() throws Exception { 
        // Empty input shows a toast and sends nothing.
        if (Tools.isEmpty(this.et_word_content)) {
            ApplicationUtils.toastMakeTextLong(R.string.text_is_empty);
        } else {
            // The text is read on the UI thread before the worker starts, and the worker uses only
            // this captured copy.
            final String content = et_word_content.getText().toString();
            Utils.showProgressDialog(this, org.bunny.myqq.R.dimen.abc_search_view_preferred_width, R.string.connect_server);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                    	WorkLeaveWord item = new WorkLeaveWord();
                    	item.setWorkId(workId);
                        item.setContent(content);
                        // The comment is posted under the logged-in user's id and the workId
                        // stored by the last page load.
                        item.setUserId(UserInfoService.UserInfo_2.getUserId());
                        boolean rs = service.addLeave(item);
                        if (rs) {
                            // The success toast is posted through updateHandler so that it runs on
                            // the main thread.
                            updateHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showToast(WorkLeaveActivity.this, R.string.msg_logs_leaveword_finish);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A failure is only logged, with no toast to the user.
                        Log.e("BlogLeaveWordActivity", e.getMessage(), e);
                    }
                    // This runs after both success and failure, so the dialog always closes and
                    // message 0 always refreshes the list and clears the input.
                    Utils.dismissProgressDialog();
                    updateHandler.sendEmptyMessage(0);
                }
            });
            thread.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                try {
                    wordSend();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (listViewHelper != null) {
                        listViewHelper.refreshData();
                        // Clearing sits inside the null check, so the input is cleared only once
                        // the list helper exists.
                        et_word_content.setText("");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    class Listener implements ListViewListener {

        @Override
        public PageData getPageData(int pageSize, int pageNum) {
        	Bundle bundle = getIntent().getExtras();

            // A missing "workId" key gives 0, which is then used both for the query and for later
            // posts.
            workId = bundle.getLong("workId");
            // pageSize and pageNum are passed straight to the service, so paging is done on the
            // server.
            PageData pageData = service.getLeaveList(pageSize, pageNum,workId);
            return pageData;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           
        }

        @Override
        public void setItemView(View view, int position) {
        	// Row data comes from the helper's current page, by position.
        	WorkLeaveWord item = (WorkLeaveWord) listViewHelper.getPageData().getList().get(position);
            TextView adder = (TextView) view.findViewById(R.id.tv_word_adder);
            TextView date = (TextView) view.findViewById(R.id.tv_word_date);
            TextView content = (TextView) view.findViewById(R.id.tv_word_content);
            adder.setText(item.getUserName());
            date.setText(item.getAddTime());
            content.setText(item.getContent());
        }
    }
}
