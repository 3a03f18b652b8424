/*
 * Holds one card-swipe record and doubles as a query holding a student name and a time range. All
 * values pass through getters and setters unchanged. Unlike the blog models, null strings are kept
 * as null.
 */
package com.selritia.jxhd.client.yxt.datamodel.card;

import java.io.Serializable;

/**
 * 刷卡记录（CMD 40101），也作为查询条件（学生姓名、起止时间）
 */
public class Card implements Serializable {

	private static final long serialVersionUID = 1L;

	private long cardId;

	/**
	 * 进出类型（InOutType）
	 */
	private String dbl_type;

	/**
	 * 刷卡类型（SwingCardType）
	 */
	private String ddl_SwingCardType;

	/**
	 * 刷卡时间
	 */
	private String cardTime;

	private String stuName;

	/**
	 * 查询的开始、结束时间 yyyy-MM-dd HH:mm:ss
	 */
	private String starTime;

	private String endTime;

	public long getCardId() {
		return cardId;
	}

	public void setCardId(long cardId) {
		this.cardId = cardId;
	}

	public String getDbl_type() {
		return dbl_type;
	}

	public void setDbl_type(String dbl_type) {
		// In/out type kept as the raw string code, not converted to a name here.
		this.dbl_type = dbl_type;
	}

	public String getDdl_SwingCardType() {
		return ddl_SwingCardType;
	}

	public void setDdl_SwingCardType(String ddl_SwingCardType) {
		// Swipe type kept as the raw string code.
		this.ddl_SwingCardType = ddl_SwingCardType;
	}

	public String getCardTime() {
		return cardTime;
	}

	public void setCardTime(String cardTime) {
		this.cardTime = cardTime;
	}

	public String getStuName() {
		return stuName;
	}

	public void setStuName(String stuName) {
		this.stuName = stuName;
	}

	public String getStarTime() {
		return starTime;
	}

	public void setStarTime(String starTime) {
		// The start and end times are stored unchecked; the yyyy-MM-dd HH:mm:ss form is neither
		// parsed nor validated, and nothing checks that start comes before end.
		this.starTime = starTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
