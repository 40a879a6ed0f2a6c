/*
 * Holds an app update's download URL and its description text through plain getters and setters.
 */
package com.welretra.taojibijiashenqi.bean;

public class AppVersion {

	private String url;

	private String description;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
