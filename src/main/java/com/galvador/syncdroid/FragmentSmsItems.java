/*
 * Shows SMS entries from an MmsManager as a checkbox list whose ticks set each entry's selected
 * flag, with Select All and Deselect All menu items. setSmsData and setLoadInBackground must be
 * called before onCreate, which reads both. With background loading, LoadOptionsTask runs
 * loadSmsEntries and only then attaches the adapter. Otherwise the adapter is attached at once, so
 * the entries must already be loaded.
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

public class FragmentSmsItems extends ListFragment {

	/**
	 * Menu item ids that onCreateOptionsMenu adds and onOptionsItemSelected compares against.
	 */
	private final int selectAllId = 1;
	private final int deselectAllId = 2;
	private LayoutInflater inflater;
	private com.galvador.syncdroid.apps.MmsManager smsData;
	boolean loadInBackground = false;
	
	private static class SmsViewHolder { 
		CheckBox checkBox; 
		TextView peerName;
		TextView messageText;
	}

	public void setSmsData(com.galvador.syncdroid.apps.MmsManager smsData) {
		this.smsData = smsData;
	}
	
	public void setLoadInBackground(boolean loadInBackground){
		this.loadInBackground = loadInBackground;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setHasOptionsMenu(true);
		
		if(loadInBackground){
			new LoadOptionsTask().attach(this).setLoadListener(new LoadOptionsTask.LoadListener(){

				@Override
				public void loadInBackground() {
					// Returns early without data, or when background loading has been switched off
					// since onCreate.
					if(smsData == null || !loadInBackground){
						return;
					}
					
					smsData.loadSmsEntries();
				}

				@Override
				public void onLoadFinished() {
					// The list stays empty until this attaches the adapter.
					setListAdapter(new SmsAdapter());
				}}).execute();
		}else{
			setListAdapter(new SmsAdapter());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem selectAll = menu.add(Menu.NONE, selectAllId, 0, "Select All");
		selectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItem deselectAll = menu.add(Menu.NONE, deselectAllId, 0, "Deselect All");
		deselectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		
		int id = item.getItemId();
		// Until the background load attaches the adapter the entries are still being written.
		if(id == selectAllId && getListAdapter() != null){
			// Sets every entry's flag, then redraws the rows so the checkboxes match.
			int size = smsData.getEntryCount();
			for(int i = 0; i < size; i++){
				smsData.getEntry(i).selected = true;
			}
			((SmsAdapter)this.getListAdapter()).notifyDataSetChanged();
			isHandled = true;
		} else if(id == deselectAllId && getListAdapter() != null) {
			int size = smsData.getEntryCount();
			for(int i = 0; i < size; i++){
				smsData.getEntry(i).selected = false;
			}
			((SmsAdapter)this.getListAdapter()).notifyDataSetChanged();
			isHandled = true;
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}
		
		return isHandled;
	}

	/**
	 * Each row reads its entry from smsData by position; selection lives on the entry, not on the
	 * view.
	 */
	class SmsAdapter extends BaseAdapter {

		public int getCount() {
			return smsData.getEntryCount();
		}

		public Object getItem(int position) {
			return smsData.getEntry(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_sms, null);
				SmsViewHolder holder = new SmsViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.check_box_id);
				holder.peerName = (TextView)convertView.findViewById(R.id.peer_name);
				holder.messageText  = (TextView)convertView.findViewById(R.id.msgText);
				convertView.setTag(holder);
			}
			
			SmsViewHolder holder = (SmsViewHolder)convertView.getTag();
			holder.peerName.setText(smsData.getEntry(position).record.address);
			holder.messageText.setText(smsData.getEntry(position).record.body);
			// Clears the previous listener first, so setting the state of a recycled checkbox does
			// not change the entry that view showed before.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(smsData.getEntry(position).selected);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// position is the row bound at this call; the listener is replaced each time
					// the view is rebound.
					smsData.getEntry(position).selected = isChecked;
				}});
			
			return convertView;
		}
	}
}
