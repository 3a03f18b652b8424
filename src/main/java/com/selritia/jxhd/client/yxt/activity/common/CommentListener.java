/*
 * Drives a chat-style comment list. It sets itself as the ListViewHelper's data source and item
 * binder, loads the whole list through CommentOperate.getList and reverses it, and draws each
 * CommentDialog on the left (position 1) or the right side. The send button builds a new comment,
 * appends it to the helper's current page and posts it on a worker thread through
 * CommentOperate.sendComment; success sets RESULT_OK and reloads the list, while failure keeps the
 * item and offers a resend. Each item's isNewMsg and isSendingMsg flags decide whether setItemView
 * shows a progress bar, a resend icon or the local time.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.member.MemberDetailActivity;
import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.Collections;

/**
 * 写评论，写回复
 *
 */
public class CommentListener implements ListViewListener, View.OnClickListener,NLTopbar.OnSubmitListener
{
	/**
	 * Supplied by the host screen. sendComment runs on a worker thread, and a false return is
	 * handled like an exception. getList feeds getPageData, which reverses the returned list in
	 * place.
	 */
	public interface CommentOperate
	{
		boolean sendComment(CommentDialog item) ;
		PageData getList();
	}
		
    private ListViewHelper mListViewHelper;
    private CommentOperate mCommentOperate;
	private BaseActivity activity;
	private EditText etContent;
	 /**
	  * Set only by TbSubmit and cleared after each load, so the "refresh success" message appears
	  * only after the topbar refresh button, not after a send or the first load.
	  */
	 public boolean mIsRefreshData;
   
