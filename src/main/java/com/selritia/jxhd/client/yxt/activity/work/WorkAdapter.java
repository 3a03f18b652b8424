/*
 * Renders WorkAccessory items as rows and shows each one by contentType: text (0), a recording (1)
 * or an image thumbnail (2). In adding mode the adapter uses another row layout and other play
 * animations, shows delete buttons, and opens the image viewer with deletion allowed. One shared
 * MediaPlayer plays one recording at a time. nowLayout, nowImage and nowWorkAccessory remember the
 * last row played, and holderList keeps the rows marked as playing. A recording that is not cached
 * is downloaded on a background thread and then played. deletePosition links the click handlers to
 * deleteAddingImage and to the dialog's delete action.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.album.TouchImageActivity;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkAccessory;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class WorkAdapter extends BaseAdapter {

	/**
	 * One player is shared by every row, so starting a recording in one row stops the recording in
	 * another.
	 */
	public MediaPlayer player = new MediaPlayer();

	private ArrayList<WorkAccessory> workList;
	private ArrayList<HolderView> holderList = new ArrayList<WorkAdapter.HolderView>();
	private boolean isAdding = false;
	private Activity activity;
	private LayoutInflater inflater;
	// 正在播放的按钮和动画
	private Dialog editDialog;
	private ImageView nowImage;
	private WorkAccessory nowWorkAccessory;
	private LinearLayout nowLayout;
	// 需要删除的位置
	private int deletePosition = -1;

	public WorkAdapter(Activity activity, ArrayList<WorkAccessory> list, long beginID) {
		this.activity = activity;
		workList = list;
		inflater = activity.getLayoutInflater();
		// id 为 0 时表示新增
		if (beginID == 0) {
			isAdding = true;
		}
	}

	public WorkAdapter(Activity activity, ArrayList<WorkAccessory> list,
			boolean isPublish) {
		this.activity = activity;
		workList = list;
		isAdding = isPublish;
		inflater = activity.getLayoutInflater();
	}

	public int getCount() {
		return workList.size();
	}

	public Object getItem(int position) {
		return workList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final HolderView view;
		if (convertView == null) {
			// isAdding is fixed for the adapter's lifetime, so a recycled row always has the
			// layout chosen here.
			if (isAdding) {
				convertView = inflater
						.inflate(R.layout.homework_view_item_add, null);
			} else {
				convertView = inflater.inflate(R.layout.homework_view_item,
						null);
			}
			view = new HolderView();
			view.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
			view.llImage = (LinearLayout) convertView.findViewById(R.id.ll_image);
			view.llRecordPlay = (LinearLayout) convertView
					.findViewById(R.id.ll_record_play);
			view.ivRecord = (ImageView) convertView.findViewById(R.id.iv_record);
			view.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
			view.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);
			view.tvRecordTime = (TextView) convertView
					.findViewById(R.id.tv_work_record_time);
			view.tvContent = (TextView) convertView
					.findViewById(R.id.tv_work_content);
			view.playState = false;
			convertView.setTag(view);
		} else {
			view = (HolderView) convertView.getTag();
		}

		final WorkAccessory item = workList.get(position);

		if (item.contentType == 0) {
			view.tvContent.setVisibility(View.VISIBLE);
			view.tvContent.setText(item.smsContent);
			Tools.addOnLongClickListenerCopy(view.tvContent);
		} else {
			view.tvContent.setVisibility(View.GONE);
		}

		if (item.contentType == 2) {
			view.llImage.setVisibility(View.VISIBLE);
			// The thumbnail is requested at one third of the screen width and 50 dp high.
			AsyncImageLoader.loadDrawable(view.ivImage, item.getSmallImageUrl(),
					AsyncImageLoader.screenWidth / 3, Tools.dip2px(50));

			view.llImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Bundle bundle = new Bundle();
					bundle.putString("imageUrl", item.fileAddress);
					if (isAdding) {
						// The row index is kept so that a delete made in the viewer (request 100)
						// can be applied to this item.
						deletePosition = position;
						bundle.putBoolean("canDelete", true);
						Utils.startActivityForResult(activity,
								TouchImageActivity.class, bundle, 100);
					} else {
						Utils.startActivity(activity, TouchImageActivity.class,
								bundle);
					}
				}
			});
		} else {
			view.llImage.setVisibility(View.GONE);
		}
		if (item.contentType == 1) {
			if (item.getAmrDuration() > 0) {
				// The duration is followed by a double-quote sign, so 12 shows as 12".
				view.tvRecordTime.setText(item.getAmrDuration() + "\"");
				view.tvRecordTime.setVisibility(View.VISIBLE);
			} else {
				view.tvRecordTime.setVisibility(View.GONE);
			}

			view.llRecordPlay.setVisibility(View.VISIBLE);
			view.llRecordPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// In adding mode the recording is played at once. Otherwise the cached copy at
					// Utils.getpath is played when the file exists, and downloaded first when it
					// does not.
					if (isAdding) {
						playAudio(item, view);
					} else {

						String filepath = Utils.getpath(item.fileAddress);
						File f = new File(filepath);
						if (f.exists()) {
							playAudio(item, view);
						} else {
							downloadAudio(item, view);
						}
					}
				}
			});
		} else {
			view.tvRecordTime.setVisibility(View.GONE);
			view.llRecordPlay.setVisibility(View.GONE);
		}

		// The delete button is only shown and wired in adding mode, when the row layout contains
		// one.
		if (isAdding && view.ivDelete != null) {
			view.ivDelete.setVisibility(View.VISIBLE);
			view.ivDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					deletePosition = position;
					// 删除确认对话框
					Tools.deleteConfiremDialog(activity, new Runnable() {
						public void run() {
							deleteAddingImage();
						}
					}, null);

				}
			});
		} else {
			view.ivDelete.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Removes the item at deletePosition. Playback is stopped only when the accessory now playing
	 * sits at that same index. An image is also reported to HomeworkPublishActivity by its file
	 * address before it is removed from the list. Removal is by object, then the list is refreshed
	 * and deletePosition goes back to -1.
	 */
	public void deleteAddingImage() {
		try {
			if (deletePosition != -1) {
				WorkAccessory nowDeleteWorkAccessory = workList
						.get(deletePosition);
				// 删除动画和播放
				if (player.isPlaying()) {
					if (nowWorkAccessory != null) {

						if (workList.indexOf(nowWorkAccessory) == deletePosition) {
							player.stop();
						}
					}
				}
				if (nowDeleteWorkAccessory.contentType == 2) {
					if (activity instanceof HomeworkPublishActivity) {
						((HomeworkPublishActivity) activity)
								.deleteAccessoryImage(nowDeleteWorkAccessory.fileAddress);
					}
				}
				workList.remove(nowDeleteWorkAccessory);
				this.notifyDataSetChanged();
				deletePosition = -1;
			}
		} catch (IllegalStateException e) {
			Tools.printStackTrace(activity, e);
		}
	}

	// 播放录音
	private void playAudio(final WorkAccessory work, final HolderView view) {

		AnimationDrawable playingVoiceAnimation;
		int voicePlayingDrawable;

		// Adding mode and view mode each use their own animation list and idle icon.
		if (isAdding) {// 新增时使用不同的动画效果
			playingVoiceAnimation = (AnimationDrawable) activity.getResources()
					.getDrawable(R.drawable.chatto_voice_playing_list);
			voicePlayingDrawable = R.drawable.chatto_voice_playing;
		} else {
			playingVoiceAnimation = (AnimationDrawable) activity.getResources()
					.getDrawable(R.drawable.msg_voice_playing_list);
			voicePlayingDrawable = R.drawable.msg_voice_playing;
		}

		// 停止上一个动画和播放效果
		if (nowLayout != null) {
			if (nowImage != null) {

				if (player != null && player.isPlaying()) {
					player.stop();
				}

				// Flags are only cleared when another accessory is chosen. A second tap on the
				// same row keeps playState true, so that tap stops playback.
				if (nowWorkAccessory != work) {
					for (int i = 0; i < holderList.size(); i++) {
						HolderView holder = holderList.get(i);
						holder.playState = false;
					}
				}

				holderList.clear();
				// The previous row's icon goes back to the idle drawable before the new row takes
				// over the tracking fields.
				nowImage.setBackgroundDrawable(activity.getResources()
						.getDrawable(voicePlayingDrawable));
			}
		}

		nowLayout = view.llRecordPlay;
		nowImage = view.ivRecord;
		nowWorkAccessory = work;

		// 点击 按钮 播放,停止录音播放
		if (!view.playState) {
			try {
				player.reset();

				File voiceFile;
				// In adding mode a non-http address is already a local file path. Other addresses
				// map to their cached download path.
				if (isAdding && !Tools.isHttpUrl(work.fileAddress)) {
					voiceFile = new File(work.fileAddress);
				} else {
					voiceFile = new File(Utils.getpath(work.fileAddress));
				}

				FileInputStream fis = new FileInputStream(voiceFile);
				try {
					player.setDataSource(fis.getFD());
				} finally {
					// The stream is closed as soon as the data source is set, and the finally
					// block also closes it when setDataSource throws.
					fis.close();
				}
				player.prepare();
				player.start();

				// 动画设置
				view.ivRecord.setBackgroundDrawable(playingVoiceAnimation);
				playingVoiceAnimation.start();
				view.playState = true;

				holderList.add(view);

				final AnimationDrawable animation = playingVoiceAnimation;
				final int defaultDrawable = voicePlayingDrawable;
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// The row is only reset if it is still marked as playing, so a row that
						// was already stopped by hand is left alone.
						if (view.playState) {
							animation.stop();
							view.ivRecord.setBackgroundDrawable(activity.getResources().getDrawable(
											defaultDrawable));
							view.playState = false;
						}
					}
				});
			} catch (Exception e) {
				Tools.printStackTrace(activity, e);
			}
		} else {
			if (player.isPlaying()) {
				player.stop();
			}

			// 停止动画
			playingVoiceAnimation.stop();
			view.ivRecord.setBackgroundDrawable(activity.getResources().getDrawable(
							voicePlayingDrawable));
			view.playState = false;
		}

	}

	/**
	 * 录音的文件下载
	 */
	private void downloadAudio(final WorkAccessory work, final HolderView view) {

		// While the download runs, the progress bar replaces the record icon.
		view.progressBar.setVisibility(View.VISIBLE);
		view.ivRecord.setVisibility(View.GONE);
		new Thread(new Runnable() {
			public void run() {
				try {
					URLConnectionDownloader.download(work.fileAddress);
					String voicePath = Utils.getpath(work.fileAddress);
					File voiceFile = new File(voicePath);
					// Success is judged by the cached file existing afterwards. Only then, on the
					// UI thread, is the icon restored and the recording played.
					if (voiceFile.exists()) {
						Utils.runOnUiThread(new Runnable() {
							public void run() {
								view.progressBar.setVisibility(View.GONE);
								view.ivRecord.setVisibility(View.VISIBLE);

								notifyDataSetChanged();
								playAudio(work, view);
							}
						});
					} else {
						ApplicationUtils
								.toastMakeTextLong(R.string.downlaod_fail);
						showRecordIcon(view);
					}
				} catch (Exception e) {
					Tools.printStackTrace(activity, e);
					showRecordIcon(view);
				}
			}
		}).start();
	}

	/**
	 * Restores the record icon on the UI thread after a failed download.
	 */
	private void showRecordIcon(final HolderView view) {
		Utils.runOnUiThread(new Runnable() {
			public void run() {
				view.progressBar.setVisibility(View.GONE);
				view.ivRecord.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Builds the delete dialog once and reuses it. Each call updates the title to ask whether to
	 * delete deleteTitle. A call while the dialog is showing dismisses it; otherwise it shows it.
	 */
	public void showEditCourse(String deleteTitle) {
		if (editDialog == null) {
			editDialog = new Dialog(activity, R.style.pop_dialog_choose);
			editDialog.setContentView(R.layout.homework_media_delete_pop);
			editDialog.setCanceledOnTouchOutside(true);
			editDialog.findViewById(R.id.tv_cancel).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							editDialog.dismiss();
						}
					});
			editDialog.findViewById(R.id.tv_delete).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							try {
								editDialog.dismiss();
								if (deletePosition != -1) {
									if (player.isPlaying()) {
										if (nowWorkAccessory != null) {
											player.stop();
										}
									}
									// This path removes by the index in deletePosition and stops
									// any playing recording. It does not notify
									// HomeworkPublishActivity.
									workList.remove(deletePosition);
									notifyDataSetChanged();
									deletePosition = -1;
								}
							} catch (Exception e) {
								Tools.printStackTrace(activity, e);
							}
						}
					});
		}
		if (editDialog != null) {
			TextView tv = (TextView) editDialog.findViewById(R.id.tv_title);
			tv.setText("是否删除" + deleteTitle);
		}
		if (editDialog != null && editDialog.isShowing()) {
			editDialog.dismiss();
		} else {
			editDialog.show();
		}
	}

	/**
	 * Caches the views of one row. playState records whether that row's recording is treated as
	 * playing.
	 */
	private static class HolderView {
		ImageView ivImage;
		LinearLayout llImage;
		LinearLayout llRecordPlay;
		ImageView ivRecord;
		ImageView ivDelete;
		TextView tvRecordTime;
		TextView tvContent;

		ProgressBar progressBar;
		boolean playState;
	}

}
