/*
 * Lists saved backup schedules under a leading "new schedule" row and lets the user add, inspect
 * or delete them. onCreate reloads the ScheduleStore singleton and installs ScheduleAdapter, which
 * reads that store directly on every getCount and getView, so list position p shows schedule p −
 * 1. Tapping row 0 asks the host ActivityOption to show FragmentScheduledOption. Tapping any other
 * row builds a text summary and shows it in ScheduleDetailsDialogFragment. Both the row's delete
 * button and the dialog's Delete button go through deleteSchedule, which asks LocalBackupService
 * to cancel the schedule by name, then removes it from the store and refreshes the list.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvador.panfone.R;

import junit.framework.Assert;

public class FragmentItemsSchedule extends ListFragment
{
    public static final String  TAG             = FragmentItemsSchedule.class.getSimpleName();
    private TextView optionText;

    /**
     * position is a store index, already shifted down by one from the list position. The name is
     * read before removeSchedule runs, while position still refers to the schedule being deleted.
     */
    private void deleteSchedule(int position) {
        ScheduleStore store = ScheduleStore.getInstance();
        //shut down schedule
        Intent intent = new Intent();
        // The service is told which schedule to cancel only by its name, through the
        // "scheduleName" extra next to the action string.
        intent.setClass(StorageUtil.context, LocalBackupService.class);
        intent.putExtra("action", "com.galvador.syncdroid.cancelScheduledBackup");
        intent.putExtra("scheduleName", store.getSchedule(position).name);
        getActivity().startService(intent);
        store.removeSchedule(position);
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // The view is looked up in the activity's layout, not the fragment's, so the activity must
        // already hold R.id.optiontext when this fragment is created. It is hidden here and hidden
        // again in onResume.
        optionText = (TextView)getActivity().findViewById(R.id.optiontext);
        optionText.setText(getString(R.string.menu_backup_to));
        optionText.setVisibility(View.INVISIBLE);
        // Reloading before the adapter is set makes the first getCount see the current store
        // contents.
        ScheduleStore.getInstance().reload();
        setListAdapter(new ScheduleAdapter(FragmentItemsSchedule.this));
    }
    
    
    /**
     * Keeps no copy of the schedules. Each call reads ScheduleStore, so notifyDataSetChanged is
     * enough to show changes. getItem returns null, so rows are handled by position only.
     */
    private static class ScheduleAdapter extends BaseAdapter {
        
        private class ScheduleViewHolder {
            TextView nameView = null;
            TextView extraView = null;
        }
        
        /**
         * Static, so every adapter instance shares it, and each constructor overwrites it.
         */
        private static LayoutInflater inflater = null;
        FragmentItemsSchedule fragment = null;
        FragmentActivity activity = null;
        
        public ScheduleAdapter(FragmentItemsSchedule fragment) {
            this.fragment = fragment;
            activity = fragment.getActivity();
            inflater = (LayoutInflater) activity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
        }

        @Override
        public int getCount() {
            // The extra row is the "new schedule" header. With 3 schedules the count is 4, and
            // positions 1..3 show schedules 0..2.
            return ScheduleStore.getInstance().size() + 1;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }
        
        @Override
        public int getViewTypeCount() {
            // Two types keep header rows and schedule rows in separate recycle pools, so a
            // recycled view passed to getView always has the layout for its type.
            return 2;
            
        }
        
        @Override
        public int getItemViewType(int index) {
            return (index == 0) ? 1: 0; 
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A final copy is needed for the click listener below to capture.
            final int index = position;
            int type = getItemViewType(position);
            
            if (1 == type) {
                if (view == null) {
                    view = inflater.inflate(R.layout.adapter_item_new_schedule, null);
                }
                
            } else {                
                Assert.assertTrue(type == 0);
                
                if (view == null) {
                    view = inflater.inflate(R.layout.adapter_item_schedule, null);
                    ScheduleViewHolder hold = new ScheduleViewHolder();
                    hold.nameView = (TextView)view.findViewById(R.id.schedule_name);
                    hold.extraView = (TextView)view.findViewById(R.id.extraText);
                    view.setTag(hold);
                }
                
                if (view != null) {
                    ScheduleViewHolder holder = (ScheduleViewHolder) view.getTag();
                    Assert.assertTrue(holder != null);
                    
                    ScheduleStore store = ScheduleStore.getInstance();
                    holder.nameView.setText(store.getSchedule(position - 1).name);
                    holder.extraView.setText(store.getSchedule(position - 1).note);
                    
                    // The listener is replaced on every bind, so a recycled row deletes the
                    // schedule it shows now, not the one it showed before.
                    Button btn = (Button)view.findViewById(R.id.button_delete_schedule);
                    if (btn != null) {
                        btn.setOnClickListener(new View.OnClickListener() {                    
                            @Override
                            public void onClick(View v) {
                                // Converts the captured list position back to a store index.
                                fragment.deleteSchedule(index - 1);
                            }
                        });
                    }
                }
            }
            return view;
        }      
    }
    
    @Override
    public void onListItemClick(ListView listview, View v, int position, long id) {
        if (0 == position) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ActivityOption) {
                FragmentScheduledOption fragment = new FragmentScheduledOption();
                ActivityOption act = (ActivityOption)activity;
                act.showFragment(fragment);
            } else {
                Assert.assertNotNull(null);
            }
        } else {
            //show contents
            String content = "";
            // Skips the header row. List position 3 reads schedule 2.
            final int index = position - 1;
            ScheduleStore store = ScheduleStore.getInstance();
            ScheduleStore.Schedule schedule = store.getSchedule(index);
            content = getString(R.string.string_name) + ":" + schedule.name;
            // The name line is always added. The note line is added only when a note exists.
            if (null != schedule.note) {
                content += "\n" + getString(R.string.string_note) + ":" + schedule.note;
            }
            Time time = new Time(Time.getCurrentTimezone());
            time.set(schedule.firstExecute);
            // Only the minute is zero-padded. Hour 9, minute 5 gives "9:05", while hour and minute
            // 14:30 are used as they are.
            if (time.minute < 10)
            {
                content += "\n" + getString(R.string.string_time)+":"+time.hour+":0"+time.minute;
            }
            else
            {
                content += "\n" + getString(R.string.string_time)+":"+time.hour+":"+time.minute;
            }
            // period is in milliseconds. Integer division by 86,400,000 gives whole days, so
            // 604,800,000 becomes 7. Any result other than 1 or 7 adds no frequency line.
            long frequency = schedule.period / 
                    (1000 * 60 * 60 * 24);
            if (frequency == 1) {
                content += "\n" + getString(R.string.string_frequency) + ": every day\t";
            } else if (frequency == 7) {
                String dayOfWeek = "";
                // flags 0..6 map to Monday..Sunday. Any other value leaves the day name empty.
                if(schedule.flags == 0) {
                    dayOfWeek = "Monday";
                } else if (schedule.flags == 1) {
                    dayOfWeek = "Tuesday";
                } else if (schedule.flags == 2) {
                    dayOfWeek = "Wednesday";
                } else if (schedule.flags == 3) {
                    dayOfWeek = "Thursday";
                } else if (schedule.flags == 4) {
                    dayOfWeek = "Friday";
                } else if (schedule.flags == 5) {
                    dayOfWeek = "Saturday";
                } else if (schedule.flags == 6) {
                    dayOfWeek = "Sunday";
                }
                content += "\n" + getString(R.string.string_frequency) + ": every " + dayOfWeek;
            }
            String opt = "";
            // Each set bit of option adds "+label". Labels follow the order of these checks, not
            // bit order: option 9 (bits 0 and 3) gives "+contact+sms".
            if ((schedule.option & (1 << 1)) > 0) {
                opt +="+" + getString(R.string.option_bookmark);
            }
            if ((schedule.option & (1 << 3)) > 0) {
                opt +="+" + getString(R.string.option_contact);
            }
            if ((schedule.option & (1 << 0)) > 0) {
                opt +="+" + getString(R.string.option_sms);
            }
            if ((schedule.option & (1 << 2)) > 0) {
                opt +="+" + getString(R.string.option_callLog);
            }
            if ((schedule.option & (1 << 5)) > 0) {
                opt +="+" + getString(R.string.option_audio);
            }
            if ((schedule.option & (1 << 4)) > 0) {
                opt +="+" + getString(R.string.option_photo);
            }
            if ((schedule.option & (1 << 7)) > 0) {
                opt +="+" + getString(R.string.option_photo_dcim);
            }
            if ((schedule.option & (1 << 6)) > 0) {
                opt +="+" + getString(R.string.option_video);
            }
            // Drops the leading '+', so "+contact+sms" becomes "contact+sms". An empty mask leaves
            // opt empty.
            if (opt.length() > 0) {
                opt = opt.substring(1);
            }
            content += "\n" + getString(R.string.string_option) + " :" + opt;
            
            // The message, the store index and this fragment are passed through setters before
            // show, not through an arguments bundle.
            ScheduleDetailsDialogFragment dialog = new ScheduleDetailsDialogFragment();
            dialog.setMessage(content);
            dialog.setPosition(index);
            dialog.setFragment(FragmentItemsSchedule.this);
            dialog.show(getFragmentManager(), "ScheduleDetailsDialogFragment");
        }
    }
    
    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        optionText.setVisibility(View.INVISIBLE);
        super.onResume();
    }
    
    /**
     * Holds its state in plain fields that the caller fills in before show. The defaults are
     * position −1, an empty message and no fragment.
     */
    public static class ScheduleDetailsDialogFragment extends DialogFragment {
        private int position = -1;
        private String message = "";
        FragmentItemsSchedule fragment = null;
        
        public void setPosition(int position) {
            this.position = position;
        }
        
        public void setFragment(FragmentItemsSchedule fragment) {
            this.fragment = fragment;
        }
        
        public void setMessage(String message) {
            this.message = message;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    
                    .setPositiveButton(getString(R.string.string_delete), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // With no fragment set, Delete only closes the dialog.
                                    if (null != fragment) {
                                        fragment.deleteSchedule(position);
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                            {
                                // This button does nothing beyond the dialog closing itself on
                                // click.
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    
                                }
                            });
            return builder.create();
        }
    }
}
