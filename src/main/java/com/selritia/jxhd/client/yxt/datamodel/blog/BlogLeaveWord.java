/*
 * Holds one comment on a blog article, with the article it belongs to in relationId. Every String
 * field starts as "", and each String setter replaces null with "", so its getters never return
 * null.
 */
package com.selritia.jxhd.client.yxt.datamodel.blog;

import java.io.Serializable;

/**
 * 日志评论。
 */
public class BlogLeaveWord implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	/**
	 * 所评论的日志Id
	 */
	private long relationId;

	private String content = "";

	private long adderId;

	private String adderName = "";

	private String addTime = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRelationId() {
		return relationId;
	}

	public void setRelationId(long relationId) {
		// Stored as given, with no check that an article with this id exists.
		this.relationId = relationId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		// Null becomes "", so an empty comment and a missing one look the same.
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
		// Kept as text and not parsed.
		this.addTime = addTime == null ? "" : addTime;
	}
}
