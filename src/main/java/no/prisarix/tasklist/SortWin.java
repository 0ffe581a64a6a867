package no.prisarix.tasklist;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Screen for reordering the tasks of a single list by dragging.
 */
public class SortWin extends ListActivity {

	TaskSettings pt = null;
	private TaskStore ts = null;
	SortAdapter sa = null;


	private DDListView dds;
	TaskList tl = null;

	// Dates for formatting of dates
	long tnow = -1; // System time
	long tday = -1; // Start of today
	long tmrw = -1; // End of today / start of tomorrow
	
	
	/**
	 * Persists the current order of tl, then returns RESULT_OK with an empty intent. The caller
	 * receives no data and must reload the list to see the new order.
	 */
	final void saveAndFinish()
	{
		TaskStore.saveTaskSortOrder(this, tl);

		Intent answer = new Intent(); // No special return handling, send nothing
		setResult(RESULT_OK,answer);
		finish();
		
	}

	// Sorts the list again by the current settings and refreshes the view
	static void refreshSortedList(SortWin win)
	{
		// renumber must follow the sort so the stored numbers match the new positions. The notify
		// comes last so the view redraws the final order.
		TaskStore.sortTasks(win.tl, win.pt.sortOrder, win.pt.dayBoundary);
		win.tl.renumber();
		win.sa.notifyDataSetChanged();
	}

	/**
	 * Field initializers run before onCreate, so both listeners already exist when the buttons and
	 * the list are wired up there.
	 */
	private View.OnClickListener btnListener = new SortClickListener(this);

	private IntPairCallback iListener = new SortMoveListener(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be set before setContentView()
		pt = new TaskSettings();
		// Settings must be loaded before getThemeStyle, getBackgroundColorRes and the sort fields
		// are read below.
		pt.loadPreferences(this);
		
		ts = new TaskStore();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			           
		// setTheme must come before setContentView so the inflated layout uses the chosen theme.
		setTheme(pt.getThemeStyle());
		setContentView(R.layout.sort_win);

	    // Load the tasks so the user can re-order them
	    Intent thisWin = getIntent();
	    tl = new TaskList();
	    // If the extra is absent, the id is -1.
	    tl.id = thisWin.getLongExtra("i_ci", -1);
	    
	    // Load but only for the list
	    TaskStore.loadTasks(this, tl, true);
	    // The list is sorted and renumbered on entry, so the starting order and numbers match the
	    // normal sort before the user drags anything.
	    TaskStore.sortTasks(tl, pt.sortOrder, pt.dayBoundary);
	    
	    // Assign sort order accordingly
	    tl.renumber();

	    LinearLayout ll = (LinearLayout) findViewById(R.id.layMainLayout);

	    ll.setBackgroundResource(pt.getBackgroundColorRes());

	    Button btn = (Button) findViewById(R.id.btnSave);
	    btn.setOnClickListener(btnListener);
	    btn = (Button) findViewById(R.id.btnCancel);
	    btn.setOnClickListener(btnListener);

	    // Update time
		tnow = System.currentTimeMillis();
		Calendar calTmp = Calendar.getInstance();
		calTmp.setTimeInMillis(tnow);
		calTmp.set(Calendar.HOUR_OF_DAY, 0); // Select 00:00 today
		calTmp.set(Calendar.MINUTE, 0);
		calTmp.set(Calendar.SECOND, 0);
		calTmp.set(Calendar.MILLISECOND, 0);
		tday = calTmp.getTimeInMillis(); // Midnight today
		// 86400000 ms = 24 × 60 × 60 × 1000, one day after today's midnight. All three times are
		// set before the adapter is created.
		tmrw = tday + 86400000; // Next day
       
    	dds = (DDListView) getListView();
    	dds.setOnCreateContextMenuListener(this);
    	dds.setBackgroundResource(pt.getBackgroundColorRes());
		dds.setDragListener(iListener);
    	sa = new SortAdapter(this, this, tl);
    	
		dds.setAdapter(sa);
	}

	

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent oEvent)
	{
		// Each key saves and closes only when its matching setting equals 10. Returning true
		// consumes the key, so a volume key bound this way does not change the volume.
		if ((iKeyCode == KeyEvent.KEYCODE_DPAD_CENTER)&&(pt.dpadAction == 10))
		{
			saveAndFinish();
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_UP)&&(pt.volumeUpAction == 10))
		{
			saveAndFinish();
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)&&(pt.volumeDownAction == 10))
		{
			saveAndFinish();
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_SEARCH)&&(pt.searchAction == 10))
		{
			saveAndFinish();
		}
		else
		{
			return super.onKeyDown(iKeyCode, oEvent);
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int iKeyCode, KeyEvent oEvent)
	{
		// Key-up is consumed whenever the matching setting is non-zero. The release therefore
		// never reaches default handling, even when the press did not save.
		if ((iKeyCode == KeyEvent.KEYCODE_DPAD_CENTER)&&
				(pt.dpadAction != 0))
		{
			return true;
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_UP)&&
				(pt.volumeUpAction != 0))
		{
			return true;
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)&&
				(pt.volumeDownAction != 0))
		{
			return true;
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_SEARCH)&&
				(pt.searchAction != 0))
		{
			return true;
		}
		else
		{
			return super.onKeyUp(iKeyCode, oEvent);
		}
	}	

	
	
	
	
}
