/*
 * Drives a paged, searchable list of system, notice and chat messages. The list helper calls
 * getPageData to fetch each page from MessageService with the search text and a message key, and
 * calls setItemView to bind each row. A tap opens the message and marks unread ones read. A long
 * press asks for confirmation, deletes the conversation on a worker thread, then animates the row
 * out and removes it locally. The showHeadRefresh flag is shared by refresh and getPageData, and
 * mListViewHelper must be assigned before any list callback runs.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLCircleImageView;
import com.selritia.jxhd.client.yxt.util.ui.circularavatar.NLCircleSynthesisImageView;
import com.selritia.jxhd.ykt.R;

import java.util.HashMap;

public class MessageListener implements ListViewListener,AdapterView.OnItemLongClickListener{
	
	private String msgKey;
	public ListViewHelper mListViewHelper;
	private Activity activity;
	private EditText etSearch;
	private AsyncImageLoader.LoaderImageOptions options;
	private MessageService service = new MessageService();
	/**
	 * Set by refresh and cleared by the next getPageData call, so it marks the first page fetched
	 * after a refresh.
	 */
	private boolean showHeadRefresh = true;

	public MessageListener(Activity context, EditText etSearch) {
		activity = context;
		this.etSearch = etSearch;
		options = new AsyncImageLoader.LoaderImageOptions();
		// Avatars are requested at 60dp square, converted to pixels once here and reused for every
		// row.
		options.width = Tools.dip2px(60f);
		options.height = Tools.dip2px(60f);
	}

	public void refresh() {
		try {
			// The search box is cleared first so that the reload started below fetches the
			// unfiltered list.
			if (etSearch != null) etSearch.setText("");
			if (mListViewHelper != null) {
				showHeadRefresh = true;
				mListViewHelper.showPullToRefresh(false);
			}
		} catch (Exception e) {
			Tools.printStackTrace("MessageListener",e);
		}
	}

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		// Inside MessageActivity the shared msgSet is emptied and the key comes from
		// SysMsgOpenUtils. From any other host the key is the fixed "sms".
		if(activity instanceof MessageActivity){
			MessageActivity.msgSet.clear();
			msgKey = SysMsgOpenUtils.getMsgKeyString();
		}else msgKey = "sms";
		
		ListViewHelper lvh = null;
		// Only the first fetch after a refresh passes the helper to the service. Later pages pass
		// null.
		if(showHeadRefresh){
			showHeadRefresh = false;
			lvh = mListViewHelper;
		}
		
		PageData mPageData = service.getStatMsgList(Tools.getText(etSearch), msgKey, pageSize, pageNum,lvh);
		return mPageData;
	}

	public void onItemClick(AdapterView<?> paramAdapterView, View view,
			int position, long paramLong) {
		SysMsg item = null;
		try{
			item = (SysMsg)mListViewHelper.getPageDataItem(position);
			
			// The keys notice, sms and smsPerformance open their content directly. Every other key
			// opens an activity through SysMsgOpenUtils.
			if("notice".equals(item.msgKey) || "sms".equals(item.msgKey)||"smsPerformance".equals(item.msgKey)){
				SysMsgOpenUtils.openContent(activity,item,mListViewHelper);
			}else{
				SysMsgOpenUtils.openActivity(activity,item,mListViewHelper);
			}
			//未读消息数大于0时，设置消息为已读
			if (item.getCount() > 0) {
				SysMsgOpenUtils.setSysMsgReaded(activity,item,mListViewHelper);
			}
		} catch (Exception e) {
			Tools.printStackTrace(activity,e);
			// On an UnCatchException the row is dropped through deleteItem, which also marks the
			// item read.
			if (item != null && e instanceof UnCatchException) this.deleteItem(item);
		}
	}

	@Override
	public void setItemView(View convertView, int position) {
		// The holder is cached in the row's tag, so the view lookups below run only the first time
		// a recycled row is bound.
		ViewHolder holder = (ViewHolder) convertView.getTag(); 
		if (holder == null) {
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.ivFace = (NLCircleImageView) convertView.findViewById(R.id.iv_face);
			holder.ivSynthesisFace = (NLCircleSynthesisImageView) convertView.findViewById(R.id.iv_synthesis_face);
			holder.tvNewMsg = (TextView) convertView.findViewById(R.id.tv_new_msg);
			holder.ivUnread = (ImageView) convertView.findViewById(R.id.iv_unread);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvAddTime = (TextView) convertView.findViewById(R.id.tv_addTime);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.ivSetTime = (ImageView) convertView.findViewById(R.id.iv_setTime);
			holder.tvSetTime = (TextView) convertView.findViewById(R.id.tv_setTime);
			holder.llSetTime = convertView.findViewById(R.id.ll_setTime);
			convertView.setTag(holder);
		}
		holder = (ViewHolder) convertView.getTag();
		//清空显示
		holder.ivIcon.setVisibility(View.GONE);
		holder.ivFace.setVisibility(View.GONE);
		holder.ivSynthesisFace.setVisibility(View.GONE);
		holder.tvNewMsg.setVisibility(View.GONE);
		holder.ivUnread.setVisibility(View.GONE);
		
		SysMsg item = (SysMsg)mListViewHelper.getPageDataItem(position);
		
		// The add time is always set here. The isSetTime branch below decides whether it is shown.
		holder.tvAddTime.setText(Tools.formatTimeStampString(item.addTime));
		
		//设置图像
		//====================================================
		//公告和考勤加载图标
		if(item.msgKey.equals("notice")||item.msgKey.equals("classPerformance")){
			holder.ivIcon.setVisibility(View.VISIBLE);
			holder.tvContent.setText(item.title);
			SysMsgOpenUtils.setAppIcon_Name(item.msgKey,holder.ivIcon, holder.tvTitle);
		}
		//用户、群组、系统消息
		else if(!TextUtils.isEmpty(item.sendUserFace)){
			//用户及群组的单聊 加载头像
			if(isUserMsgDialog(item)){
				holder.ivFace.setVisibility(View.VISIBLE);
				AsyncImageLoader.load(holder.ivFace, item.sendUserFace, options);
			//群组消息，加载群组组合头像
			}else if(item.mUserFaceList != null){
				// A face list with more than one entry is drawn as a composite avatar. A single
				// entry uses the plain circular view.
				if(item.mUserFaceList.size() > 1){
					AsyncImageLoader.loadImageByOptions(holder.ivSynthesisFace, item.mUserFaceList, options);
					holder.ivSynthesisFace.setVisibility(View.VISIBLE);
				}else{
					holder.ivFace.setVisibility(View.VISIBLE);
					AsyncImageLoader.load(holder.ivFace, item.mUserFaceList.get(0), options);
				}
			}
			holder.tvTitle.setText(item.sendUserName);
			holder.tvContent.setText(item.smsContent);
		}else{
			//系统消息
			holder.ivIcon.setVisibility(View.VISIBLE);
			// Rows with no sender face and a key other than notice or classPerformance fall back
			// to a fixed drawable.
			holder.ivIcon.setImageResource(org.bunny.myqq.R.drawable.background_user_type);
			holder.tvTitle.setText(item.title);
			holder.tvContent.setText(item.smsContent);
		}
        //======================================================
		
		//消息数量显示，公告图标则显示未读标志
		if (item.msgKey.equals("notice")) {
			// Notices show only an unread dot. Other keys show a count badge instead.
			if (item.isNew) holder.ivUnread.setVisibility(View.VISIBLE);
		} else {
			if (item.getCount() > 0) {
				holder.tvNewMsg.setVisibility(View.VISIBLE);
				// Counts above 99 are capped, so 150 shows "99+" while 42 shows "42". A count of
				// zero hides the badge.
				if(item.getCount() > 99){
					holder.tvNewMsg.setText("99+");
				}else {
					holder.tvNewMsg.setText(""+item.getCount());
				}
			}
		}
		
		// Scheduled messages hide the add time and show the formatted set time in its place.
		if(item.isSetTime){
			holder.tvAddTime.setVisibility(View.GONE);
			holder.llSetTime.setVisibility(View.VISIBLE);
			holder.tvSetTime.setText(activity.getString(R.string.message_set_time, Tools.formatDateNotSecond(item.setTime)));
		}else{
			holder.llSetTime.setVisibility(View.GONE);
			holder.tvAddTime.setVisibility(View.VISIBLE);
		}
		
	}
	
	public final class ViewHolder {
		public ImageView ivIcon;
		public NLCircleImageView ivFace;
		public NLCircleSynthesisImageView ivSynthesisFace;
		public TextView tvNewMsg;
		public TextView tvTitle;
		public TextView tvAddTime;
		public TextView tvContent;
		public ImageView ivUnread;
		public ImageView ivSetTime;
		public TextView tvSetTime;
		public View llSetTime;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view , int position, long id) {
		// The raw position is mapped through getItemLocation before the lookup, unlike
		// onItemClick, which uses the position directly.
		final SysMsg item = (SysMsg) mListViewHelper.getPageDataItem(mListViewHelper.getItemLocation(position));
		String messageContent = null;
	    // The prompt names the user for a one-to-one dialog or the sender for a group message.
	    // Otherwise it stays null and is passed as is.
	    if(isUserMsgDialog(item)){
	    	messageContent = String.format("和 [%s]的对话", item.sendUserName);
	    }else if(!TextUtils.isEmpty(item.groupKey)){
	    	messageContent = String.format("[%s]的消息", item.sendUserName);
	    }
	    Runnable sure = new Runnable(){
			@Override
			public void run() {
				removeMsg(view,item);
			}
		};
		
		Tools.deleteConfiremDialog(activity, messageContent, sure, null);
		return true;
	}
	/**
	 * 判断是否是对话消息中的对话消息
	 * @param mSysMsg
	 */
	private  boolean isUserMsgDialog(SysMsg mSysMsg) {
		// A dialog needs a userId that is non-empty and not "0".
		return mSysMsg != null && !TextUtils.isEmpty(mSysMsg.userId) && !"0".equals(mSysMsg.userId);
	}

	final private void removeMsg(final View view , final SysMsg item) {
		// The progress dialog is given 8000 ms as its duration argument.
		Utils.showProgressDialog(activity,8000L);
		
		// Each key (UserId, GroupKey, MsgKey) is added only when its field is present, so the
		// request carries only the identifiers this item has.
		final HashMap<String, Object> map = new HashMap<String, Object>();
		if(isUserMsgDialog(item)){
			map.put("UserId", String.valueOf(item.userId)) ;
		}
		if(!TextUtils.isEmpty(item.groupKey)){
			map.put("GroupKey", String.valueOf(item.groupKey));
		}
		if(!TextUtils.isEmpty(item.msgKey)){
			map.put("MsgKey", item.msgKey);
		}
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The network call runs off the UI thread. The dialog is dismissed either way, and
				// if the call fails the row simply stays in the list.
				final boolean result = service.removeMsg3Times(map);
				Utils.dismissProgressDialog();
				if(result){
					// The animation touches views, so it is posted back to the UI thread.
					Utils.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							animationForRemove(view, item);
						}						
					});
				}
			}
		}).start();
	}
	/**
	 * 删除时的隐藏动画
	 */
	final private void animationForRemove(View view, final SysMsg item) {
		try {
			// The row fades out over 300 ms, and only then is the item removed from the data.
			Tools.animHideShowView(view, new Runnable() {
				@Override
				public void run() {
					deleteItem(item);
				}
			}, 300);
		} catch (Exception e){
			Tools.printStackTrace(activity,e);
		}
	}
	/**
	 * 刷新列表，及标识为已读
	 */
	final private void deleteItem(SysMsg item){
		try {
			// The item is removed before the list is redrawn. Then it is marked read locally under
			// msgKey plus messageId, and on the server too if it still has unread messages.
			mListViewHelper.removePageDataItem(item);
			mListViewHelper.refreshList(false);
			Tools.setRead(item.msgKey + item.messageId);
			if (item.getCount() > 0) {
				SysMsgOpenUtils.setSysMsgReaded(activity,item,mListViewHelper);
			}
		}catch(Exception e) {
			Tools.printStackTrace(activity,e);
		}
	}
}
