/*
 * Tests rules below the UI: the XML round trip and import edge cases in TaskStore, neighbour swaps
 * when categories move, which category-menu entries appear for each tab type and sharing state,
 * and whether TaskSettings can load every value SettingsWin offers. It reuses CategoryJobsTest's
 * helpers through a static import. Most tests call TaskStore directly with the application context
 * instead of going through MainWin.
 */
package no.prisarix.tasklist;

import static no.prisarix.tasklist.CategoryJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryRulesTest
{
	/**
	 * The application context is used wherever a test needs no activity, and all storage is read
	 * and written through it.
	 */
	final Context c=RuntimeEnvironment.getApplication();

	static TaskItem task(TaskList cat, String title)
	{
		TaskItem t=new TaskItem();
		t.categoryId=cat.id;
		t.title=title;
		// Notes start as "" instead of null, because a stored task is given text notes.
		t.notes="";
		return t;
	}

	// saveXml (through XmlWriter) and importXml keep every field, special characters included.
	@Test
	public void xmlRoundTripKeepsCategoriesAndTasks()
	{
		TaskList cat=new TaskList();
		// The name holds &, <, > and quotes so that escaping is checked in element attributes.
		cat.name="R&D <\"x\">";
		cat.icon=5;
		cat.showInWidget=false;
		cat.sortNumber=3;
		TaskStore.saveCategory(c, cat, null);
		TaskItem t=task(cat, "a & b <c> \"d\" 'e'");
		t.notes="one\ntwo";
		t.priority=8;
		t.icon=17;
		t.sortIndex=2000;
		t.setCreatedDate(1600000000000L);
		t.dueDate=new Date(1900000000000L);
		t.reminderDate=new Date(1899999000000L);
		t.repeatRule="AW2";
		TaskStore.saveTask(c, t, null);
		TaskItem done=task(cat, "done");
		done.completed=true;
		TaskStore.saveTask(c, done, null);
		TaskStore store=new TaskStore();
		store.readCategories(c);
		// Tasks are loaded into the category held by store, the same object whose saveXml runs
		// next.
		TaskStore.loadTasks(c, store.categories.get(0), false);
		assertTrue(store.saveXml());
		// The category is deleted so that the import has to recreate it and its tasks from the
		// file.
		TaskStore.deleteCategory(c, cat);

		assertTrue(TaskStore.importXml(c));
		TaskList back=stored(c).get(0);
		assertEquals(cat.name, back.name);
		assertEquals(5, back.icon);
		assertFalse(back.showInWidget);
		assertEquals(3, back.sortNumber);
		assertEquals(2, TaskStore.loadTasks(c, back, false));
		// The import does not fix the order of the two tasks, so they are told apart by the
		// completed flag.
		TaskItem r=back.tasks.get(back.tasks.get(0).completed?1:0);
		TaskItem d=back.tasks.get(back.tasks.get(0).completed?0:1);
		assertEquals(t.title+"|one\ntwo|8|17|2000|AW2|false", r.title+"|"+r.notes+"|"+r.priority+"|"+r.icon+"|"+r.sortIndex+"|"+r.repeatRule+"|"+r.completed);
		assertEquals(1600000000000L, r.getCreatedMillis());
		assertEquals(1900000000000L, r.getDueMillis());
		assertEquals(1899999000000L, r.getReminderMillis());
		// The completed task never had dates or a repeat rule, and they still come back null.
		assertTrue(d.completed&&d.dueDate==null&&d.reminderDate==null&&d.repeatRule==null);
	}

	// Import: no file changes nothing; optional attributes default; a missing Icon fails.
	@Test
	public void importNeedsTheFileAndItsRequiredAttributes() throws Exception
	{
		TaskStore.insertDefaultData(c);
		File xml=new File(TaskStore.getXmlFilePath());
		// With no file, the import fails and both default categories remain.
		assertFalse(TaskStore.importXml(c));
		assertEquals(2, stored(c).size());

		xml.getParentFile().mkdirs();
		// In Caption, "!br!" stands for a line break, so "x!br!y" comes back as "x\ny".
		String task="<Task CreatedTime=\"5\" Caption=\"x!br!y\" Description=\"\" Icon=\"1\" Priority=\"2\" Completed=\"false\" DueTime=\"0\"/>";
		// One Task sits outside any Category and one sits inside it; only the second ends up in
		// "Only", as the count of 1 below shows.
		write(xml, "<TaskList>"+task+"<Category Name=\"Only\" Icon=\"4\">"+task+"</Category></TaskList>");
		assertTrue(TaskStore.importXml(c));
		TaskList only=stored(c).get(0);
		// The Category element has no widget or order attributes, and it gets showInWidget true
		// and sortNumber 0.
		assertEquals("Only|true|0|1", only.name+"|"+only.showInWidget+"|"+only.sortNumber+"|"+stored(c).size());
		assertEquals(1, TaskStore.loadTasks(c, only, false));
		assertEquals("x\ny", only.tasks.get(0).title);
		assertNull(only.tasks.get(0).reminderDate);

		write(xml, "<TaskList><Category Name=\"NoIcon\"/></TaskList>");
		assertFalse(TaskStore.importXml(c));
		assertEquals(0, stored(c).size()); // the old data is deleted before parsing
	}

	static void write(File f, String text) throws Exception
	{
		// FileWriter replaces any earlier contents, so each import reads only the text written
		// last.
		FileWriter w=new FileWriter(f);
		w.write(text);
		w.close();
	}

	// Moves swap a category with its neighbour, store the order, and the selection follows.
	@Test
	public void movesSwapNeighbours()
	{
		MainWin win=start();
		String b=win.getString(R.string.lblBusiness);
		for(String n : new String[] {"C", "D"})
		{
			TaskList l=new TaskList();
			l.name=n;
			// Business and Private take sort numbers 0 and 1, and C and D follow with 2 and 3.
			l.sortNumber=n.equals("C")?2:3;
			TaskStore.saveCategory(win, l, null);
		}
		win.reloadTabs(true);
		// The move methods act on selectedCategory, here Private at index 1, which is not the
		// selected tab.
		win.selectedCategory=win.store.categories.get(1);
		win.moveCategoryRight();
		assertEquals(b+";C;Private;D;", names(win));
		// The selected tab was Business, which did not move, so the selection stays at 0.
		assertEquals(0, win.tabControl.getSelectedIndex());

		win.tabControl.selectTab(3);
		win.selectedCategory=win.store.categories.get(3);
		win.moveCategoryLeft();
		assertEquals(b+";C;D;Private;", names(win));
		assertEquals(b+";C;D;Private;", tabs(win));
		// D was the selected tab, so the selection moves with it to index 2.
		assertEquals("D", win.currentCategory.name);

		win.selectedCategory=win.store.categories.get(3);
		win.moveCategoryRight(); // already last
		assertEquals(b+";C;D;Private;", names(win));
		int i=0;
		// After the moves the stored sort numbers run 0, 1, 2, 3, one per position with no gaps.
		for(TaskList l : stored(win))
			assertEquals(i++, l.sortNumber);
	}

	// buildCategoryMenu: type 2 (first tab) drops move left, type 3 (last) move right, unshared sync.
	@Test
	public void categoryMenuEntriesPerType()
	{
		MainWin win=start();
		win.selectedCategory=win.store.categories.get(1);
		// Rows 0 to 2 are the unshared case for dialog types 1 to 3 and rows 3 to 5 the shared
		// case; i=4 gives workspaceId 0 and type 2, which yields 0, 1, 2, 3, 5.
		int[][] ids={{0, 1, 3, 4, 5}, {0, 1, 3, 5}, {0, 1, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 5}, {0, 1, 2, 4, 5}};
		for(int i=0; i<6; i++)
		{
			// A workspaceId of -1 leaves out entry 2, while 0 together with a user name includes
			// it.
			win.selectedCategory.workspaceId=(i<3)?-1:0;
			win.selectedCategory.userName="u";
			win.onCreateDialog(i%3+1);
			assertArrayEquals(ids[i], win.categoryMenuIds);
			assertArrayEquals(menuEntries(win, ids[i]), win.categoryMenuLabels);
		}

		win.selectedCategory.userName=null;
		// With no user name, tab 1 shows four entries even though its workspaceId is 0, so entry 2
		// needs both values.
		assertEquals(4, longPress(win, 1).length);
		dialog().cancel(); // cancelling drops the dialog, so the next one is built anew
		shadowOf(Looper.getMainLooper()).idle();
		win.selectedCategory.userName="u";
		assertEquals(5, longPress(win, 1).length);
	}

	// What SettingsWin stores (its defaults, every list value) TaskSettings reads back.
	@Test
	public void settingsStoredBySettingsWinLoadBack()
	{
		SettingsWin sw=Robolectric.buildActivity(SettingsWin.class).setup().get();
		TaskSettings s=new TaskSettings();
		s.loadPreferences(sw);
		// The defaults are packed into one string, so a single assertion shows every field that
		// differs.
		assertEquals("1|-1|0|1|1|13|14|2|15|0|0|false", s.theme+"|"+s.tabSize+"|"+s.sortOrder+"|"+s.dayBoundary+"|"+s.tapAction+"|"
				+s.swipeRightAction+"|"+s.swipeLeftAction+"|"+s.dpadAction+"|"+s.searchAction+"|"+s.volumeUpAction+"|"+s.volumeDownAction+"|"+s.timeFormat24h);
		// Goes through every list value before the format checks below, which set tf and df again
		// afterwards.
		loadEveryValue(sw.getPreferenceScreen(), s, sw);

		set(sw, "tf", "HH:mm");
		set(sw, "df", "EEE, MMM dd");
		s.loadPreferences(sw);
		// Calendar months start at 0, so 5 is June; the time is 15:07.
		long due=new GregorianCalendar(2030, 5, 14, 15, 7).getTimeInMillis();
		assertTrue(s.formatDate(due, false).endsWith(" 15:07"));
		assertTrue(Character.isUpperCase(s.formatDate(due, false).charAt(0)));
		// At exactly midnight no time is added, so the text has no colon.
		assertFalse(s.formatDate(new GregorianCalendar(2030, 5, 14).getTimeInMillis(), false).contains(":")); // midnight: date only
	}

	static void loadEveryValue(PreferenceGroup g, TaskSettings s, Context c)
	{
		for(int i=0; i<g.getPreferenceCount(); i++)
		{
			Preference p=g.getPreference(i);
			// Nested groups are walked recursively, so lists inside categories are checked too.
			if(p instanceof PreferenceGroup)
				loadEveryValue((PreferenceGroup)p, s, c);
			if(p instanceof ListPreference)
			{
				ListPreference l=(ListPreference)p;
				// The key is the failure message, so a mismatched list names itself.
				assertEquals(l.getKey(), l.getEntries().length, l.getEntryValues().length);
				assertTrue(l.getKey(), l.findIndexOfValue(l.getValue())>=0);
				for(CharSequence v : l.getEntryValues())
				{
					l.setValue(v.toString());
					// Each value is saved and then loaded, so any value TaskSettings cannot read
					// fails the test; every list is left at its last value.
					s.loadPreferences(c);
				}
			}
		}
	}
}
