/*
 * Lists and posts comments for one notice, whose id comes from the intent extra "id" (0 if
 * absent). An anonymous CommentOperate sends and fetches through NoticeService with that id, and a
 * CommentListener drives the ListViewHelper with it; the activity also reports whether leaving
 * should be confirmed.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import android.os.Bundle;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.common.CommentListener;
import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

public class NoticeCommentActity extends BaseActivity implements
        NLTopbar.OnFinishConfiremListener {

    private CommentListener mCommentListener;
    private NoticeService service = new NoticeService();
    private long noticeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Runs after initView so the content view exists for findViewById.
        iniCommentList();
    }

    private void initView() {
        setContentView(R.layout.comment_main);
        noticeId = getIntent().getExtras().getLong("id", 0);
    }

    private void iniCommentList() {
        ListViewHelper mListViewHelper = new ListViewHelper(this);
        mCommentListener = new CommentListener(this, mCommentOperate,
                mListViewHelper);
        mListViewHelper.setListView((ListView) findViewById(R.id.listview));
        mListViewHelper.bindData();
    }

    /**
     * Built with the object, before onCreate; its methods read noticeId only when called, so they
     * see the value set in initView.
     */
    private CommentListener.CommentOperate mCommentOperate = new CommentListener.CommentOperate() {

        @Override
        public boolean sendComment(CommentDialog msg) {
            return service.addComment(noticeId, msg.content);
        }

        @Override
        public PageData getList() {
            return service.getCommentList(noticeId);
        }
    };

    @Override
    public boolean isFinishConfirem() {
        // True only when comment text has been typed; false before iniCommentList has created the
        // listener.
        if (mCommentListener != null && !mCommentListener.isContentEmpty()) {
            return true;
        }
        return false;
    }
}
