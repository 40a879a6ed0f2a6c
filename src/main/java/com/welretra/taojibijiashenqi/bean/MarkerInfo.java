package com.welretra.taojibijiashenqi.bean;

/**
 * A store shown as a marker on the map.
 */
public class MarkerInfo {

	private String storeid;

	private String name;

	private String address;

	public MarkerInfo(String storeid, String name, String address) {
		this.storeid = storeid;
		this.name = name;
		this.address = address;
	}

	public String getStoreid() {
		return storeid;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
