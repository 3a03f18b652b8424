/*
 * Sets up Android MediaRecorder video capture from an opened Camera. It picks the best usable
 * CamcorderProfile, and if that attempt throws it retries once with a plain 3GPP 640×480 setup.
 * startRecording drives the sequence: it logs device capabilities, unlocks the camera, sets the
 * sources, lets initMediaRecorderVideo pick a profile, applies the shared duration and size
 * limits, and starts; stopRecording ends it. Both start paths set the isRecording flag, which
 * stopRecording checks, and the sorted preview-size list is cached in rawSupportedSizes on the
 * first lookup.
 */
package com.selritia.jxhd.client.yxt.activity.album.video;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.OnInfoListener;
import android.media.MediaRecorder.OutputFormat;
import android.media.MediaRecorder.VideoEncoder;

import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *MediaRecorder管理类
 */
@SuppressLint("NewApi")
public class MediaRecorderManager {

	/**
	 * Passed unchanged to CamcorderProfile.get, so each value must equal the platform's matching
	 * CamcorderProfile quality constant.
	 */
	public static final int QUALITY_LOW = 0;
	public static final int QUALITY_HIGH = 1;
	public static final int QUALITY_480P = 4;
	public static final int QUALITY_720P = 5;
	public static final int QUALITY_QVGA = 7;
	public static final int VIDEO_W_DEFAULT = 640; ///< 视频默认宽度
	public static final int VIDEO_H_DEFAULT = 480; ///< 视频默认高度

	/**
	 * A new recorder is created on each start attempt, and the last one built is the one
	 * stopRecording stops.
	 */
	private MediaRecorder recorder;
	private boolean isRecording;

	/**
	 * Camera preview sizes sorted largest area first; filled once by getSupportedPreviewSizes and
	 * reused by later calls even when a different camera is passed.
	 */
	private List<Size> rawSupportedSizes;

	/**
	 * Uses the QUALITY_HIGH profile's frame size when the device reports one; otherwise falls back
	 * to the largest supported preview size, or to 640×480 if that list cannot be read.
	 */
	public Size getPreviewVideoSize(Camera camera) {
		CamcorderProfile mCamcorderProfile = getCamcorderProfile(QUALITY_HIGH);
		return mCamcorderProfile != null ? camera.new Size(
				mCamcorderProfile.videoFrameWidth,
				mCamcorderProfile.videoFrameHeight) : getMaxPreviewVideoSize(camera);
	}

	public boolean startRecording(final Camera camera,
			final String recodingSavePath, int cameraRotationDegree,
			OnInfoListener onInfoListener) {
		try {
			debugLogCamcorderProfileParams(camera);
			recorder = new MediaRecorder();
			// The camera must be unlocked before MediaRecorder can take it over through setCamera.
			camera.unlock();
			recorder.setCamera(camera);
			recorder.setOrientationHint(cameraRotationDegree);
			// Sources are set before initMediaRecorderVideo because setProfile and setOutputFormat
			// need them configured first.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			initMediaRecorderVideo(camera);
			initDefaultMediaRecorderParams(onInfoListener);
			recorder.setOutputFile(recodingSavePath);
			// prepare must come after the output file and all other settings, and start must come
			// after prepare.
			recorder.prepare();
			recorder.start();
			isRecording = true;
		} catch (Exception e) {
			// Any failure on the profile path releases the half-built recorder and retries once
			// with fixed default settings; the method returns that retry's result.
			if (recorder != null)
				recorder.release();
			Tools.printStackTrace("MediaRecorderManager", e);
			isRecording = startRecordingByDefault(camera, recodingSavePath,
					cameraRotationDegree, onInfoListener);
		}
		return isRecording;
	}

