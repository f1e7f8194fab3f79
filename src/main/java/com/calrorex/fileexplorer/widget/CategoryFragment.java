/*
 * Lists one category's files from the hosting FileExplorerTabActivity and toggles them in that
 * activity's selection map, which is keyed by file path. showCategory must be called before the
 * fragment is attached, because onActivityCreated reads the category to build the list; the
 * default is Picture. Rows read the selection on every bind, so a tap only has to change the map
 * and ask the adapter to redraw.
 */
package com.calrorex.fileexplorer.widget;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrorex.fileexplorer.model.FileInfo;
import com.calrorex.fileexplorer.model.category.Category;
import com.galvador.panfone.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The files of one category, to pick which of them to send. A tap toggles a file in the
 * activity's selection for that category; Back returns to the categories.
 */
public class CategoryFragment extends ListFragment implements FileExplorerTabActivity.BackInterceptor {

	/** Set when the apps are opened with all of them selected. */
	public static boolean allAppsSelected = false;

	private Category category = Category.Picture;
	private final ArrayList<FileInfo> files = new ArrayList<FileInfo>();

	public void showCategory(Category category) {
		this.category = category;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FileExplorerTabActivity activity = (FileExplorerTabActivity) getActivity();
		// Cleared first so that a repeated onActivityCreated, after the view is recreated, does
		// not list the files twice.
		files.clear();
		if (category == Category.Apk) {
			files.addAll(activity.getAppList());
		} else {
			// Other categories come grouped; all the groups are flattened into one list, in the
			// map's iteration order.
			for (ArrayList<FileInfo> group : activity.getGroupMap(category).values()) {
				files.addAll(group);
			}
		}
		HashMap<String, FileInfo> selection = activity.getMapByCategory(category);
		// The all-selected flag is used once: every listed app is put into the selection, then the
		// flag is reset so the next opening starts from the current selection.
		if (category == Category.Apk && allAppsSelected) {
			for (FileInfo file : files) {
				selection.put(file.filePath, file);
			}
			allAppsSelected = false;
		}
		setListAdapter(new BaseAdapter() {
			public int getCount() {
				return files.size();
			}

			public Object getItem(int position) {
				return files.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View row, ViewGroup parent) {
				if (row == null) {
					row = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_browser_item, parent, false);
				}
				FileInfo file = files.get(position);
				((TextView) row.findViewById(R.id.file_name)).setText(file.fileName);
				((ImageView) row.findViewById(R.id.file_checkbox)).setImageResource(
						getSelection().containsKey(file.filePath) ? R.drawable.checkbox_push : R.drawable.checkbox_normal);
				return row;
			}
		});
	}

	/**
	 * The map is fetched from the activity each time instead of being kept in a field, so every
	 * change lands in the activity's own map.
	 */
	private HashMap<String, FileInfo> getSelection() {
		return ((FileExplorerTabActivity) getActivity()).getMapByCategory(category);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileInfo file = files.get(position);
		// remove returns null only when the path was not selected, so one call both deselects a
		// file and tells when to select it instead.
		if (getSelection().remove(file.filePath) == null) {
			getSelection().put(file.filePath, file);
		}
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean interceptBack() {
		return false;
	}
}
