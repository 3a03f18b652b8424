/*
 * Holds one SMS record with its send settings and the signature options chosen when composing.
 * setSendTime keeps the public timeFormat in step by running MessageDialog.formatTime on the
 * stored time. setSmsContent maps null to "", so getSmsContent is never null. The other string
 * setters store what they get, null included, over their "" defaults.
 */
package com.selritia.jxhd.client.yxt.datamodel.message;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 短信息（发出或收到的短信、通知短信）
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private long senderId;

	private String senderName = "";

	private String smsContent = "";

	/**
	 * 发送时间 yyyy-MM-dd HH:mm:ss；空表示立即发送
	 */
	private String sendTime = "";

	/**
	 * 发送方式
	 */
	private String sendMode = "";

	/**
	 * 发送类型，如"COMMON"、"CLASS"
	 */
	private String sendType = "";

	/**
	 * 状态
	 */
	private String state = "";

	/**
	 * 收件人（名称或Id列表）
	 */
	private String receiverList = "";

	/**
	 * 手机号码列表
	 */
	private String numberList = "";

	/**
	 * 短信类型（SmsType）
	 */
	private int messageType;

	/**
	 * 发送者头像
	 */
	public String sendUserFace = "";

	/**
	 * 对话条数
	 */
	public int dialogCount = 0;

	/**
	 * 列表中显示的时间，由setSendTime生成
	 */
	public String timeFormat = "";

	/**
	 * 签名：落款（发送者名称）
	 */
	public String signSenderName = "";

	/**
	 * 签名：是否添加学校名、日期、联系电话
	 */
	public boolean signAddSchool = false;

	public boolean signAddDate = false;

	public boolean signAddPhone = false;

	/**
	 * 学校名的位置：1 正文之前，2 正文之后
	 */
	public int signSchoolPosition = 1;

	/**
	 * 是否添加落款：有落款时添加
	 */
	public boolean isSignAddSenderName() {
		// TextUtils.isEmpty covers both null and "", and the trim check rejects blank names: "  "
		// gives false and " A " gives true.
		return !TextUtils.isEmpty(signSenderName) && signSenderName.trim().length() > 0;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSenderId() {
		return senderId;
	}

	public void setSenderId(long senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		// Stored as given, so a null passed here comes back as null from getSenderName.
		this.senderName = senderName;
	}

	/**
	 * Never null, so lists may trim it.
	 */
	public String getSmsContent() {
		return smsContent;
	}

	public void setSmsContent(String smsContent) {
		this.smsContent = smsContent == null ? "" : smsContent;
	}

	public String getSendTime() {
		return sendTime;
	}

	/**
	 * 设置发送时间，同时生成timeFormat
	 */
	public void setSendTime(String sendTime) {
		// null becomes "" before formatting, and formatTime returns "" for it. For text that
		// Tools.formatSmsDateTime rejects or maps to null, timeFormat keeps the raw string.
		this.sendTime = sendTime == null ? "" : sendTime;
		this.timeFormat = MessageDialog.formatTime(this.sendTime);
	}

	public String getSendMode() {
		return sendMode;
	}

	public void setSendMode(String sendMode) {
		this.sendMode = sendMode;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getReceiverList() {
		return receiverList;
	}

	public void setReceiverList(String receiverList) {
		this.receiverList = receiverList;
	}

	public String getNumberList() {
		return numberList;
	}

	public void setNumberList(String numberList) {
		this.numberList = numberList;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
