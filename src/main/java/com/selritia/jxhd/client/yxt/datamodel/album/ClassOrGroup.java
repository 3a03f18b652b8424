/*
 * Describes one place an album can be shared to or stored in. It holds an id, a title, one of five
 * type codes, a subtitle and a selected flag. getTypeName() turns the type code into a display
 * word. setName and getName work on the title field.
 */
package com.selritia.jxhd.client.yxt.datamodel.album;

import java.io.Serializable;

/**
 * 相册的分享对象或存放位置：班级、群组、学校、活动或相册
 */
public class ClassOrGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TYPE_CLASS = 1;
	public static final int TYPE_GROUP = 2;
	public static final int TYPE_SCHOOL = 3;
	public static final int TYPE_ACTIVITY = 4;
	public static final int TYPE_ALBUM = 5;

	public long id;

	/**
	 * 名称。setName/getName use this field too, so both ways of filling it show the same label.
	 */
	public String title;

	/**
	 * 类型：1 班级，2 群组，3 学校，4 活动，5 相册
	 */
	public int type;

	/**
	 * 副标题，如相片个数
	 */
	public String subhead;

	/**
	 * 是否已分享（选中）
	 */
	private boolean flag = false;

	/**
	 * Leaves type at 0, which matches no TYPE constant until setType() or a direct write sets it.
	 */
	public ClassOrGroup() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		// The flag marks this entry as selected; nothing here changes it apart from this setter.
		this.flag = flag;
	}

	/**
	 * 类型名称
	 */
	public String getTypeName() {
		// Codes 1 to 5 map to their names; any other value, including the default 0, gives an
		// empty string.
		switch (type) {
		case TYPE_CLASS:
			return "班级";
		case TYPE_GROUP:
			return "群组";
		case TYPE_SCHOOL:
			return "学校";
		case TYPE_ACTIVITY:
			return "活动";
		case TYPE_ALBUM:
			return "相册";
		default:
			return "";
		}
	}
}
