/*
 * Enum constants; FileCategoryHelper maps Music, Video and Apk, and sends every other constant to
 * pictures.
 */
package com.calrorex.fileexplorer.model.category;

/**
 * The kinds of data the clone screens send, receive and list.
 */
public enum Category {
	Sms, Bookmark, CallLog, Contact, Apk, Picture, Music, Video, All
}
