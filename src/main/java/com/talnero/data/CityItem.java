/*
 * A plain holder for one selector entry. The id and name are fixed at construction; the selection
 * state, parent positions and address are set later.
 */
package com.talnero.data;

/**
 * 省市县选择列表的一项; index0/index1为其上级在省、市列表中的位置
 */
public class CityItem {
	/**
	 * id has no getter, so only this class can read it.
	 */
	private String id;
	private String name;
	private boolean selected;
	private int index0;
	private int index1;
	private String address;

	public CityItem(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getIndex0() {
		return index0;
	}

	public void setIndex0(int index0) {
		this.index0 = index0;
	}

	public int getIndex1() {
		return index1;
	}

	public void setIndex1(int index1) {
		this.index1 = index1;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
