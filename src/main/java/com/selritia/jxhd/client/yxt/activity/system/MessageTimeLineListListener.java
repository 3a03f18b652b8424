/*
 * Drives a timeline list of system messages: it supplies pages of SysMsg data to a ListViewHelper,
 * binds each row, and keeps a floating date header pinned over the list while it scrolls.
 * getPageData serves the first page once from a copy cached through SPUtil and otherwise asks
 * MessageService. Each fetched page goes through setPageDataPosition, which sets the date-group
 * and type-label flags, carrying mPreItem across pages. setItemView reads those flags to lay out
 * rows and wires taps for audio, video and image rows. A long press confirms, deletes the message
 * on a background thread, then animates the row out and recomputes the flags. lvHelp must be
 * assigned before the list loads, since nearly every method dereferences it.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.common.SysMsgOpenUtils;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.message.MessageDialog;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.client.yxt.service.MessageService;
import com.selritia.jxhd.client.yxt.util.NLAudioPlayer;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ImageViewProgress;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLViewPageViewer;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One object both feeds and binds the list and follows its scrolling, so page data, mPreItem and
 * the floating header share state here.
 */
public class MessageTimeLineListListener implements ListViewListener, OnScrollListener {

	/**
	 * Assigned by the caller after construction; holds the loaded PageData and performs list
	 * refreshes and item removal.
	 */
	public ListViewHelper lvHelp;
	/**
	 * Optional; setProgressBar ignores it while it is null.
	 */
	public View progressBar;
	private MessageService service = new MessageService();
	private NLAudioPlayer mAudioPlayer;
	private Activity activity;
	/**
	 * Computed once when the listener is created, so a later change to
	 * AsyncImageLoader.screenHeight is not picked up.
	 */
	private int mHeight = AsyncImageLoader.screenHeight / 4;// 屏幕高度的1/4

	private ListView mListView;
	private NLViewPageViewer mNLViewPageViewer;

	/**
	 * Lets onScroll rebind the floating header text only when the first visible row changes.
	 */
	private int lastFirstVisibleItem = 0;
	/**
	 * 浮动时间控件
	 */
	private View mFloatingAddDate;
	private TextView tvDate;
	private TextView tvYearMonth;

	/**
	 * Becomes true once the cached first page has been served, so every later page-1 request, such
	 * as a pull to refresh, goes to MessageService.
	 */
	private boolean isOldData = false;

	/**
	 * Leaves the list, floating-date and viewer fields null; the two viewer methods below check
	 * for a null viewer.
	 */
	public MessageTimeLineListListener(Activity activity) {
		this.activity = activity;
	}

	public MessageTimeLineListListener(Activity activity, View mGroupView) {
		this.activity = activity;

		mListView = (ListView) mGroupView.findViewById(R.id.listview);

		mFloatingAddDate = mGroupView.findViewById(R.id.ll_floating_addTime);
		tvDate = (TextView) mGroupView.findViewById(R.id.tv_day);
		tvYearMonth = (TextView) mGroupView.findViewById(R.id.tv_yearMonth);

		// Looked up in the activity rather than in mGroupView.
		mNLViewPageViewer = (NLViewPageViewer) activity.findViewById(R.id.imageViewViewer);
	}

