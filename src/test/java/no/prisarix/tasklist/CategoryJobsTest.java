/*
 * Drives MainWin end to end under Robolectric: the category menus, the edit-category, settings and
 * help screens, XML export and import, and the send submenu of a task's context menu. Each test
 * starts a new activity with start(), acts through menus and dialogs as a user would, and then
 * checks both the visible tabs and what TaskStore has written. Helpers read categories back from
 * storage rather than from memory, so the assertions cover persistence. After each dialog click
 * the main looper is idled, so posted work finishes before anything is asserted. CategoryRulesTest
 * reuses these static helpers.
 */
package no.prisarix.tasklist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric supplies the Android framework and gives each test a new application, which is why
 * every test can expect the two default categories.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest
{
	/**
	 * setup() runs create, start, resume and visible, so the tabs and the task list exist by the
	 * time this returns.
	 */
	static MainWin start()
	{
		return Robolectric.buildActivity(MainWin.class).setup().get();
	}

	/**
	 * Only the most recently shown AlertDialog is returned, so call this right after the action
	 * that opens the dialog; a later dialog replaces it.
	 */
	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok()
	{
		// The click only queues its follow-up work, such as a reload; idling the main looper runs
		// that work before the caller asserts.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a tab; returns the entries of the category menu it opens. */
	static CharSequence[] longPress(MainWin win, int tab)
	{
		// The long click goes to the tab's container view, and the shadow of the dialog that opens
		// supplies its list items.
		win.tabControl.tabs.get(tab).container.performLongClick();
		return shadowOf(dialog()).getItems();
	}

	/**
	 * Builds the expected labels by picking entries of the full asCategoryMenu array in the given
	 * order; for example, ids 0, 1, 3, 5 yield entries 0, 1, 3 and 5. An id past the end of the
	 * array throws.
	 */
	static String[] menuEntries(Context c, int... ids)
	{
		String[] all=c.getResources().getStringArray(R.array.asCategoryMenu);
		String[] r=new String[ids.length];
		for(int i=0; i<ids.length; i++)
			r[i]=all[ids[i]];
		return r;
	}

	static ArrayList<TaskList> stored(Context c)
	{
		// A new TaskStore reads the categories from storage, so the result shows what was saved
		// and not MainWin's in-memory list.
		TaskStore s=new TaskStore();
		s.readCategories(c);
		return s.categories;
	}

	static String names(Context c)
	{
		// Each stored name is followed by ";", so categories A and B give "A;B;" and empty storage
		// gives "".
		String r="";
		for(TaskList l : stored(c))
			r+=l.name+";";
		return r;
	}

	static String tabs(MainWin win)
	{
		// Uses the same "name;" format as names(), so the tabs on screen can be compared directly
		// with the stored order.
		String r="";
		for(TabEntry e : win.tabControl.tabs)
			r+=e.titleView.getText()+";";
		return r;
	}

	/** Stores a task in the category and reloads the tabs' tasks, as data made for a test. */
	static TaskItem addTask(MainWin win, TaskList cat, String title, String notes, long due)
	{
		TaskItem t=new TaskItem();
		t.categoryId=cat.id;
		t.title=title;
		t.notes=notes;
		t.dueDate=TaskItem.toDate(due);
		t.sortIndex=cat.nextSortIndex();
		// saveTask writes straight to storage. reloadTabs and refreshTasks then pull the task into
		// the activity's lists, and idling runs the posted UI updates, so indexOf and the list
		// rows can find it.
		TaskStore.saveTask(win, t, null);
		win.reloadTabs(false);
		win.refreshTasks(false);
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	static int indexOf(TaskList cat, long id)
	{
		// A linear search by id over the tasks loaded in the category; -1 means the task is not
		// loaded.
		for(int i=0; i<cat.tasks.size(); i++)
			if(cat.tasks.get(i).id==id)
				return i;
		return -1;
	}

	/** Two days ahead at h:m local time. */
	static long dueAt(int h, int m)
	{
		Calendar c=Calendar.getInstance();
		// Setting the time two days ahead keeps the due time in the future whenever the test runs.
		c.add(Calendar.DAY_OF_MONTH, 2);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		// Seconds and milliseconds are zeroed, so dueAt(15, 7) formats exactly as "15:07" and due
		// values compare equal.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	// menu Add category -> EditCategoryWin (name, icon, show in widget) -> new tab.
	@Test
	public void addCategoryFromMenu()
	{
		MainWin win=start();
		win.onOptionsItemSelected(new RoboMenuItem(7));
		ShadowActivity.IntentForResult req=shadowOf(win).getNextStartedActivityForResult();
		// Robolectric's receiveResult finds the request code by matching this intent, so the call
		// further down must pass req.intent back.
		assertEquals(4, req.requestCode);
		EditCategoryWin edit=Robolectric.buildActivity(EditCategoryWin.class, req.intent).setup().get();
		edit.nameInput.setText("Garden");
		edit.findViewById(R.id.btnIcon).performClick();
		ShadowActivity.IntentForResult iconReq=shadowOf(edit).getNextStartedActivityForResult();
		// Simulates the icon picker's answer instead of running SelectIconWin; the index is sent
		// as a short under "i_ic", and 7 must come back as the saved icon.
		shadowOf(edit).receiveResult(iconReq.intent, Activity.RESULT_OK, new Intent().putExtra("i_ic", (short)7));
		edit.showInWidgetBox.setChecked(false);
		edit.findViewById(R.id.btnSave).performClick();
		// Passes EditCategoryWin's result code and intent back to MainWin, as if that activity had
		// finished.
		shadowOf(win).receiveResult(req.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		assertEquals(win.getString(R.string.lblBusiness)+";Private;Garden;", tabs(win));
		// The new category comes after the two defaults, so its tab is at index 2 and becomes the
		// selected one.
		assertEquals(2, win.tabControl.getSelectedIndex());
		assertEquals("Garden", win.currentCategory.name);
		TaskList saved=stored(win).get(2);
		assertEquals("Garden", saved.name);
		assertEquals(7, saved.icon);
		assertFalse(saved.showInWidget);
	}

	// tab long-press menu: entries by tab position, edit, move right and move left.
	@Test
	public void tabMenuEditsAndMovesCategories()
	{
		MainWin win=start();
		String b=win.getString(R.string.lblBusiness);
		// The first tab's menu shows ids 0, 1, 3, 5. clickOnItem counts positions in the shown
		// list, so position 2 is menu id 3.
		assertArrayEquals(menuEntries(win, 0, 1, 3, 5), longPress(win, 0));
		shadowOf(dialog()).clickOnItem(2); // Move right
		assertEquals("Private;"+b+";", names(win));
		assertEquals("Private;"+b+";", tabs(win));
		assertEquals(1, win.tabControl.getSelectedIndex()); // follows the moved, selected category
		assertEquals(b, win.currentCategory.name);

		// On the last tab, id 4 takes the place of id 3, so position 2 now selects move left.
		assertArrayEquals(menuEntries(win, 0, 1, 4, 5), longPress(win, 1));
		shadowOf(dialog()).clickOnItem(2); // Move left
		assertEquals(b+";Private;", names(win));
		assertEquals(0, win.tabControl.getSelectedIndex());

		longPress(win, 1);
		shadowOf(dialog()).clickOnItem(0); // Edit
		ShadowActivity.IntentForResult req=shadowOf(win).getNextStartedActivityForResult();
		assertEquals(5, req.requestCode);
		EditCategoryWin edit=Robolectric.buildActivity(EditCategoryWin.class, req.intent).setup().get();
		assertEquals("Private", edit.nameInput.getText().toString());
		assertTrue(edit.showInWidgetBox.isChecked());
		edit.nameInput.setText("Home");
		edit.showInWidgetBox.setChecked(false);
		edit.findViewById(R.id.btnSave).performClick();
		shadowOf(win).receiveResult(req.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(b+";Home;", tabs(win));
		TaskList saved=stored(win).get(1);
		assertEquals("Home", saved.name);
		assertFalse(saved.showInWidget);
		// sortNumber is still 1 after the edit, so saving a category keeps its place.
		assertEquals(1, saved.sortNumber);
	}

	// a shared category's menu offers sync (asks to sync now); send by mail; delete asks.
	@Test
	public void tabMenuSyncMailAndDelete()
	{
		MainWin win=start();
		String b=win.getString(R.string.lblBusiness)+";";
		// A category with a workspace id and a user name counts as shared, and saveCategory stores
		// it before the menu is built, so the menu gets id 2.
		TaskList cat=win.store.categories.get(1);
		cat.workspaceId=12;
		cat.userName="anna";
		TaskStore.saveCategory(win, cat, null);
		addTask(win, cat, "Buy milk", "2 litres", 0);

		// In this five-entry list, position 2 is id 2, position 4 is id 5 and position 1 is id 1.
		assertArrayEquals(menuEntries(win, 0, 1, 2, 4, 5), longPress(win, 1));
		shadowOf(dialog()).clickOnItem(2); // Synchronize now
		assertEquals(win.getString(R.string.txtSyncNow), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		longPress(win, 1);
		shadowOf(dialog()).clickOnItem(4); // Send by e-mail
		// The started activity is a chooser; the send intent travels inside it as EXTRA_INTENT.
		Intent send=shadowOf(win).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(cat.name, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(cat.name+":"));
		// Each task is written after a blank line, with its title and its notes on separate lines.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nBuy milk\n2 litres"));

		longPress(win, 1);
		shadowOf(dialog()).clickOnItem(1); // Delete
		assertEquals(String.format(win.getString(R.string.txtConfirmDeleteCategory), cat.name),
				shadowOf(dialog()).getMessage().toString());
		ok();
		assertEquals(b, names(win));
		assertEquals(b, tabs(win));
		// loadTasks returns 0, which shows that deleting the category also deleted its stored
		// task.
		assertEquals(0, TaskStore.loadTasks(win, cat, false));
	}

	static void set(SettingsWin sw, String key, String value)
	{
		((ListPreference)sw.findPreference(key)).setValue(value);
	}

	// Settings -> SettingsWin; on return MainWin reloads and applies them.
	@Test
	public void settingsAreAppliedOnReturn()
	{
		MainWin win=start();
		// A due time of 15:07 is used so the custom time format shows up in the row text.
		TaskItem task=addTask(win, win.currentCategory, "Dentist", "", dueAt(15, 7));
		win.onOptionsItemSelected(new RoboMenuItem(6));
		ShadowActivity.IntentForResult req=shadowOf(win).getNextStartedActivityForResult();
		assertEquals(3, req.requestCode);
		SettingsWin sw=Robolectric.buildActivity(SettingsWin.class, req.intent).setup().get();
		set(sw, "th", "0");
		set(sw, "so", "4");
		set(sw, "df", "yyyy-MM-dd");
		set(sw, "tf", "HH:mm");
		((CheckBoxPreference)sw.findPreference("zb")).setChecked(true);
		set(sw, "cu", "11");
		set(sw, "nc", "4");
		set(sw, "n2", "3");
		sw.finish();
		// SettingsWin returns RESULT_CANCELED with no data, and the asserts below show MainWin
		// still applies the new settings.
		shadowOf(win).receiveResult(req.intent, Activity.RESULT_CANCELED, null);

		assertEquals(0, win.settings.theme);
		assertEquals(R.drawable.tab_bg_dk, TabControl.tabBgRes);
		assertEquals(4, win.settings.sortOrder);
		int pos=indexOf(win.currentCategory, task.id);
		// Position 0 gets 1000, position 1 gets 2000, and so on.
		assertEquals((pos+1)*1000, TaskStore.readTask(win, task.id).sortIndex); // manual order numbered
		View row=win.taskList.getAdapter().getView(pos, null, win.taskList);
		String shown=((TextView)row.findViewById(R.id.lblTaskName)).getText().toString();
		// The expected row text is the due date, a space and the time in the chosen formats, then
		// a newline and the title.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(task.dueDate)+"\nDentist", shown);
		win.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1, win.tabControl.getSelectedIndex()); // volume up = next category
		SharedPreferences alarm=win.getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE);
		// nc is kept in TaskListPrefs as the string "4", while n2 is kept as the int 3.
		assertEquals("4", alarm.getString("nc", null));
		assertEquals(3, alarm.getInt("n2", -1));
	}

	// Help -> HelpWin shows the first page; the topic spinner loads the others.
	@Test
	public void helpTopicsLoadTheirPages() throws Exception
	{
		MainWin win=start();
		win.onOptionsItemSelected(new RoboMenuItem(18));
		Intent intent=shadowOf(win).getNextStartedActivity();
		HelpWin help=Robolectric.buildActivity(HelpWin.class, intent).setup().get();
		WebView web=help.findViewById(R.id.webHelp);
		// The theme is appended as a query parameter, and 1 is the default theme.
		assertEquals("file:///android_asset/help_start.html?theme=1", shadowOf(web).getLastLoadedUrl());
		Spinner topics=help.findViewById(R.id.cbxHelpType);
		String[] urls=help.getResources().getStringArray(R.array.asHelpUrls);
		assertEquals(urls.length, topics.getCount());
		// Going from the last topic back to the first means each setSelection changes the
		// selection; selecting the position that is already current does not fire a change.
		for(int i=urls.length-1; i>=0; i--)
		{
			topics.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(urls[i]+"?theme=1", shadowOf(web).getLastLoadedUrl());
			// The asset URL prefix is removed so the page can be opened through AssetManager,
			// which proves that each listed page exists.
			String page=AppUtils.readStream(help.getAssets().open(urls[i].substring("file:///android_asset/".length())));
			assertTrue(page.contains("<html"));
		}
		help.findViewById(R.id.btnCancel).performClick();
		assertTrue(help.isFinishing());
	}

	// Export/import menu: export writes tasklist.xml (asks before overwriting), import
	// replaces the data from it (asks first).
	@Test
	public void exportAndImportXml() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric: "removed"
		MainWin win=start();
		RoboMenu menu=new RoboMenu(win);
		// Item visibility is only known once the options menu has been both created and prepared.
		win.onCreateOptionsMenu(menu);
		win.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(8).isVisible());
		File xml=new File(TaskStore.getXmlFilePath());

		win.onOptionsItemSelected(new RoboMenuItem(8));
		String[] entries=win.getResources().getStringArray(R.array.asExportImportMenu);
		assertArrayEquals(entries, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(win.getString(R.string.txtTasksExported), ShadowToast.getTextOfLatestToast());
		assertTrue(xml.canRead());

		String b=win.getString(R.string.lblBusiness)+";";
		TaskList cat=win.store.categories.get(1);
		// The <, > and & in the title check that the export escapes them.
		addTask(win, cat, "Paint <fence> & gate", "Blue", dueAt(15, 7));
		win.onOptionsItemSelected(new RoboMenuItem(8));
		shadowOf(dialog()).clickOnItem(0);
		// A second export finds tasklist.xml already there and asks before overwriting it.
		assertEquals(win.getString(R.string.txtConformOverwrite), shadowOf(dialog()).getMessage().toString());
		ok();
		assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("Paint &lt;fence&gt; &amp; gate"));

		// Deleting straight in storage and then reloading leaves only the first tab, so only the
		// import can bring Private back.
		TaskStore.deleteCategory(win, cat);
		win.reloadTabs(true);
		assertEquals(b, tabs(win));
		win.onOptionsItemSelected(new RoboMenuItem(8));
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(win.getString(R.string.txtConformImport), shadowOf(dialog()).getMessage().toString());
		ok();
		assertEquals(b+"Private;", tabs(win));
		assertEquals(b+"Private;", names(win));
		TaskList back=win.store.categories.get(1);
		boolean found=false;
		for(TaskItem t : back.tasks)
			found|=t.title.equals("Paint <fence> & gate")&&t.notes.equals("Blue");
		assertTrue(found);
	}

	// context submenu Send task to calendar / e-mail / SMS starts those intents.
	@Test
	public void sendTaskToCalendarMailAndSms()
	{
		MainWin win=start();
		TaskItem task=addTask(win, win.currentCategory, "Dentist", "Bring card", dueAt(15, 7));
		int pos=indexOf(win.currentCategory, task.id);
		// getChildAt counts only visible children, so the first visible position is subtracted
		// from the list position.
		View row=win.taskList.getChildAt(pos-win.taskList.getFirstVisiblePosition());
		ContextMenuBuilder menu=new ContextMenuBuilder(win);
		win.onCreateContextMenu(menu, row, null);
		assertTrue(menu.findItem(14)!=null&&menu.findItem(15)!=null&&menu.findItem(16)!=null);

		win.onContextItemSelected(new RoboMenuItem(14));
		Intent cal=shadowOf(win).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, cal.getAction());
		assertEquals("vnd.android.cursor.item/event", cal.getType());
		assertEquals(task.getDueMillis(), cal.getLongExtra("beginTime", 0));
		// The calendar event ends one hour (3600000 ms) after the due time.
		assertEquals(task.getDueMillis()+3600000L, cal.getLongExtra("endTime", 0));
		assertEquals("Dentist", cal.getStringExtra("title"));
		assertEquals("Bring card", cal.getStringExtra("description"));

		win.onContextItemSelected(new RoboMenuItem(15));
		Intent mail=shadowOf(win).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("Dentist", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Bring card", mail.getStringExtra(Intent.EXTRA_TEXT));

		win.onContextItemSelected(new RoboMenuItem(16));
		Intent sms=shadowOf(win).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The smsto: URI has no number, so the recipient stays empty.
		assertEquals("smsto:", sms.getDataString());
		assertEquals("Dentist\nBring card", sms.getStringExtra("sms_body"));
	}
}
