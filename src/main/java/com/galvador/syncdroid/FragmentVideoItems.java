/*
 * Shows a checkable list of the entries in an AppSelector. Each row shows an entry's info.name and
 * info.summary, with a check box bound to its selected flag. The caller supplies the entries
 * through setItems, and VideoAdapter reads them through its owner reference. The options menu adds
 * Select All and Deselect All, which set every flag and then notify the adapter to redraw the
 * rows.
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
import com.galvador.syncdroid.apps.AppSelector;

public class FragmentVideoItems extends ListFragment {
    /**
     * Entries to show. It stays null until setItems is called, and the adapter then reports zero
     * rows.
     */
    private AppSelector items;

    private LayoutInflater inflater;
    /**
     * Ids for the two added menu items; DESELECT_ALL_ID is SELECT_ALL_ID plus one, so the two
     * never clash.
     */
    private final int SELECT_ALL_ID = Menu.FIRST;
    private final int DESELECT_ALL_ID = Menu.FIRST + 1;

    boolean showCheckBoxes = false;

    public void setItems(AppSelector items) {
        this.items = items;
    }

    public void setShowCheckBoxes(boolean show) {
        showCheckBoxes = show;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the adapter, which inflates its rows through owner.inflater.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setHasOptionsMenu(true);
        VideoAdapter adapter = new VideoAdapter();
        // owner must be set before the list asks for rows, because every adapter method reads
        // owner.items.
        adapter.owner = this;
        setListAdapter(adapter);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem selectAllItem = menu.add(Menu.NONE, SELECT_ALL_ID, Menu.NONE, "Select All");
        selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem deselectAllItem = menu.add(Menu.NONE, DESELECT_ALL_ID, Menu.NONE, "Deselect All");
        deselectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Returns true for the two added items and passes any other item to the default handling. Both
     * loops walk items.getCount() entries, so they rely on setItems having been called.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == SELECT_ALL_ID) {
            int count = items.getCount();
            for (int i = 0; i < count; i++)
                items.getItem(i).selected = true;
            (( VideoAdapter ) getListAdapter()).notifyDataSetChanged();
            ret = true;
        } else if (item.getItemId() == DESELECT_ALL_ID) {
            int count = items.getCount();
            for (int i = 0; i < count; i++)
                items.getItem(i).selected = false;
            (( VideoAdapter ) getListAdapter()).notifyDataSetChanged();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    class VideoAdapter extends BaseAdapter {
        FragmentVideoItems owner;

        public int getCount() {
            // Null items gives 0 rows, so the list shows empty rather than failing before
            // setItems.
            return owner.items == null ? 0 : owner.items.getCount();
        }

        public Object getItem(int position) {
            return owner.items.getItem(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused: a view is inflated and given a holder only when no recycled view is
            // offered.
            if (convertView == null) {
                convertView = owner.inflater.inflate(R.layout.item_video, null);
                VideoViewHolder holder=new VideoViewHolder();
                holder.checkBox=(CheckBox)convertView.findViewById(R.id.check_box_id);
                holder.nameText=(TextView) convertView.findViewById(R.id.video_name);
                holder.messageText=(TextView) convertView.findViewById(R.id.msgText);
                convertView.setTag(holder);
            }
            VideoViewHolder holder=(VideoViewHolder) convertView.getTag();
            holder.nameText.setText(owner.items.getItem(position).info.name);
            // The layout may lack msgText, so the summary is set only when that view was found.
            if (holder.messageText!=null)
                holder.messageText.setText(owner.items.getItem(position).info.summary);

            // The old listener is removed before setChecked, because a recycled row's listener
            // still writes to the position it was last bound to. Without this, setting the new
            // state would change that other item's selected flag.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(owner.items.getItem(position).selected);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each tap writes straight to the item, so the menu actions and any reader of
                    // the AppSelector see the user's choice.
                    owner.items.getItem(position).selected = isChecked;
                }
            });
            return convertView;
        }
    }

    private static class VideoViewHolder {
        CheckBox checkBox;
        TextView nameText;
        TextView messageText;
    }

}
