package com.selritia.jxhd.client.yxt.datamodel.information;

import java.io.Serializable;

/**
 * 资讯。
 */
public class Infor implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;

	/**
	 * 所属栏目
	 */
	public long typeId;

	public String title = "";

	/**
	 * 发布日期 yyyy-MM-dd HH:mm:ss
	 */
	public String date = "";

	/**
	 * 图片地址；没有图片时为空
	 */
	public String imageUrl = "";

	/**
	 * 列表中的样式：1 大图加摘要，2 标题压在图上，3、4 小图
	 */
	public int displayPosition = 1;

	public String summary = "";

	/**
	 * 正文（HTML），详情中才有
	 */
	public String content = "";

	/**
	 * 是否已收藏
	 */
	public boolean isSaved = false;
}
