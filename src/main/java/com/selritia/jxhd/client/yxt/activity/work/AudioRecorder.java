/*
 * Records microphone audio into an AMR-NB file at path, using one MediaRecorder at a time. start()
 * creates a missing parent directory, then configures and starts the recorder. stop() stops it and
 * releases it even when stopping fails. release() clears both the recorder and the recording flag,
 * so every failure path leaves the object ready for another start(). getAmplitude() reads a level
 * only while recording is true.
 */
package com.selritia.jxhd.client.yxt.activity.work;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 录音：用 MediaRecorder 从麦克风录成 AMR 文件（path）。start() 开始，stop() 结束，
 * 录音中可用 getAmplitude() 取音量（用于录音对话框的音量图）。
 */
public class AudioRecorder {

	private final String path;
	/**
	 * Null whenever no recording is set up; start() creates it and release() drops it.
	 */
	private MediaRecorder recorder;
	private boolean recording = false;

	/**
	 * @param path
	 *            录音文件的完整路径
	 */
	public AudioRecorder(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * 开始录音
	 * 
	 * @throws IOException
	 *             无法创建文件或录音器无法准备
	 */
	public void start() throws IOException {
		// A second start() while recording returns at once, so the running recorder is not
		// replaced.
		if (recording) {
			return;
		}
		File file = new File(path);
		File directory = file.getParentFile();
		if (directory != null && !directory.exists() && !directory.mkdirs()) {
			throw new IOException("无法创建录音目录：" + directory);
		}

		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs source, output format, encoder and output file set in this order
			// before prepare(); another order makes it throw IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			recording = true;
		} catch (IOException e) {
			// Released before rethrowing so a half-configured recorder does not keep the
			// microphone.
			release();
			throw e;
		} catch (RuntimeException e) {
			release();
			// Runtime failures such as IllegalStateException are wrapped, so callers only handle
			// IOException.
			throw new IOException("录音无法开始", e);
		}
	}

	/**
	 * 结束录音并释放录音器
	 * 
	 * @throws IOException
	 *             录音没能正常结束（如录音时间太短，文件无效）
	 */
	public void stop() throws IOException {
		if (recorder == null) {
			return;
		}
		boolean wasRecording = recording;
		// Cleared before stopping, so getAmplitude() returns 0 even if stop() then throws.
		recording = false;
		try {
			if (wasRecording) {
				recorder.stop();
			}
		} catch (RuntimeException e) {
			// MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, for
			// example when it is stopped right after start.
			throw new IOException("录音没能正常结束", e);
		} finally {
			release();
		}
	}

	private void release() {
		if (recorder != null) {
			try {
				recorder.release();
			} catch (RuntimeException e) {
				// 已释放
			}
			recorder = null;
		}
		recording = false;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * 上次调用以来的最大振幅（0-32767），未在录音时为 0
	 */
	public double getAmplitude() {
		// The field is read once, so the null check and the call use the same object.
		MediaRecorder r = recorder;
		if (r == null || !recording) {
			return 0;
		}
		try {
			// getMaxAmplitude() reports the peak since its previous call, so the first call after
			// start() may be 0.
			return r.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
