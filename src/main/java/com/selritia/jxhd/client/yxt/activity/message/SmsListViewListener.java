/*
 * Binds message rows for a ListViewHelper list and handles taps and long presses on them. type
 * selects the mode. With TYPE_REV (2), rows show the sender and an unread-count badge, and a tap
 * opens SmsDialogActity. With any other type, rows show recipients and send type, and a tap opens
 * SmsDetailActivity with the serialised page data. getPageData picks the service query from type
 * and whether both time bounds are set. A long press asks for confirmation, animates the row away,
 * removes the item locally and asks the service to delete it on a worker thread.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.message.Message;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

import java.util.HashMap;

/**
 * 消息显示
 */
public class SmsListViewListener implements ListViewListener, AdapterView.OnItemLongClickListener  {

	/**
	 * Compared against TYPE_SEND and TYPE_REV; both setItemView and getPageData treat any value
	 * other than 2 as the send path.
	 */
	public int type;// zero Send Sms
	public Activity activity;

	public ListViewHelper helper;
	public static final int TYPE_SEND = 0;
	public static final int TYPE_REV = 2;
	public MessageService sendService = new MessageService();

	public SmsListViewListener(ListViewHelper helper, int type,  Activity activity) {
		this.helper = helper;
		this.type = type;
		this.activity = activity;
	}
	
	public SmsListViewListener(ListViewHelper helper, int type, int messageType, Activity activity) {
		// Same as the three-argument constructor, which leaves messageType at -1.
		this.helper = helper;
		this.type = type;
		this.activity = activity;
		this.messageType = messageType;
	}

	/**
	 * 内部类 设置ItemView
	 */
	private class ViewHolder {
		public ImageView face;
		public TextView receiver;
		public TextView tv_new_msg;
		public TextView state;
		public TextView content;
		public TextView tv_smsTime;
	}
	@Override
	public void setItemView(View view, int position) {
		// The ViewHolder stored in the view's tag lets recycled rows skip the findViewById
		// lookups.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.face = (ImageView) view.findViewById(R.id.iv_face);
			holder.tv_new_msg = (TextView) view
					.findViewById(R.id.tv_new_msg);
			holder.receiver = (TextView) view
					.findViewById(R.id.tv_sms_sendPeople);
			holder.state = (TextView) view.findViewById(R.id.tv_sms_sendState);
			holder.content = (TextView) view.findViewById(R.id.tv_smsContent);
			holder.tv_smsTime = (TextView) view.findViewById(R.id.tv_smsTime);
			view.setTag(holder);
		}
		Message item = (Message) helper.getPageData().getList().get(position);
		if (type == TYPE_REV) {
			holder.receiver.setText(item.getSenderName());
			AsyncImageLoader.loadDrawableSuitableImage(holder.face,
					item.sendUserFace);
			// The badge shows the count, for example "3", and is hidden at 0 or below.
			if (item.dialogCount > 0) {
				holder.tv_new_msg.setVisibility(View.VISIBLE);
				holder.tv_new_msg.setText("" + item.dialogCount);
			} else {
				holder.tv_new_msg.setVisibility(View.GONE);
			}
		} else if (item.getReceiverList() == null || item.getReceiverList().equals("")) {
			holder.receiver.setText(item.getNumberList());
			holder.state.setText(item.getSendType());
		} else {
			holder.receiver.setText(item.getReceiverList());
			holder.state.setText(item.getSendType());
		}
		holder.content.setText(item.getSmsContent().trim());
		holder.tv_smsTime.setText(item.timeFormat);
	}


	public String timeFrom;
	public String timeTo;
	public int messageType = -1;

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		PageData pageData;
		if (type == TYPE_REV) {
			if (timeFrom != null && timeTo != null) {
				pageData = sendService.getDialogMessageList(pageSize, pageNum,
						type, messageType, timeFrom, timeTo);
			} else {
				pageData = sendService.getDialogMessageList(pageSize, pageNum,
						type, messageType);
			}
		} else {
			if (timeFrom != null && timeTo != null) {
				pageData = sendService.getList(pageSize, pageNum, type,
						messageType, timeFrom, timeTo);
			} else {
				pageData = sendService.getList(pageSize, pageNum, type,
						messageType);
			}
		}
		return pageData;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		// In the detail branch, putInt later replaces this string under the same key, matching
		// SmsDetailActivity's getInt.
		bundle.putString("messageType", "sms");
		
		if (type == 2) {
			Message item = (Message) helper.getPageData().getList()
					.get(position);
			bundle.putLong("userId", item.getSenderId());
			bundle.putString("userName", item.getSenderName());
			Utils.startActivity(activity, SmsDialogActity.class,
					bundle);
			
		} else {
			bundle.putString("timeFrom", timeFrom);
			bundle.putString("timeTo", timeTo);
			bundle.putInt("position", position);
			bundle.putInt("type", type);
			bundle.putInt("messageType", messageType);
			bundle.putSerializable("list", helper.getPageDataSerializable());
			if(activity instanceof SmsDailyActivity){
				bundle.putString("from", "SmsDailySMS");
			}
			Utils.showProgressDialog(activity, "请稍候", "数据加载中...");
			Utils.startActivity(activity, SmsDetailActivity.class,
					bundle);
		}
		
	}

	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent,
			final View view, int position, long id) {
		// Computed from the position before the dialog opens and captured for the delayed removal.
		final int location = helper.getItemLocation(position);
		Tools.deleteConfiremDialog(activity, new Runnable() {
					@Override
					public void run() {
						try {
							// Runs a 300 ms hide animation, then removes the item.
							Tools.animHideShowView(view, new Runnable() {
								@Override
								public void run() {
									removeItem(location);
								}
							}, 300);
						} catch (Exception e) {
							Tools.printStackTrace(activity, e);
						}
					}
				}, null);
		return true;
	}
	  
	private void removeItem(final int location) {
		try {
			// Removes the item from the local page data first, so the list refreshes without
			// waiting for the server. Received rows are deleted by sender UserId and other rows by
			// MessageId, with IsPerformanceSms added when the screen is SmsDailyActivity. The
			// service call runs on a worker thread behind a progress dialog that is dismissed
			// after 1500 ms.
			final Message item = (Message) helper.getPageDataItem(location);
			helper.removePageDataItem(item);
			final HashMap<String, Object> map = new HashMap<String, Object>();
			if (type == TYPE_REV) {
				map.put("UserId", String.valueOf(item.getSenderId()));
			} else {
				map.put("MessageId", String.valueOf(item.getId()));
			}
			if (activity instanceof SmsDailyActivity) {
				map.put("IsPerformanceSms", true);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.showProgressDialog(activity);
					Utils.dismissProgressDialog(1500L);
					sendService.removeItem(map);
				}
			}).start();
			helper.refreshList(false);
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}

	}

}
