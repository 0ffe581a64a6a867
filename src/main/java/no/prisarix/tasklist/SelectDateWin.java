/*
 * Lets the user pick an optional date, an optional time and whether to be notified for a task. The
 * year, month, day, hour and minute fields hold the choice, with -1 meaning unset. onCreate fills
 * them from the intent, the picker dialogs from onCreateDialog feed the listener objects built on
 * this activity, and updateViews redraws the buttons and checkbox from the fields. getTimeMillis
 * turns the fields back into epoch milliseconds.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SelectDateWin extends Activity  
{
	private Button setTimeButton = null;
	private Button setDateButton = null;
	CheckBox notificationBox = null;

	/**
	 * Month is 0-11 as in Calendar. These fields are package-visible, so other classes in this
	 * package can read and set them.
	 */
	int year = -1;
	int month = -1;
	int day = -1;
	int hour = -1;
	int minute = -1;
	/**
	 * Starts from the incoming alarm and is forced false whenever the checkbox is hidden.
	 */
	private boolean notification;
	private boolean reminderByDefault = false;
	/**
	 * Set only when the caller passed a date; without one, reminderByDefault may pre-check the
	 * box.
	 */
	private boolean hasDate = false;
	private TaskSettings themeHelper = new TaskSettings();
	
	private DatePickerDialog.OnDateSetListener dateListener=new DateSetListener(this);
	
	private TimePickerDialog.OnTimeSetListener timeListener=new TimeSetListener(this);
	
	private android.view.View.OnClickListener clickListener=new SelectDateClickListener(this);
	
	/** Get time in milliseconds */   
	final long getTimeMillis(boolean defaultY2k)
	{
		// Builds local-time milliseconds from the fields, or returns 0 when no year is set and
		// defaultY2k is false. With defaultY2k an unset year becomes 2000, so a time-only choice
		// still yields a value, but one long past.
		int year2 = year;
		long milliSeconds = 0;
		
		if(defaultY2k && (year2 < 0))
			year2 = 2000;	// we need a year for futher calculations

		if(year2 > 0) {	// date seems to be valid
			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.YEAR, year2);
			calendar.set(Calendar.MONTH, month);	// month is in the range 0-11
			calendar.set(Calendar.DAY_OF_MONTH, day);

			if(hour >= 0) {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				
				// onCreate reads an exact 00:00:00 back as date only, so a chosen 00:00 is stored
				// as 00:00:01 to keep the time marked as set.
				if((hour == 0) && (minute == 0))	// midnight is possible, but is often problematic. set to 1 sec in to day
					calendar.set(Calendar.SECOND, 1);
				else
					calendar.set(Calendar.SECOND, 0); // round down to start of minute
			} else {	// date only, start at midnight
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);	
			}

			calendar.set(Calendar.MILLISECOND, 0);
			milliSeconds = calendar.getTimeInMillis();
		}

		return milliSeconds;
	}
	
	/** Update views. Calculates if options are to be shown based on data in fields */
	final void updateViews()
	{
		// A time without a date gives a past moment, so the checkbox stays hidden until a future
		// date is chosen.
		long date = getTimeMillis(true);
		
		boolean showNotify = (date > System.currentTimeMillis()) && !TaskSettings.isMidnight(date);
		
		notificationBox.setVisibility(showNotify ? View.VISIBLE : View.INVISIBLE);
		
		// Clearing the flag here means the box returns unchecked if a later choice makes it
		// visible again.
		if(!showNotify)
		{
			notificationBox.setChecked(false);
			notification = false;
		} else
			// note; with no date, notifications default to on when a reminder is the default
			notificationBox.setChecked(notification || (!hasDate && reminderByDefault));
		
		// Each button shows its prompt while its part is unset and the formatted value otherwise.
		if((year == -1) && (hour == -1))
		{
			setDateButton.setText(R.string.btnSetDate);
			setTimeButton.setText(R.string.btnSetTime);
		} else
		{
			date = getTimeMillis(true);
			
			if(year == -1)
				setDateButton.setText(R.string.btnSetDate);
			else
				setDateButton.setText(themeHelper.formatDate(date, true));
			
			if(hour == -1)
				setTimeButton.setText(R.string.btnSetTime);
				else
				{
					SimpleDateFormat format = new SimpleDateFormat(
						themeHelper.timeFormat24h ? "HH:mm" : "h:mm a");
					
					setTimeButton.setText(date > 0 ? format.format(date) : "");
				}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Intent intent;
		long date = 0;
		long alarm = 0;
		Calendar calendar;

		super.onCreate(savedInstanceState);

		themeHelper.loadPreferences(this);
		setContentView(R.layout.select_date);
		LinearLayout layout = (LinearLayout)findViewById(R.id.layMainLayout);
		layout.setBackgroundResource(themeHelper.getBackgroundColorRes());
		((Button)findViewById(R.id.btnOk)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnClearDate)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnClearTime)).setOnClickListener(clickListener);
		setDateButton = (Button)findViewById(R.id.btnSetDate);
		setDateButton.setOnClickListener(clickListener);
		setTimeButton = (Button)findViewById(R.id.btnSetTime);
		setTimeButton.setOnClickListener(clickListener);
		notificationBox = (CheckBox)findViewById(R.id.cbNotification);
		notificationBox.setTextColor(themeHelper.getTextColor());
		
		// i_da is the task date in milliseconds, i_no turns notification on when above 0, and i_rd
		// is the reminder default; missing extras leave 0 or false.
		intent = getIntent();
		if (intent != null) {
			date = intent.getLongExtra("i_da", 0);
			hasDate = (date > 0);
			alarm = intent.getLongExtra("i_no", 0);
			reminderByDefault = intent.getBooleanExtra("i_rd", false);
		}

		if (date > 0) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			
			// Together with the 00:00:01 rule in getTimeMillis, this lets a single stored value
			// carry whether a time was chosen.
			int second = calendar.get(Calendar.SECOND);
			
			if((hour == 0) && (minute == 0) && (second == 0))
			{	// inverse calculation of midnight. change to midnight for practical aspect
				hour = -1;
				this.minute = -1;
			}
		}

		notification = (alarm > 0);
		updateViews();
	}
	
	/**
	 * Id 0 builds the date picker, id 1 the time picker, and any other id returns null. Unset
	 * parts are suggested from now plus one hour on the whole hour: at 14:20 an empty time opens
	 * at 15:00, and at 23:30 an empty date opens on tomorrow.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		int year2 = year;
		int month2 = month;
		int day2 = day;
		int hour2 = hour;
		int minute2 = minute;
		
		// set to placement in calendar using date and time before settings opened
		if((year2 == -1) || (hour2 == -1))
		{	// not valid data, create suggestion; today + 1 hour
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
			
			if(year2 == -1)
			{
				year2 = calendar.get(Calendar.YEAR);
				month2 = calendar.get(Calendar.MONTH);
				day2 = calendar.get(Calendar.DAY_OF_MONTH);
			}
			
			if(hour2 == -1)
			{
				hour2 = calendar.get(Calendar.HOUR_OF_DAY);
				minute2 = 0;	// presume full hour with no minutes
			}
		}
			
		switch (id)
		{
			case 0:
				dialog = new DatePickerDialog(this, dateListener, year2, month2, day2);
				break;
				
			case 1:
				dialog = new TimePickerDialog(this, timeListener, hour2, minute2, themeHelper.timeFormat24h);
				break;
		}
		
		return dialog;
	}
}
