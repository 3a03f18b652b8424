/*
 * Groups the local images of one media folder under that folder's name.
 */
package com.selritia.jxhd.client.yxt.datamodel.system;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 本地相册（媒体库中的一个图片目录）
 */
public class ImageAlbum implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 相册名称（目录名）
	 */
	public String name;

	/**
	 * 相册中的图片
	 */
	public ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();

	/**
	 * 图片数量
	 */
	public int size() {
		// The list is a public field that may be set to null, which counts as 0 images.
		return imageList == null ? 0 : imageList.size();
	}
}
