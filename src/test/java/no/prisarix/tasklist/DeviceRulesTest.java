/*
 * Robolectric tests for the rules behind alarm choice, remind-later delays, widget rows and
 * counts, notification settings per priority, ad placement, edit-window saving and key handling.
 * Each test stores tasks or preferences, triggers the component and reads the effect back through
 * shadows or TaskStore. They reuse DeviceJobsTest's static helpers (task, nextAlarm, alarmIntent,
 * notifications, prefs, key). Where they pass category id 1 directly, no MainWin is needed.
 */
package no.prisarix.tasklist;

import static no.prisarix.tasklist.DeviceJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest
{
	final Context ctx=RuntimeEnvironment.getApplication();
	/**
	 * Taken once per test instance, and JUnit creates one instance per test method, so fixed
	 * offsets from it give exact expected times.
	 */
	final long now=System.currentTimeMillis();

	/**
	 * Reschedules, then compares the trigger time and the id list. The ids are joined in argument
	 * order, each followed by a space, so the arguments must follow the order the scheduler
	 * writes; no tasks gives "".
	 */
	void assertAlarm(long time, TaskItem... tasks)
	{
		TaskStore.scheduleNextAlarm(ctx);
		String ids="";
		for(TaskItem t: tasks)
			ids+=t.id+" ";
		assertEquals(time, nextAlarm().triggerAtTime);
		assertEquals(ids, alarmIntent().getStringExtra("i_ti"));
	}

	@Test
	public void nextAlarmIsEarliestFutureReminderOrRepeatDueWithAllItsTasks()
	{
		TaskStore.scheduleNextAlarm(ctx);
		// With no tasks stored, nothing is scheduled.
		assertNull(nextAlarm());
		task(1, "Past reminder", 2, 0, now-60000, null);
		TaskItem done=task(1, "Done", 2, 0, now+3600000L, null);
		// task() has already saved it open, so it is saved again as completed; a completed task's
		// future reminder, like a past reminder, schedules nothing.
		done.completed=true;
		TaskStore.saveTask(ctx, done, null);
		TaskStore.scheduleNextAlarm(ctx);
		assertNull(nextAlarm());

		TaskItem x=task(1, "X", 2, 0, now+7200000L, null);
		TaskItem y=task(1, "Y", 2, 0, now+7200000L, null);
		// An "A" rule, described as after completion in RepeatRuleTest, does not schedule its due
		// time, though it falls earlier than X and Y.
		task(1, "Every week, not at due", 2, now+600000L, 0, "AW1");
		assertAlarm(now+7200000L, x, y);

		// A repeating due time equal to a reminder time takes both, but not the completed task there
		TaskItem r=task(1, "R", 2, now+3600000L, 0, "ED135");
		TaskItem w=task(1, "W", 2, 0, now+3600000L, null);
		assertAlarm(now+3600000L, r, w);

		// A repeating due time in the past is still scheduled and wins over the future reminders,
		// while the past plain reminder above was dropped.
		TaskItem s=task(1, "S", 2, now-1800000L, 0, "ED0123456");
		assertAlarm(now-1800000L, s);
	}

	long remindAfter(NotificationWin win, int option)
	{
		// Calls the static remindLater with a spinner position, then reads back what it stored.
		NotificationWin.remindLater(win, option);
		return TaskStore.readTask(ctx, win.task.id).getReminderMillis();
	}

	@Test
	public void remindLaterDelaysPerOption()
	{
		long[] minutes={5, 10, 15, 30, 60, 120, 1440};
		TaskItem once=task(1, "Once", 2, now+7200000L, now-1000, null);
		TaskItem weekly=task(1, "Weekly", 2, now+7200000L, now-1000, "EW1");
		NotificationWin onceWin=Robolectric.buildActivity(NotificationWin.class, new Intent().putExtra("i_ti", once.id)).setup().get();
		NotificationWin weeklyWin=Robolectric.buildActivity(NotificationWin.class, new Intent().putExtra("i_ti", weekly.id)).setup().get();
		// The one-off task's spinner has one entry more than the weekly task's, so the same delay
		// sits at position i+2 for one and i+1 for the other.
		assertEquals(9, onceWin.remindSpinner.getCount());
		assertEquals(8, weeklyWin.remindSpinner.getCount());
		for(int i=0; i<minutes.length; i++)
		{
			// Taken before the call, so a result cut down to the minute can be up to a minute
			// short of before, hence the bound before-60000.
			long before=System.currentTimeMillis()+minutes[i]*60000L;
			long[] got={remindAfter(onceWin, i+2), remindAfter(weeklyWin, i+1)};
			for(long r: got)
				assertTrue(r%60000==0 && r>before-60000 && r<=System.currentTimeMillis()+minutes[i]*60000L);
		}
		// Position 0 for the repeating task puts the reminder back on its due time; for the
		// one-off task it stores 0.
		assertEquals(now+7200000L, remindAfter(weeklyWin, 0));
		assertEquals(0, remindAfter(onceWin, 0));
		assertFalse(TaskStore.readTask(ctx, once.id).completed);
		// Position 1 of the one-off spinner completes the task.
		remindAfter(onceWin, 1);
		assertTrue(TaskStore.readTask(ctx, once.id).completed);
	}

	TaskList category(String name, boolean inWidget)
	{
		TaskList c=new TaskList();
		c.name=name;
		c.showInWidget=inWidget;
		// The tests rely on saveCategory filling in c.id, which task() then uses.
		TaskStore.saveCategory(ctx, c, null);
		return c;
	}

	/** Asserts the shown rows (captions, in order, with their line count) and the hidden ones. */
	void assertRows(View v, int lines, String... captions)
	{
		int[] rows={R.id.layRow1, R.id.layRow2, R.id.layRow3, R.id.layRow4, R.id.layRow5, R.id.layRow6, R.id.layRow7};
		for(int i=0; i<7; i++)
		{
			View row=v.findViewById(rows[i]);
			assertEquals(i<captions.length? View.VISIBLE: View.GONE, row.getVisibility());
			// A row's caption is its second child; every shown caption must have the same line
			// limit.
			TextView caption=(TextView)((android.view.ViewGroup)row).getChildAt(1);
			if(i<captions.length)
			{
				assertEquals(captions[i], caption.getText().toString());
				assertEquals(lines, caption.getMaxLines());
			}
		}
	}

	/** A widget placed now: the shadow runs the provider's onUpdate for it. */
	View widget(Class<? extends android.appwidget.AppWidgetProvider> size, int layout)
	{
		ShadowAppWidgetManager widgets=shadowOf(AppWidgetManager.getInstance(ctx));
		// Every call creates a new widget id, so the view reflects storage at that moment.
		return widgets.getViewFor(widgets.createWidget(size, layout));
	}

	String count(View v)
	{
		return ((TextView)v.findViewById(R.id.lblTaskCount)).getText().toString();
	}

	@Test
	public void widgetRowsCountsAndCaptionsBySize()
	{
		TaskList shown=category("Shown", true);
		TaskList hidden=category("Hidden", false);
		View v=widget(TaskWidget_3_2.class, R.layout.task_widget_lt);
		// With no tasks, the count is 0 and a single row shows the "no tasks found" text.
		assertEquals("0", count(v));
		assertRows(v, 1, ctx.getString(R.string.txtNoTasksFound));

		task(shown.id, "Low", 2, 0, 0, null);
		task(shown.id, "High", 8, 0, 0, null);
		// Neither the task in the hidden category nor the completed one is counted, so only two
		// rows show, sorted by priority with 8 before 2.
		task(hidden.id, "Not in widget", 8, 0, 0, null);
		TaskItem done=task(shown.id, "Done", 8, 0, 0, null);
		done.completed=true;
		TaskStore.saveTask(ctx, done, null);
		v=widget(TaskWidget_3_2.class, R.layout.task_widget_lt);
		assertEquals("2", count(v));
		assertRows(v, 3, "High", "Low");
		v=widget(TaskWidget_4_1.class, R.layout.task_widget_lt);
		assertRows(v, 2, "High", "Low");
		// The 4_1 provider shows captions on two lines and hides the caption row.
		assertEquals(View.GONE, v.findViewById(R.id.layCaptionRow).getVisibility());

		for(int i=1; i<=5; i++)
			task(shown.id, "Mid "+i, 5, 0, 0, null);
		// With "wt" set to "0" and the other layout, captions drop to one line.
		DeviceJobsTest.prefs("wt", "0");
		v=widget(TaskWidget_2_2.class, R.layout.task_widget);
		assertEquals("7", count(v));
		// Seven open tasks, ordered 8, then five at 5, then 2; six rows fit, so Low is left out,
		// and 4_1 shows three.
		assertRows(v, 1, "High", "Mid 1", "Mid 2", "Mid 3", "Mid 4", "Mid 5");
		assertRows(widget(TaskWidget_4_1.class, R.layout.task_widget), 1, "High", "Mid 1", "Mid 2");
	}

	@Test
	public void notificationSoundLightAndVibrationByPriority()
	{
		// As MainWin copies them from the settings: low vibrates, medium repeats with its own sound
		ctx.getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE).edit().putString("nc", "4")
				.putInt("n1", 1).putInt("n2", 2).putString("z2", "content://media/bell").commit();
		TaskItem low=task(1, "Low", 2, 0, now-1000, null);
		TaskItem mid=task(1, "Mid", 5, 0, now-1000, null);
		// One alarm naming two ids posts two notifications; their order is not relied on, so each
		// is picked by its ticker text.
		new AlarmBroadcast().onReceive(ctx, new Intent().putExtra("i_ti", low.id+" "+mid.id+" "));
		java.util.ArrayList<Notification> all=notifications();
		Notification l=all.get(0).tickerText.equals("Low")? all.get(0): all.get(1);
		Notification m=all.get(0)==l? all.get(1): all.get(0);
		assertEquals(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE, l.defaults);
		assertEquals(0, l.flags&Notification.FLAG_INSISTENT);
		assertEquals(0, m.defaults);
		assertTrue((m.flags&Notification.FLAG_INSISTENT)!=0);
		// The medium task gets the stored sound URI and the light colour tied to "nc" set to "4",
		// with no default sound or vibration.
		assertEquals("content://media/bell", m.sound.toString());
		assertEquals(0xffffff00, m.ledARGB);
	}

	@Test
	public void adsHiddenForTwelveHoursThenTopBySetting()
	{
		android.content.SharedPreferences prefs=ctx.getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE);
		// The first-start time is only an hour back, so neither ad view is shown.
		prefs.edit().putLong("FSt", now-3600000L).commit();
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		assertEquals(View.GONE, win.findViewById(R.id.adAdTop).getVisibility());
		assertEquals(View.GONE, win.findViewById(R.id.adAdBottom).getVisibility());

		prefs.edit().putLong("FSt", now-13*3600000L).commit();
		// Thirteen hours after first start, with "dp" on, the ad moves to the top.
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("dp", true).commit();
		win=Robolectric.buildActivity(MainWin.class).setup().get();
		assertEquals(View.VISIBLE, win.findViewById(R.id.adAdTop).getVisibility());
		assertEquals(View.GONE, win.findViewById(R.id.adAdBottom).getVisibility());
	}

	@Test
	public void leavingEditWindowSavesNothingWithoutSettingNameOrAfterDiscard()
	{
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("ss", true).commit();
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		int before=win.currentCategory.tasks.size();
		// Three passes: with "es" off; with "es" on but an empty name; with "es" on and a name but
		// Discard pressed. Each window is destroyed without back, and none of them may add a task.
		for(int i=0; i<3; i++)
		{
			if(i==1)
				android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("es", true).commit();
			win.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(2));
			org.robolectric.android.controller.ActivityController<EditTaskWin> edit=Robolectric.buildActivity(
					EditTaskWin.class, shadowOf(win).getNextStartedActivityForResult().intent).setup();
			// no recognizer: no speech buttons even with the setting on
			assertEquals(View.GONE, edit.get().findViewById(R.id.btnSpeakName).getVisibility());
			((TextView)edit.get().findViewById(R.id.sleTaskNameET)).setText(i==1? "": "Not kept");
			if(i==2)
				edit.get().findViewById(R.id.btnDiscard).performClick();
			edit.pause().stop().destroy();
		}
		// Reloading from storage proves that nothing was written, not just that nothing was shown.
		TaskStore.loadTasks(ctx, win.currentCategory, false);
		assertEquals(before, win.currentCategory.tasks.size());
	}

	@Test
	public void tabKeysWrapAndKeysWithoutActionFallThrough()
	{
		DeviceJobsTest.prefs("cu", "11", "cw", "0", "cs", "8");
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		key(win, KeyEvent.KEYCODE_VOLUME_UP);
		key(win, KeyEvent.KEYCODE_VOLUME_UP);
		// Two volume-up presses from the first of the two default tabs wrap around to it.
		assertEquals(0, win.tabControl.selectedIndex);
		// With no "cd" preference written, onKeyDown returns false, leaving the key to the system.
		assertFalse(win.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		key(win, KeyEvent.KEYCODE_SEARCH);
		// In viewMode 2, tab keys do not change the tab.
		key(win, KeyEvent.KEYCODE_VOLUME_UP); // no tab change in the overview
		assertEquals(0, win.tabControl.selectedIndex);
		assertEquals(2, win.viewMode);
	}
}
