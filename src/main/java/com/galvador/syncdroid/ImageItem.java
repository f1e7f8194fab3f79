/*
 * Carries a thumbnail bitmap with a title and subtitle; the empty constructor leaves all three
 * null.
 */
package com.galvador.syncdroid;

import android.graphics.Bitmap;

public class ImageItem {
	Bitmap thumbnail = null;
	String title = null;
	String subtitle = null;
	public ImageItem(){
	}
	public ImageItem(Bitmap thumbnail, String title, String subtitle){
		this.thumbnail = thumbnail;
		this.title = title;
		this.subtitle = subtitle;
	}
}
