/*
 * Checks list-level work in MainWin on data seeded straight into TaskStore: deleting, moving tasks
 * between categories, expanding rows, the overview filters, search and manual ordering. Each test
 * saves categories and tasks first, then starts MainWin so it loads them. The tests drive MainWin
 * through options items, long-press context menus, dialogs and child windows whose results are
 * handed back by hand. Helpers idle the main looper after each step so posted UI work is done.
 * Expectations are read both from the list's adapter order and from TaskStore sorted on its own.
 */
package no.prisarix.tasklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Task list work, each run from MainWin the way the user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class TaskListJobsTest
{
	static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static TaskList cat(String name, int sortNo)
	{
		TaskList c=new TaskList();
		c.name=name;
		c.sortNumber=sortNo;
		// cat and task write straight to storage, so they must run before start, which loads the
		// lists.
		TaskStore.saveCategory(app(), c, null);
		return c;
	}

	static TaskItem task(TaskList c, String title, int sortNo, int prio, long due, boolean done)
	{
		TaskItem t=new TaskItem();
		t.categoryId=c.id;
		t.title=title;
		t.notes="";
		t.sortIndex=sortNo;
		t.priority=(byte)prio;
		t.setDueDate(due);
		t.completed=done;
		t.setCreatedDate(System.currentTimeMillis());
		TaskStore.saveTask(app(), t, null);
		return t;
	}

	static long today()
	{
		// Local midnight today is the base for due times: adding 12 hours gives noon today and 36
		// hours gives noon tomorrow.
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static MainWin start()
	{
		MainWin w=Robolectric.buildActivity(MainWin.class).setup().get();
		idle();
		return w;
	}

	static String titles(ListView list)
	{
		String s="";
		for(int i=0; i<list.getCount(); i++)
			s+=(i>0?",":"")+list.getItemAtPosition(i);
		return s;
	}

	/** Titles of the category as stored, in the given sort order. */
	static String stored(TaskList c, int sortOrder)
	{
		TaskList l=new TaskList();
		l.id=c.id;
		TaskStore.loadTasks(app(), l, false);
		// Sorts the freshly loaded copy in the given order so it can be compared with the list; 4
		// is the value the manual-order test writes to the so preference.
		TaskStore.sortTasks(l, (byte)sortOrder, (byte)1);
		return l.tasks.toString().replace("[", "").replace("]", "").replace(", ", ",");
	}

	static View row(MainWin w, String title)
	{
		idle();
		for(int i=0; i<w.taskList.getCount(); i++)
			if(title.equals(w.taskList.getItemAtPosition(i).toString()))
				return w.taskList.getChildAt(i-w.taskList.getFirstVisiblePosition());
		throw new AssertionError(title);
	}

	/** Long-presses the row and picks the items (a submenu item after its submenu; 0: "Move to Home"). */
	static void context(MainWin w, String title, int... items)
	{
		row(w, title).performLongClick();
		for(int item: items)
		{
			ListView menu=ShadowAlertDialog.getLatestAlertDialog().getListView();
			// A positive item is a string resource; 0 stands for the Move to Home entry built from
			// mnuMoveTo.
			String label=item>0?w.getString(item):w.getString(R.string.mnuMoveTo)+" Home";
			for(int i=0; i<menu.getCount(); i++)
				if(menu.getItemAtPosition(i).toString().equals(label))
					shadowOf(menu).performItemClick(i);
			idle();
		}
	}

	static void confirm(int message)
	{
		AlertDialog ask=ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the dialog asks something other than the expected message.
		assertEquals(app().getString(message), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void menu(MainWin w, int id)
	{
		w.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	@Test
	public void deleteTaskAndDeleteCompleted()
	{
		TaskList c=cat("Work", 0);
		task(c, "A open", 1000, 5, 0, false);
		task(c, "B done", 2000, 2, 0, true);
		task(c, "C done", 3000, 2, 0, true);
		task(c, "D open", 4000, 2, 0, false);
		MainWin w=start();
		// Open tasks are listed before completed ones.
		assertEquals("A open,D open,B done,C done", titles(w.taskList));

		context(w, "A open", R.string.mnuDeleteTask);
		// Nothing changes until the deletion is confirmed.
		assertEquals("A open,D open,B done,C done", titles(w.taskList));
		confirm(R.string.txtConfirmDeleteTask);
		assertEquals("D open,B done,C done", titles(w.taskList));

		// A completed task goes without asking
		context(w, "B done", R.string.mnuDeleteTask);
		assertEquals("D open,C done", titles(w.taskList));

		// Options item 9 removes every completed task after its own confirmation.
		menu(w, 9);
		confirm(R.string.txtConfirmDeleteCompleted);
		assertEquals("D open", titles(w.taskList));
		assertEquals("D open", stored(c, 3));
	}

	@Test
	public void moveTaskToAnotherCategory()
	{
		TaskList work=cat("Work", 0);
		TaskList home=cat("Home", 1);
		task(work, "Call", 1000, 5, 0, false);
		task(work, "Mail", 2000, 2, 0, false);
		task(home, "Shop", 1000, 2, 0, false);
		MainWin w=start();

		context(w, "Call", R.string.mnuMoveToCategory, 0);
		assertEquals("Mail", titles(w.taskList));
		// Moving writes both categories: Call leaves Work's stored list and joins Home's.
		assertEquals("Mail", stored(work, 3));
		assertEquals("Call,Shop", stored(home, 3));
		w.tabControl.selectTab(1);
		assertEquals("Call,Shop", titles(w.taskList));
	}

	static int details(MainWin w, String title)
	{
		return row(w, title).findViewById(R.id.layDetails).getVisibility();
	}

	@Test
	public void expandCollapseOneAndAll()
	{
		TaskList c=cat("Work", 0);
		task(c, "A", 1000, 5, 0, false);
		task(c, "B", 2000, 2, 0, false);
		MainWin w=start();
		assertEquals(View.GONE, details(w, "A"));

		row(w, "A").performClick(); // tap action: expand/collapse
		assertEquals(View.VISIBLE, details(w, "A"));
		assertEquals(View.GONE, details(w, "B"));
		row(w, "A").performClick();
		assertEquals(View.GONE, details(w, "A"));

		// Items 10 and 11 expand and collapse every row at once.
		menu(w, 10);
		assertEquals(View.VISIBLE, details(w, "A"));
		assertEquals(View.VISIBLE, details(w, "B"));
		menu(w, 11);
		assertEquals(View.GONE, details(w, "A"));
		assertEquals(View.GONE, details(w, "B"));
	}

	static void refreshBroadcast(MainWin w)
	{
		// The refresh broadcast must not throw away the current filter or search result.
		w.sendBroadcast(new Intent("no.prisarix.tasklist.REFRESHMAIN"));
		idle();
	}

	static void back(MainWin w)
	{
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void overviewFiltersAcrossCategories()
	{
		TaskList work=cat("Work", 0);
		TaskList home=cat("Home", 1);
		long d0=today();
		task(work, "Work today", 1000, 2, d0+12*3600000L, false);
		task(work, "Done today", 2000, 2, d0+12*3600000L, true);
		task(work, "Tomorrow", 3000, 2, d0+36*3600000L, false);
		task(home, "Home today", 1000, 2, d0+13*3600000L, false);
		task(home, "Urgent", 2000, 8, 0, false);
		MainWin w=start();
		ViewFlipper flipper=(ViewFlipper)w.findViewById(R.id.viwFlipper);
		Spinner filter=(Spinner)w.findViewById(R.id.spnViewOptions);

		// Item 12 flips to the overview, whose first filter lists open tasks due today from every
		// category and leaves out Done today.
		menu(w, 12);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("Work today,Home today", titles(w.taskList));
		filter.setSelection(1);
		idle();
		assertEquals("Tomorrow", titles(w.taskList));
		// Selection 5 shows only Urgent, the single task seeded with priority 8.
		filter.setSelection(5);
		idle();
		assertEquals("Urgent", titles(w.taskList));
		refreshBroadcast(w);
		assertEquals("Urgent", titles(w.taskList));

		// Back returns to the category list, where Work shows its open tasks before the completed
		// one.
		back(w);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("Work today,Tomorrow,Done today", titles(w.taskList));
	}

	@Test
	public void searchListsMatchesWithCaption()
	{
		TaskList work=cat("Work", 0);
		TaskList home=cat("Home", 1);
		task(work, "Buy milk", 1000, 8, 0, false);
		task(work, "Milk run", 2000, 2, 0, true);
		task(work, "Other", 3000, 2, 0, false);
		TaskItem notes=task(home, "Call mom", 1000, 5, 0, false);
		notes.notes="about MILK";
		TaskStore.saveTask(app(), notes, null);
		ActivityController<MainWin> ctl=Robolectric.buildActivity(MainWin.class).setup();
		MainWin w=ctl.get();
		idle();
		TextView caption=(TextView)w.findViewById(R.id.lblSearchResult);

		menu(w, 22);
		// The search arrives as a new ACTION_SEARCH intent on the running activity. Matching
		// ignores case and covers notes, so Call mom from Home is found through its notes.
		ctl.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk"));
		idle();
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(w.getString(R.string.txtSearchResult)+" \"milk\"", caption.getText().toString());
		assertEquals(View.GONE, w.findViewById(R.id.viwFlipper).getVisibility());
		// Results span categories and include the completed Milk run, which is listed last.
		assertEquals("Buy milk,Call mom,Milk run", titles(w.taskList));
		refreshBroadcast(w);
		assertEquals("Buy milk,Call mom,Milk run", titles(w.taskList));

		back(w);
		assertEquals(View.GONE, caption.getVisibility());
		// Back leaves the search and shows Work again.
		assertEquals("Buy milk,Other,Milk run", titles(w.taskList));
	}

	/** Starts the window MainWin asked for, runs the user's part and hands its result back. */
	static <T extends Activity> T child(MainWin w, Class<T> cls, int request)
	{
		ShadowActivity.IntentForResult next=shadowOf(w).getNextStartedActivityForResult();
		// Fails if MainWin used a different request code.
		assertEquals(request, next.requestCode);
		return Robolectric.buildActivity(cls, next.intent).setup().get();
	}

	static void result(MainWin w, Activity child)
	{
		// Uses the child's own intent as the request, then idles so MainWin's reload runs.
		shadowOf(w).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void touch(View v, int action, int y)
	{
		long t=SystemClock.uptimeMillis();
		// Touch events use x 10 and the given y in list coordinates, with no modifier keys.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	/** Drags row from onto row to in the sort window. */
	static void drag(SortWin sort, int from, int to)
	{
		idle();
		ListView list=sort.getListView();
		int y=list.getChildAt(from).getTop()+5;
		touch(list, MotionEvent.ACTION_DOWN, y);
		int half=app().getResources().getDimensionPixelSize(R.dimen.normal_height)/2;
		// Aims just past the middle of the target row. Moving down, y is the target top plus 5,
		// half a row and 1; moving up, the half rows cancel and y is the target top plus 4. For 0
		// to 2 that gives row 2's top plus half plus 6.
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(to).getTop()+5+half+(from<to?1:-1-half));
		touch(list, MotionEvent.ACTION_UP, 0);
	}

	@Test
	public void manualOrderBySortWindowAndAddAfter()
	{
		TaskList c=cat("Work", 0);
		task(c, "A", 1000, 2, 0, false);
		task(c, "B", 2000, 3, 0, false);
		task(c, "C", 3000, 5, 0, false);
		MainWin w=start();
		// The start order follows priority, highest first: C has 5, B has 3 and A has 2.
		assertEquals("C,B,A", titles(w.taskList));

		menu(w, 6);
		// The window that item 6 starts is never built. The test writes the so preference itself
		// and reports RESULT_OK, after which the list follows the sort indexes 1000, 2000 and
		// 3000.
		PreferenceManager.getDefaultSharedPreferences(w).edit().putString("so", "4").commit();
		shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		idle();
		assertEquals("A,B,C", titles(w.taskList));

		menu(w, 17);
		SortWin sort=child(w, SortWin.class, 6);
		drag(sort, 0, 2);
		// Dragging A from the top to the bottom reorders the sort window at once.
		assertEquals("B,C,A", titles(sort.getListView()));
		sort.findViewById(R.id.btnSave).performClick();
		result(w, sort);
		assertEquals("B,C,A", titles(w.taskList));
		// Save writes the new order to storage as well as to the list.
		assertEquals("B,C,A", stored(c, 4));

		menu(w, 17);
		sort=child(w, SortWin.class, 6);
		drag(sort, 2, 0);
		assertEquals("A,B,C", titles(sort.getListView()));
		// Cancel throws the reorder away, so the list and the store keep B,C,A.
		sort.findViewById(R.id.btnCancel).performClick();
		result(w, sort);
		assertEquals("B,C,A", titles(w.taskList));
		assertEquals("B,C,A", stored(c, 4));

		// Add task after B, picked from the submenu, opens the editor with request 1, and the new
		// task X is placed straight after B.
		context(w, "B", R.string.mnuAddTaskBA, R.string.mnuAddTaskAfter);
		EditTaskWin edit=child(w, EditTaskWin.class, 1);
		((TextView)edit.findViewById(R.id.sleTaskNameET)).setText("X");
		edit.findViewById(R.id.btnSave).performClick();
		result(w, edit);
		assertEquals("B,X,C,A", titles(w.taskList));
		assertEquals("B,X,C,A", stored(c, 4));
	}
}