	/**
	 * Posts the change through Utils.runOnUiThread, and reads progressBar only when that runnable
	 * runs.
	 */
	private void setProgressBar(final int visibility) {
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null) {
					progressBar.setVisibility(visibility);
				}
			}
		});
	}

	/**
	 * mAudioPlayer is created in getPageData, so this needs at least one page load to have
	 * happened first.
	 */
	public void stopPlayer() {
		mAudioPlayer.stopPlayer();
	}

	public boolean isNLImageViewViewerVisible() {
		return mNLViewPageViewer != null && mNLViewPageViewer.getVisibility() == View.VISIBLE;
	}

	public void closeNLImageViewViewerZoomAnim() {
		if (mNLViewPageViewer != null) {
			mNLViewPageViewer.closeZoomAnim();
		}
	}

	/**
	 * Last item given flags by setPageDataPosition; it lets date grouping continue across page
	 * boundaries and is reset when page 1 is fetched again.
	 */
	private SysMsg mPreItem;

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		ArrayList<SysMsg> list = null;

		// Created here rather than in a constructor because it needs lvHelp, which is assigned
		// later.
		if (mAudioPlayer == null) {
			mAudioPlayer = new NLAudioPlayer(activity, lvHelp);
		}

		// The cache is read only for page 1 and only until it has been served once.
		if (!isOldData && pageNum == 1) {
			list = (ArrayList<SysMsg>) SPUtil.getValue("MessageTimeLineList", list);
		}
		// Shows the spinner only when there is nothing on screen yet: no cached list and no data
		// in the helper.
		if (list == null && lvHelp.getPageData() == null) {
			setProgressBar(View.VISIBLE);
		}

		PageData mPageData = null;
		if (list != null) {
			mPageData = new PageData();
			mPageData.setList(list);

			isOldData = true;

			// Hides the pull-to-refresh indicator after a 1000 ms delay on the UI thread.
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lvHelp.showPullToRefresh(false);
				}
			}, 1000);
		} else {
			mPageData = service.getTimeLineMsgList(pageSize, pageNum);

			// Starting over from page 1 clears the carried item so the first row opens a new date
			// group.
			if(pageNum == 1){
				mPreItem = null;
			}
			setPageDataPosition(mPageData);
			// Only page 1 is stored, so the cache always reflects the latest first page after its
			// flags are set.
			if (pageNum == 1 && mPageData != null) {
				SPUtil.setValue("MessageTimeLineList", mPageData.getList());
			}
		}

		return mPageData;
	}

	/**
	 * Walks the page in order, comparing each item with the one before it. Example: dates D1, D1,
	 * D2 with keys sms, notice, sms gives item 0 top and labelled, item 1 labelled because its key
	 * differs, item 1 bottom because item 2 starts D2, and item 2 top, labelled and bottom.
	 */
	public void setPageDataPosition(PageData mPageData) {
		try {
			ArrayList<SysMsg> list = null;
			// When appending to data already shown, the previous last row loses its bottom flag;
			// the loop sets it again if the new page starts a different date.
			if (lvHelp.getPageData() != null && mPreItem != null) {
				mPreItem.isBottom = false;
			}
			if (mPageData != null) {
				list = (ArrayList<SysMsg>) mPageData.getList();
			} else {
				setProgressBar(View.GONE);
			}
			if (list != null && list.size() != 0) {
				for (SysMsg item : list) {
					if (mPreItem != null && mPreItem.addDate.equals(item.addDate)) {
						if (!mPreItem.msgKey.equals(item.msgKey)) {
							item.isShowTypeName = true;
						}
					} else {
						item.isTop = true;
						if (mPreItem != null) {
							mPreItem.isBottom = true;
						}
						item.isShowTypeName = true;
					}
					mPreItem = item;
				}
				// The last row of a page always ends as a group bottom, until a following page
				// clears it.
				if (mPreItem != null) {
					mPreItem.isBottom = true;
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		} finally {
			// Runs even when the page is null or the loop throws, so the spinner is always hidden.
			setProgressBar(View.GONE);
		}
	};

	@Override
	public void setItemView(View convertView, int position) {
		// Row views are looked up once per convertView and kept in its tag as a ViewHolder.
		ViewHolder v = (ViewHolder) convertView.getTag();
		if (v == null) {
			v = new ViewHolder();
			v.llAddTime = (LinearLayout) convertView.findViewById(R.id.ll_addTime);
			v.llMain = (LinearLayout) convertView.findViewById(R.id.ll_main);
			v.llType = (LinearLayout) convertView.findViewById(R.id.ll_type);
			v.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			v.typeIcon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
			v.tvDay = (TextView) convertView.findViewById(R.id.tv_day);
			v.tvYearMonth = (TextView) convertView.findViewById(R.id.tv_yearMonth);
			v.typeName = (TextView) convertView.findViewById(R.id.tv_type_name);
			v.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			v.ivImage = (ImageViewProgress) convertView.findViewById(R.id.iv_image);
			v.ivVideoPlayer = (ImageView) convertView.findViewById(R.id.iv_player);
			v.dividerLine = convertView.findViewById(R.id.iv_dividerLine);
			v.subDividerLine = convertView.findViewById(R.id.iv_dividerLine_sub);
			v.flImage = convertView.findViewById(R.id.fl_image);

			v.llAudioMain = (LinearLayout) convertView.findViewById(R.id.ll_left);
			v.recordPlay = (LinearLayout) convertView.findViewById(R.id.ll_left_record_play);
			v.record = (ImageView) convertView.findViewById(R.id.iv_left_record);
			v.recordTime = (TextView) convertView.findViewById(R.id.tv_left_record_time);
			v.progressBar = (ProgressBar) convertView.findViewById(R.id.left_progressBar);

			v.tvSenderName = (TextView) convertView.findViewById(R.id.tv_sender_name);
			v.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

			convertView.setTag(v);
		} else {
			v = (ViewHolder) convertView.getTag();
		}
		final SysMsg item = (SysMsg) lvHelp.getPageData().getList().get(position);

		v.tvSenderName.setText(item.sendUserName);
		v.tvTime.setText(item.time);
		v.icon.setImageResource(R.drawable.curriculum_course_name);
		// Rows are recycled, so the image frame, video icon and click listeners are reset before
		// each item's branch sets them again.
		v.flImage.setVisibility(View.GONE);
		v.ivVideoPlayer.setVisibility(View.GONE);
		v.recordPlay.setOnClickListener(null);
		v.ivImage.setOnClickListener(null);
		v.ivVideoPlayer.setOnClickListener(null);
		if (item.contentType == 1) {
			v.llAudioMain.setVisibility(View.VISIBLE);
			v.tvTitle.setVisibility(View.GONE);
			v.icon.setImageResource(R.drawable.panel_msg_sound);

			item.position = 3;
			mAudioPlayer.setAnimationDrawable(item, v.record, v.progressBar, v.record);
			v.recordPlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAudioPlayer.isRecordFileExist(item)) {
						mAudioPlayer.playAudio(item);
					} else {
						mAudioPlayer.downloadAudio(item);
					}
				}
			});

			// A positive duration is shown with a double-quote suffix, for example 12 becomes 12";
			// zero or less hides the label.
			if (item.getAmrDuration() > 0) {
				v.recordTime.setText(item.getAmrDuration() + "\"");
				v.recordTime.setVisibility(View.VISIBLE);
			} else {
				v.recordTime.setVisibility(View.GONE);
			}
		} else if (item.contentType == 3) {
			v.llAudioMain.setVisibility(View.GONE);
			v.tvTitle.setVisibility(View.VISIBLE);
			v.flImage.setVisibility(View.VISIBLE);
			v.ivImage.setVisibility(View.VISIBLE);

			v.ivVideoPlayer.setVisibility(View.VISIBLE);
			v.tvTitle.setText(item.smsContentFormat);
			v.icon.setImageResource(R.drawable.panel_msg_video);
			// ContentType = 3 时，显示视频播放组件，播放URL封装在FileAddress字段里面；
			v.flImage.getLayoutParams().height = mHeight;
			v.ivVideoPlayer.getLayoutParams().height = mHeight;
			// Without a thumbnail URL a placeholder is shown centred instead of loading an image.
			if (TextUtils.isEmpty(item.smallImageUrl)) {
				v.ivImage.setImageResource(R.drawable.error_load_photo);
				v.ivImage.setScaleType(ScaleType.CENTER_INSIDE);
			} else {
				v.ivImage.getLayoutParams().height = mHeight;
				v.ivImage.setScaleType(ScaleType.CENTER_CROP);
				AsyncImageLoader.load(v.ivImage, item.smallImageUrl, mHeight, false);
			}

			v.ivVideoPlayer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ItemClickListener.startNLPlayer(activity, item.fileAddress, "视频分享");
				}
			});
		} else {
			v.llAudioMain.setVisibility(View.GONE);
			v.tvTitle.setVisibility(View.VISIBLE);
			v.tvTitle.setText(item.smsContentFormat);
			// ContentType=2时头像显示相册图标，图片缩略图显示在右边封装在smallImageUrl里面，点击之后会打开图片地址fileAddress。
			if (!TextUtils.isEmpty(item.getSmallImageUrl())) {
				v.icon.setImageResource(org.bunny.myqq.R.drawable.abc_ic_clear_disabled);

				v.flImage.setVisibility(View.VISIBLE);
				v.flImage.getLayoutParams().height = mHeight;
				v.ivImage.setVisibility(View.VISIBLE);

				// With no fileAddress the placeholder is shown and taps are disabled.
				if (TextUtils.isEmpty(item.fileAddress)) {
					v.ivImage.setImageResource(R.drawable.error_load_photo);
					v.ivImage.setScaleType(ScaleType.CENTER_INSIDE);
					v.ivImage.setClickable(false);
				} else {
					v.ivImage.getLayoutParams().height = mHeight;
					v.ivImage.setScaleType(ScaleType.CENTER_CROP);
					AsyncImageLoader.load(v.ivImage, item.fileAddress, mHeight, false);
					v.ivImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							// Collects every contentType 2 entry that has a fileAddress and
							// records the tapped item's place among them. Example: photo, audio,
							// tapped photo gives two URLs and fromIndex 1. fromIndex is only put
							// when the tapped item itself is such an entry.
							int mFromIndex = -1;
							ArrayList<String> result = new ArrayList<String>();
							ArrayList<SysMsg> list = lvHelp.getPageData().getList();
							for (SysMsg mItem : list) {
								if (mItem.contentType == 2 && !TextUtils.isEmpty(mItem.fileAddress)) {
									result.add(mItem.fileAddress);
									mFromIndex++;
									if (mItem == item) {
										bundle.putInt("fromIndex", mFromIndex);
									}
								}
							}
							if (result.size() > 0 && mFromIndex != -1) {
								bundle.putSerializable("listImageUrl", result);

								mNLViewPageViewer.showZoomTutorial(bundle, activity.findViewById(R.id.viewRoot), v);
							}
						}
					});
				}

				// The title row is hidden for "sms" items or empty text; a "notice" item with a
				// title shows that title instead.
				if (item.msgKey.equals("sms") || TextUtils.isEmpty(item.smsContentFormat)) {
					v.tvTitle.setVisibility(View.GONE);
				}
				// 系统通知有标题时，显示标题
				if (item.msgKey.equals("notice") && !TextUtils.isEmpty(item.title)) {
					v.tvTitle.setText(item.title);
				}
			}
		}

		// Only the first row of a date group shows the date block; its tag carries addDate.
		if (item.isTop) {
			v.llAddTime.setVisibility(View.VISIBLE);
			v.tvDay.setText(item.day);
			v.tvYearMonth.setText(item.yearMonth);

			v.llAddTime.setTag(item.addDate);
		} else {
			v.llAddTime.setVisibility(View.GONE);
		}

		// A full divider closes a group, and a sub divider separates rows inside it.
		if (item.isBottom) {
			v.dividerLine.setVisibility(View.VISIBLE);
			v.subDividerLine.setVisibility(View.GONE);
		} else {
			v.dividerLine.setVisibility(View.GONE);
			v.subDividerLine.setVisibility(View.VISIBLE);
		}

		if (item.isShowTypeName) {
			v.llType.setVisibility(View.VISIBLE);
			SysMsgOpenUtils.setAppIcon_Name(item.msgKey, v.typeIcon, v.typeName);
		} else {
			v.llType.setVisibility(View.GONE);
		}

		v.llMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					SysMsgOpenUtils.openContent(activity, item, lvHelp);
				} catch (Exception e) {
					Tools.printStackTrace(MessageTimeLineListListener.class.getSimpleName(), e);
				}
			}
		});
		// Must run after the title text is bound, because the long-press prompt reads tvTitle.
		setOnItemLongClickListener(convertView, item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		try {
			// Turns a list position into a data index by skipping header views; the index is
			// negative while a header is at the top.
			int mItemIndex = firstVisibleItem - mListView.getHeaderViewsCount();
			if (mItemIndex < 0 || totalItemCount <= 3) {// 列表项不多于三项时隐藏浮动时间
				mFloatingAddDate.setVisibility(View.GONE);
				return;
			}

			mFloatingAddDate.setVisibility(View.VISIBLE);
			SysMsg item = (SysMsg) lvHelp.getPageDataItem(mItemIndex);
			SysMsg nextItem = (SysMsg) lvHelp.getPageDataItem(mItemIndex + 1);
			// On a new first row, the header snaps back to the top and shows that row's date.
			if (firstVisibleItem != lastFirstVisibleItem) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFloatingAddDate.getLayoutParams();
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.topMargin = 0;
				mFloatingAddDate.setLayoutParams(params);

				mFloatingAddDate.setTag(item.addDate);
				tvDate.setText(String.valueOf(item.day));
				tvYearMonth.setText(item.yearMonth);
			}

			// If the next row shares the date, or there is none, the header stays where it is.
			if (nextItem == null || item.addDate.equals(nextItem.addDate)) {
				return;
			}

			// 获取可视区域的头
			View childView = view.getChildAt(0);
			if (childView != null) {
				int mFloatingAddDateHeight = mFloatingAddDate.getHeight();
				int bottom = childView.getBottom();

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mFloatingAddDate.getLayoutParams();
				params.gravity = Gravity.TOP | Gravity.LEFT;
				// Pushes the header up as the last row of a group scrolls away. Example: header
				// height 60 and child bottom 20 give a top margin of -40.
				if (bottom < mFloatingAddDateHeight) {
					float pushedDistance = bottom - mFloatingAddDateHeight;
					params.topMargin = (int) pushedDistance;

					mFloatingAddDate.setLayoutParams(params);
				} else if (params.topMargin != 0) {
					params.topMargin = 0;
					mFloatingAddDate.setLayoutParams(params);
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(MessageTimeLineListListener.class.getSimpleName(), e);
		} finally {
			// Updated in finally so early returns and caught exceptions still record the current
			// first row.
			lastFirstVisibleItem = firstVisibleItem;
		}
	}

	/**
	 * Builds the confirmation text, "[语音]" for audio or the shown title text, and attaches one
	 * delete listener to the row and to its media view.
	 */
	private void setOnItemLongClickListener(final View view, final SysMsg item) {
		ViewHolder v = (ViewHolder) view.getTag();
		String content = null;
		if (item.contentType == 1) {
			content = "[语音]";
		} else if (!Tools.isEmpty(v.tvTitle)) {
			content = v.tvTitle.getText().toString();
		}

		final String s = content;
		OnLongClickListener mOnLongClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View target) {
				Tools.deleteConfiremDialog(activity, s, new Runnable() {
					@Override
					public void run() {
						removeMsg(view, item);
					}
				}, null);
				return true;
			}
		};
		v.llMain.setOnLongClickListener(mOnLongClickListener);
		if (item.contentType == 1) {
			v.recordPlay.setOnLongClickListener(mOnLongClickListener);
		} else if (item.contentType == 3) {
			v.ivVideoPlayer.setOnLongClickListener(mOnLongClickListener);
		} else {
			// The image gets the listener only when the binding above made it visible.
			if (v.ivImage.getVisibility() == View.VISIBLE) {
				v.ivImage.setOnLongClickListener(mOnLongClickListener);
			}
		}
	}

	/**
	 * Stops playback if this audio message is the one playing, then sends the delete on a new
	 * thread. The progress dialog is dismissed whatever the result, and the row is animated out on
	 * the UI thread only if the call succeeds.
	 */
	private void removeMsg(final View view, final MessageDialog item) {
		Utils.showProgressDialog(activity, 5000L);
		if (item.contentType == 1 && mAudioPlayer.isCurrentMsgPlaying(item)) {
			stopPlayer();
		}
		final HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("MessageId", String.valueOf(item.messageId));
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = new MessageService().removeMsg3Times(map);
				Utils.dismissProgressDialog();
				if (result) {
					Utils.runOnUiThread(new Runnable() {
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
	 * After the 300 ms hide animation, removes the item from the helper, reruns
	 * setPageDataPosition over the remaining list only if removal succeeded, and refreshes the
	 * list in every case.
	 */
	private void animationForRemove(final View view, final MessageDialog item) {
		try {
			Tools.animHideShowView(view, new Runnable() {
				@Override
				public void run() {
					try {
						if (lvHelp.removePageDataItem(item)) {
							setPageDataPosition(lvHelp.getPageData());
						}
						lvHelp.refreshList(false);
					} catch (Exception e) {
						Tools.printStackTrace(activity, e);
					}
				}
			}, 300);
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}
	}

	/**
	 * Holds the row views found in setItemView, so recycled rows skip repeated findViewById calls.
	 */
	public final class ViewHolder {

		public LinearLayout llAudioMain;
		public LinearLayout recordPlay;
		public ProgressBar progressBar;
		public ImageView record;
		public TextView recordTime;

		public LinearLayout llAddTime;
		public LinearLayout llMain;
		public TextView tvTitle;
		public ImageViewProgress ivImage;
		public ImageView ivVideoPlayer;
		public View flImage;
		public ImageView icon;
		public LinearLayout llType;
		public ImageView typeIcon;
		public TextView tvDay;
		public TextView tvYearMonth;
		public TextView typeName;
		public View dividerLine;
		public View subDividerLine;

		public TextView tvSenderName;
		public TextView tvTime;
	}
}
