/*
 * Carries one quick-buy purchase as it moves between screens: the goods and chosen spec, the
 * delivery address and contact, and the user and order ids. Because it travels whole as a
 * Serializable extra, every field type must stay serializable.
 */
package com.raltelin.view.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 快速购买的商品和订单信息, 在QuickBuy各页面之间以"product"传递
 */
public class Product implements Serializable {

	/**
	 * A fixed id keeps the serialized form readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String brand;
	private String code;
	private String name;
	/**
	 * Count, price and jifen are boxed, so an unset value is null, and unboxing it throws
	 * NullPointerException.
	 */
	private Integer count;
	private Float price;
	private Float jifen;
	private String gift;
	/**
	 * The list must itself be serializable, as ArrayList is, for the whole object to serialize.
	 */
	private List<String> imgs;
	private String spec;
	private String spec_id;
	/**
	 * The address parts are set one at a time, and nothing here keeps them consistent with each
	 * other.
	 */
	private String province;
	private String city;
	private String region_id;
	private String consignee;
	private String regionAddress;
	private String phone_mob;
	private String userid;
	private String order_id;

	public void setBrand(String brand) {
		this.brand = brand;
	}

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

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Float getPrice() {
		return price;
	}

	public void setPrice(Float price) {
		this.price = price;
	}

	public Float getJifen() {
		return jifen;
	}

	public void setJifen(Float jifen) {
		this.jifen = jifen;
	}

	public void setGift(String gift) {
		this.gift = gift;
	}

	public List<String> getImgs() {
		return imgs;
	}

	/**
	 * Keeps the caller's list rather than a copy, so later changes to it show through getImgs.
	 */
	public void setImgs(List<String> imgs) {
		this.imgs = imgs;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getSpec_id() {
		return spec_id;
	}

	public void setSpec_id(String spec_id) {
		this.spec_id = spec_id;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setRegion_id(String region_id) {
		this.region_id = region_id;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getRegionAddress() {
		return regionAddress;
	}

	public void setRegionAddress(String regionAddress) {
		this.regionAddress = regionAddress;
	}

	public String getPhone_mob() {
		return phone_mob;
	}

	public void setPhone_mob(String phone_mob) {
		this.phone_mob = phone_mob;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

}
