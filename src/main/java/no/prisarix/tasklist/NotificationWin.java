/*
 * Shows one task, read by the id in the "i_ti" extra, with a spinner of remind-later choices and
 * two buttons handled by NotificationWinClickListener. A task with a repeat rule sets repeatMode
 * to 2, which picks both the spinner's option array and the table remindLater uses to turn a
 * position into a delay. remindLater then moves or clears the reminder, saves the task and, on
 * success, reschedules alarms, refreshes widgets and broadcasts REFRESHMAIN.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * The user interface for a notification of a task being due
 */
public class NotificationWin extends Activity {
	TaskItem task = null;
	/**
	 * 1 unless onCreate finds a repeat rule on the task; it must match the option array given to
	 * remindSpinner.
	 */
	int repeatMode = 1;
	private TextView titleView = null;
	private TextView descriptionView = null;
	private TextView dueDateView = null;
	private ImageView statusIcon = null;
	Spinner remindSpinner = null;

	private View.OnClickListener clickListener = new NotificationWinClickListener(
			this);

	// Moves the reminder by the delay picked in the spinner and saves the task.
	// The option list of non-repeating tasks has one extra entry at position 1.
	static void remindLater(NotificationWin win, int option) {
		// Does nothing when onCreate could not read a task.
		if (win.task != null) {
			long delay;
			// Repeating positions 1 to 7 map to 5, 10, 15, 30, 60 and 120 minutes and 24 hours;
			// position 0 and any other give no delay.
			if (win.repeatMode == 2) {
				switch (option) {
				case 1:
					delay = 300000L;
					break;
				case 2:
					delay = 600000L;
					break;
				case 3:
					delay = 900000L;
					break;
				case 4:
					delay = 1800000L;
					break;
				case 5:
					delay = 3600000L;
					break;
				case 6:
					delay = 7200000L;
					break;
				case 7:
					delay = 86400000L;
					break;
				default:
					delay = 0L;
					break;
				}
			} else {
				switch (option) {
				case 1:
					// Only for non-repeating tasks: completes the task with no delay, so its
					// reminder is cleared below.
					win.task.completed = true;
					delay = 0L;
					break;
				case 2:
					delay = 300000L;
					break;
				case 3:
					delay = 600000L;
					break;
				case 4:
					delay = 900000L;
					break;
				case 5:
					delay = 1800000L;
					break;
				case 6:
					delay = 3600000L;
					break;
				case 7:
					delay = 7200000L;
					break;
				case 8:
					delay = 86400000L;
					break;
				default:
					delay = 0L;
					break;
				}
			}
			// The reminder lands at the start of a minute: a 15-minute delay chosen at 10:07:42
			// gives 10:22:00.
			if (delay > 0L) {
				Calendar remindTime = Calendar.getInstance();
				remindTime.setTimeInMillis(delay + System.currentTimeMillis());
				remindTime.set(Calendar.SECOND, 0);
				remindTime.set(Calendar.MILLISECOND, 0);
				win.task.reminderDate = new Date(remindTime.getTimeInMillis());
			} else if (win.task.repeatRule == null) {
				win.task.reminderDate = null;
			} else {
				win.task.reminderDate = win.task.dueDate;
			}
			// The alarm, widgets and main list are refreshed only when the save succeeds.
			if (TaskStore.saveTask(win, win.task, null)) {
				TaskStore.scheduleNextAlarm(win);
				new TaskStore().updateWidgets(win);
				Intent intent = new Intent();
				intent.setAction("no.prisarix.tasklist.REFRESHMAIN");
				win.sendBroadcast(intent);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_win);

		titleView = (TextView) findViewById(R.id.lblTaskName);
		descriptionView = (TextView) findViewById(R.id.lblDescription);
		dueDateView = (TextView) findViewById(R.id.lblDueDate);
		statusIcon = (ImageView) findViewById(R.id.imgTaskStatus);
		remindSpinner = (Spinner) findViewById(R.id.spnRemindLater);

		Intent intent = getIntent();
		if (intent != null) {
			long taskId = intent.getLongExtra("i_ti", -1);
			// A missing or negative id leaves task null, so the window shows empty fields and
			// remindLater does nothing.
			if (taskId >= 0) {
	            task = TaskStore.readTask(this, taskId);
	            if (task != null) {
	                TaskSettings settings = new TaskSettings();
	                settings.loadPreferences(this);
	                
	            	titleView.setText(task.title);
	            	descriptionView.setText(task.notes);
	            	statusIcon.setImageResource(SelectIconWin.getIconResource(task.icon));

	            	if (task.dueDate != null) {
	                	dueDateView.setText(settings.formatDate(task.getDueMillis(), false));
	            	}
	            	if (task.repeatRule != null) {
	            		repeatMode = 2;
	            	}	            
	            } else {
	    			Log.d("no.prisarix.tasklist",
	        					"Could not read task " + taskId + " in NotificationWin!");
	            }
			}
		}

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, repeatMode == 2 ? R.array.asDelayOptionsRepeat : R.array.asDelayOptions,
                android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        remindSpinner.setAdapter(spinnerAdapter);

		Button button = (Button) findViewById(R.id.btnClose);
		button.setOnClickListener(clickListener);

		button = (Button) findViewById(R.id.btnOpenTaskList);
		button.setOnClickListener(clickListener);
	}
}
