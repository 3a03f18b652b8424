/*
 * Plays voice messages for a message list through one shared MediaPlayer and keeps each
 * MessageDialog's playingStat in step, so the list can redraw its icons. downloadAudio marks an
 * item as loading and fetches the file on a background thread. On success it resets the state on
 * the UI thread and hands the item to playAudio. playAudio stops whatever is playing: a tap on the
 * playing item stops it, a tap on another item switches to it. setAnimationDrawable is the
 * list-row side: it reads playingStat and shows a spinner, a running frame animation or a static
 * icon. stopPlayer releases the player, and the next playAudio builds a new one.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selritia.jxhd.client.yxt.datamodel.message.MessageDialog;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.FileInputStream;

public class NLAudioPlayer {
    private MediaPlayer player = new MediaPlayer();
    private Activity activity;
    /**
     * The item whose audio was last started; isCurrentMsgPlaying and the toggle in playAudio
     * compare against it by reference.
     */
    private MessageDialog playingMessage;
    private ListViewHelper lvh;
    
    public NLAudioPlayer(Activity activity, ListViewHelper lvh) {
        this.activity = activity;
        this.lvh = lvh;
    }
    
    /** 设置播放动画 */
    public void setAnimationDrawable(MessageDialog item,View viewGone,ProgressBar progressBar,ImageView ivPlaying) {
    	try {
    		/** 状态: 0 停止, 1 播放中, 2 加载中 */
    		if (item.playingStat == 2) {
        		progressBar.setVisibility(View.VISIBLE);
            	viewGone.setVisibility(View.GONE);
    		} else {
    			progressBar.setVisibility(View.GONE);
    			viewGone.setVisibility(View.VISIBLE);
    			
    			if (item.playingStat == 1) {
    				// Skips rows whose background is already an AnimationDrawable, so a list
    				// refresh does not restart a running animation.
    				boolean isPlay = ivPlaying.getBackground() instanceof AnimationDrawable;
        			if (!isPlay) {
        				AnimationDrawable mAnimationDrawable = null;
        				// Only position 1, 2 and 3 have an animation; any other value leaves the
        				// background as it is.
        				if (item.position == 1) {
        					mAnimationDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.chatfrom_voice_playing_list);
        				} else if (item.position == 2) {
        					mAnimationDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.chatto_voice_playing_list);
        				} else if (item.position == 3) {
        					mAnimationDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.msg_voice_playing_list);
        				}
        				if (mAnimationDrawable != null) {
        					ivPlaying.setBackgroundDrawable(mAnimationDrawable);
        					mAnimationDrawable.start();
        				}
        			}
    			} else {
    				// The stopped state (0) and any unknown state jump to the catch block below,
    				// which logs and then sets the static icon that matches item.position.
    				throw new UnCatchException();
    			}
    		}
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
			try {
				if (item.position == 1) {
					ivPlaying.setBackgroundResource(R.drawable.chatfrom_voice_playing);
				} else if (item.position == 2) {
					ivPlaying.setBackgroundResource(R.drawable.chatto_voice_playing);
				} else if (item.position == 3) {
					ivPlaying.setBackgroundResource(R.drawable.msg_voice_playing);
				}
			} catch (Exception e2) {
				Tools.printStackTrace(activity, e);
			}
		}
    }
    
    private void changePlayState(MessageDialog item,int state) {
    	try {
			// Writes and refreshes only on a real change, so repeated calls with the same state
			// cost no list refresh; with a null lvh only the field changes.
			if (item.playingStat != state) {
				item.playingStat = state;
				if (lvh != null) {
					lvh.refreshList(false);
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}
    }
    
    private void resetPlayStateOnUiThread(final MessageDialog item) {
    	// Used from the download thread, so that the state change and the list refresh run on the
    	// UI thread.
    	Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				changePlayState(item,0);
			}
		});
    }
    
    /** 播放音频 */
    public void playAudio(final MessageDialog item) {
    	/**  播放时点击本身则停止播放 */
    	if (player != null && player.isPlaying()) {
			// The old item's icon is reset first; only a tap on the same item ends here, while any
			// other item falls through and starts playing.
			player.stop();
			/**  更换停止后的背景 */
			changePlayState(playingMessage,0);
			if (playingMessage == item) {
				playingMessage = null;
				return;
			}
		}
    	
    	// Set before loading, so if any step below throws, the exception is only logged,
    	// playingMessage still points at this item and its state is not set to 1.
    	playingMessage = item;
		try {
			if (player == null) {
				// Null after stopPlayer; recreating here lets playback resume after a release.
				player = new MediaPlayer();
			}
			player.reset();
			File f;
			// An http address plays from its local copy at Utils.getpath; any other address is
			// taken as a local file path.
			if (Tools.isHttpUrl(item.fileAddress)) {
				f = new File(Utils.getpath(item.fileAddress));
			} else {
				f = new File(item.fileAddress);
			}
			FileInputStream mFIS = new FileInputStream(f);
			try {
				player.setDataSource(mFIS.getFD());
				player.prepare();
			} finally {
				// Closed in finally whether setDataSource or prepare succeeds or throws.
				mFIS.close();
			}
			player.start();
			/**  更换播放时的背景 */
			changePlayState(item,1);
			/**  设置停止监听 */
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// On natural end the item returns to state 0; a stop through playAudio resets
					// it there instead.
					changePlayState(item,0);
				}
			});
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}
	}

    /** 确认是否下载到本地 */
    public boolean isRecordFileExist(MessageDialog item) {
    	// True without touching the disk for new messages or non-http addresses; otherwise the
    	// cached file must exist.
    	return item.isNewMsg || !Tools.isHttpUrl(item.fileAddress) || new File(Utils.getpath(item.fileAddress)).exists();
    }
    
    /** 下载音频 */
    public void downloadAudio(final MessageDialog message) {
    	/**  更换加载时的背景 */
		changePlayState(message,2);
		// The network download runs off the UI thread; success is judged by isRecordFileExist
		// afterwards, not by the download call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					/**  下载录音 */
					URLConnectionDownloader.download(message.fileAddress);
					/**  判断是否下载成功 */
					if(isRecordFileExist(message)) {
						Utils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Dropping from 2 to 0 first keeps the item from staying in the
								// loading state if playAudio fails before it can set state 1.
								changePlayState(message,0);
								playAudio(message);
							}
						});
					} else {
						// Failure shows a toast and clears the loading state.
						ApplicationUtils.toastMakeTextLong(R.string.downlaod_fail);
						resetPlayStateOnUiThread(message);
					}
				} catch (Exception e) {
					Tools.printStackTrace(activity, e);
					resetPlayStateOnUiThread(message);
				}
			}
		}).start();
    }
    
    public void stopPlayer() {
    	try {
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
				}
				// Set to null after release so that isPlaying reports false and playAudio creates
				// a fresh player.
				player.release();
				player = null;
			}
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
		}
    }
    
    public boolean isPlaying() {
		return player != null && player.isPlaying();
	}
    
    public boolean isCurrentMsgPlaying(MessageDialog message) {
		// True only for the item that was last started, and only while audio is actually playing.
		return message == playingMessage && player != null && player.isPlaying();
	}
}