	/**
	 * Tries profiles from best to simplest: QUALITY_HIGH if its bit rate is at most 5,000,000,
	 * then QUALITY_480P, QUALITY_QVGA, QUALITY_LOW, and finally manual 3GPP at 640×480. It returns
	 * true in every branch, so failures show up only as exceptions.
	 */
	public boolean initMediaRecorderVideo(Camera camera) {
		CamcorderProfile mCamcorderProfile = getCamcorderProfile(QUALITY_HIGH);
		// if high camcorder is readable and its video bit rate less than
		// 5MB/s(5,000,000), go further
		//使用高编码质量
		if (mCamcorderProfile != null
				&& mCamcorderProfile.videoBitRate <= 5000000) {
			recorder.setProfile(mCamcorderProfile);
			Tools.debugLog("initMediaRecorderVideo ---- QUALITY_HIGH");
		} else { // use 480P profile
			//不可以高编码以录制
			//检测设备是否支持录制480P视频
			mCamcorderProfile = getCamcorderProfile(QUALITY_480P);
			if (mCamcorderProfile != null) {
				//如果视频的比特率大于5M并且设备的解析度也大于1080P，则重新定义一遍这两个值
				if (mCamcorderProfile.videoBitRate > 5000000
						&& ApplicationUtils.getScreenWidth()
								* ApplicationUtils.getScreenHeight() >= 2073600) {
					// Example: a 480P profile at 30 fps and 8,000,000 bps on a 1920×1080 screen
					// (1920 × 1080 = 2073600) is recorded at 20 fps and 5,000,000 bps.
					mCamcorderProfile.videoFrameRate = Math.min(
							mCamcorderProfile.videoFrameRate, 20);
					mCamcorderProfile.videoBitRate = 5000000;
				}
				recorder.setProfile(mCamcorderProfile);
				Tools.debugLog("initMediaRecorderVideo ---- QUALITY_480P");
			} else { // use QVGA profile
				//不支持录制480p视频
				//检测设备是否支持QVGA编码
				mCamcorderProfile = getCamcorderProfile(QUALITY_QVGA);
				if (mCamcorderProfile != null) {
					recorder.setProfile(mCamcorderProfile);
					Tools.debugLog("initMediaRecorderVideo ---- QUALITY_QVGA");
				} else { // use low quality config (QUALITY_LOW)
					//不能使用QVGA编码，则使用最低录制质量
					mCamcorderProfile = getCamcorderProfile(QUALITY_LOW);
					if (mCamcorderProfile != null) {
						recorder.setProfile(mCamcorderProfile);
						Tools.debugLog("initMediaRecorderVideo ---- QUALITY_LOW");
					} else {
						// 没有可用的预设配置时，手动设置默认参数
						recorder.setOutputFormat(OutputFormat.THREE_GPP);
						recorder.setVideoSize(VIDEO_W_DEFAULT, VIDEO_H_DEFAULT);
						recorder.setAudioEncoder(AudioEncoder.DEFAULT);
						recorder.setVideoEncoder(VideoEncoder.DEFAULT);
					}
				}
			}
		}
		return true;
	}

	/**
	 * 60010 ms is just over 60 seconds, and 31457280 bytes is 30 × 1024 × 1024; when either limit
	 * is hit, MediaRecorder reports it to the given listener.
	 */
	private void initDefaultMediaRecorderParams(OnInfoListener onInfoListener) {
		recorder.setMaxDuration(60010);
		recorder.setMaxFileSize(31457280L);
		recorder.setOnInfoListener(onInfoListener);
	}

	/**
	 * Runs the same sequence as startRecording but with a fixed format, size and default encoders,
	 * and without unlocking the camera again; on any failure it sets isRecording to false and
	 * releases the recorder.
	 */
	private boolean startRecordingByDefault(Camera camera,
			String recodingSavePath, int cameraRotationDegree,
			OnInfoListener onInfoListener) {
		try {
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setOrientationHint(cameraRotationDegree);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(OutputFormat.THREE_GPP);
			recorder.setVideoSize(VIDEO_W_DEFAULT, VIDEO_H_DEFAULT);
			recorder.setAudioEncoder(AudioEncoder.DEFAULT);
			recorder.setVideoEncoder(VideoEncoder.DEFAULT);
			initDefaultMediaRecorderParams(onInfoListener);
			recorder.setOutputFile(recodingSavePath);
			recorder.prepare();
			recorder.start();
			isRecording = true;
		} catch (Exception e) {
			isRecording = false;
			if (recorder != null)
				recorder.release();
			Tools.printStackTrace("MediaRecorderManager. startRecordingByDefault",
					e);
		}
		return isRecording;
	}

