/*
 * Shows a ContactSelector's contacts as checkable rows, with the display name as title and the
 * first phone number as summary; row checks write the item's selected flag.
 */
package com.galvador.syncdroid;

import SyncDroid.SDProtocol.SDMContact;

import com.galvador.syncdroid.apps.ContactSelector;

/** The contacts of a backup, to pick which to restore. */
public class FragmentContactItems extends SelectableItemsFragment {
	private ContactSelector contacts;

	public void setContacts(ContactSelector contacts) {
		this.contacts = contacts;
	}

	protected int getCount() {
		// 0 until setContacts is called, which keeps the adapter from calling the index methods.
		return contacts == null ? 0 : contacts.getCount();
	}

	protected String getTitle(int i) {
		return contacts.getItem(i).contact.getStructuredName().getNameDisplay();
	}

	protected String getSummary(int i) {
		SDMContact contact = contacts.getItem(i).contact;
		// Only the first number is shown, and a contact without phones gets an empty summary
		// instead of an index error.
		return contact.getPhoneCount() > 0 ? contact.getPhone(0).getPhoneNumber() : "";
	}

	protected boolean isSelected(int i) {
		return contacts.getItem(i).selected;
	}

	protected void setSelected(int i, boolean selected) {
		contacts.getItem(i).selected = selected;
	}
}
