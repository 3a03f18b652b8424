/*
 * Comment screen that plugs CardService into the shared CommentListener: the anonymous
 * CommentOperate sends new comments and fetches the list, and a ListViewHelper on the listview
 * shows it. isFinishConfirem returns true only when the listener exists and its input is not
 * empty.
 */
package com.selritia.jxhd.client.yxt.activity.card;

import android.os.Bundle;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.common.CommentListener;
import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.service.CardService;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class CardCommentActity extends BaseActivity implements NLTopbar.OnFinishConfiremListener{
	private CommentListener mCommentListener;
	private CardService service = new CardService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		initView();
		iniCommentList();
	}

	private void initView() {
		this.setContentView(R.layout.comment_main);
		mNLTopbar.setTitle("留言");
	}
	private CommentListener.CommentOperate mCommentOperate = new CommentListener.CommentOperate() {
		@Override
		public boolean sendComment(CommentDialog msg) {
			// If the first add returns false the same content is sent once more; the result is
			// true when either attempt succeeds.
			return service.addComment(msg.content)||service.addComment(msg.content);
		}
		
		@Override
		public PageData getList() {
			return service.getCommentList();
		}
	};
	private void iniCommentList() {
		ListViewHelper mListViewHelper = new ListViewHelper(this);
		// The listener is built with the helper before the list view is attached and the first
		// load runs.
		mCommentListener = new CommentListener(this,  mCommentOperate, mListViewHelper);
		mListViewHelper.setListView((ListView) findViewById(R.id.listview));
		mListViewHelper.bindData();
	}
	@Override
	public boolean isFinishConfirem() {
		return mCommentListener!=null&&!mCommentListener.isContentEmpty();
	}
}
