/*
 * Serializable homework attachment whose contentType picks text, recording or image. Its two
 * getters choose between values given by the server and values recorded locally.
 */
package com.selritia.jxhd.client.yxt.datamodel.work;

import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.util.Tools;

import java.io.Serializable;

/**
 * 作业附件：文字、录音或图片。
 */
public class WorkAccessory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 内容类型：0 文字，1 录音，2 图片
	 */
	public int contentType = 0;

	/**
	 * 附件地址：添加时为本地路径，从服务器读取时为http地址
	 */
	public String fileAddress = "";

	/**
	 * 图片的缩略图地址（服务器给出时）
	 */
	public String smallImageUrl = "";

	/**
	 * 录音时长（秒），添加录音时设置
	 */
	public int recordTime = 0;

	/**
	 * 服务器给出的录音时长（秒）
	 */
	public int amrDuration = 0;

	/**
	 * 文字内容
	 */
	public String smsContent = "";

	/**
	 * 缩略图地址；没有缩略图或是本地文件时为文件本身
	 */
	public String getSmallImageUrl() {
		// Falls back to the file itself when no thumbnail is given or fileAddress is not an http
		// URL, so a local path is returned even when smallImageUrl is set.
		if (TextUtils.isEmpty(smallImageUrl) || !Tools.isHttpUrl(fileAddress)) {
			return fileAddress;
		}
		return smallImageUrl;
	}

	/**
	 * 录音时长（秒）：服务器给出的时长，没有时为添加时记录的时长
	 */
	public int getAmrDuration() {
		// A server duration of 0 counts as absent, so amrDuration 0 with recordTime 12 yields 12.
		return amrDuration > 0 ? amrDuration : recordTime;
	}
}
