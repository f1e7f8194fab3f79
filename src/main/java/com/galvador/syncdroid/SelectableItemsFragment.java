/*
 * Lists a subclass's items through ItemAdapter, which asks the five abstract methods for the
 * count, title, summary and check state. The items stay in the subclass's source, and the adapter
 * keeps no copy. Check box changes and the two menu entries both write through setSelected, and
 * the menu refreshes the list afterwards so the boxes show the new state.
 */
package com.galvador.syncdroid;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galvador.panfone.R;

/**
 * The items of one data type of a backup as checkable rows, with Select All and Deselect All in
 * the options menu. Subclasses hand over their source's items.
 */
public abstract class SelectableItemsFragment extends ListFragment {
	private static final int SELECT_ALL_ID = 1;
	private static final int DESELECT_ALL_ID = 2;

	protected abstract int getCount();

	protected abstract String getTitle(int i);

	protected abstract String getSummary(int i);

	protected abstract boolean isSelected(int i);

	protected abstract void setSelected(int i, boolean selected);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called for the fragment.
		setHasOptionsMenu(true);
		setListAdapter(new ItemAdapter());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, SELECT_ALL_ID, 0, "Select All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, DESELECT_ALL_ID, 0, "Deselect All").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != SELECT_ALL_ID && id != DESELECT_ALL_ID) {
			return super.onOptionsItemSelected(item);
		}
		// getCount is read on each pass; with no items nothing changes, but the list still
		// refreshes.
		for (int i = 0; i < getCount(); i++) {
			setSelected(i, id == SELECT_ALL_ID);
		}
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
		return true;
	}

	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return SelectableItemsFragment.this.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Items are addressed by position only; the row data comes from the abstract getters.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is refilled in place; every row uses item_photo, with photo_name for
			// the title and msgText for the summary.
			View row = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
			((TextView) row.findViewById(R.id.photo_name)).setText(getTitle(position));
			((TextView) row.findViewById(R.id.msgText)).setText(getSummary(position));
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.check_box_id);
			// The old listener is removed first. Otherwise setChecked on a recycled row would fire
			// it and write this row's state into the item the row showed before.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(isSelected(position));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// position is captured per bind, so a recycled row writes to the item it now
					// shows.
					setSelected(position, isChecked);
				}
			});
			return row;
		}
	}
}
