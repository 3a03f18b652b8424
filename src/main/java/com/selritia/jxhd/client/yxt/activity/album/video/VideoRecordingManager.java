/*
 * Drives the camera for a video recording screen. When the preview surface exists, the surface
 * callbacks open the back camera, set the display rotation and a preview size matched to the
 * recorder's video size, and pass the resulting ratio to the AdaptiveSurfaceView. They release the
 * camera when the surface goes away. startRecording hands the open camera, a path and a rotation
 * taken from the tracked phone orientation to MediaRecorderManager, and stopRecording relocks the
 * camera afterwards. The callbacks and the public methods share the camera field, and opening and
 * releasing it are synchronized.
 */
package com.selritia.jxhd.client.yxt.activity.album.video;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.List;

/**
 * 录像管理：预览界面出现时打开后置摄像头并在 AdaptiveSurfaceView 上预览，
 * startRecording 用 MediaRecorderManager 把画面录进文件，预览界面消失或 dispose 时释放摄像头。
 * 录像方向按开始录像时手机的方向（setCameraOrientationEventListener 开始跟踪）。
 */
public class VideoRecordingManager implements SurfaceHolder.Callback {

	/**
	 * 录像界面提供的信息
	 */
	public interface VideoRecordingHandler {
		/**
		 * 开始录像前调用
		 * 
		 * @return true 表示界面不允许现在录像（不开始录像）
		 */
		boolean onPrepareRecording();

		/**
		 * 屏幕当前的旋转（Surface.ROTATION_0/90/180/270）
		 */
		int getDisplayRotation();
	}

	private final Context context;
	private final AdaptiveSurfaceView surfaceView;
	/**
	 * Cleared by dispose; each use checks for null and then falls back to rotation 0 and to
	 * allowing recording.
	 */
	private VideoRecordingHandler recordingHandler;
	private final MediaRecorderManager recorderManager = new MediaRecorderManager();

	private Camera camera;
	/**
	 * Index of the opened camera; the rotation helpers read its CameraInfo.
	 */
	private int cameraId = 0;
	private SurfaceHolder surfaceHolder;

	private OrientationEventListener orientationListener;
	/** 手机当前的方向（0/90/180/270 度） */
	private int deviceOrientation = 0;

	public VideoRecordingManager(Context context, AdaptiveSurfaceView surfaceView,
			VideoRecordingHandler recordingHandler) {
		this.context = context;
		this.surfaceView = surfaceView;
		this.recordingHandler = recordingHandler;
		surfaceView.getHolder().addCallback(this);
	}

