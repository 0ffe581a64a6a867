/*
 * Exercises task editing the way a user reaches it. MainWin is built on its default data,
 * optionally after seeding shared preferences, and each step opens the child window that MainWin
 * or the task editor just started, clicks its controls and feeds its result back by hand. open
 * records each child's launching intent in requests, so close can return the result against the
 * request that started it. Nested pickers for date, repeat and icon return to the editor before
 * the editor returns to MainWin. Results are checked both in TaskStore, read afresh by title, and
 * in the rendered list rows.
 */
package no.prisarix.tasklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Task editing run from MainWin as the user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditJobsTest
{
	/**
	 * Maps each child window to the intent that started it; open fills it, and close and the icon
	 * test read it when they hand results back.
	 */
	private final Map<Activity, Intent> requests=new HashMap<>();

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainWin start(String... prefs)
	{
		android.content.SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Arguments come in key and value pairs: the value "true" is stored as a boolean and
		// anything else as a string. An odd number of arguments throws at prefs[i+1].
		for(int i=0; i<prefs.length; i+=2)
			if(prefs[i+1].equals("true"))
				e.putBoolean(prefs[i], true);
			else
				e.putString(prefs[i], prefs[i+1]);
		// Committed before MainWin is built, so the values are in place when it starts.
		e.commit();
		return Robolectric.buildActivity(MainWin.class).setup().get();
	}

	/** The window `from` just started, built with its intent. */
	private <T extends Activity> T open(Activity from, Class<T> cls)
	{
		ShadowActivity.IntentForResult r=shadowOf(from).getNextStartedActivityForResult();
		// Fails at once if the parent started a different window than expected.
		assertEquals(cls.getName(), r.intent.getComponent().getClassName());
		T child=Robolectric.buildActivity(cls, r.intent).setup().get();
		requests.put(child, r.intent);
		return child;
	}

	/** Clicks a button that closes `child` and hands its result to `from`. */
	private void close(Activity from, Activity child, int buttonId)
	{
		child.findViewById(buttonId).performClick();
		// The button must finish the child; a child that stays open fails here before any result
		// is delivered.
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	private static EditTaskWin addTask(MainWin win, TaskEditJobsTest t, String name)
	{
		win.onOptionsItemSelected(new RoboMenuItem(2));
		EditTaskWin edit=t.open(win, EditTaskWin.class);
		((EditText)edit.findViewById(R.id.sleTaskNameET)).setText(name);
		return edit;
	}

	private static TaskItem stored(MainWin win, String title)
	{
		TaskList list=new TaskList();
		// Reads the current category from storage, not from the adapter, and returns the first
		// title match or null.
		list.id=win.currentCategory.id;
		TaskStore.loadTasks(win, list, false);
		for(TaskItem task : list.tasks)
			if(title.equals(task.title))
				return task;
		return null;
	}

	/** The list row showing this title. */
	private static View row(MainWin win, String title)
	{
		idle();
		// Only rows currently laid out as children are searched, so a row scrolled off screen
		// gives null.
		for(int i=0; i<win.taskList.getChildCount(); i++)
		{
			View row=win.taskList.getChildAt(i);
			if(text(row, R.id.lblTaskName).equals(title))
				return row;
		}
		return null;
	}

	private static String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	private static int image(View v, int id)
	{
		// Gives the drawable resource the image was created from, so tests can compare it with
		// R.drawable ids.
		return shadowOf(((ImageView)v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addTaskSavesAndListsItDiscardStoresNothing()
	{
		MainWin win=start();
		int before=win.currentCategory.tasks.size();
		EditTaskWin edit=addTask(win, this, "Buy milk");
		((EditText)edit.findViewById(R.id.sleTaskDescription)).setText("two litres");
		edit.findViewById(R.id.btnPriHigh).performClick();
		// Full alpha marks the chosen priority button and 64 marks the others.
		assertEquals(255, ((ImageButton)edit.findViewById(R.id.btnPriHigh)).getImageAlpha());
		assertEquals(64, ((ImageButton)edit.findViewById(R.id.btnPriLow)).getImageAlpha());
		close(win, edit, R.id.btnSave);

		TaskItem task=stored(win, "Buy milk");
		assertEquals("two litres", task.notes);
		assertEquals(8, task.priority);
		// With no icon picked, a new task takes the current category's icon.
		assertEquals(win.currentCategory.icon, task.icon);
		View row=row(win, "Buy milk");
		assertEquals("two litres", text(row, R.id.lblDescription));
		assertEquals(R.drawable.indicator_p_high, image(row, R.id.imgPriority));
		assertEquals(before+1, win.taskList.getCount());

		// Discard also finishes the editor, but nothing may be stored and the list count must not
		// change.
		edit=addTask(win, this, "Never mind");
		close(win, edit, R.id.btnDiscard);
		assertNull(stored(win, "Never mind"));
		assertEquals(before+1, win.taskList.getCount());
	}

	@Test
	public void editByTapAndByContextMenu()
	{
		MainWin win=start("ct", "4"); // tap action: edit
		TaskItem first=win.currentCategory.tasks.get(0);
		row(win, first.title).performClick();
		EditTaskWin edit=open(win, EditTaskWin.class);
		EditText name=(EditText)edit.findViewById(R.id.sleTaskNameET);
		assertEquals(first.title, name.getText().toString());
		assertEquals(first.notes, ((EditText)edit.findViewById(R.id.sleTaskDescription)).getText().toString());
		name.setText("Renamed");
		// This button stores priority 5, as checked below.
		edit.findViewById(R.id.btnPriMediumH).performClick();
		close(win, edit, R.id.btnSave);
		assertNotNull(row(win, "Renamed"));
		assertEquals(5, stored(win, "Renamed").priority);
		// The id is unchanged, so the edit updated the task rather than adding one.
		assertEquals(first.id, stored(win, "Renamed").id);

		row(win, "Renamed").performLongClick();
		// Context item 4 after a long press opens the same editor that the tap opened.
		win.onContextItemSelected(new RoboMenuItem(4));
		edit=open(win, EditTaskWin.class);
		((EditText)edit.findViewById(R.id.sleTaskNameET)).setText("Renamed twice");
		close(win, edit, R.id.btnSave);
		// The old title is gone from storage, which also shows the task was updated in place.
		assertNull(stored(win, "Renamed"));
		assertEquals(first.id, stored(win, "Renamed twice").id);
		assertNotNull(row(win, "Renamed twice"));
	}

	@Test
	public void dueDateTimeAndReminder()
	{
		MainWin win=start();
		EditTaskWin edit=addTask(win, this, "Dentist");
		edit.findViewById(R.id.btnDueDate).performClick();
		SelectDateWin date=open(edit, SelectDateWin.class);
		// Three days ahead at 10:30; the date dialog sets only the day and the time dialog sets
		// the hour and minute.
		Calendar due=Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, 3);
		due.set(Calendar.HOUR_OF_DAY, 10);
		due.set(Calendar.MINUTE, 30);
		due.set(Calendar.SECOND, 0);
		due.set(Calendar.MILLISECOND, 0);
		date.findViewById(R.id.btnSetDate).performClick();
		DatePickerDialog dp=(DatePickerDialog)ShadowDialog.getLatestDialog();
		dp.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		CheckBox box=(CheckBox)date.findViewById(R.id.cbNotification);
		assertEquals(View.INVISIBLE, box.getVisibility()); // date only: no reminder
		date.findViewById(R.id.btnSetTime).performClick();
		TimePickerDialog tp=(TimePickerDialog)ShadowDialog.getLatestDialog();
		tp.updateTime(10, 30);
		tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setChecked(true);
		// Clearing the time hides the reminder box and also unchecks it, so a reminder cannot stay
		// on a due date with no time.
		date.findViewById(R.id.btnClearTime).performClick();
		assertEquals(View.INVISIBLE, box.getVisibility());
		assertFalse(box.isChecked());
		// The time dialog is accepted without changes; the saved due time is still checked as
		// 10:30 below, so the dialog must reopen on the time chosen earlier.
		date.findViewById(R.id.btnSetTime).performClick();
		((TimePickerDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		box.setChecked(true);
		close(edit, date, R.id.btnOk);

		// The editor's due button shows the same text that the list row shows, both made by
		// formatDate.
		assertEquals(edit.settings.formatDate(due.getTimeInMillis(), false), ((TextView)edit.findViewById(R.id.btnDueDate)).getText().toString());
		ImageButton reminder=(ImageButton)edit.findViewById(R.id.btnReminder);
		assertEquals(View.VISIBLE, reminder.getVisibility());
		// The checked box turns the reminder on; one click turns it off, so the task is saved with
		// no reminder.
		assertEquals(255, reminder.getImageAlpha());
		reminder.performClick();
		assertEquals(64, reminder.getImageAlpha());
		close(win, edit, R.id.btnSave);
		TaskItem task=stored(win, "Dentist");
		assertEquals(due.getTimeInMillis(), task.getDueMillis());
		assertNull(task.reminderDate);
		View row=row(win, "Dentist");
		assertEquals(win.settings.formatDate(due.getTimeInMillis(), false), text(row, R.id.lblDueDate));
		// With no reminder, the row's alarm icon is hidden.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.imgNotification).getVisibility());

		row.performLongClick();
		win.onContextItemSelected(new RoboMenuItem(4));
		edit=open(win, EditTaskWin.class);
		reminder=(ImageButton)edit.findViewById(R.id.btnReminder);
		assertEquals(64, reminder.getImageAlpha());
		// Turning the reminder back on without a picker sets it to the due time itself.
		reminder.performClick();
		close(win, edit, R.id.btnSave);
		assertEquals(due.getTimeInMillis(), stored(win, "Dentist").getReminderMillis());
		row=row(win, "Dentist");
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgNotification).getVisibility());
		assertEquals(R.drawable.ico_alarm, image(row, R.id.imgNotification));
	}

	@Test
	public void repeatRuleChosenStoredAndDescribed()
	{
		MainWin win=start("td", "true"); // new tasks are due today
		EditTaskWin edit=addTask(win, this, "Gym");
		ImageButton repeat=(ImageButton)edit.findViewById(R.id.btnRepeat);
		assertEquals(View.VISIBLE, repeat.getVisibility());
		repeat.performClick();
		SelectRepeatWin rw=open(edit, SelectRepeatWin.class);
		((Spinner)rw.findViewById(R.id.cbxRepeatType)).setSelection(1);
		((Spinner)rw.findViewById(R.id.cbxRepeatUnit)).setSelection(0);
		// Idling lets the spinner selection handlers run before the layouts' visibility is read.
		idle();
		assertEquals(View.VISIBLE, rw.findViewById(R.id.layDaySelect).getVisibility());
		assertEquals(View.GONE, rw.findViewById(R.id.layCountSelect).getVisibility());
		for(int id : new int[] {R.id.cbMon, R.id.cbWed, R.id.cbFri})
			((CheckBox)rw.findViewById(id)).setChecked(true);
		// The window title describes the rule as it is built, before OK is pressed.
		assertEquals("Repeats every Mon, Wed and Fri.", rw.getTitle().toString());
		close(edit, rw, R.id.btnOk);
		assertEquals(255, repeat.getImageAlpha());
		close(win, edit, R.id.btnSave);
		// The rule is stored in its compact string form, and the row describes it again without
		// the leading Repeats.
		assertEquals("ED135", stored(win, "Gym").repeatRule);
		assertEquals("Every Mon, Wed and Fri.", text(row(win, "Gym"), R.id.lblRepeatDescr));

		// The repeat button drops a rule; pressed again it opens the picker on the dropped rule.
		row(win, "Gym").performLongClick();
		win.onContextItemSelected(new RoboMenuItem(4));
		edit=open(win, EditTaskWin.class);
		repeat=(ImageButton)edit.findViewById(R.id.btnRepeat);
		// The first click drops the rule and dims the button; the second opens the picker, which
		// still shows the dropped Wed choice.
		repeat.performClick();
		assertEquals(64, repeat.getImageAlpha());
		repeat.performClick();
		rw=open(edit, SelectRepeatWin.class);
		idle();
		assertTrue(((CheckBox)rw.findViewById(R.id.cbWed)).isChecked());
		((Spinner)rw.findViewById(R.id.cbxRepeatType)).setSelection(0);
		((Spinner)rw.findViewById(R.id.cbxRepeatUnit)).setSelection(1);
		idle();
		assertEquals(View.VISIBLE, rw.findViewById(R.id.layCountSelect).getVisibility());
		// Two plus clicks and one minus click must leave a count of 2, as the title shows.
		rw.findViewById(R.id.btnPlus).performClick();
		rw.findViewById(R.id.btnPlus).performClick();
		rw.findViewById(R.id.btnMinus).performClick();
		assertEquals("Repeats 2 weeks after completion.", rw.getTitle().toString());
		close(edit, rw, R.id.btnOk);
		close(win, edit, R.id.btnSave);
		assertEquals("AW2", stored(win, "Gym").repeatRule);
		assertEquals("2 weeks after completion.", text(row(win, "Gym"), R.id.lblRepeatDescr));
	}

	@Test
	public void iconChosenInGridShowsInTaskAndCategory()
	{
		MainWin win=start();
		EditTaskWin edit=addTask(win, this, "Paint fence");
		edit.findViewById(R.id.btnIcon).performClick();
		SelectIconWin icons=open(edit, SelectIconWin.class);
		GridView grid=(GridView)icons.findViewById(R.id.grdIcons);
		assertEquals(165, grid.getAdapter().getCount());
		// Cancelling keeps the editor's icon at the category icon it started with.
		close(edit, icons, R.id.btnDiscard); // cancelled: icon stays
		assertEquals(SelectIconWin.getIconResource(win.currentCategory.icon), image(edit.getWindow().getDecorView(), R.id.btnIcon));
		edit.findViewById(R.id.btnIcon).performClick();
		icons=open(edit, SelectIconWin.class);
		grid=(GridView)icons.findViewById(R.id.grdIcons);
		// A grid tap alone chooses the icon, so the result is handed back directly with the intent
		// that open recorded, instead of through close.
		grid.performItemClick(grid.getChildAt(7), 7, 7);
		shadowOf(edit).receiveResult(requests.get(icons), shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
		assertEquals(R.drawable.task_icon_007, image(edit.getWindow().getDecorView(), R.id.btnIcon));
		close(win, edit, R.id.btnSave);
		// Position 7 stores icon number 7 and draws task_icon_007 in the row's status image.
		assertEquals(7, stored(win, "Paint fence").icon);
		assertEquals(R.drawable.task_icon_007, image(row(win, "Paint fence"), R.id.imgTaskStatus));

		win.onOptionsItemSelected(new RoboMenuItem(7)); // Add category
		EditCategoryWin cat=open(win, EditCategoryWin.class);
		cat.findViewById(R.id.btnIcon).performClick();
		icons=open(cat, SelectIconWin.class);
		grid=(GridView)icons.findViewById(R.id.grdIcons);
		// The category editor uses the same picker; position 12 puts task_icon_012 on its button.
		grid.performItemClick(grid.getChildAt(12), 12, 12);
		shadowOf(cat).receiveResult(requests.get(icons), shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
		assertEquals(R.drawable.task_icon_012, image(cat.getWindow().getDecorView(), R.id.btnIcon));
	}

	@Test
	public void completeReopenAndRepeatingTaskConfirm()
	{
		MainWin win=start();
		String title=win.currentCategory.tasks.get(0).title;
		row(win, title).performLongClick();
		// Context item 5 toggles completion: the first pick completes the task and strikes through
		// the title, the second reopens it.
		win.onContextItemSelected(new RoboMenuItem(5));
		assertTrue(stored(win, title).completed);
		TextView name=(TextView)row(win, title).findViewById(R.id.lblTaskName);
		assertTrue((name.getPaintFlags()&Paint.STRIKE_THRU_TEXT_FLAG)!=0);
		row(win, title).performLongClick();
		win.onContextItemSelected(new RoboMenuItem(5));
		assertFalse(stored(win, title).completed);

		Calendar day=Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		TaskItem t=new TaskItem();
		t.title="Water plants";
		t.notes="";
		t.categoryId=win.currentCategory.id;
		// Due five days before today's midnight and given a repeat rule, so completing it must ask
		// through CompleteConfirmWin.
		day.add(Calendar.DAY_OF_MONTH, -5);
		t.setDueDate(day.getTimeInMillis());
		t.repeatRule="AD2";
		TaskStore.saveTask(win, t, null);
		// The reload makes MainWin show the task that was saved straight to the store.
		win.reloadTabs(false);

		row(win, "Water plants").performLongClick();
		win.onContextItemSelected(new RoboMenuItem(5));
		CompleteConfirmWin confirm=open(win, CompleteConfirmWin.class);
		close(win, confirm, R.id.btnOk); // default: next due date, 2 days after completion
		// Five days back plus seven is two days after today, the date the default choice must set;
		// the task stays open.
		day.add(Calendar.DAY_OF_MONTH, 7);
		t=stored(win, "Water plants");
		assertFalse(t.completed);
		assertEquals(day.getTimeInMillis(), t.getDueMillis());
		assertEquals(win.settings.formatDate(day.getTimeInMillis(), false), text(row(win, "Water plants"), R.id.lblDueDate));

		row(win, "Water plants").performLongClick();
		win.onContextItemSelected(new RoboMenuItem(5));
		confirm=open(win, CompleteConfirmWin.class);
		((android.widget.RadioButton)confirm.findViewById(R.id.rbCompleteTask)).setChecked(true);
		// Choosing to complete instead marks the task done and leaves its due date as it was.
		close(win, confirm, R.id.btnOk);
		assertTrue(stored(win, "Water plants").completed);
		assertEquals(day.getTimeInMillis(), stored(win, "Water plants").getDueMillis());
	}
}
