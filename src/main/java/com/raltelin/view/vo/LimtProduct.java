/*
 * Plain holder for one product entry shown on the home page, filled through setters and read back
 * through getters.
 */
package com.raltelin.view.vo;

/**
 * 首页热销/限时抢购商品
 */
public class LimtProduct {

	private String code;
	private String name;
	private String picUrl;
	/**
	 * The three times are kept as strings exactly as given; nothing here parses or compares them.
	 */
	private String startTime;
	private String endTime;
	private String serverTime;
	private String secondTitle;
	/**
	 * The numbers are primitives, so an unset price reads as 0 rather than null, unlike the String
	 * fields.
	 */
	private float price;
	private float jifen;
	private float marketPrice;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	public String getSecondTitle() {
		return secondTitle;
	}

	public void setSecondTitle(String secondTitle) {
		this.secondTitle = secondTitle;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setJifen(float jifen) {
		this.jifen = jifen;
	}

	public float getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(float marketPrice) {
		this.marketPrice = marketPrice;
	}

}
