/*
 * Shows and posts comments for one photo, identified by the photoid extra. CommentListener drives
 * the list through ListViewHelper. It calls back into mCommentOperate to load pages and to send
 * new comments via AlbumService. A list passed in the commentList extra is shown on the first load
 * instead of making a service call.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.os.Bundle;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.common.CommentListener;
import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 
 * 评论界面
 * 
 */
public class CommentActivity extends BaseActivity implements
		NLTopbar.OnFinishConfiremListener {

	private long photoid;

	private ListView mListView;

	private ListViewHelper listViewHelper;

	private AlbumService service = new AlbumService();

	private ArrayList<?> commentList;
	private CommentListener mCommentListener;
	private CommentListener.CommentOperate mCommentOperate = new CommentListener.CommentOperate() {

		@Override
		public boolean sendComment(CommentDialog msg) {
			// Only the content of the dialog message is sent, tied to the current photoid.
			return service.addComment(photoid, msg.content);
		}

		@Override
		public PageData getList() {
			PageData mPageData;

			if (!mCommentListener.mIsRefreshData && commentList != null) {// 首次进入使用传入的评论列表，之后从服务获取。
				mPageData = new PageData();

				mPageData.setList(commentList);
				// Clearing the passed list makes it a one-time seed, so every later load goes to
				// the service.
				commentList = null;

				// The scroll to the last row is posted to the UI thread with a 200 ms delay,
				// giving the list time to take the new rows.
				Utils.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mListView.setSelection(mListView.getCount() - 1);
					}
				}, 200L);
			} else {
				mPageData = service.getCommentList(photoid);
			}
			return mPageData;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run first: it sets photoid and commentList, which getList reads once the
		// list is bound.
		initView();
		initCommentList();
	}

	private void initView() {
		setContentView(R.layout.comment_main);
		photoid = getIntent().getLongExtra("photoid", 0);
		commentList = (ArrayList<?>) getIntent().getSerializableExtra(
				"commentList");
	}

	private void initCommentList() {
		mListView = (ListView) findViewById(R.id.listview);
		listViewHelper = new ListViewHelper(this);
		mCommentListener = new CommentListener(this, mCommentOperate,
				listViewHelper);
		listViewHelper.setListView(mListView);
		listViewHelper.bindData();
	}

	@Override
	public boolean isFinishConfirem() {
		// True only when the listener exists and its input still holds text.
		return mCommentListener != null && !mCommentListener.isContentEmpty();
	}
}
