/*
 * Tests a weekly backup schedule end to end through the screens: create and name it, pick day and
 * time, save it, check the armed alarm, fire it, reload it as after a restart, and delete it.
 * `setUp` resets the phone, registers providers, stores one bookmark so a backup has content, and
 * runs the service's "prepare" request. The test drives a single ActivityOption and reads the
 * current fragment through Screens after each step. Service requests that the screens start are
 * run explicitly with `Screens.run`.
 */
package com.galvador.syncdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.galvador.panfone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		Phone.prepare();
		// The app reads the day from Calendar and the time from the emulated clock, as one clock on a phone.
		SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
		for (String authority : new String[] { "browser", "call_log", "sms", "mms", "mms-sms", "com.android.contacts" }) {
			Robolectric.setupContentProvider(TableProvider.class, authority);
		}
		ContentValues bookmark = new ContentValues();
		bookmark.put("bookmark", 1);
		bookmark.put("title", "Example");
		bookmark.put("url", "http://example.org/");
		// One bookmark gives the scheduled backup something to write.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://browser/bookmarks"), bookmark);
		// The shadow exposes the alarms the app sets, so their trigger time, interval and intent
		// can be checked.
		alarms = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		Screens.runService("prepare");
	}

	@Test
	public void weeklyScheduleIsSavedWithItsWeekdayArmedRunAndReArmedAtStart() throws Exception {
		ActivityOption screen = Screens.open(FragmentItemsSchedule.TAG);
		FragmentItemsSchedule list = Screens.shown(screen);
		// Before anything is saved, the list has one row; clicking row 0 opens the editor in the
		// same container.
		assertEquals(1, list.getListAdapter().getCount());
		list.getListView().performItemClick(null, 0, 0);
		FragmentScheduledOption editor = Screens.shown(screen);
		ListAdapter rows = editor.getListAdapter();
		((EditText) rows.getView(0, null, editor.getListView()).findViewById(R.id.edit_box_text)).setText("weekly");
		// the name entered stays through a rotation
		screen = Screens.rotate();
		editor = Screens.shown(screen);
		rows = editor.getListAdapter();
		// Chooses the weekly option; the item picked in the dialog that opens is the day the test
		// later expects to be Thursday.
		rows.getView(3, null, editor.getListView()).findViewById(R.id.radio_schedule_every_week).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Row 5's button opens the time picker; `shown` idles the main looper so the dialog
		// fragment is attached before it is looked up.
		rows.getView(5, null, editor.getListView()).findViewById(R.id.button_change).performClick();
		Screens.shown(screen);
		DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("timePicker");
		TimePickerDialog time = (TimePickerDialog) picker.getDialog();
		// Sets 22:30; only the hour is checked later.
		time.updateTime(22, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Saving starts a LocalBackupService request; running it returns the screen to the list,
		// which now has two rows.
		screen.findViewById(R.id.optiontext).performClick();
		Screens.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(Screens.shown(screen) instanceof FragmentItemsSchedule);
		list = Screens.shown(screen);
		assertEquals(2, list.getListAdapter().getCount());

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A weekly schedule repeats every 7 days.
		assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		java.util.Calendar when = java.util.Calendar.getInstance();
		when.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(java.util.Calendar.THURSDAY, when.get(java.util.Calendar.DAY_OF_WEEK));
		assertEquals(22, when.get(java.util.Calendar.HOUR_OF_DAY));

		// Fires the alarm by running the intent it holds; the backup folder must then contain
		// exactly one file, named with the schedule's name as prefix.
		Screens.run(shadowOf(alarm.operation).getSavedIntent());
		String[] made = new File(Environment.getExternalStorageDirectory(), "Syncdroid/backup").list();
		assertEquals(1, made.length);
		assertTrue(made[0].startsWith("weekly_"));

		// Dropping the store's instance and all alarms mimics a restart; "prepare" must reload the
		// saved schedule and arm its alarm again.
		ReflectionHelpers.setStaticField(ScheduleStore.class, "instance", null);
		ShadowAlarmManager.reset();
		Screens.runService("prepare");
		assertEquals(3, ScheduleStore.getInstance().getSchedule(0).flags);
		PendingIntent rearmed = alarms.peekNextScheduledAlarm().operation;
		// The re-armed alarm carries the schedule's name.
		assertEquals("weekly", shadowOf(rearmed).getSavedIntent().getStringExtra("scheduleName"));

		// Deleting row 1 cancels its alarm and leaves the list with one row.
		list.getListAdapter().getView(1, null, list.getListView()).findViewById(R.id.button_delete_schedule).performClick();
		Screens.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(1, list.getListAdapter().getCount());
	}
}
