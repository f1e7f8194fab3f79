/*
 * A plain holder filled in one constructor call; every field stays public and can be changed
 * afterwards.
 */
package com.galvador.syncdroid;

import android.graphics.Bitmap;

/**
 * One item as a row shows it: name, summary, icon and a type.
 */
public class ApkInfo {
	public String name;
	public String summary;
	public Bitmap icon;
	public int type;

	public ApkInfo(String name, String summary, Bitmap icon, int type) {
		this.name = name;
		this.summary = summary;
		this.icon = icon;
		this.type = type;
	}
}
