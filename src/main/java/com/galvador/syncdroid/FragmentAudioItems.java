/*
 * Shows the audio entries of a FileSelectionSource as checkable rows, with the file name as title
 * and its path as summary; each row's check box reads and writes the entry's selected flag.
 */
package com.galvador.syncdroid;

import com.galvador.syncdroid.apps.FileSelectionSource;

/** The music of a backup, to pick which to restore. */
public class FragmentAudioItems extends SelectableItemsFragment {
	private FileSelectionSource audio;

	public void setAudio(FileSelectionSource audio) {
		this.audio = audio;
	}

	/**
	 * Until setAudio is called the list has no rows, so the other methods are never asked for an
	 * index.
	 */
	protected int getCount() {
		return audio == null ? 0 : audio.getItemCount();
	}

	protected String getTitle(int i) {
		return audio.getItem(i).file.name;
	}

	protected String getSummary(int i) {
		return audio.getItem(i).file.path;
	}

	protected boolean isSelected(int i) {
		return audio.getItem(i).selected;
	}

	protected void setSelected(int i, boolean selected) {
		audio.getItem(i).selected = selected;
	}
}