	/**
	 * Stops only when a start succeeded, clearing the flag first; returns true only when it
	 * actually stopped, so a second call returns false.
	 */
	public boolean stopRecording() {
		boolean b = false;
		if (isRecording) {
			isRecording = false;
			recorder.stop();
			recorder.reset();
			recorder.release();
			b = true;
		}
		return b;
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Returns null instead of throwing when the device has no profile for the quality, which lets
	 * initMediaRecorderVideo fall through its tiers.
	 */
	private CamcorderProfile getCamcorderProfile(int mQuality) {
		CamcorderProfile mCamcorderProfile = null;
		try {
			mCamcorderProfile = CamcorderProfile.get(mQuality);
		} catch (Exception e) {
		}
		return mCamcorderProfile;
	}

	/**
	 * The comparator puts larger width × height first, e.g. 1280×720 (921600) before 640×480
	 * (307200). Results are cached, and any error leaves the cache as it was and returns it,
	 * possibly null.
	 */
	private List<Size> getSupportedPreviewSizes(final Camera camera) {
		try {
			try {
				if (rawSupportedSizes == null && camera != null) {
					rawSupportedSizes = camera.getParameters()
							.getSupportedPreviewSizes();
					Collections.sort(rawSupportedSizes,
							new Comparator<Camera.Size>() {
								@Override
								public int compare(Size lhs, Size rhs) {
									int leftSquare = lhs.height * lhs.width;
									int rightSquare = rhs.height * rhs.width;
									return leftSquare < rightSquare ? 1
											: (leftSquare > rightSquare ? -1
													: 0);
								}
							});
				}
			} catch (Exception e) {
				Tools.printStackTrace("MediaRecorderManager", e);
			}
		} catch (Throwable e) {
		}
		return rawSupportedSizes;
	}

	/**
	 * 获取设备支持的最大预览尺寸，取不到时使用默认尺寸
	 */
	private Camera.Size getMaxPreviewVideoSize(final Camera camera) {
		List<Size> mSupportedPreviewSizes = getSupportedPreviewSizes(camera);
		if (mSupportedPreviewSizes == null)
			return camera.new Size(VIDEO_W_DEFAULT, VIDEO_H_DEFAULT);

		// Index 0 holds the largest area because the list is sorted in descending order.
		Size s = mSupportedPreviewSizes.get(0);
		return s;
	}

	/**
	 * Logs every supported preview size and the five quality profiles, for diagnostics only before
	 * recording.
	 */
	public void debugLogCamcorderProfileParams(Camera camera) {
		
		List<Size> mSupportedPreviewSizes = getSupportedPreviewSizes(camera);
		StringBuffer str = new StringBuffer();
		if (mSupportedPreviewSizes != null) {
			for (Size item : mSupportedPreviewSizes) {
				str.append("width=").append(item.width).append("  height=")
						.append(item.height).append("\n");
			}
			Tools.debugLog("Supported preview resolutions: " + str);
		}
		
		
		str = new StringBuffer();
		printCamcorderProfile(QUALITY_HIGH, "QUALITY_HIGH");
		printCamcorderProfile(QUALITY_720P, "QUALITY_720P");
		printCamcorderProfile(QUALITY_480P, "QUALITY_480P");
		printCamcorderProfile(QUALITY_QVGA, "QUALITY_QVGA");
		printCamcorderProfile(QUALITY_LOW, "QUALITY_LOW");
	}
	
	
	 public void printCamcorderProfile(int mQuality, String name) {
	        StringBuffer str;

	        try {
	            // A missing profile lands in the catch, which logs the name with a not-readable
	            // marker.
	            CamcorderProfile mCamcorderProfile = CamcorderProfile.get(mQuality);

	            str = new StringBuffer();
	            str.append(name).append("---------videoFrameWidth = ")
	            .append(mCamcorderProfile.videoFrameWidth);
	            str.append(" videoFrameHeight = ").append(
	                    mCamcorderProfile.videoFrameHeight);
	            str.append(" videoFrameRate = ").append(
	                    mCamcorderProfile.videoFrameRate);
	            str.append(" videoBitRate = ").append(mCamcorderProfile.videoBitRate);
	            Tools.debugLog(str.toString());
	        } catch (Exception e) {
	            Tools.debugLog(name + "******读不到 ");
	        } 
	    }
}
