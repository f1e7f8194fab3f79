/*
 * Builds a form for a new scheduled backup as a 15-row list: a name box, a note box, a daily or
 * weekly choice, a first-run time and eight backup-item checkboxes. Edits flow from the row views
 * into the fragment's fields (scheduleName, scheduleNote, frequency, firstExecuteTime,
 * selectedChoice and the options array), and the adapter redraws rows from those fields. The time
 * picker calls back into onTimeChosen, which recomputes firstExecuteTime and refreshes the list.
 * Saving starts from either the activity's option text or menu item 1. It validates the fields,
 * stores the schedule in ScheduleStore, starts LocalBackupService with the schedule details and
 * pops the back stack.
 */
package com.galvador.syncdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galvador.panfone.R;

import java.util.Calendar;

import junit.framework.Assert;

public class FragmentScheduledOption extends ListFragment implements TimePickerFragment.TimeSelectionListener {
	
	private static final String TAG = FragmentScheduledOption.class.getSimpleName();
	private LayoutInflater inflater;
	private RadioButton everyDayRadio;
	private TextView addTextView;
	/**
	 * Position of the edit-box row last touched (0 for name, 1 for note), or -1 for none; getView
	 * requests focus for that row when it is rebuilt, so a refresh keeps the keyboard on the same
	 * box.
	 */
	private int focusedItem = -1;
	
	private String scheduleName = "";
	private String scheduleNote = "";
	private Frequency frequency = Frequency.Frequency_Every_Day;
	/**
	 * First run time in milliseconds; it starts at the current time, takes its hour and minute
	 * from onTimeChosen, and is saved and restored across recreation.
	 */
	private long firstExecuteTime = FileUtils.currentTimeMillis();
	/**
	 * Weekday index picked in the weekly dialog, copied into the saved schedule's flags; it stays
	 * 0 until a choice is made.
	 */
	private int selectedChoice;
	/**
	 * Used only to carry the weekday index in flags while the form is open: the dialog writes it
	 * and onTimeChosen reads it to shift the first run.
	 */
	private ScheduleStore.Schedule scheduleData=new ScheduleStore.Schedule();

	/**
	 * Repeat choice for the schedule; getValue gives the int (1 or 2) kept in the saved instance
	 * state.
	 */
	enum Frequency{
		Frequency_Every_Day(1),
		Frequency_Every_Week(2);
		
		private final int value;
		
		private Frequency(int value){
			this.value=value;
		}
		public int getValue(){
			return value;
		}
	}
	
