package com.selritia.jxhd.client.yxt.datamodel;

import com.selritia.jxhd.client.yxt.datamodel.message.MessageDialog;

/**
 * 评论（相片、考勤、通知的评论列表中的一条）。
 * Shown like a chat line: position 1 is someone else's comment on the left, 2 the user's own on
 * the right.
 */
public class CommentDialog extends MessageDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * 评论Id；本地新建尚未发送的评论为空
	 */
	public String id = "";

	/**
	 * 评论内容
	 */
	public String content = "";

	public CommentDialog() {
		// Comments from the server are someone else's unless the service marks them as the
		// user's own (2).
		position = 1;
	}

	/**
	 * 设置内容，同时生成显示用的smsContentFormat
	 */
	public void setContent(String content) {
		this.content = content == null ? "" : content;
		setSmsContent(this.content);
	}
}