	/**
	 * 开始跟踪手机方向，rotateView（如录像按钮）随之转动，保持正向
	 */
	public void setCameraOrientationEventListener(final View rotateView) {
		// Only one listener tracks orientation at a time.
		if (orientationListener != null) {
			orientationListener.disable();
		}
		orientationListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Orientation is frozen during recording, so the rotate view does not turn
				// mid-clip.
				if (orientation == ORIENTATION_UNKNOWN || isRecording()) {
					return;
				}
				// Snaps to the nearest quarter turn. Example: 44 gives 89/90*90 = 0; 45 gives 90;
				// 350 gives 395/90*90 = 360, which % 360 turns into 0.
				int rounded = ((orientation + 45) / 90 * 90) % 360;
				if (rounded != deviceOrientation) {
					deviceOrientation = rounded;
					if (rotateView != null) {
						// A negative rotation counteracts the phone's turn, so the view stays
						// upright.
						rotateView.setRotation(-rounded);
					}
				}
			}
		};
		// Without an orientation sensor, the listener stays disabled and deviceOrientation remains
		// 0.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceHolder = holder;
		// If opening failed at surfaceCreated, a size change retries. Otherwise the preview
		// restarts on the new holder, except while recording, when the recorder is using the
		// camera.
		if (camera == null) {
			openCamera();
		} else if (!isRecording()) {
			try {
				camera.stopPreview();
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception e) {
				Tools.printStackTrace("VideoRecordingManager", e);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Recording is stopped before the release, so the recorder is done with the camera by the
		// time it is freed.
		stopRecording();
		releaseCamera();
		surfaceHolder = null;
	}

	private synchronized void openCamera() {
		// Does nothing when a camera is already open or there is no surface to preview on;
		// startRecording relies on this to open the camera lazily.
		if (camera != null || surfaceHolder == null) {
			return;
		}
		try {
			cameraId = findBackCamera();
			camera = Camera.open(cameraId);
			// Camera.open can return null; then nothing is started and the field stays null.
			if (camera == null) {
				return;
			}
			int displayOrientation = getCameraDisplayOrientation();
			camera.setDisplayOrientation(displayOrientation);

			Size videoSize = recorderManager.getPreviewVideoSize(camera);
			Camera.Parameters parameters = camera.getParameters();
			Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), videoSize);
			if (previewSize != null) {
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(parameters);
				// At 90 or 270 degrees the preview appears rotated on screen, so width and height
				// are swapped before the view's ratio is set.
				if (displayOrientation % 180 == 0) {
					surfaceView.setPreviewSize(previewSize.width, previewSize.height);
				} else {
					surfaceView.setPreviewSize(previewSize.height, previewSize.width);
				}
			}
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			Tools.printStackTrace("VideoRecordingManager", e);
			// Any failure releases the half-opened camera, so a later call can retry from scratch.
			releaseCamera();
		}
	}

	private int findBackCamera() {
		CameraInfo info = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		// With no back-facing camera, camera 0 is used.
		return 0;
	}

	/**
	 * 与录像尺寸宽高比最接近、面积不超过它的预览尺寸；都不合适时取第一个
	 */
	private static Size choosePreviewSize(List<Size> sizes, Size target) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		if (target == null || target.height == 0) {
			return sizes.get(0);
		}
		double targetRatio = (double) target.width / target.height;
		Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Size size : sizes) {
			// Sizes larger in area than the video size are skipped. The score weights the ratio
			// mismatch ten times and adds the share of the target area left uncovered. Example:
			// for a 1280x720 target, 1280x720 scores 0, while 960x720 scores about 4.44 + 0.25 =
			// 4.69.
			if (size.height == 0 || size.width * size.height > target.width * target.height) {
				continue;
			}
			double diff = Math.abs((double) size.width / size.height - targetRatio) * 10
					+ (1 - (double) size.width * size.height / (target.width * target.height));
			if (diff < bestDiff) {
				bestDiff = diff;
				best = size;
			}
		}
		// If every size was too large, the first supported size is used.
		return best != null ? best : sizes.get(0);
	}

	private int getDisplayDegrees() {
		int rotation = recordingHandler == null ? Surface.ROTATION_0 : recordingHandler
				.getDisplayRotation();
		// Unknown values are treated as no rotation.
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * 预览画面需要旋转的角度（随屏幕方向）
	 */
	private int getCameraDisplayOrientation() {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = getDisplayDegrees();
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// For front cameras, the sensor and display angles are added and the sum is inverted;
			// for back cameras, the display angle is subtracted. Example: a back sensor at 90 with
			// the display at 0 gives 90; with the display at 90 it gives 0.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * 录出的视频需要旋转的角度（随手机方向）
	 */
	private int getRecordingRotation() {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Uses the phone's physical orientation rather than the screen rotation. Example: a
			// back sensor at 90 with the phone at 90 gives 180; a front sensor at 270 with the
			// phone at 90 also gives 180.
			return (info.orientation - deviceOrientation + 360) % 360;
		}
		return (info.orientation + deviceOrientation) % 360;
	}

	/**
	 * 开始录像
	 * 
	 * @param path
	 *            视频文件的完整路径
	 * @param onInfoListener
	 *            录像到达时长或大小上限时的通知
	 * @return 是否已开始录像
	 */
	public boolean startRecording(String path, MediaRecorder.OnInfoListener onInfoListener) {
		// If a recording is already running, this counts as success and nothing restarts.
		if (isRecording()) {
			return true;
		}
		// The screen can veto the start.
		if (recordingHandler != null && recordingHandler.onPrepareRecording()) {
			return false;
		}
		// Gives a closed camera one more attempt to open; it still needs a surface.
		if (camera == null) {
			openCamera();
		}
		if (camera == null) {
			return false;
		}
		return recorderManager.startRecording(camera, path, getRecordingRotation(), onInfoListener);
	}

	/**
	 * 结束录像（没在录像时什么也不做）
	 * 
	 * @return 是否结束了一次录像
	 */
	public boolean stopRecording() {
		boolean stopped = false;
		try {
			stopped = recorderManager.stopRecording();
		} catch (RuntimeException e) {
			// 录像太短等情况下 stop 会失败，文件可能无效
			Tools.printStackTrace("VideoRecordingManager", e);
			// A failed stop still ended the recording, so the camera is relocked just as after a
			// normal stop.
			stopped = true;
		}
		if (stopped && camera != null) {
			try {
				// lock reclaims the camera from the recorder so that the preview and later
				// recordings can use it again.
				camera.lock();
			} catch (RuntimeException e) {
				Tools.printStackTrace("VideoRecordingManager", e);
			}
		}
		return stopped;
	}

	public boolean isRecording() {
		return recorderManager.isRecording();
	}

	private synchronized void releaseCamera() {
		if (camera != null) {
			try {
				// stopPreview throws if the preview never started; that is ignored so the release
				// still runs.
				camera.stopPreview();
			} catch (RuntimeException e) {
				// 预览未开始
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * 界面销毁时调用：结束录像，停止跟踪方向，释放摄像头
	 */
	public void dispose() {
		stopRecording();
		if (orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		// Removing the callback stops later surface events from reopening the camera.
		surfaceView.getHolder().removeCallback(this);
		releaseCamera();
		recordingHandler = null;
	}
}