    public CommentListener(BaseActivity activity,CommentOperate mCommentOperate,ListViewHelper mListViewHelper)
    {
    	this.activity=activity;
    	this.mCommentOperate=mCommentOperate;
    	this.mListViewHelper=mListViewHelper;
    	    	
    	// The helper hides its no-data view, scrolls to the bottom and draws no dividers; this
    	// object supplies both the page data and the row views. The activity layout must contain
    	// et_content, btn_sure and, for getPageData, ll_bottom.
    	this.mListViewHelper.isShowNoData=false;
    	this.mListViewHelper.goBottom=true;
    	this.mListViewHelper.setDivider(false);
        this.mListViewHelper.setListener(this);
        this.mListViewHelper.setLayoutItemId(R.layout.comment_listview_item);
        
    	// Kept as a field because onClick reads it, sendComment clears it and isContentEmpty
    	// checks it.
    	etContent = (EditText)activity.findViewById(R.id.et_content);
    	activity.findViewById(R.id.btn_sure).setOnClickListener(this);
    	activity.mNLTopbar.setSubmitListener(R.drawable.btn_tb_refresh,this);
    }
    
    
    /**
     * Adds the comment to the visible page before sending so it appears at once. If no page has
     * loaded yet, the UnCatchException is caught here, the user is asked to refresh and nothing is
     * sent.
     */
    private void addCommentToList(CommentDialog comment)
    {
    	try{
    		
    		PageData mPageData=mListViewHelper.getPageData();
    		if(mPageData==null)
    		{
    			throw new UnCatchException();
    		}
    		mPageData.getList().add(comment);    	
    		sendComment(comment);

    	}
        catch(Exception e)
    	{
    		 Tools.printStackTrace(activity, e);
    		 ApplicationUtils.toastMakeTextLong("请刷新后重试");
    	}
    }   
    
   
    /**
     * Clears the input, marks the item as sending and redraws, so setItemView shows its progress
     * bar, then posts it on a new thread. Both new comments and resends come through here with the
     * same object, so a resend adds no second list entry.
     */
    private void sendComment(final CommentDialog comment)
    {
          etContent.setText("");
    	  comment.isSendingMsg=true;
 		 mListViewHelper.refreshList();
          
          Utils.showSubmitProgressDialog(activity);
          new Thread(new Runnable()
        	{
        	    public void run() 
        	    {
        	    	try
        	    	{
        	    		// Turning a false result into an exception sends both kinds of failure
        	    		// down the same catch path.
        	    		if(!mCommentOperate.sendComment(comment))
        	    		{
        	    			throw new UnCatchException();
        	    		}
        	    		
        	    		// Once isNewMsg is false, the row drops its progress and resend icons.
        	    		// RESULT_OK tells the calling activity that a comment was posted.
        	    		comment.isNewMsg=false;
        	    		comment.setSendTime(Tools.getLocalDateTime());       	    	
        	    		activity.setResult(Activity.RESULT_OK);
        	    		
        	    		 Tools.hideSoftInput(activity);
        	             Utils.showSubmitSuccessToast();
        	    		 Utils.runOnUiThread(new Runnable() 
        	                {
        	                    @Override
        	                    public void run() 
        	                    {
        	                    	// Reloads from the server on the UI thread. mIsRefreshData is
        	                    	// not set here, so no success message is shown.
        	                    	mListViewHelper.pullToRefreshData(false);
        	                    }
        	                });
        	    	}
        	    	catch(Exception e)
        	    	{
        	    		 // isNewMsg is still true here, so clearing isSendingMsg before the redraw
        	    		 // makes setItemView show the resend icon instead of the progress bar.
        	    		 comment.isSendingMsg=false;
        	    		 Utils.runOnUiThread(new Runnable() 
     	                {
     	                    @Override
     	                    public void run() 
     	                    {
     	                    	mListViewHelper.refreshList();
     	                    }
     	                });
        	    		 ApplicationUtils.toastMakeTextLong(R.string.yxt_bad);
        	    		 Tools.printStackTrace("CommentListener",e);
        	    	}
        	    	finally
        	    	{
        	    		// Runs on both paths, so the flag is also cleared after success and the
        	    		// progress dialog always closes.
        	    		comment.isSendingMsg=false;
        	    		Utils.dismissProgressDialog();
        	    	}
        	    }
        	}).start();
    }
    
 
    /**
     * Asks for confirmation first; confirming calls sendComment with the same item, which is still
     * in the list.
     */
    private void resend(final CommentDialog comment)
    {
    	Dialog d =Tools.getDialog(activity, new Runnable()
    	{
    		@Override
    		public void run() 
    		{
    			sendComment(comment);
    		}
    	},null);
    	
    	((TextView)d.findViewById(R.id.tv_title)).setText("重新发送");
    	TextView c= ((TextView)d.findViewById(R.id.tv_content));
    	c.setVisibility(View.VISIBLE);
    	c.setText("您确认重新发送！");
    	d.show();
    }
    
    
	@Override
	public void onClick(View v)
	{
		 switch (v.getId()) 
		 {
		 	
		 case R.id.btn_sure:
        	 {
        		 if(Tools.isEmpty(this.etContent))
        			 ApplicationUtils.toastMakeTextLong(R.string.text_is_empty);
        		 else
        		 {
        			 // A new comment is flagged as new, placed on the right side (position 2) and
        			 // given an empty send time until the server accepts it.
        			 CommentDialog comment=new CommentDialog();  
        			 comment.isNewMsg=true;
        			 comment.position=2;
        			 comment.setSendTime("");
        			 comment.setContent(Tools.getText(etContent));
        			 
        			 addCommentToList(comment);
                 }
        		break; 
        	 } 
              
              
		 }
	}
	
	
	 /**
	  * Uses the same empty check as the send button, so the host can tell whether unsent text
	  * remains.
	  */
	 public boolean isContentEmpty()
	 {
		 return Tools.isEmpty(this.etContent);
	 }
	
	
	/**
	 * initViewHolder never fills face and content; setViewVisibility points them at the left or
	 * right views on each bind, so setItemView can write to whichever side is shown.
	 */
	private class ViewHolder
	{  
		public LinearLayout left;
		public ImageView leftFace;
		public TextView leftSenderUserName;
		public TextView leftContent;
		public LinearLayout leftLayoutContent;
		
