/*
 * Checks a first start on empty storage: MainWin shows two tabs, the Business and Private names
 * from resources in that order, a list that matches the current category's task count, and at
 * least one caption equal to a demo task title.
 */
package no.prisarix.tasklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainWinStartTest
{
	@Test
	public void emptyDatabaseShowsDefaultCategoriesAndDemoTasks()
	{
		MainWin win=Robolectric.buildActivity(MainWin.class).setup().get();
		String[] demo=RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.asDemoTasks);

		assertEquals(2, win.tabControl.getCount());
		assertEquals(win.getString(R.string.lblBusiness), win.store.categories.get(0).name);
		assertEquals(win.getString(R.string.lblPrivate), win.store.categories.get(1).name);
		assertTrue(win.taskList.getCount()>0);
		assertEquals(win.currentCategory.tasks.size(), win.taskList.getCount());
		boolean shown=false;
		for(int i=0; i<win.taskList.getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row to read the caption from.
			android.view.View row=win.taskList.getAdapter().getView(i, null, win.taskList);
			String caption=((TextView)row.findViewById(R.id.lblTaskName)).getText().toString();
			// Only even entries of the demo array are compared as titles; the entries after them
			// are skipped.
			for(int d=0; d<demo.length; d+=2)
				shown|=caption.equals(demo[d]);
		}
		assertTrue(shown);
	}
}
