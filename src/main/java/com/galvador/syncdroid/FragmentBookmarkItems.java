/*
 * Shows a BookmarkSource's bookmarks as checkable rows, with the name as title and the URL as
 * summary; toggling a row sets that bookmark's selected flag in the source itself.
 */
package com.galvador.syncdroid;

import com.galvador.syncdroid.apps.BookmarkSource;

/** The bookmarks of a backup, to pick which to restore. */
public class FragmentBookmarkItems extends SelectableItemsFragment {
	private BookmarkSource bookmarks;

	public void setBookmarks(BookmarkSource bookmarks) {
		this.bookmarks = bookmarks;
	}

	/**
	 * Before setBookmarks the count is 0, so the adapter never calls the index methods on a null
	 * source.
	 */
	protected int getCount() {
		return bookmarks == null ? 0 : bookmarks.getBookmarkCount();
	}

	protected String getTitle(int i) {
		return bookmarks.getBookmark(i).bookmark.name;
	}

	protected String getSummary(int i) {
		return bookmarks.getBookmark(i).bookmark.url;
	}

	protected boolean isSelected(int i) {
		return bookmarks.getBookmark(i).selected;
	}

	protected void setSelected(int i, boolean selected) {
		bookmarks.getBookmark(i).selected = selected;
	}
}
