/*
 * Holds one album photo or video: ids, name, three image addresses, uploader, sharer and
 * related-user details, and counters for clicks, comments, likes and favourites. It also holds the
 * current user's like and favourite flags. fileType decides isVideo(). commentPageData caches
 * comments already loaded, and isRemoved marks a deleted photo. Both are public fields that no
 * method here reads or writes. Every getter and setter passes its value through unchanged.
 */
package com.selritia.jxhd.client.yxt.datamodel.album;

import com.selritia.jxhd.client.yxt.datamodel.PageData;

import java.io.Serializable;

/**
 * 相片或视频
 */
public class Photo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 文件类型：视频
	 */
	public static final int FILE_TYPE_VIDEO = 2;

	private long id;

	private long albumId;

	private String photoName;

	/**
	 * 文件类型：1 图片，2 视频
	 */
	private int fileType = 1;

	/**
	 * 描述
	 */
	private String describe;

	/**
	 * 原图地址（ImageUrl；视频时为视频地址）
	 */
	private String url_O;

	/**
	 * 大图地址（BigImageUrl）
	 */
	private String url_L;

	/**
	 * 小图地址（SmallImageUrl）
	 */
	private String url_S;

	/**
	 * 上传者
	 */
	private long uploadId;

	private String uploadName;

	private String uploadTime;

	/**
	 * 上传者头像
	 */
	private String uploadUrl;

	private int clickCount;

	/**
	 * 评论数
	 */
	private int replyCount;

	/**
	 * 推荐（赞）数
	 */
	private int testimonial;

	private int collectCount;

	private String lable;

	/**
	 * 当前用户是否已推荐（赞）
	 */
	private boolean istestimonial;

	/**
	 * 当前用户是否已收藏
	 */
	private boolean collect;

	/**
	 * 权限（Privacy）：64 分享到广场
	 */
	private int permission;

	/**
	 * 相关用户
	 */
	private long refersUserId;

	private String refersName;

	private String refersFace;

	/**
	 * 分享者
	 */
	private long shareid;

	private String sharename;

	private String sharetime;

	/**
	 * 分享者头像
	 */
	private String shareUrl;

	/**
	 * 已加载的评论（缓存）
	 */
	public PageData commentPageData;

	/**
	 * 相片已被删除
	 */
	public boolean isRemoved = false;

	/**
	 * 是否视频
	 */
	public boolean isVideo() {
		// Only fileType 2 counts as video; the default 1 and any other code count as a picture.
		return fileType == FILE_TYPE_VIDEO;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getPhotoName() {
		return photoName;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		// Changing the type here changes what isVideo() reports, and for a video url_O then holds
		// the video address.
		this.fileType = fileType;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getUrl_O() {
		return url_O;
	}

	public void setUrl_O(String url_O) {
		// For a video this is the playable file address, so a viewer should check isVideo() before
		// treating it as an image.
		this.url_O = url_O;
	}

	public String getUrl_L() {
		return url_L;
	}

	public void setUrl_L(String url_L) {
		this.url_L = url_L;
	}

	public String getUrl_S() {
		return url_S;
	}

	public void setUrl_S(String url_S) {
		this.url_S = url_S;
	}

	public long getUploadId() {
		return uploadId;
	}

	public void setUploadId(long uploadId) {
		// Uploader id; separate from shareid, which holds the person who shared the photo.
		this.uploadId = uploadId;
	}

	public String getUploadName() {
		return uploadName;
	}

	public void setUploadName(String uploadName) {
		this.uploadName = uploadName;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		// Nothing here links this count to commentPageData, so adding or deleting a comment needs
		// each one changed separately.
		this.replyCount = replyCount;
	}

	public int getTestimonial() {
		return testimonial;
	}

	public void setTestimonial(int testimonial) {
		// The like count and istestimonial are separate fields, so setting one does not change the
		// other.
		this.testimonial = testimonial;
	}

	public int getCollectCount() {
		return collectCount;
	}

	public void setCollectCount(int collectCount) {
		// The favourite count and collect are separate fields, so toggling a favourite needs both
		// updated.
		this.collectCount = collectCount;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	public boolean isIstestimonial() {
		return istestimonial;
	}

	public void setIstestimonial(boolean istestimonial) {
		// Only the current user's like flag; the total lives in testimonial.
		this.istestimonial = istestimonial;
	}

	public boolean isCollect() {
		return collect;
	}

	public void setCollect(boolean collect) {
		// Only the current user's favourite flag; the total lives in collectCount.
		this.collect = collect;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		// Stored as a raw Privacy code; no bit such as 64 is tested or masked here.
		this.permission = permission;
	}

	public long getRefersUserId() {
		return refersUserId;
	}

	public void setRefersUserId(long refersUserId) {
		// The related user is kept apart from both the uploader and the sharer fields.
		this.refersUserId = refersUserId;
	}

	public String getRefersName() {
		return refersName;
	}

	public void setRefersName(String refersName) {
		this.refersName = refersName;
	}

	public String getRefersFace() {
		return refersFace;
	}

	public void setRefersFace(String refersFace) {
		this.refersFace = refersFace;
	}

	public long getShareid() {
		return shareid;
	}

	public void setShareid(long shareid) {
		// Sharer id, set independently of uploadId; a photo can have one without the other.
		this.shareid = shareid;
	}

	public String getSharename() {
		return sharename;
	}

	public void setSharename(String sharename) {
		this.sharename = sharename;
	}

	public String getSharetime() {
		return sharetime;
	}

	public void setSharetime(String sharetime) {
		this.sharetime = sharetime;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		// Sharer avatar address; uploadUrl holds the uploader's avatar.
		this.shareUrl = shareUrl;
	}
}