		public ImageView isNew;
		public LinearLayout right;
		public ImageView rightFace;
		public TextView rightContent;
		public ProgressBar rightProgressBar;
		
		public ImageView resend;
		
		public ImageView face;
		public TextView content;
		public TextView addTime;
	}

	@Override
	public void TbSubmit() 
	{
		 this.mIsRefreshData=true;
      	 mListViewHelper.pullToRefreshData(false);		
	}
	
	
	
	/**
	 * pageSize and pageNum are ignored; the full list from getList is returned, reversed in place.
	 * For example, [A, B, C] becomes [C, B, A], and goBottom then scrolls to the end.
	 */
	@Override
	public PageData getPageData(int pageSize, int pageNum)
	{
		activity.mNLTopbar.setProgressBarVisibility(true);
		final PageData pageData = mCommentOperate.getList();
   	    if(pageData!=null)
   	    	Collections.reverse(pageData.getList());
   	    
		Utils.runOnUiThread(new Runnable() 
		{
	        @Override
	        public void run() 
	        {
	        	try
	        	{         
	        		activity.mNLTopbar.setProgressBarVisibility(false);
	        		
	        		// The message appears only after a topbar refresh, when the fetch returned
	        		// data and the helper's current page holds at least one record.
	        		if(mIsRefreshData && pageData!=null && mListViewHelper.getPageData()!=null && mListViewHelper.getPageData().getRecordCount()>0)
	                    Utils.showAppMsg(activity, R.string.refresh_success_msg);
	        		
	        		mIsRefreshData=false;
	        		
			    	{
			    		// 上拉数据接受后允许编辑控件显示
			    	
		    			View mCommentEditview = (View)activity.findViewById(R.id.ll_bottom);
		    	        // The input bar slides in only the first time it becomes visible; later
		    	        // loads leave it alone.
		    	        if(mCommentEditview.getVisibility() != View.VISIBLE)
		    	        {
		    	        	 mCommentEditview.setVisibility(View.VISIBLE);
		    	        	 mCommentEditview.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_up_in)); 
		    	        }
			    	}
	    	          		              	
		       
	        	}
	        	catch (Exception e)
	        	{
	        		Tools.printStackTrace("CommentListener",e);
	        	}
	        									
	        }
		});	
		
		return pageData;
	}

	
	
	@Override
	public void setItemView(View view, int position)
	{	
		// A fresh row has no tag, so its views are looked up once and cached; recycled rows reuse
		// the holder.
		if(view.getTag()==null)
		{
			initViewHolder(view);
		}
		
		 ViewHolder holder = (ViewHolder) view.getTag();   
		 final CommentDialog item = (CommentDialog)mListViewHelper.getPageDataItem(position);
		 // Must run before anything else below, because it assigns holder.face and holder.content
		 // and resets the three status icons to GONE; otherwise a recycled row would keep the
		 // previous item's icons.
		 setViewVisibility(holder,item);
		 
		 holder.content.setText(item.smsContentFormat);
		 
		 Tools.addOnLongClickListenerCopy(holder.content);
		
		 
		// A new item that is still sending shows the progress bar; one that is not sending has
		// failed and shows the resend icon. A loaded item with an empty id shows the isNew marker.
		if(item.isNewMsg)
		{
			if(item.isSendingMsg)
			{
				holder.rightProgressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.resend.setVisibility(View.VISIBLE);
				holder.resend.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						resend(item);
					}
				});
			}
		}
		else
		{	
			if(TextUtils.isEmpty(item.id))
				holder.isNew.setVisibility(View.VISIBLE);
		}
		 
		// For a received item with no face URL the default head is used and any earlier click listener is removed.
		if(item.position==1 && TextUtils.isEmpty(item.sendUserFace))
		{
			holder.leftSenderUserName.setText(item.sendUserName);
			holder.face.setImageResource(R.drawable.default_user_head);
			 holder.face.setBackground(null);
			 holder.face.setOnClickListener(null); 
		}
		else if(item.position==1)
		{	
			 holder.leftSenderUserName.setText(item.sendUserName);
							 
			AsyncImageLoader.loadDrawableSuitableImage(holder.face,item.sendUserFace); 
			 
			 // Only teachers can tap a sender's face to open MemberDetailActivity with that
			 // member's id, name and image, and with isNeedToGetUserInfo set.
			 if( UserInfoService.isTeacher())
			 {
				 holder.face.setBackgroundResource(R.drawable.listview_bg);
				 holder.face.setOnClickListener(new View.OnClickListener()
				 {
					public void onClick(View v) 
					{
						Member mMember = new Member();
						mMember.setId( Long.valueOf(item.sendUserId));
						mMember.setUsername(item.sendUserName);
						mMember.setImgUrl(item.sendUserFace);						                   	
						Bundle mBundle = new Bundle();
						mBundle.putBoolean("isNeedToGetUserInfo", true);
						mBundle.putSerializable("member", mMember);
						Utils.startActivity(activity, MemberDetailActivity.class, mBundle);
						
					}
				 });
			 }		 
		}		
		else
		{
			// The user's own comments always show the current user's photo, and any listener left
			// on the reused view is removed.
			holder.face.setOnClickListener(null); 
			AsyncImageLoader.loadDrawableSuitableImage(holder.face,UserInfoService.UserInfo_2.getPhotoUrl());
		}
		

		// A new item has no server time yet, so it shows the current local time until the list
		// reloads.
		if(item.isNewMsg)
			holder.addTime.setText(Tools.formatSmsDateTime(Tools.getLocalDateTime(), true));
		else
		    holder.addTime.setText(item.timeFormat);
		
		
	}
	
	
	private void initViewHolder(View view)
	{
		ViewHolder holder=new ViewHolder();
		
		holder.left=(LinearLayout)view.findViewById(R.id.ll_left);
		holder.leftFace=(ImageView)view.findViewById(R.id.iv_left_face);
		holder.leftContent=(TextView)view.findViewById(R.id.tv_left_content);
		holder.leftLayoutContent=(LinearLayout)view.findViewById(R.id.ll_left_layout);
		holder.leftSenderUserName=(TextView)view.findViewById(R.id.tv_left_sender_name);
		holder.right=(LinearLayout)view.findViewById(R.id.ll_right);
		holder.rightFace=(ImageView)view.findViewById(R.id.iv_right_face);
		holder.rightContent=(TextView)view.findViewById(R.id.tv_right_content);
		holder.rightProgressBar=(ProgressBar)view.findViewById(R.id.right_pb);
		
		holder.addTime=(TextView)view.findViewById(R.id.tv_addTime);
		holder.resend=(ImageView)view.findViewById(R.id.iv_resend);
		holder.isNew=(ImageView)view.findViewById(R.id.iv_new);
		
		view.setTag(holder);
	}
	
	
	/**
	 * Position 1 shows the left layout with wrap-content sizes. Any other value shows the right
	 * layout, where the content gets zero width and weight 1 so it fills the rest of the row.
	 */
	private void setViewVisibility(ViewHolder holder,CommentDialog item)
	{
		if(item.position==1)
		{						
			holder.right.setVisibility(View.GONE);
			holder.left.setVisibility(View.VISIBLE);
			
			holder.face=holder.leftFace;
			holder.content=holder.leftContent;
			
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.leftLayoutContent.setLayoutParams(mLayoutParams);
			holder.content.setLayoutParams(mLayoutParams);
		}
		else
		{
			holder.left.setVisibility(View.GONE);
			holder.right.setVisibility(View.VISIBLE);

			holder.face=holder.rightFace;
			holder.content=holder.rightContent;
			
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
			mLayoutParams.weight=1;
			holder.content.setLayoutParams(mLayoutParams);
		}
		
				
		holder.rightProgressBar.setVisibility(View.GONE);
		holder.resend.setVisibility(View.GONE);
		holder.isNew.setVisibility(View.GONE);	
	
	}

	
	/**
	 * Rows need no click action; taps are handled by the face and resend listeners.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
	}
	
}
