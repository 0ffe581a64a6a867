package no.prisarix.tasklist;

import static no.prisarix.tasklist.TaskListJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules beneath the overview and manual order: sort orders, overview date windows, manual sort numbers. */
@RunWith(RobolectricTestRunner.class)
public class TaskOrderRulesTest
{
	static final long DAY=86400000L;

	static TaskItem item(TaskList l, String title, int prio, long due, long created, int sortNo)
	{
		TaskItem t=new TaskItem();
		t.title=title;
		t.priority=(byte)prio;
		t.setDueDate(due);
		t.setCreatedDate(created);
		t.sortIndex=sortNo;
		l.tasks.add(t);
		return t;
	}

	static String order(TaskList l, int sortOrder, int dayBoundary)
	{
		TaskStore.sortTasks(l, (byte)sortOrder, (byte)dayBoundary);
		return l.tasks.toString().replace("[", "").replace("]", "").replace(", ", ",");
	}

	@Test
	public void comparatorOrdersEachSortOrder()
	{
		long d0=today();
		TaskList l=new TaskList();
		item(l, "Apply", 8, d0-DAY, 500, 500).completed=true;
		item(l, "Mow", 2, d0+11*3600000L, 1000, 2000);
		item(l, "Buy", 5, 0, 2000, 1000);
		item(l, "call", 5, d0+12*3600000L, 3000, 3000);
		item(l, "buy", 2, 0, 4000, 2000);

		// Undated tasks count as due at the end of today (1) or of yesterday (0)
		assertEquals("call,Buy,Mow,buy,Apply", order(l, 0, 1));
		assertEquals("Buy,call,buy,Mow,Apply", order(l, 0, 0));
		assertEquals("Mow,call,Buy,buy,Apply", order(l, 1, 1));
		assertEquals("Mow,Buy,call,buy,Apply", order(l, 2, 1));
		assertEquals("Buy,buy,call,Mow,Apply", order(l, 3, 1));
		assertEquals("Buy,Mow,buy,call,Apply", order(l, 4, 1));
	}

	@Test
	public void overviewWindowsIncludeStartExcludeEnd()
	{
		long d0=today();
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(d0);
		int days=(cal.get(Calendar.DAY_OF_WEEK)-cal.getFirstDayOfWeek()+7)%7;
		long w0=d0-days*DAY;
		long[][] windows={{d0, d0+DAY}, {d0+DAY, d0+2*DAY}, {w0, w0+7*DAY}, {w0+7*DAY, w0+14*DAY}, {1, System.currentTimeMillis()}};
		TaskList c=cat("Work", 0);
		for(int f=0; f<4; f++)
			for(long due: new long[]{windows[f][0]-1, windows[f][0], windows[f][1]-1, windows[f][1]})
				task(c, String.valueOf(due), 1000, 2, due, false);
		task(c, "0", 1000, 2, 0, false);
		task(c, "done", 1000, 2, d0+1000, true);
		task(c, "p8", 1000, 8, 0, false);
		task(c, "p5", 1000, 5, 0, false);
		task(c, "p3", 1000, 3, 0, false);
		MainWin w=start();
		menu(w, 12);
		Spinner filter=(Spinner)w.findViewById(R.id.spnViewOptions);

		for(int f=0; f<9; f++)
		{
			filter.setSelection(f);
			idle();
			TreeSet<String> want=new TreeSet<String>();
			for(TaskItem t: w.store.categories.get(0).tasks)
			{
				long due=t.getDueMillis();
				if(!t.completed&&(f<5?(due>=windows[f][0])&&(due<windows[f][1]):f==8||(f==5?t.priority==8:f==6?t.priority==5||t.priority==3:t.priority==2)))
					want.add(t.title);
			}
			assertEquals("filter "+f, want.toString(), new TreeSet<String>(java.util.Arrays.asList(titles(w.taskList).split(","))).toString());
		}
	}

	static int addAt(MainWin w, String title, int item)
	{
		context(w, title, R.string.mnuAddTaskBA, item);
		return shadowOf(w).getNextStartedActivity().getIntExtra("So", -1);
	}

	@Test
	public void manualNumbersRenumberAndGoBetweenNeighbours()
	{
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("so", "4").commit();
		TaskList c=cat("Work", 0);
		task(c, "A", 10, 2, 0, false);
		task(c, "B", 20, 2, 0, false);
		task(c, "Done", 5, 2, 0, true);
		task(c, "C", 30, 2, 0, false);
		MainWin w=start();

		// Off the 1000 grid: renumbered and stored on load; completed tasks keep theirs
		TaskList l=new TaskList();
		l.id=c.id;
		TaskStore.loadTasks(app(), l, false);
		String numbers="";
		for(TaskItem t: l.tasks)
			numbers+=t.title+t.sortIndex+" ";
		assertEquals("A1000 B2000 Done5 C3000 ", numbers);

		assertEquals(0, addAt(w, "A", R.string.mnuAddTaskBefore));
		assertEquals(1500, addAt(w, "A", R.string.mnuAddTaskAfter));
		assertEquals(1500, addAt(w, "B", R.string.mnuAddTaskBefore));
		assertEquals(2500, addAt(w, "B", R.string.mnuAddTaskAfter));
		assertEquals(4000, addAt(w, "C", R.string.mnuAddTaskAfter));
	}
}
