package com.selritia.jxhd.client.yxt.datamodel.system;

import java.io.Serializable;

/**
 * 本地图片（多图选择）。Equality is identity: the selection swaps in the album's own instances,
 * and crop results all share the id "-1".
 */
public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 媒体库中的图片Id
	 */
	public String imageId;

	/**
	 * 图片文件路径
	 */
	public String imagePath;

	/**
	 * 缩略图文件路径
	 */
	public String thumbnailPath;

	/**
	 * 是否选中。Picked images start selected; the preview screen unticks them.
	 */
	public boolean isSelected = true;

	public ImageItem() {
	}

	public String getImagePath() {
		return imagePath;
	}
}