	/**
	 * Sets firstExecuteTime to the chosen hour and minute on the same date, and for weekly
	 * schedules moves it forward to the chosen weekday. DAY_OF_WEEK minus one gives 0 for Sunday
	 * up to 6 for Saturday, and flags+1 is compared with it; a target on or before today adds a
	 * full week. Example: on a Tuesday (dayofweek 2), flags 2 gives 3 > 2 and adds one day, while
	 * flags 1 fails 2 > 2 and adds 2-2+7 = 7 days.
	 */
	@Override
	public void onTimeChosen(TimePicker view, int hour, int minute) {
		// Ignores a callback that arrives after the fragment's view is gone.
		if(this.getView()==null) return ;
		System.out.println(firstExecuteTime);
		Time time=new Time(Time.getCurrentTimezone());
		time.set(firstExecuteTime);
		time.minute=minute;
		time.hour=hour;
		firstExecuteTime=time.toMillis(false);
		// Only weekly schedules get a weekday offset; a daily schedule keeps today's date even if
		// the chosen time has already passed today.
		if(!everyDayRadio.isChecked()){
			int dayofweek=Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
			System.out.println(dayofweek);
			System.out.println("dayofweek"+scheduleData.flags+"1");
			if(scheduleData.flags+1>dayofweek){
				// The day count times 24*60*60*1000 is computed in int; a count of 7 gives
				// 604,800,000 ms.
				firstExecuteTime+=(scheduleData.flags+1-dayofweek)*24*60*60*1000;
			}else{
				firstExecuteTime+=(scheduleData.flags+1-dayofweek+7)*24*60*60*1000;
			}
		}
		((ScheduleAdapter)this.getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * One entry per backup item in list order; row 7+i shows options[i], and getOptionsMask reads
	 * them by index.
	 */
	private BackupOption[] options = new BackupOption[8];
	/**
	 * Row data for one backup item: icon resource, texts, and whether its checkbox is ticked.
	 */
	private class BackupOption {
		int icon = 0;
		String title;
		String description;
		boolean enabled = true;
		boolean checked = false;
	}
	
	/**
	 * Fills all eight slots and must run before the adapter draws rows 7 to 14 or getOptionsMask
	 * runs, since both read options by index. SMS, bookmark, call log and contact start checked;
	 * audio, photo, the DCIM photo item and video start unchecked.
	 */
	private void initOptions(){
		BackupOption optSms = new BackupOption();
		optSms.icon = R.drawable.icon_sms;
		optSms.title = getString(R.string.option_sms);
		optSms.description = getString(R.string.schedule_sms_desc);
		optSms.enabled = true;
		optSms.checked = true;
		options[0] = optSms;
		
		BackupOption optBookmark = new BackupOption();
		optBookmark.icon = R.drawable.icon_bookmark;
		optBookmark.title = getString(R.string.option_bookmark);
		optBookmark.description = getString(R.string.schedule_bookmark_desc);
		optBookmark.enabled = true;
		optBookmark.checked = true;
		options[1] = optBookmark;
		
		BackupOption optCallLog = new BackupOption();
		optCallLog.icon = R.drawable.icon_calllog;
		optCallLog.title = getString(R.string.option_callLog);
		optCallLog.description = getString(R.string.schedule_calllog_desc);
		optCallLog.enabled = true;
		optCallLog.checked = true;
		options[2] = optCallLog;
		
		BackupOption optContact = new BackupOption();
		optContact.icon = R.drawable.icon_contact;
		optContact.title = getString(R.string.option_contact);
		optContact.description = getString(R.string.schedule_contact_desc);
		optContact.enabled = true;
		optContact.checked = true;
		options[3] = optContact;
		
		BackupOption optAudio = new BackupOption();
		optAudio.icon = R.drawable.icon_audio;
		optAudio.title = getString(R.string.option_audio);
		optAudio.description = getString(R.string.schedule_audio_desc);
		optAudio.enabled = true;
		optAudio.checked = false;
		options[4] = optAudio;
		
		BackupOption optPhoto = new BackupOption();
		optPhoto.icon = R.drawable.icon_photo;
		optPhoto.title = getString(R.string.option_photo);
		optPhoto.description = getString(R.string.schedule_photo_desc);
		optPhoto.enabled = true;
		optPhoto.checked = false;
		options[5] = optPhoto;
		
		BackupOption optPhotoDcim = new BackupOption();
		optPhotoDcim.icon = R.drawable.icon_photodcim;
		optPhotoDcim.title = getString(R.string.option_photo_dcim);
		optPhotoDcim.description = getString(R.string.schedule_photo_dcim_desc);
		optPhotoDcim.enabled = true;
		optPhotoDcim.checked = false;
		options[6] = optPhotoDcim;
		
		BackupOption optVideo = new BackupOption();
		optVideo.icon = R.drawable.icon_video;
		optVideo.title = getString(R.string.option_video);
		optVideo.description = getString(R.string.schedule_video_desc);
		optVideo.enabled = true;
		optVideo.checked = false;
		options[7] = optVideo;
	}
	
	/**
	 * Fixed layout of 15 rows: 0 name box, 1 note box, 2 frequency header, 3 daily/weekly radio
	 * group, 4 time header, 5 time row, 6 options header, 7 to 14 the eight option checkboxes.
	 * Each kind of row has its own view type, so a recycled view is only handed back for the same
	 * kind of row.
	 */
	class ScheduleAdapter extends BaseAdapter {

		public int getViewTypeCount() {
			return 8;
		}

		public int getCount() {
			// Seven fixed rows plus the eight entries of options.
			return 15;
		}

		public boolean isEnabled(int position) {
			int viewType = getItemViewType(position);
			// Header rows 2, 4 and 6 cannot be clicked.
			if (viewType == 2	|| viewType == 4 || viewType == 6) {
				return false;
			} else {
				return true;
			}
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Positions 0 to 6 each have their own type, and every later position is an option row of
		 * type 7.
		 */
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else if (position == 1) {
				return 1;
			} else if (position == 2) {
				return 2;
			} else if (position == 3) {
				return 3;
			} else if (position == 4) {
				return 4;
			} else if (position == 5) {
				return 5;
			} else if(position==6){
				return 6;
			}
			else {
				return 7;
			}
		}

		/**
		 * Inflates a row only when no recycled view is passed in, then binds it from the
		 * fragment's fields; the radio and time rows attach their listeners only at inflation.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				final EditBoxHolder holder;
				if (convertView == null) {
					holder = new EditBoxHolder();
					view = inflater.inflate(R.layout.schedule_item_editbox, null);
					LinearLayout layout=(LinearLayout)view.findViewById(R.id.linear_space_separator);
					layout.setVisibility(View.GONE);
					holder.editBox = (EditText) view
							.findViewById(R.id.edit_box_text);
					holder.editBox.setTag(holder);
					
					view.setTag(holder);
				} else {
					holder = (EditBoxHolder) view.getTag();
				}
				
				// Puts focus back on the box the user last touched, which a rebuilt row would
				// otherwise lose.
				if (focusedItem==position) {
					holder.editBox.requestFocus();
				}
				holder.editBox.setText(scheduleName);
				holder.editBox.setHint(getString(R.string.hint_schedule_name));
				// Records that the name box was touched so a later refresh refocuses it; returning
				// false lets the touch still reach the box.
				holder.editBox.setOnTouchListener(new View.OnTouchListener() {
					  @Override
					  public boolean onTouch(View v, MotionEvent event) {
						  focusedItem = 0;
						  return false;
					  }
					});
				
				// Copies every edit into scheduleName, which saveSchedule and onSaveInstanceState
				// read; the box's text is never read back directly.
				holder.editBox.addTextChangedListener(new TextWatcher() {
					@Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	                	scheduleName = ""+s;
	                }
	                
	                @Override
	                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	                }
	                
	                @Override
	                public void afterTextChanged(Editable s) {
	                }
				});
			}else if (viewType == 1) {
				final EditBoxHolder holder;
				if (convertView == null) {
					holder = new EditBoxHolder();
					view = inflater.inflate(R.layout.schedule_item_editbox, null);
					LinearLayout layout=(LinearLayout)view.findViewById(R.id.linear_space_separator);
					// The note row uses the same layout as the name row but shows the separator
					// space.
					layout.setVisibility(View.VISIBLE);
					holder.editBox = (EditText) view.findViewById(R.id.edit_box_text);
					holder.editBox.setTag(holder);
					
					view.setTag(holder);
				} else {
					holder = (EditBoxHolder) view.getTag();
				}
				
				holder.editBox.setOnTouchListener(new View.OnTouchListener() {
					  @Override
					  public boolean onTouch(View v, MotionEvent event) {
						  focusedItem = 1;
						  return false;
					  }
					});
				
				holder.editBox.setText(scheduleNote);
				holder.editBox.setHint(getString(R.string.hint_schedule_note));
				// Keeps scheduleNote in step with the box, as the name row does for scheduleName.
				holder.editBox.addTextChangedListener(new TextWatcher() {
					@Override
	                public void onTextChanged(CharSequence s, int start, int before, int count) {
	                	scheduleNote = ""+s;
	                }
	                
	                @Override
	                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	                }
	                
	                @Override
	                public void afterTextChanged(Editable s) {
	                }
				});
			}
			else if (viewType == 2) {
				// Rows 2, 4 and 6 share one header layout and differ only in the label text.
				if (convertView == null)
					view = inflater.inflate(R.layout.item_backup_frequency_hip, null);

				TextView separatorText = (TextView) view.findViewById(R.id.seperator_name);
				separatorText.setText(getString(R.string.label_text_schedule_backup_frequency));
			} else if (viewType == 4) {
				if (convertView == null)
					view = inflater.inflate(R.layout.item_backup_frequency_hip, null);

				TextView separatorText = (TextView) view.findViewById(R.id.seperator_name);
				separatorText.setText(getString(R.string.label_text_schedule_backup_time));
				
			} else if (viewType == 6) {
				if (convertView == null)
					view = inflater.inflate(R.layout.item_backup_frequency_hip, null);

				TextView separatorText = (TextView) view.findViewById(R.id.seperator_name);
				separatorText.setText(getString(R.string.label_text_option));
				
			}else if (viewType == 3) {
				// Radio state and listeners are set only when this row is first inflated; a
				// recycled row keeps its buttons, and everyDayRadio keeps the button from that
				// first inflation.
				if (convertView == null) {
					view = inflater.inflate(R.layout.schedule_item_radiogroup, null);
					everyDayRadio = (RadioButton)view.findViewById(R.id.radio_schedule_every_day);
					RadioButton weeklyRadio = (RadioButton)view.findViewById(R.id.radio_schedule_every_week);
					// Shows the current frequency, which may have been restored from saved state.
					if(frequency == Frequency.Frequency_Every_Day){
						everyDayRadio.setChecked(true);
						weeklyRadio.setChecked(false);
					}else if(frequency == Frequency.Frequency_Every_Week){
						everyDayRadio.setChecked(false);
						weeklyRadio.setChecked(true);
					}
					
					everyDayRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only the button being checked writes frequency, so the uncheck event
							// of the other button leaves it alone.
							if(isChecked){
								frequency = Frequency.Frequency_Every_Day;
							}
						}
					});
					weeklyRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if(isChecked){
								frequency = Frequency.Frequency_Every_Week;
							}
						}
					});
					// Every tap on the weekly button, even when it is already checked, opens a
					// single-choice weekday dialog preselected at scheduleData.flags.
					weeklyRadio.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
							b.setSingleChoiceItems(R.array.weekdays, scheduleData.flags, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Keeps both copies of the weekday index in step:
									// scheduleData.flags for onTimeChosen and selectedChoice for
									// saveSchedule. The choice takes effect as soon as it is
									// tapped, before the positive button.
									scheduleData.flags = selectedChoice = which;
								}
							});
							// The positive button only closes the dialog, because the choice is
							// already stored.
							b.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							b.create();
							b.show();
						}
					});
				}
			}else if (viewType == 5) {
				if (convertView == null) {
					view = inflater.inflate(R.layout.schedule_item_backup_time, null);
					// Opens TimePickerFragment with this fragment as its listener, so onTimeChosen
					// receives the picked time.
					Button change = (Button) view.findViewById(R.id.button_change);
					change.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TimePickerFragment frag = new TimePickerFragment();
				    		frag.setListener(FragmentScheduledOption.this);
				    		FragmentManager fm = getActivity().getSupportFragmentManager();
				    		frag.show(fm, "timePicker");					
						}
					});
				}
				// The time text is rebound on every call, so notifyDataSetChanged after
				// onTimeChosen shows the new value.
				TextView backupTime = (TextView) view.findViewById(R.id.textview_backup_time);
				Time time=new Time(Time.getCurrentTimezone());
				time.set(firstExecuteTime);
				// Pads minutes below 10, so hour 9 and minute 5 show as 9:05 rather than 9:5; the
				// hour is not padded.
				if(time.minute<10){
					backupTime.setText(time.hour+":0"+time.minute);
				}else{
					backupTime.setText(time.hour+":"+time.minute);
				}
			}else if (viewType == 7) {
				if (convertView == null)
					view = inflater.inflate(R.layout.schedule_item_checkbox_backup_option, null);
				
				// Option rows start at position 7, so position 7 maps to options[0] and position
				// 14 to options[7].
				final int index = position-7;
				ImageView icon = (ImageView) view.findViewById(R.id.image_option);
				icon.setImageResource(options[index].icon);
				
				TextView title = (TextView) view.findViewById(R.id.checkbox_item_name);
				title.setText(options[index].title);
				
				TextView desc = (TextView) view.findViewById(R.id.extraText);
				desc.setText(options[index].description);

				CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_id);
				// Drops the old listener before setting the checked state; otherwise a recycled
				// checkbox would write this row's state into the option it showed before.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(options[index].checked);
				
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.i(TAG, ""+isChecked);
						options[index].checked = isChecked;
					}
				});
			} else {
				// Not reached for positions 0 to 14, which all map to a handled type.
				view = null;
			}
			return view;
		}
		class EditBoxHolder {
			EditText editBox;
		}
	} 

	// Builds the bit mask of the checked backup options.
	private int getOptionsMask(){
		// Bits do not follow array order: options[4] sets 0x20 and options[5] sets 0x10, while
		// options[6] sets 0x80 and options[7] sets 0x40. With the defaults from initOptions, the
		// first four give 0x1|0x2|0x4|0x8 = 0xF (15), and also checking options[5] gives 0x1F
		// (31).
		int optionMask = 0;
		if(options[0].checked){
			optionMask |= 0x1;
		}
		if(options[1].checked){
			optionMask |= 0x2;
		}
		if(options[2].checked){
			optionMask |= 0x4;
		}
		if(options[3].checked){
			optionMask |= 0x8;
		}
		if(options[4].checked){
			optionMask |= 0x20;
		}
		if(options[5].checked){
			optionMask |= 0x10;
		}
		if(options[6].checked) {
			optionMask |= 0x80;
		}
		if(options[7].checked){
			optionMask |= 0x40;
		}
		return optionMask;
	}
	
	/**
	 * Checks in order for a non-empty name, at least one option and no schedule of the same name
	 * in ScheduleStore, showing a toast and returning at the first failure. It then builds and
	 * stores the schedule and starts the backup service.
	 */
	void saveSchedule() {
		if (scheduleName==null||scheduleName.length()<1) {
			Toast.makeText(StorageUtil.context, "schedule name is empty", Toast.LENGTH_SHORT).show();
			return;
		}
		
		int optionMask = getOptionsMask();
		if (optionMask == 0) {
			Toast.makeText(StorageUtil.context, "No option is checked", Toast.LENGTH_SHORT).show();
			return;
		}
		
		ScheduleStore scheduleStore = ScheduleStore.getInstance();
		if(scheduleStore.hasSchedule(scheduleName)){
			Toast.makeText(StorageUtil.context, "same name schedule exist", Toast.LENGTH_SHORT).show();
			return;
		}
		// A new Schedule is built here; scheduleData only carries the weekday index while the form
		// is open.
		ScheduleStore.Schedule	schedule = new ScheduleStore.Schedule();
		schedule.name = scheduleName;
		schedule.note = scheduleNote;
		schedule.option= optionMask;
		schedule.flags= selectedChoice;
		if(frequency == Frequency.Frequency_Every_Day) {
			// Period in milliseconds: 86,400,000 for a day and 604,800,000 for a week; the long
			// literal 1000l makes the product a long.
			schedule.period = 24 * 60 * 60 * 1000l;
		} else if(frequency == Frequency.Frequency_Every_Week) {
			schedule.period = 7 * 24 * 60 * 60 * 1000l;
		} else {
			// Not reached while frequency holds one of the two enum values.
			Assert.assertTrue(false);
		}
		schedule.firstExecute = firstExecuteTime;
		Time time=new Time(Time.getCurrentTimezone());
		time.setToNow();
		// setupTime records when the schedule was created, apart from its first run time.
		schedule.setupTime=time.toMillis(false);
		// Both store calls run before the service starts, so the schedule is in the store when the
		// service gets its name.
		scheduleStore.saveSchedule(schedule);
		scheduleStore.addSchedule(schedule);
		// Passes the option mask, schedule name, first run time, period and note to
		// LocalBackupService, with an action extra that marks a scheduled backup.
		Intent intent = new Intent();
		intent.setClass(getActivity().getApplication(), LocalBackupService.class);
		intent.putExtra("backupOption", optionMask);
		intent.putExtra("action", "com.galvador.syncdroid.scheduledBackup");
		intent.putExtra("scheduleName", schedule.name);
		intent.putExtra("scheduledFirstExecuteTime", schedule.firstExecute);
		intent.putExtra("scheduledPeriod", schedule.period);
		intent.putExtra("backupNote", scheduleNote);
		getActivity().startService(intent);
		// Hides the shared add text and returns to the previous fragment once the schedule is
		// saved.
		addTextView.setVisibility(View.INVISIBLE);
		FragmentManager manager = getActivity().getSupportFragmentManager();
		manager.popBackStack();
	}
	
	/**
	 * Wires the activity's option text to saveSchedule, builds the options, restores form fields
	 * from saved state and installs the adapter. The activity layout must already contain
	 * R.id.optiontext, because it is looked up before this fragment has a view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		addTextView=(TextView)(this.getActivity().findViewById(R.id.optiontext));
		addTextView.setText(getString(R.string.menu_add));
		addTextView.setVisibility(View.VISIBLE);
		addTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSchedule();
			}
		});
		initOptions();
		// Only name, note, frequency and time are restored; option checks and the weekday choice
		// start again from their defaults.
		if (savedInstanceState != null) {
			scheduleName = savedInstanceState.getString("name");
			scheduleNote = savedInstanceState.getString("note");
			// Any stored value other than 2 comes back as every-day.
			frequency = savedInstanceState.getInt("frequency") == Frequency.Frequency_Every_Week.getValue()
					? Frequency.Frequency_Every_Week : Frequency.Frequency_Every_Day;
			firstExecuteTime = savedInstanceState.getLong("time");
		}
		inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Pan mode keeps the focused edit box visible above the keyboard rather than resizing the
		// list.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setListAdapter(new ScheduleAdapter());
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Adds the same save action as the option text as menu item 1, always shown in the action bar
	 * with its text.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem saveMenu = menu.add(Menu.NONE, 1, 0, getString(R.string.menu_add));
		saveMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;
		int id = item.getItemId();
		if (id==1) {
			saveSchedule();
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	/**
	 * Stores the four fields that onCreate reads back, under the keys name, note, frequency and
	 * time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		if (outState != null) {
			outState.putString("name", scheduleName);
			outState.putString("note", scheduleNote);
			outState.putInt("frequency", frequency.getValue());
			outState.putLong("time", firstExecuteTime);
		}
		super.onSaveInstanceState(outState);
	}
}
