/*
 * Shows two header text boxes and eight data-type rows whose check boxes set bits of optionMask,
 * row i being bit 1 << i. A backup starts from the option text with storage strategy 1, or from
 * the menu with strategy 2, Dropbox, which links the account first when needed. startBackup shows
 * a progress dialog, parks the SourceRegistry in ObjectCache under a time key and starts
 * LocalBackupService with the settings and a Messenger. The service's replies arrive in
 * messageHandler, which updates or closes the dialog.
 */
package com.galvador.syncdroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvador.panfone.R;
import com.galvador.syncdroid.apps.SourceRegistry;

import java.lang.ref.WeakReference;

/**
 * The new backup screen: a name, a note and the data types to back up. The messages, photos and
 * camera photos rows open pickers of the phone's items. The option text starts a backup to the SD
 * card; the menu's Dropbox item one to Dropbox.
 */
public class BackupOptionFragment extends ListFragment implements DropboxHelper.DropboxAuthListener {
	public static final String TAG = BackupOptionFragment.class.getSimpleName();

	private static final int MENU_DROPBOX = 1;
	/**
	 * TITLES, SUMMARIES and ICONS are read by the same row index, so they must keep the same order
	 * and length; that index is also the row's bit in optionMask.
	 */
	private static final int[] TITLES = { R.string.option_sms, R.string.option_bookmark, R.string.option_callLog,
			R.string.option_contact, R.string.option_photo, R.string.option_audio, R.string.option_video,
			R.string.option_photo_dcim };
	private static final int[] SUMMARIES = { R.string.schedule_sms_desc, R.string.schedule_bookmark_desc,
			R.string.schedule_calllog_desc, R.string.schedule_contact_desc, R.string.schedule_photo_desc,
			R.string.schedule_audio_desc, R.string.schedule_video_desc, R.string.schedule_photo_dcim_desc };
	private static final int[] ICONS = { R.drawable.icon_sms, R.drawable.icon_bookmark, R.drawable.icon_calllog,
			R.drawable.icon_contact, R.drawable.icon_photo, R.drawable.icon_audio, R.drawable.icon_video,
			R.drawable.icon_photodcim };

	/** Checked types, as the option mask bits 1 << row. */
	private int optionMask = 1 | 2 | 4 | 8;
	/**
	 * Shared by the picker screens, which get its lists, and by startBackup, which hands the whole
	 * registry to the service through ObjectCache.
	 */
	private final SourceRegistry sources = new SourceRegistry();
	private final DropboxHelper dropbox = new DropboxHelper();
	private EditText nameText;
	private EditText noteText;
	/**
	 * The reference starts empty, so a message that arrives before any backup finds null and
	 * touches no dialog.
	 */
	private WeakReference<SpProgressDialog> progressDialog = new WeakReference<SpProgressDialog>(null);

