/*
 * Plain holder for one advertisement's text, link and image addresses, placement and app key.
 * clone returns a new instance carrying those fields.
 */
package com.selritia.jxhd.client.yxt.datamodel.system;

public class Advertise {

	public String name;

	public String description;

	public String clickUrl;

	public String imageUrl;

	public String position;

	public String appKey;

	public long id;

	@Override
	public Advertise clone() {
		Advertise item = new Advertise();
		item.name = name;
		item.description = description;
		item.imageUrl = imageUrl;
		item.clickUrl = clickUrl;
		item.appKey = appKey;
		item.position = position;
		return item;
	}
}
