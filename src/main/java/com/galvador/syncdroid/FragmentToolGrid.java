/*
 * Shows the home grid of six tools in two columns; tapping a tool opens ActivityOption with a
 * fragmentType extra that names the fragment to host. ToolAdapter binds the title and icon for
 * each position. Each item's container stores its ToolViewHolder as its tag, and ToolClickListener
 * reads the tag back to get the adapter position and choose the target. The order of titles,
 * iconIds and the cases in ToolClickListener must match.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvador.panfone.R;

public class FragmentToolGrid extends Fragment
{
    public static final String TAG = FragmentToolGrid.class.getSimpleName();
    RecyclerView toolList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FragmentToolGrid", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_tool_grid, container, false);
        toolList = (RecyclerView) rootView.findViewById(R.id.list_tools);
        // Two columns, so the six tools form three rows.
        GridLayoutManager toolLayoutManager = new GridLayoutManager(getActivity(), 2);
        toolList.setLayoutManager(toolLayoutManager);
        ToolAdapter toolAdapter = new ToolAdapter();
        toolList.setAdapter(toolAdapter);
        return rootView;
    }

    /**
     * Holder whose container carries the holder as its tag, so a click on the container can be
     * mapped back to the item's current position.
     */
    public class ToolViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView iconImage;
        public RelativeLayout container;

        public ToolViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.text_tools);
            iconImage = (ImageView) view.findViewById(R.id.tool_grid_item_image);
            container = (RelativeLayout) view.findViewById(R.id.linear_tools);
            container.setTag(this);
        }

    }

    private class ToolAdapter extends RecyclerView.Adapter<ToolViewHolder> {
        /**
         * Icons by position. The array must keep the same length and order as titles, because
         * titles sets the item count.
         */
        private Integer[] iconIds = {R.drawable.btn_tools_backup, R.drawable.btn_tools_restore, R.drawable.btn_tools_schedule, R.drawable.btn_tools_delete, R.drawable.btn_tools_sync, R.drawable.btn_tools_exchange};
        /**
         * getString needs an attached fragment; the adapter is built only in onCreateView, when
         * the fragment is attached.
         */
        private String[] titles = {getString(R.string.grid_title_new_backup), getString(R.string.grid_title_restore), getString(R.string.grid_title_schedule), getString(R.string.grid_title_manage), getString(R.string.grid_title_sync), getString(R.string.grid_title_exchange)};

        @Override
        public int getItemCount() {
            return titles.length;
        }

        /**
         * Inflated without a parent, so the item's root layout attributes are not resolved against
         * the grid.
         */
        public ToolViewHolder createTool(ViewGroup viewGroup, int i) {
            View v = View.inflate(getActivity(), R.layout.layout_tool_grid_item, null);
            return new ToolViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ToolViewHolder toolViewHolder, int i) {
            bindTool(toolViewHolder, i);
        }

        public void bindTool(ToolViewHolder toolViewHolder, int i) {
            toolViewHolder.titleText.setText(titles[i]);
            toolViewHolder.iconImage.setImageResource(iconIds[i]);
            // A new listener is created on each bind. It holds no position, because the position
            // is read from the holder when the click happens.
            toolViewHolder.container.setOnClickListener(new FragmentToolGrid.ToolClickListener());
        }

        @Override
        public ToolViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createTool(viewGroup, i);
        }
    }

    class ToolClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
            ToolViewHolder holder = (ToolViewHolder) v.getTag();
            // Reading the position at click time keeps it current after the list changes.
            // NO_POSITION (-1) matches no case, so such a click does nothing.
            switch (holder.getAdapterPosition()) {
                case 0:
                    Intent backupIntent = new Intent(getActivity(), ActivityOption.class);
                    backupIntent.putExtra("fragmentType", BackupOptionFragment.TAG);
                    startActivity(backupIntent);
                    break;

                case 1:
                    Intent transferIntent = new Intent(getActivity(), ActivityOption.class);
                    transferIntent.putExtra("fragmentType", FragmentItemsToRestore.TAG);
                    startActivity(transferIntent);
                    break;

                case 2:
                    Intent scheduleIntent = new Intent(getActivity(), ActivityOption.class);
                    scheduleIntent.putExtra("fragmentType", FragmentItemsSchedule.TAG);
                    startActivity(scheduleIntent);
                    break;

                case 3:
                    Intent manageIntent = new Intent(getActivity(), ActivityOption.class);
                    // The manage screen is keyed by FragmentPackagesToManage.LOG_TAG and the
                    // exchange screen by FragmentExchangeAssist.className, so ActivityOption must
                    // accept those values as fragmentType.
                    manageIntent.putExtra("fragmentType", FragmentPackagesToManage.LOG_TAG);
                    startActivity(manageIntent);
                    break;

                case 4:
                    Intent syncIntent = new Intent(getActivity(), ActivityOption.class);
                    syncIntent.putExtra("fragmentType", FragmentSync.TAG);
                    startActivity(syncIntent);
                    break;

                case 5:
                    Intent exchangeIntent = new Intent(getActivity(), ActivityOption.class);
                    exchangeIntent.putExtra("fragmentType", FragmentExchangeAssist.className);
                    startActivity(exchangeIntent);
                    break;
            }
        }
    }

}
