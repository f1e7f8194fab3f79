/*
 * Plain holder for the parsed update description: the version code compared against the installed
 * build, the download URL and a name.
 */
package com.galvador.syncdroid.update;

public class UpdateInfo {
	private int versionCode;
	private String url;
	private String name;
	
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}
	public void setName(String name) {
		this.name = name;
	}
}
