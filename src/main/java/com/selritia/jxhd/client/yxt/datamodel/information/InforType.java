/*
 * Node in a two-level tree of information sections: a section holds an id, a name, child sections
 * shown as tabs, and the index of the tab in view.
 */
package com.selritia.jxhd.client.yxt.datamodel.information;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 资讯栏目。一级栏目含若干子栏目（页签）。
 */
public class InforType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 栏目Id；-1 表示收藏夹
	 */
	public long id;

	public String name = "";

	/**
	 * 当前显示的子栏目
	 */
	public int currentIndex = 0;

	public ArrayList<InforType> children = new ArrayList<InforType>();

	public InforType() {
	}

	public InforType(long id, String name) {
		this.id = id;
		// A null name becomes "", so the display text is never null.
		this.name = name == null ? "" : name;
	}

	/**
	 * 子栏目数
	 */
	public int size() {
		// Tolerates children set to null through the public field and then reports 0.
		return children == null ? 0 : children.size();
	}

	public InforType getChildren(int index) {
		// No null or range check here: a bad index throws IndexOutOfBoundsException, and null
		// children throw NullPointerException.
		return children.get(index);
	}
}
