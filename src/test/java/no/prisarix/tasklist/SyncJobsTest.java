/*
 * Drives the task list's server sync end to end against an in-process TaskServer, with Robolectric
 * running MainWin and its child windows on the main looper. Each test starts a fresh server that
 * holds the login and two workspaces, points ProducteevApi at it, and builds MainWin. Helpers link
 * categories, open tab menus, confirm dialogs and wait for the sync threads. The assertions
 * compare the server's task list with what TaskStore reads back for the category. Sync runs off
 * the main thread and reports through a progress dialog, so tests call awaitSync after each sync
 * before checking anything.
 */
package no.prisarix.tasklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import taskservice.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest
{
	/**
	 * Fresh for each test; the sync code reaches it only through the URL written into
	 * ProducteevApi.server.
	 */
	TaskServer server;
	MainWin win;
	/**
	 * Captured when the instance is created, before setUp switches the default to UTC, so tearDown
	 * can put back the zone the run started with; the Rfc2822 test also changes the default in the
	 * middle of the test.
	 */
	TimeZone zone=TimeZone.getDefault();

	@Before
	public void setUp() throws Exception
	{
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // Rfc2822Date writes in the default zone
		// The server holds the same login name and password that link and the login screen use,
		// and the workspaces Home and Work that the tests look up by name.
		server=TaskServer.start(0, TaskServer.API_KEY, TaskServer.API_SECRET, "ann@x.no", "pw", "Home", "Work");
		ProducteevApi.server=server.getUrl();
		// Reset before MainWin exists; several tests assert that ProducteevApi.errors is still
		// null after syncing.
		ProducteevApi.reset();
		win=Robolectric.buildActivity(MainWin.class).setup().get();
	}

	@After
	public void tearDown()
	{
		server.stop();
		TimeZone.setDefault(zone);
	}

	/** Runs the main looper until no progress dialog is showing (the sync threads post back). */
	static void awaitSync() throws InterruptedException
	{
		// Polls at most 1000 times with a 10 ms sleep, so a sync gets roughly ten seconds plus
		// looper work before the test fails. Idling first lets posted results close the progress
		// dialog. The loop ends as soon as the latest dialog is anything other than a showing
		// ProgressDialog, so an alert that follows the sync, such as the workspace pick, ends the
		// wait too.
		for(int i=0; i<1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d=ShadowDialog.getLatestDialog();
			if(!(d instanceof ProgressDialog)||!d.isShowing())
				return;
			Thread.sleep(10);
		}
		fail("sync did not end");
	}

	static void clickOk()
	{
		// Presses the positive button of whichever alert dialog opened last, then idles so the
		// work its click handler posts runs before the caller looks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses tab index and picks the menu entry with this label. */
	void tabMenu(int index, String label)
	{
		win.tabControl.tabs.get(index).container.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu=ShadowAlertDialog.getLatestAlertDialog();
		// Every entry whose label matches is clicked; if nothing matches, nothing is clicked and
		// the menu stays as it is.
		for(int i=0; i<menu.getListView().getCount(); i++)
			if(label.equals(menu.getListView().getItemAtPosition(i)))
				shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens EditCategoryWin for tab index from its long-press menu. */
	EditCategoryWin editCategory(int index)
	{
		tabMenu(index, "Edit category");
		// MainWin started the category editor for a result; building the editor from that same
		// intent lets save hand the result back as a real return would.
		Intent intent=shadowOf(win).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditCategoryWin.class, intent).setup().get();
	}

	void save(EditCategoryWin edit)
	{
		edit.findViewById(R.id.btnSave).performClick();
		// The result goes back with the editor's own intent, so MainWin receives it against the
		// request it made.
		shadowOf(win).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	/** Links category index to a workspace as stored data (the state linking leaves). */
	TaskList link(int index, String workspace, String password)
	{
		// Writes the link fields straight into the in-memory category and saves it, skipping the
		// login and workspace dialogs; only the first test goes through those dialogs.
		TaskList cat=win.store.categories.get(index);
		cat.workspaceId=server.workspaceId(workspace);
		cat.userName="ann@x.no";
		cat.password=password;
		TaskStore.saveCategory(win, cat, null);
		return cat;
	}

	/** Tab menu "Synchronize now" on tab index, OK, and wait for the sync thread. */
	void syncTab(int index) throws InterruptedException
	{
		tabMenu(index, "Synchronize now");
		clickOk();
		awaitSync();
	}

	int position(String title)
	{
		// Returns the adapter position that MainWin's menu actions take, or -1 when the title is
		// not listed.
		for(int i=0; i<win.taskList.getAdapter().getCount(); i++)
			if(((TaskItem)win.taskList.getAdapter().getItem(i)).title.equals(title))
				return i;
		return -1;
	}

	/** Opens the EditTaskWin MainWin just started and fills name and description. */
	EditTaskWin editTask(String title, String notes)
	{
		Intent started=shadowOf(win).getNextStartedActivityForResult().intent;
		EditTaskWin edit=Robolectric.buildActivity(EditTaskWin.class, started).setup().get();
		((TextView)edit.findViewById(R.id.sleTaskName)).setText(title);
		((TextView)edit.findViewById(R.id.sleTaskNameET)).setText(title);
		((TextView)edit.findViewById(R.id.sleTaskDescription)).setText(notes);
		return edit;
	}

	void save(EditTaskWin edit)
	{
		edit.findViewById(R.id.btnSave).performClick();
		shadowOf(win).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	TaskServer.Task onServer(String title)
	{
		// The list includes tasks the server marks deleted, so callers check the deleted flag
		// themselves; returns the first title match or null.
		for(TaskServer.Task t : server.tasks())
			if(t.title.equals(title))
				return t;
		return null;
	}

	/** The category's tasks as stored, by title. */
	HashMap<String, TaskItem> stored(TaskList cat)
	{
		// A new TaskList with only the id copied makes loadTasks read from storage, so the map
		// shows what was saved rather than MainWin's in-memory list. If two tasks share a title,
		// only the last one loaded is kept.
		TaskList list=new TaskList();
		list.id=cat.id;
		TaskStore.loadTasks(win, list, false);
		HashMap<String, TaskItem> map=new HashMap<String, TaskItem>();
		for(TaskItem t : list.tasks)
			map.put(t.title, t);
		return map;
	}

	@Test
	public void linkNewCategoryThroughLoginAndWorkspacePickThenStopSync() throws Exception
	{
		// Seeded in Work before linking, so the first sync must pull it down.
		server.addTask(server.workspaceId("Work"), "Call Bob");
		win.onOptionsItemSelected(new RoboMenuItem(7)); // Add category
		Intent started=shadowOf(win).getNextStartedActivityForResult().intent;
		EditCategoryWin edit=Robolectric.buildActivity(EditCategoryWin.class, started).setup().get();
		edit.nameInput.setText("Garden");
		Button sync=(Button)edit.findViewById(R.id.btnAddSync);
		assertEquals("Add sync", sync.getText().toString());
		sync.performClick();
		Intent loginIntent=shadowOf(edit).getNextStartedActivityForResult().intent;
		LoginWin login=Robolectric.buildActivity(LoginWin.class, loginIntent).setup().get();
		login.usernameView.setText("ann@x.no");
		login.passwordView.setText("pw");
		login.findViewById(R.id.btnLogin).performClick();
		// Handing the login result to the editor makes it fetch the workspaces in the background;
		// awaitSync waits for that before the pick list is read.
		shadowOf(edit).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		awaitSync();
		AlertDialog pick=ShadowAlertDialog.getLatestAlertDialog();
		// The list holds the two server workspaces, and position 1 is Work.
		assertEquals(2, pick.getListView().getCount());
		assertEquals("Work", pick.getListView().getItemAtPosition(1).toString());
		shadowOf(pick).clickOnItem(1);
		assertEquals("Stop sync", sync.getText().toString());
		save(edit);
		// Saving a newly linked category asks whether to sync now; OK starts that sync.
		clickOk(); // "sync now?"
		awaitSync();
		// Index 2, because the new category follows the two existing ones.
		TaskList garden=win.store.categories.get(2);
		assertEquals("Garden", garden.name);
		assertTrue(garden.isShared());
		assertEquals(server.workspaceId("Work"), garden.workspaceId);
		assertEquals("[Call Bob]", stored(garden).keySet().toString());
		assertNotNull(TaskStore.readCategorySyncTime(win, garden.id));
		assertNull(ProducteevApi.errors);

		edit=editCategory(2);
		sync=(Button)edit.findViewById(R.id.btnAddSync);
		assertEquals("Stop sync", sync.getText().toString());
		sync.performClick();
		// Stopping asks for confirmation; after OK the button reads Add sync again, and saving
		// clears the link and the stored sync time.
		clickOk(); // "stop synchronizing?"
		assertEquals("Add sync", sync.getText().toString());
		save(edit);
		assertFalse(win.store.categories.get(2).isShared());
		assertNull(TaskStore.readCategorySyncTime(win, garden.id));
	}

	@Test
	public void oneSyncPushesLocalChangesAndMergesServerChanges() throws Exception
	{
		long home=server.workspaceId("Home");
		long bob=server.addTask(home, "Call Bob");
		TaskList biz=link(0, "Home", "pw");
		syncTab(0);
		// Seven after the first sync: Call Bob plus the device's tasks in this category, which
		// were pushed up.
		assertEquals(7, server.tasks().size());
		assertTrue(stored(biz).containsKey("Call Bob"));

		// On the device: a new task, an edit with notes, a completion, a delete.
		win.onOptionsItemSelected(new RoboMenuItem(2));
		save(editTask("Buy milk", "2 litres"));
		// Action 4 is followed by the editor, action 3 by a status change on the server, and
		// action 5 by a delete that the OK confirms, as the assertions after the sync show.
		win.handleMenuAction(position("Welcome"), 4);
		save(editTask("Welcome back", "read me"));
		win.handleMenuAction(position("Add a task"), 3);
		win.handleMenuAction(position("Set a due date"), 5);
		clickOk();
		// Meanwhile another client adds, renames, completes and deletes.
		server.addTask(home, "Pay rent");
		server.setTitle(bob, "Call Bob today");
		server.setStatus(onServer("Repeat a task").id, true);
		server.deleteTask(onServer("Organize with categories").id);

		// This second sync must push all four device changes and pull the four server changes in
		// one pass.
		syncTab(0);
		assertNull(ProducteevApi.errors);
		assertFalse(onServer("Buy milk").deleted);
		assertEquals("2 litres", onServer("Buy milk").notes.get(0).message);
		assertNull(onServer("Welcome"));
		assertEquals("read me", onServer("Welcome back").notes.get(0).message);
		assertEquals("2", onServer("Add a task").status);
		assertTrue(onServer("Set a due date").deleted);
		HashMap<String, TaskItem> device=stored(biz);
		assertTrue(device.get("Pay rent").serverId>0);
		assertTrue(device.containsKey("Call Bob today"));
		assertFalse(device.containsKey("Call Bob"));
		assertTrue(device.get("Repeat a task").completed);
		assertFalse(device.containsKey("Organize with categories"));
		assertFalse(device.containsKey("Set a due date"));
		// Seven again: the seven from the first sync, plus Buy milk and Pay rent, minus Organize
		// with categories and Set a due date; the two renames leave the count unchanged.
		assertEquals(7, device.size());
		assertEquals(device.size(), win.taskList.getAdapter().getCount());
		// The stored sync time is an RFC 2822 string, and it must lie within a minute of the
		// current time.
		Date serverTime=Rfc2822Date.parseRfc2822(TaskStore.readCategorySyncTime(win, biz.id));
		assertTrue(Math.abs(serverTime.getTime()-System.currentTimeMillis())<60000);
	}

	@Test
	public void synchronizeAllGoesOnAfterAFailedCategoryThenListsErrors() throws Exception
	{
		server.addTask(server.workspaceId("Work"), "Water plants");
		// Home is linked with a wrong password so its login fails, while Work is linked correctly;
		// Synchronize all must still sync Work.
		TaskList biz=link(0, "Home", "wrong");
		TaskList priv=link(1, "Work", "pw");
		win.onOptionsItemSelected(new RoboMenuItem(23));
		awaitSync();
		assertTrue(stored(priv).containsKey("Water plants"));
		// Only Water plants exists on the server, so nothing from the failing category was pushed,
		// and that category's sync time stays unset.
		assertEquals(1, server.tasks().size());
		assertNull(TaskStore.readCategorySyncTime(win, biz.id));
		// After the run MainWin starts ErrorListWin without a result request, with a row for the
		// failed category.
		Intent started=shadowOf(win).getNextStartedActivity();
		assertEquals(ErrorListWin.class.getName(), started.getComponent().getClassName());
		ErrorListWin errors=Robolectric.buildActivity(ErrorListWin.class, started).setup().get();
		android.widget.ListView list=(android.widget.ListView)errors.findViewById(R.id.lstErrorMsgs);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row=list.getAdapter().getView(0, null, list);
		assertEquals(biz.name+" - Error during login", ((TextView)row.findViewById(R.id.lblErrCaption)).getText().toString());
		assertEquals("Wrong email or password", ((TextView)row.findViewById(R.id.lblErrDescr)).getText().toString());
		// Closing the error list clears ProducteevApi.errors.
		errors.findViewById(R.id.btnClose).performClick();
		assertNull(ProducteevApi.errors);
	}

	@Test
	public void callsThatGetNoAnswerAreSentAgainWithTheNextSync() throws Exception
	{
		TaskList biz=link(0, "Home", "pw");
		syncTab(0);
		String since=TaskStore.readCategorySyncTime(win, biz.id);
		win.handleMenuAction(position("Add a task"), 3);
		win.handleMenuAction(position("Set a due date"), 5);
		clickOk();
		server.setTitle(onServer("Welcome").id, "Welcome home");

		// From here the server gives no answer to the two named calls, so the delete and the task
		// fetch fail as network errors.
		server.drop("tasks/delete", "dashboards/tasks");
		syncTab(0);
		assertEquals("Network error, please try again later!", ProducteevApi.errors.get(0).response);
		// A failed sync keeps the earlier sync time, so the next run asks again from the same
		// point.
		assertEquals(since, TaskStore.readCategorySyncTime(win, biz.id));
		ProducteevApi.reset();
		win.onOptionsItemSelected(new RoboMenuItem(2));
		save(editTask("Buy milk", "2 litres"));
		// This sync gets answers for the delete and the fetch, so the held-back delete and the
		// server rename go through, while the status and note calls now go unanswered.
		server.drop("tasks/set_status", "tasks/note_create");
		syncTab(0);
		assertTrue(onServer("Buy milk").notes.isEmpty());
		assertTrue(onServer("Set a due date").deleted);
		assertTrue(stored(biz).containsKey("Welcome home"));
		// Still the status from before the device change, since set_status got no answer.
		assertEquals("1", onServer("Add a task").status);
		ProducteevApi.reset();
		// Calling drop with no names answers every call again, so the third sync sends the status
		// and the note that were held back.
		server.drop();
		syncTab(0);
		assertEquals("2", onServer("Add a task").status);
		assertEquals("2 litres", onServer("Buy milk").notes.get(0).message);
		assertNull(ProducteevApi.errors);
	}

	@Test
	public void relinkAfterStopSyncPushesTheTasksAgainAndDeletedServerTasksStayAway() throws Exception
	{
		long home=server.workspaceId("Home");
		// Already deleted on the server before linking; the sync must not bring it to the device.
		server.deleteTask(server.addTask(home, "Gone"));
		TaskList biz=link(0, "Home", "pw");
		win.tabControl.tabs.get(1).container.performClick(); // the menu's tab is not the shown one
		syncTab(0);
		assertFalse(stored(biz).containsKey("Gone"));
		// The count includes the deleted Gone, since server.tasks lists deleted entries too.
		assertEquals(7, server.tasks().size());

		EditCategoryWin edit=editCategory(0);
		// On a linked category this button stops sync; OK confirms it, and saving drops the link
		// and the sync time.
		edit.findViewById(R.id.btnAddSync).performClick();
		clickOk();
		save(edit);
		assertNull(TaskStore.readCategorySyncTime(win, biz.id));
		// Relinking to Work must send every device task again, which the count of six tasks in
		// Work checks.
		link(0, "Work", "pw");
		syncTab(0);
		assertNull(ProducteevApi.errors);
		int onWork=0;
		for(TaskServer.Task t : server.tasks())
			if(t.workspaceId==server.workspaceId("Work"))
				onWork++;
		assertEquals(6, onWork);
	}

	@Test
	public void dueDateReminderPriorityAndNotesRoundTripThroughTheServer() throws Exception
	{
		TaskList priv=link(1, "Work", "pw");
		win.tabControl.tabs.get(1).container.performClick();
		Calendar c=Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 2);
		// Due at 10:00:00.000 two days ahead, in UTC because setUp set the default zone.
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		long due=c.getTimeInMillis();
		// The notes mix an ampersand, angle brackets and a line break, so the round trip shows
		// they are sent and stored unchanged.
		String notes="Bring card & form <B>\nRoom 2";
		win.onOptionsItemSelected(new RoboMenuItem(2));
		EditTaskWin edit=editTask("Dentist", notes);
		edit.findViewById(R.id.btnDueDate).performClick();
		Intent date=shadowOf(edit).getNextStartedActivityForResult().intent;
		// The date window is not driven; its result is faked with the due time and a reminder
		// 900000 ms, that is 15 minutes, earlier.
		shadowOf(edit).receiveResult(date, Activity.RESULT_OK, new Intent().putExtra("i_da", due).putExtra("i_no", due-900000));
		edit.findViewById(R.id.btnPriHigh).performClick();
		save(edit);
		syncTab(1);
		TaskServer.Task t=onServer("Dentist");
		assertEquals(due, t.deadline.getTime());
		assertEquals("0"+"2"+"5", t.allDay+t.reminder+t.star); // reminder 15 min before due
		assertEquals(notes, t.notes.get(0).message);

		// A server-side rename makes the next sync pull the task back, so each field of the stored
		// copy can be checked.
		server.setTitle(t.id, "Dentist at ten");
		syncTab(1);
		TaskItem back=stored(priv).get("Dentist at ten");
		assertEquals(due, back.getDueMillis());
		assertEquals(due-900000, back.getReminderMillis());
		// 8 is the value the high-priority button stores, which the editing tests also check.
		assertEquals(8, back.priority);
		assertEquals(notes, back.notes);

		win.handleMenuAction(position("Dentist at ten"), 4);
		// Emptying the notes and syncing must remove the note on the server.
		save(editTask("Dentist at ten", ""));
		syncTab(1);
		assertTrue(onServer("Dentist at ten").notes.isEmpty());
		assertNull(ProducteevApi.errors);
	}

	@Test
	public void rfc2822DatesFormatAndParse()
	{
		// UTC is the default here, so formatting writes the +0000 offset.
		Date d=new Date(1750000000000L);
		assertEquals("Sun, 15 Jun 2025 15:06:40 +0000", Rfc2822Date.formatRfc2822(d));
		assertEquals(d, Rfc2822Date.parseRfc2822(Rfc2822Date.formatRfc2822(d)));
		// Strings with other offsets, no weekday, a full month name, dashes, a two-digit year or a
		// lower-case month must all parse to the same instant.
		assertEquals(d, Rfc2822Date.parseRfc2822("15 June 2025 16:36:40 +0130"));
		assertEquals(d, Rfc2822Date.parseRfc2822("Sun, 15-jun-25 10:06:40 -0500"));
		assertEquals(Rfc2822Date.parseRfc2822("1 Jan 2038 09:00:00 +0000"), Rfc2822Date.parseRfc2822("9 Mar 2050 09:00:00 +0000"));
		// An unknown month name or free text gives null rather than throwing.
		assertNull(Rfc2822Date.parseRfc2822("15 Foo 2025 10:00:00 +0000"));
		assertNull(Rfc2822Date.parseRfc2822("tomorrow"));
		assertEquals("", Rfc2822Date.formatRfc2822(null));
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo")); // an hour off UTC, summer time in June
		// With the default zone changed, parsing must still honour the offset written in the
		// string, for both +0000 and +0200.
		assertEquals(d, Rfc2822Date.parseRfc2822("Sun, 15 Jun 2025 15:06:40 +0000"));
		assertEquals(d, Rfc2822Date.parseRfc2822("Sun, 15 Jun 2025 17:06:40 +0200"));
	}
}
