/*
 * Lists the entries of a FileSelector with one checkbox per row, storing each check in that
 * entry's selected field, and offers overflow menu items to select or deselect all of them. Call
 * setPhotos and setUseLoader before onCreate, because onCreate reads useLoader to decide whether
 * the adapter is attached directly or only after LoadOptionsTask has had the selector load its
 * local files. The adapter holds no copy of the data and asks the selector for counts and items on
 * each call.
 */
package com.galvador.syncdroid;

import android.content.Context;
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
import com.galvador.syncdroid.apps.FileSelector;

public class FragmentPhotoItems extends ListFragment {
	/**
	 * Ids for the two menu items, added in onCreateOptionsMenu and compared in
	 * onOptionsItemSelected.
	 */
	private final int selectAllId=1;
	private final int deselectAllId=2;
	private LayoutInflater inflater;
	private FileSelector photos;
	/**
	 * Decides in onCreate whether the load task runs; loadInBackground checks it again before
	 * loading.
	 */
	boolean useLoader=false;

	public void setPhotos(FileSelector p){
		photos=p;
	}

	public void setUseLoader(boolean useLoader){
		this.useLoader=useLoader;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because getView inflates rows with it.
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Enables the fragment's options menu callbacks, which add the select and deselect items.
		setHasOptionsMenu(true);
		// With the loader, the list adapter is set only in onLoadFinished, so the list has no
		// adapter until loading ends.
		if(useLoader){
			// loadInBackground triggers loadLocalFiles on the selector, and onLoadFinished then
			// sets the list adapter.
			new LoadOptionsTask()
			.attach(FragmentPhotoItems.this)
			.setLoadListener(new LoadOptionsTask.LoadListener(){

				@Override
				public void loadInBackground() {
					if(photos!=null && useLoader)
						photos.loadLocalFiles();
				}

				@Override
				public void onLoadFinished() {
					setListAdapter(new PhotoItemAdapter());
				}

			})
			.execute();
		}else{
			setListAdapter(new PhotoItemAdapter());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both items are kept in the overflow menu by SHOW_AS_ACTION_NEVER.
		menu.add(0, selectAllId, 0, "Select All")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, deselectAllId, 0, "Deselect All")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		// Ids 1 and 2 match the entries added in onCreateOptionsMenu, once the load has attached
		// the adapter. Any other item goes to super.
		if(id==selectAllId && getListAdapter() != null){
			// Marks every entry selected, then notifies the adapter so the rows already on screen
			// redraw their checkboxes.
			int count=photos.getCount();
			for(int i=0;i<count;i++)
				photos.getItem(i).selected=true;
			((PhotoItemAdapter)getListAdapter()).notifyDataSetChanged();
			handled = true;
		}else if(id==deselectAllId && getListAdapter() != null){
			int count=photos.getCount();
			for(int i=0;i<count;i++)
				photos.getItem(i).selected=false;
			((PhotoItemAdapter)getListAdapter()).notifyDataSetChanged();
			handled = true;
		}
		if(!handled){
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	class PhotoItemAdapter extends BaseAdapter{

		public PhotoItemAdapter() {
			super();
		}

		@Override
		public int getCount() {
			// Gives an empty list when setPhotos has not been called.
			return photos==null ? 0 : photos.getCount();
		}

		@Override
		public Object getItem(int position) {
			return photos.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View convertView_;
			// Inflates a row and stores its holder as the tag only for a new view; recycled rows
			// reuse the holder they carry.
			if(convertView==null){
				convertView_ = inflater.inflate(R.layout.item_photo, null);
				PhotoItemViewHolder holder = new PhotoItemViewHolder();
				holder.checkBox=(CheckBox)convertView_.findViewById(R.id.check_box_id);
				holder.titleView=(TextView)convertView_.findViewById(R.id.photo_name);
				holder.countView=(TextView) convertView_.findViewById(R.id.msgText);
				convertView_.setTag(holder);
			}else{
				convertView_=convertView;
			}
			PhotoItemViewHolder tag = (PhotoItemViewHolder)convertView_.getTag();
			tag.titleView.setText(photos.getItem(position).info.name);
			// countView is null if the row layout has no msgText view, and then the summary is
			// skipped.
			if(tag.countView!=null)
				tag.countView.setText(photos.getItem(position).info.summary);
			// Removing the listener before setChecked keeps a recycled row's previous listener
			// from copying this row's state into the entry at its old position.
			tag.checkBox.setOnCheckedChangeListener(null);
			tag.checkBox.setChecked(photos.getItem(position).selected);
			// The listener is bound to this bind's position, so a toggle writes only to the entry
			// shown now.
			tag.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					photos.getItem(position).selected=isChecked;
				}
			});
			return convertView_;
		}
	}

	/**
	 * Holds the row's child views so that each bind skips the lookups.
	 */
	private static class PhotoItemViewHolder {
		CheckBox checkBox;
		TextView titleView;
		TextView countView;
	}
}
