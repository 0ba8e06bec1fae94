/*
 * Holds one recommended software entry, set once in the constructor and only read afterwards
 * through getters; Serializable allows Java serialization.
 */
package com.garvolio.advertisement.data;

import java.io.Serializable;

//推荐列表中的一个软件：名称，图标地址，描述和下载地址
public class Software implements Serializable {
	private String name;
	private String icon;
	private String describe;
	private String url;

	/**
	 * Values are stored as given, with no null or format checks.
	 */
	public Software(String name, String icon, String describe, String url) {
		this.name = name;
		this.icon = icon;
		this.describe = describe;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getDescribe() {
		return describe;
	}

	public String getUrl() {
		return url;
	}
}
