/*
 * Holds a pcode and a display name for one choice; spinner adapters in the app hold these, and
 * App.names reads each one's name.
 */
package com.raltelin.view.more;

/**
 * 编号和名称(下拉列表的一项)
 */
public class MyListItem {

	private String pcode;
	private String name;

	public MyListItem() {
	}

	public MyListItem(String pcode, String name) {
		this.pcode = pcode;
		this.name = name;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
