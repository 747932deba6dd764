/*
 * Plain data holder with public string fields describing one software item and its published
 * release; it has no logic.
 */
package com.raltelin.view.vo;

public class SoftwareModle {
	
	public String ID;
	public String name;
	public String icon;
	public String introduce;
	public String publisher;
	public String publish_apk;
	public String publish_version;
	/**
	 * The only array field, and it stays null until a caller assigns it.
	 */
	public String[] imageurl;
	public String publish_date;
	public String publish_lastVersionCode;
	public String publish_lastVersioinfo;
	public String publish_mustupdate;

}