	/**
	 * arg1 values -1 to -4, -11 to -13 and 100 are results: they show a hint and close the dialog.
	 * Any other value, such as 42, is taken as progress and only moves the dialog to 42.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int text = 0;
			if (msg.arg1 == -1) {
				text = R.string.hint_user_cancel;
			} else if (msg.arg1 == -2) {
				text = R.string.hint_error;
			} else if (msg.arg1 == -3) {
				text = R.string.hint_backup_nothing;
			} else if (msg.arg1 == -4) {
				text = R.string.hint_exist_same_name_package;
			} else if (msg.arg1 == -11) {
				text = R.string.hint_device_connect_to_pc;
			} else if (msg.arg1 == -12) {
				text = R.string.hint_sdcard_removed;
			} else if (msg.arg1 == -13) {
				text = R.string.hint_exceed_amount;
			} else if (msg.arg1 == 100) {
				text = R.string.hint_complete_sync;
			}
			SpProgressDialog dialog = progressDialog.get();
			if (text == 0) {
				if (dialog != null) {
					dialog.setProgress(msg.arg1);
				}
				return;
			}
			// The application context that CrashApplication stored is used, so the toast does not
			// depend on this fragment still being attached.
			Toast.makeText(StorageUtil.context, text, Toast.LENGTH_SHORT).show();
			if (dialog != null) {
				// dismissAllowingStateLoss lets the dialog close even after the activity has saved
				// its state.
				dialog.dismissAllowingStateLoss();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the Dropbox item added in onCreateOptionsMenu would not appear.
		setHasOptionsMenu(true);
		setListAdapter(new OptionAdapter());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The option text view belongs to the activity's layout, not to this fragment.
		TextView optionText = (TextView) getActivity().findViewById(R.id.optiontext);
		optionText.setText(R.string.grid_title_new_backup);
		optionText.setVisibility(View.VISIBLE);
		optionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startBackup(1);
			}
		});
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The name header is added before the note header, so they show in that order and the
		// first data row sits at position 2.
		nameText = header(inflater, R.string.string_name);
		noteText = header(inflater, R.string.string_note);
	}

	private EditText header(LayoutInflater inflater, int hint) {
		View row = inflater.inflate(R.layout.schedule_item_editbox, getListView(), false);
		row.findViewById(R.id.linear_space_separator).setVisibility(View.GONE);
		EditText edit = (EditText) row.findViewById(R.id.edit_box_text);
		edit.setHint(hint);
		// The headers are added as not selectable, so taps on them are not handled as item clicks.
		getListView().addHeaderView(row, null, false);
		return edit;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_DROPBOX, 0, R.string.label_text_dropbox).setIcon(R.drawable.icon_dropbox)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_DROPBOX) {
			return super.onOptionsItemSelected(item);
		}
		// Without a link the backup waits: this fragment becomes the auth listener, and
		// onFinishAuthentication starts the backup once the account is linked.
		if (dropbox.isAuthenticated()) {
			startBackup(2);
		} else {
			dropbox.setAuthListener(this);
			dropbox.startAuthentication(getActivity());
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from the Dropbox sign-in resumes this fragment; finishing here stores the
		// token and, while the listener is still set, starts the Dropbox backup.
		if (!dropbox.isAuthenticated()) {
			dropbox.finishAuthentication();
		}
		// Cleared only after finishAuthentication, which needs the listener; later resumes then
		// report to no one.
		dropbox.setAuthListener(null);
	}

	@Override
	public void onFinishAuthentication() {
		startBackup(2);
	}

	/** Opens the picker of the phone's messages, photos or camera photos. */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions include the two headers, so position 2 is row 0, the messages row; rows 1 to
		// 3, 5 and 6 open nothing and are set by their check boxes alone.
		int row = position - l.getHeaderViewsCount();
		if (row == 0) {
			FragmentSmsItems items = new FragmentSmsItems();
			items.setSmsData(sources.getSms());
			items.setLoadInBackground(true);
			((ActivityOption) getActivity()).showFragment(items);
		} else if (row == 4) {
			FragmentPhotoItems items = new FragmentPhotoItems();
			items.setPhotos(sources.getPhotos());
			items.setUseLoader(true);
			((ActivityOption) getActivity()).showFragment(items);
		} else if (row == 7) {
			FragmentPhotoDcimItems items = new FragmentPhotoDcimItems();
			items.setPhotos(sources.getPhotoDcim());
			items.setUseLoader(true);
			((ActivityOption) getActivity()).showFragment(items);
		}
	}

	private void startBackup(int storageStrategy) {
		String name = nameText.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			// An empty name becomes the current time written as year, month, day, hour, minute and
			// second digits.
			name = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
		}
		SpProgressDialog dialog = new SpProgressDialog("backup");
		dialog.show(getFragmentManager(), "backup progress dialog");
		// The handler reaches the newest dialog through this weak reference without keeping it
		// alive.
		progressDialog = new WeakReference<SpProgressDialog>(dialog);
		// The millisecond time serves as the cache key; the intent carries only the key, while the
		// registry itself stays in ObjectCache.
		String key = String.valueOf(System.currentTimeMillis());
		ObjectCache.getInstance().put(key, sources);
		Intent intent = new Intent(StorageUtil.context, LocalBackupService.class);
		intent.putExtra("action", "com.galvador.syncdroid.newBackup");
		intent.putExtra("backupName", name);
		intent.putExtra("backupNote", noteText.getText().toString());
		intent.putExtra("backupOption", optionMask);
		// This is 1 when the backup is started from the option text and 2 when it is started from
		// the Dropbox menu.
		intent.putExtra("StorageStrategy", storageStrategy);
		intent.putExtra("backupSpManager", key);
		// Replies sent through this Messenger reach messageHandler on the thread that created it.
		intent.putExtra("EXTRA_MESSENGER", new Messenger(messageHandler));
		getActivity().startService(intent);
	}

	class OptionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			if (row == null) {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checkbox_backup_option, parent, false);
			}
			((ImageView) row.findViewById(R.id.image_option)).setImageResource(ICONS[position]);
			((TextView) row.findViewById(R.id.checkbox_item_name)).setText(TITLES[position]);
			((TextView) row.findViewById(R.id.extraText)).setText(SUMMARIES[position]);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.check_box_id);
			// The old listener is removed first: a recycled row's listener holds its earlier
			// position, and setChecked would fire it and flip that row's bit.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked((optionMask & (1 << position)) != 0);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Sets or clears this row's bit: with the default 15, unchecking row 2 gives
					// 15 & ~4 = 11, and checking it again restores 15.
					optionMask = isChecked ? optionMask | (1 << position) : optionMask & ~(1 << position);
				}
			});
			return row;
		}
	}
}
