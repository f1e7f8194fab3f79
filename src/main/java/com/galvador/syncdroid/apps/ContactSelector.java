package com.galvador.syncdroid.apps;

import SyncDroid.SDProtocol.SDMContact;

import android.content.ContentResolver;

import java.util.Vector;

/**
 * A selectable list of the contacts in a backup's contacts file. Every loaded contact starts
 * selected; restoreSelected adds the selected ones to the phone.
 */
public class ContactSelector extends ContactSyncHandler {

	public static class Item {
		public SDMContact contact;
		public boolean selected = true;
	}

	private Vector<Item> items = new Vector<Item>();

	public ContactSelector(ContentResolver resolver) {
		super(resolver, null);
	}

	/** Loads the contacts of a backup's contacts file; returns their count. */
	public int loadFromFile(String xmlPath) {
		items.clear();
		importXml(xmlPath);
		return items.size();
	}

	@Override
	protected void onContactParsed(SDMContact contact) {
		Item item = new Item();
		item.contact = contact;
		items.add(item);
	}

	public void restoreSelected() {
		for (Item item : items) {
			if (item.selected)
				addContact(item.contact);
		}
	}

	public int getCount() {
		return items.size();
	}

	public Item getItem(int i) {
		return items.get(i);
	}

	public void selectAll() {
		for (Item item : items)
			item.selected = true;
	}

	public void deselectAll() {
		for (Item item : items)
			item.selected = false;
	}

	public int getSelectedCount() {
		int count = 0;
		for (Item item : items) {
			if (item.selected)
				++count;
		}
		return count;
	}
}
