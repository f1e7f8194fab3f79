/*
 * Shows a CallLogSource's calls as checkable rows, with the address as title and the time and
 * duration as summary; row checks write the call's selected flag in the source.
 */
package com.galvador.syncdroid;

import android.text.format.DateFormat;

import com.galvador.syncdroid.apps.CallLogSource;

/** The calls of a backup, to pick which to restore. */
public class FragmentCallLogItems extends SelectableItemsFragment {
	private CallLogSource calls;

	public void setCallLogs(CallLogSource calls) {
		this.calls = calls;
	}

	protected int getCount() {
		// With no source set the list is empty, so the index methods are not reached.
		return calls == null ? 0 : calls.getCallCount();
	}

	protected String getTitle(int i) {
		return calls.getCall(i).record.address;
	}

	protected String getSummary(int i) {
		CallLogSource.CallRecord record = calls.getCall(i).record;
		// The duration is printed as stored, followed by " s", so a value of 65 shows as "65 s".
		return DateFormat.format("yyyy-MM-dd kk:mm", record.date) + "  " + record.duration + " s";
	}

	protected boolean isSelected(int i) {
		return calls.getCall(i).selected;
	}

	protected void setSelected(int i, boolean selected) {
		calls.getCall(i).selected = selected;
	}
}
