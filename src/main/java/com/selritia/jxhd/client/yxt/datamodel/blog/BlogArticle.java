/*
 * Holds one blog article: id, title, HTML-capable body, author id, name, time and avatar address.
 * Every String field starts as "", and every String setter turns null into "", so no getter
 * returns null.
 */
package com.selritia.jxhd.client.yxt.datamodel.blog;

import java.io.Serializable;

/**
 * 日志文章。
 */
public class BlogArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	private long articleId;

	private String title = "";

	/**
	 * 正文（可含HTML）
	 */
	private String content = "";

	private long adderId;

	private String adderName = "";

	private String addTime = "";

	/**
	 * 作者头像
	 */
	private String imageUrl = "";

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		// Id stored as given; 0 is the default before it is set.
		this.articleId = articleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Null becomes "" so display code can use the title without a null check.
		this.title = title == null ? "" : title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		// The body is stored unchanged, including any HTML it carries.
		this.content = content == null ? "" : content;
	}

	public long getAdderId() {
		return adderId;
	}

	public void setAdderId(long adderId) {
		this.adderId = adderId;
	}

	public String getAdderName() {
		return adderName;
	}

	public void setAdderName(String adderName) {
		this.adderName = adderName == null ? "" : adderName;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		// The time is kept as text and is not parsed or checked here.
		this.addTime = addTime == null ? "" : addTime;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl == null ? "" : imageUrl;
	}
}
