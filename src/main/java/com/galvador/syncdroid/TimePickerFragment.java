/*
 * Shows a time picker that starts at the current time, in 24-hour or 12-hour form per the device
 * setting, and passes the chosen time to an optional listener.
 */
package com.galvador.syncdroid;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	
	interface TimeSelectionListener {
		void onTimeChosen(TimePicker view, int hour, int minute);
	}
	
	private TimeSelectionListener listener;
	
	/**
	 * Must be set before the user picks a time, or that choice is not received.
	 */
	public void setListener(TimeSelectionListener listener){
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// hourOfDay runs from 0 to 23 in either display form; with no listener the choice is
		// dropped.
		if(this.listener != null)
			this.listener.onTimeChosen(view, hourOfDay, minute);
	}
	
	

}
