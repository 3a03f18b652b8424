package com.selritia.jxhd.client.yxt.datamodel.message;

import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.util.Tools;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 对话消息（聊天中的一条：文字、语音、图片或视频）。SysMsg和CommentDialog以此为父类。
 */
public class MessageDialog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 服务器消息Id；本地新建的消息为空
	 */
	public String messageId = "";

	/**
	 * 原始内容
	 */
	public String smsContent = "";

	/**
	 * 显示用的内容，由setSmsContent生成
	 */
	public String smsContentFormat = "";

	/**
	 * 发送时间 yyyy-MM-dd HH:mm:ss
	 */
	public String sendTime = "";

	/**
	 * 对话中显示的时间
	 */
	public String timeFormat = "";

	/**
	 * 时间轴中显示的时间 HH:mm
	 */
	public String time = "";

	/**
	 * 发送者Id（数字字符串）
	 */
	public String sendUserId = "";

	public String sendUserName = "";

	public String sendUserFace = "";

	/**
	 * 一对一对话的对方用户Id；""或"0"表示不是一对一对话
	 */
	public String userId = "";

	/**
	 * 内容类型：0 文字，1 语音，2 图片，3 视频
	 */
	public int contentType = 0;

	/**
	 * 附件地址：本地路径或http地址
	 */
	public String fileAddress = "";

	/**
	 * 图片或视频的缩略图地址
	 */
	public String smallImageUrl = "";

	/**
	 * 语音时长（秒）
	 */
	public int recordTime = 0;

	/**
	 * 显示位置：1 收到（左侧），2 发出（右侧），3 时间轴。
	 * New local messages never set it and are the user's own, so the default is 2.
	 */
	public int position = 2;

	/**
	 * 是否定时发送，及定时发送的时间
	 */
	public boolean isSetTime = false;

	public String setTime = "";

	/**
	 * 本地新建、尚未发送成功的消息
	 */
	public boolean isNewMsg = false;

	/**
	 * 正在发送
	 */
	public boolean isSendingMsg = false;

	/**
	 * 语音播放状态：0 停止，1 播放中，2 加载中
	 */
	public int playingStat = 0;

	/**
	 * 设置内容，同时生成显示用的smsContentFormat
	 */
	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent == null ? "" : smsContent;
		this.smsContentFormat = formatContent(this.smsContent);
	}

	/**
	 * 设置发送时间，同时生成timeFormat和time；空值或无法解析的时间得到空的显示值
	 */
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime == null ? "" : sendTime;
		this.timeFormat = formatTime(this.sendTime);
		this.time = formatHourMinute(this.sendTime);
	}

	/**
	 * 语音时长（秒）
	 */
	public int getAmrDuration() {
		return recordTime > 0 ? recordTime : 0;
	}

	/**
	 * 缩略图地址。A picture picked just now has no thumbnail yet, so its own file stands in.
	 */
	public String getSmallImageUrl() {
		if (TextUtils.isEmpty(smallImageUrl) && contentType == 2) {
			return fileAddress;
		}
		return smallImageUrl;
	}

	/**
	 * Server text may carry CR LF and &lt;br&gt; line breaks; shown text uses plain new lines.
	 */
	public static String formatContent(String content) {
		if (content == null) {
			return "";
		}
		return content.replace("\r\n", "\n").replaceAll("(?i)<br\\s*/?>", "\n").trim();
	}

	/**
	 * 消息列表中显示的时间，与新消息的显示方式相同
	 */
	public static String formatTime(String dateTime) {
		if (TextUtils.isEmpty(dateTime)) {
			return "";
		}
		try {
			String s = Tools.formatSmsDateTime(dateTime, true);
			return s == null ? dateTime : s;
		} catch (Exception e) {
			return dateTime;
		}
	}

	private static String formatHourMinute(String dateTime) {
		Date date = parse(dateTime);
		return date == null ? "" : new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
	}

	/**
	 * Accepts "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd HH:mm"; anything else gives null.
	 */
	private static Date parse(String dateTime) {
		if (TextUtils.isEmpty(dateTime)) {
			return null;
		}
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" };
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.CHINA).parse(dateTime.replace('/', '-'));
			} catch (Exception e) {
				// try the next pattern
			}
		}
		return null;
	}
}
