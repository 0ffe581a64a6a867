/*
 * Robolectric tests drive the app's activities, broadcast receivers and home-screen widget from
 * end to end through shadowed Android services. The static helpers store tasks through TaskStore,
 * read the next scheduled alarm and its saved intent from the AlarmManager shadow, collect posted
 * notifications and write default shared preferences, and DeviceRulesTest imports them statically.
 * Every test builds a MainWin, and most then pass an intent captured from one component to the
 * next: a widget row click, an alarm, a notification or a menu item. This way the assertions
 * follow the same route a user action takes through the app.
 */
package no.prisarix.tasklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest
{
	/**
	 * The same application object that app() returns; the instance field serves the tests, and
	 * app() serves the static helpers, which cannot see it.
	 */
	final Context ctx=RuntimeEnvironment.getApplication();

	/**
	 * Static so that the helpers below, and DeviceRulesTest through its static import, can reach
	 * the application without a test instance.
	 */
	static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Stores a task as the edit window would hand it over (test data). */
	static TaskItem task(long category, String title, int priority, long due, long alarm, String repeat)
	{
		// Callers pass 0 for due or alarm where the test wants neither. The due date goes through
		// setDueDate and the reminder through TaskItem.toDate. The tests read t.id right after
		// this returns, so they rely on saveTask filling in the id.
		TaskItem t=new TaskItem();
		t.categoryId=category; t.title=title; t.notes=""; t.priority=(byte)priority; t.repeatRule=repeat;
		t.setDueDate(due); t.reminderDate=TaskItem.toDate(alarm);
		TaskStore.saveTask(app(), t, null);
		return t;
	}

	/**
	 * Peeks rather than pops, so repeated calls see the same alarm until a new schedule replaces
	 * it; it returns null when nothing is scheduled, which DeviceRulesTest asserts.
	 */
	static ScheduledAlarm nextAlarm()
	{
		return shadowOf((AlarmManager)app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	static Intent alarmIntent()
	{
		// Reads the intent wrapped in the next alarm's PendingIntent; with no alarm scheduled,
		// nextAlarm() is null and this throws.
		return shadowOf(nextAlarm().operation).getSavedIntent();
	}

	static ArrayList<Notification> notifications()
	{
		// Copied into an ArrayList so that tests can index the notifications with get(i).
		return new ArrayList<Notification>(shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
	}

	/**
	 * Takes alternating key and value arguments, so ("n3", "3") writes one string entry; an odd
	 * count throws at kv[i+1]. commit() writes synchronously, so an activity built right after
	 * reads the values.
	 */
	static void prefs(String... kv)
	{
		android.content.SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(app()).edit();
		for(int i=0; i<kv.length; i+=2)
			e.putString(kv[i], kv[i+1]);
		e.commit();
	}

	static EditTaskWin addTaskWin(MainWin win)
	{
		// Menu item 2 makes MainWin start an activity for result; the edit window is then built
		// from that captured intent, so it gets whatever extras MainWin put there.
		win.onOptionsItemSelected(new RoboMenuItem(2));
		return Robolectric.buildActivity(EditTaskWin.class, shadowOf(win).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void widgetShowsOpenTasksAndRowOpensMainWinAtTask()
	{
		MainWin first=Robolectric.buildActivity(MainWin.class).setup().get();
		// Category index 1 is the second default category; priority 8 sorts the task above the
		// demo tasks, into the first widget row.
		TaskItem t=task(first.store.categories.get(1).id, "Call the bank", 8, 0, 0, null);
		ShadowAppWidgetManager widgets=shadowOf(AppWidgetManager.getInstance(ctx));
		View view=widgets.getViewFor(widgets.createWidget(TaskWidget_3_2.class, R.layout.task_widget_lt));

		// Seven open tasks are counted while rows one to six are visible and row seven is gone, so
		// the count covers more tasks than the rows show.
		assertEquals("7", ((TextView)view.findViewById(R.id.lblTaskCount)).getText().toString());
		assertEquals("Call the bank", ((TextView)view.findViewById(R.id.lblWidgetCaption1)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.layRow6).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.layRow7).getVisibility());

		view.findViewById(R.id.layRow1).performClick();
		// The widget row starts its activity through the application, not an activity, so the
		// started intent is read from the application's shadow; here "i_ti" is a long, while alarm
		// intents carry it as a string.
		Intent intent=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(t.id, intent.getLongExtra("i_ti", -1));
		MainWin win=Robolectric.buildActivity(MainWin.class, intent).setup().get();
		// Started with that intent, MainWin selects the task's category tab and lists the task
		// first.
		assertEquals(1, win.tabControl.selectedIndex);
		assertEquals("Call the bank", win.currentCategory.tasks.get(0).title);
	}

	@Test
	public void alarmMovesRepeatOnThenNotifiesByPrioritySettings() throws Exception
	{
		// Settings as SettingsWin stores them: high priority vibrates and repeats, blue light
		prefs("n3", "3", "nc", "3");
		// The round trip through the window opened by menu item 6 runs MainWin's result handling
		// after the preferences above are committed; the notification asserted at the end depends
		// on those settings.
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		win.onOptionsItemSelected(new RoboMenuItem(6));
		shadowOf(win).receiveResult(shadowOf(win).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		long now=System.currentTimeMillis();
		long cat=win.store.categories.get(1).id;
		// Dentist has a reminder 2.5 s ahead and a due time an hour ahead; Water plants has no
		// reminder, a due time an hour past and a rule listing all seven weekdays.
		TaskItem dentist=task(cat, "Dentist", 8, now+3600000L, now+2500, null);
		TaskItem plants=task(cat, "Water plants", 2, now-3600000L, 0, "ED0123456");
		// After the reboot broadcast has rescheduled, the earliest alarm is the repeating task's
		// past due time, which comes before the dentist reminder.
		new RebootBroadcast().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(now-3600000L, nextAlarm().triggerAtTime);
		// Alarm extras list the task ids, each followed by one space.
		assertEquals(plants.id+" ", alarmIntent().getStringExtra("i_ti"));

		// Firing the repeat alarm moves the due time one day on without notifying. Calendar.add on
		// DAY_OF_MONTH keeps the clock time across a daylight-saving change, where adding 86400000
		// would not.
		new AlarmBroadcast().onReceive(ctx, alarmIntent());
		java.util.Calendar next=java.util.Calendar.getInstance();
		next.setTimeInMillis(now-3600000L);
		next.add(java.util.Calendar.DAY_OF_MONTH, 1);
		assertEquals(next.getTimeInMillis(), TaskStore.readTask(ctx, plants.id).getDueMillis());
		assertTrue(notifications().isEmpty());
		// With the repeat moved, the dentist reminder is now the next alarm.
		assertEquals(now+2500, nextAlarm().triggerAtTime);
		Intent fire=alarmIntent();
		assertEquals(dentist.id+" ", fire.getStringExtra("i_ti"));

		// Waits until 50 ms past the reminder so that the receiver treats it as due; Math.max
		// keeps the argument non-negative, because Thread.sleep rejects negative values.
		Thread.sleep(Math.max(0, now+2550-System.currentTimeMillis()));
		new AlarmBroadcast().onReceive(ctx, fire);
		Notification n=notifications().get(0);
		assertEquals("Dentist", n.tickerText.toString());
		assertEquals(0xff0000ff, n.ledARGB);
		assertTrue((n.flags&Notification.FLAG_INSISTENT)!=0);
		assertEquals(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE, n.defaults);
		// The notification's content intent carries the task id as a long.
		assertEquals(dentist.id, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("i_ti", -1));
	}

	@Test
	public void reminderWindowRemindsLaterAndOpensTaskList()
	{
		MainWin first=Robolectric.buildActivity(MainWin.class).setup().get();
		long now=System.currentTimeMillis();
		// A low-priority task whose reminder passed a second ago and whose due time is two hours
		// ahead.
		TaskItem t=task(first.store.categories.get(1).id, "Dentist", 2, now+7200000L, now-1000, null);
		// A hand-built alarm intent in the same id-plus-space format that scheduled alarms carry.
		new AlarmBroadcast().onReceive(ctx, new Intent().putExtra("i_ti", t.id+" "));
		// The notification's content intent is the one that opens NotificationWin.
		Intent intent=shadowOf(notifications().get(0).contentIntent).getSavedIntent();

		NotificationWin nw=Robolectric.buildActivity(NotificationWin.class, intent).setup().get();
		assertEquals("Dentist", ((TextView)nw.findViewById(R.id.lblTaskName)).getText().toString());
		nw.remindSpinner.setSelection(3); // In 10 minutes
		nw.findViewById(R.id.btnOpenTaskList).performClick();

		long remind=TaskStore.readTask(ctx, t.id).getReminderMillis();
		// The stored reminder lies on a whole minute, later than start plus nine minutes and no
		// later than the click plus ten. This fits the target being cut down to the minute: a
		// click at 10:03:42 stores 10:13:00.
		assertTrue(remind>now+540000L && remind<=System.currentTimeMillis()+600000L && remind%60000==0);
		// Choosing a later reminder also reschedules the alarm to that time.
		assertEquals(remind, nextAlarm().triggerAtTime);
		assertTrue(nw.isFinishing());
		// Opening the task list starts MainWin with the task id as a long, and MainWin then
		// selects the task's tab.
		Intent open=shadowOf(nw).getNextStartedActivity();
		assertEquals(t.id, open.getLongExtra("i_ti", -1));
		assertEquals(1, Robolectric.buildActivity(MainWin.class, open).setup().get().tabControl.selectedIndex);
	}

	static void key(MainWin win, int code)
	{
		// Calls onKeyDown directly, skipping key dispatch; the result is ignored here, and
		// DeviceRulesTest checks it.
		win.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/**
	 * Sends DOWN, MOVE, MOVE and UP, 10 ms apart, at a fixed y. The moves sit at a quarter and
	 * three quarters of the way; from 250 to 10, x runs 250, 190, 70, 10, because Java integer
	 * division rounds toward zero.
	 */
	static void swipe(MainWin win, int y, int fromX, int toX)
	{
		long t=SystemClock.uptimeMillis();
		int[] act={MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		int[] x={fromX, fromX+(toX-fromX)/4, fromX+(toX-fromX)*3/4, toX};
		for(int i=0; i<4; i++)
			win.taskList.dispatchTouchEvent(MotionEvent.obtain(t, t+10*i, act[i], x[i], y, 0));
	}

	@Test
	public void keysAndSwipesRunTheChosenActions()
	{
		// tap completes, d-pad and volume up go to the next tab, volume down and left swipe to the
		// previous one, right swipe to the next, search key opens the overview
		prefs("ct", "3", "cd", "11", "cu", "11", "cw", "12", "wl", "12", "wr", "11", "cs", "8");
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		// Runs queued main-thread work so that the list has laid out its rows before
		// getChildAt(0).
		shadowOf(Looper.getMainLooper()).idle();
		TaskItem first=win.currentCategory.tasks.get(0);
		// A tap on the first row completes its task, both in memory and in storage.
		win.taskList.getChildAt(0).performClick();
		assertTrue(first.completed);
		assertTrue(TaskStore.readTask(ctx, first.id).completed);

		key(win, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, win.tabControl.selectedIndex);
		key(win, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(0, win.tabControl.selectedIndex);
		key(win, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, win.tabControl.selectedIndex);
		// Lets the list lay out the newly selected tab before the swipe reaches it.
		shadowOf(Looper.getMainLooper()).idle();
		swipe(win, 100, 250, 10); // empty list: the list's own swipe
		assertEquals(0, win.tabControl.selectedIndex);
		shadowOf(Looper.getMainLooper()).idle();
		// The row's vertical centre puts this swipe on a row rather than on empty list space.
		View row=win.taskList.getChildAt(0);
		swipe(win, row.getTop()+row.getHeight()/2, 10, 250); // on a row
		assertEquals(1, win.tabControl.selectedIndex);

		key(win, KeyEvent.KEYCODE_SEARCH);
		// The search key switches to viewMode 2, and back returns to viewMode 1.
		assertEquals(2, win.viewMode);
		key(win, KeyEvent.KEYCODE_BACK);
		assertEquals(1, win.viewMode);
	}

	@Test
	public void voiceFillsNameAndDescriptionWhereRecognizerExists()
	{
		// Registering a resolver for the speech action makes the package manager report a
		// recognizer; DeviceRulesTest shows that with "ss" on and no recognizer, the buttons stay
		// hidden.
		ResolveInfo recognizer=new ResolveInfo();
		recognizer.activityInfo=new ActivityInfo();
		recognizer.activityInfo.packageName="com.example.voice";
		recognizer.activityInfo.name="com.example.voice.Recognizer";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("ss", true).commit();
		EditTaskWin edit=addTaskWin(Robolectric.buildActivity(MainWin.class).setup().get());

		int[] buttons={R.id.btnSpeakName, R.id.btnSpeakDescription};
		int[] fields={R.id.sleTaskNameET, R.id.sleTaskDescription};
		for(int i=0; i<2; i++)
		{
			assertEquals(View.VISIBLE, edit.findViewById(buttons[i]).getVisibility());
			// Each button starts the recognizer for result. The single string handed back lands in
			// its field with the first letter upper-cased, so "buy milk 0" becomes "Buy milk 0".
			edit.findViewById(buttons[i]).performClick();
			IntentForResult speech=shadowOf(edit).getNextStartedActivityForResult();
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
			ArrayList<String> said=new ArrayList<String>();
			said.add("buy milk "+i);
			shadowOf(edit).receiveResult(speech.intent, Activity.RESULT_OK,
					new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
			assertEquals("Buy milk "+i, ((TextView)edit.findViewById(fields[i])).getText().toString());
		}
	}

	@Test
	public void leavingEditWindowAutoSavesAndRefreshesMainWin()
	{
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("es", true).commit();
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		// Rows shown before the edit, so that the single added task can be checked.
		int before=win.taskList.getCount();
		win.onOptionsItemSelected(new RoboMenuItem(2));
		ActivityController<EditTaskWin> edit=Robolectric.buildActivity(EditTaskWin.class,
				shadowOf(win).getNextStartedActivityForResult().intent).setup();
		((TextView)edit.get().findViewById(R.id.sleTaskNameET)).setText("Saved on leaving");
		// Back from the icon picker, which covered the window, leaving saves the pick too.
		edit.get().findViewById(R.id.btnIcon).performClick();
		IntentForResult pick=shadowOf(edit.get()).getNextStartedActivityForResult();
		// Stopping the window before the result arrives reproduces it being covered by the picker;
		// it is then restarted and resumed, as on return.
		edit.pause().stop();
		// The icon comes back as a short extra under "i_ic".
		shadowOf(edit.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("i_ic", (short)7));
		edit.restart().resume();
		edit.get().onBackPressed();
		edit.pause().stop().destroy();
		// Lets queued main-thread work finish before MainWin's list is counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(before+1, win.taskList.getCount());
		// Reloads the category from storage into a fresh TaskList so that the check sees saved
		// data, not MainWin's copy in memory.
		TaskList stored=new TaskList();
		stored.id=win.currentCategory.id;
		TaskStore.loadTasks(ctx, stored, false);
		boolean found=false;
		for(TaskItem t: stored.tasks)
			found|="Saved on leaving".equals(t.title)&&t.icon==7;
		assertTrue(found);
	}

	@Test
	public void adShownAtBottomTwelveHoursAfterFirstStart()
	{
		// A first-start time 13 hours back under "FSt"; with "dp" unset the ad goes to the bottom,
		// and DeviceRulesTest covers the time before twelve hours and the top position.
		ctx.getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE).edit()
				.putLong("FSt", System.currentTimeMillis()-13*3600000L).commit();
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		assertEquals(View.VISIBLE, win.findViewById(R.id.adAdBottom).getVisibility());
		assertEquals(View.GONE, win.findViewById(R.id.adAdTop).getVisibility());
	}
}
