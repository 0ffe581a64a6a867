package no.prisarix.tasklist;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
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

	TaskSettings settings = null;
	SortAdapter adapter = null;


	private DDListView listView;
	TaskList taskList = null;

	// Dates for formatting of dates
	long now = -1; // System time
	long dayStart = -1; // Start of today
	long dayEnd = -1; // End of today / start of tomorrow
	
	
	/**
	 * Persists the current order of taskList, then returns RESULT_OK with an empty intent. The caller
	 * receives no data and must reload the list to see the new order.
	 */
	final void saveAndFinish()
	{
		TaskStore.saveTaskSortOrder(this, taskList);

		Intent answer = new Intent(); // No special return handling, send nothing
		setResult(RESULT_OK,answer);
		finish();
		
	}

	// Sorts the list again by the current settings and refreshes the view
	static void refreshSortedList(SortWin win)
	{
		// renumber must follow the sort so the stored numbers match the new positions. The notify
		// comes last so the view redraws the final order.
		TaskStore.sortTasks(win.taskList, win.settings.sortOrder, win.settings.dayBoundary);
		win.taskList.renumber();
		win.adapter.notifyDataSetChanged();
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
		settings = new TaskSettings();
		// Settings must be loaded before getThemeStyle, getBackgroundColorRes and the sort fields
		// are read below.
		settings.loadPreferences(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			           
		// setTheme must come before setContentView so the inflated layout uses the chosen theme.
		setTheme(settings.getThemeStyle());
		setContentView(R.layout.sort_win);

	    // Load the tasks so the user can re-order them
	    Intent thisWin = getIntent();
	    taskList = new TaskList();
	    // If the extra is absent, the id is -1.
	    taskList.id = thisWin.getLongExtra("i_ci", -1);
	    
	    // Load but only for the list
	    TaskStore.loadTasks(this, taskList, true);
	    // The list is sorted and renumbered on entry, so the starting order and numbers match the
	    // normal sort before the user drags anything.
	    TaskStore.sortTasks(taskList, settings.sortOrder, settings.dayBoundary);
	    
	    // Assign sort order accordingly
	    taskList.renumber();

	    LinearLayout ll = (LinearLayout) findViewById(R.id.layMainLayout);

	    ll.setBackgroundResource(settings.getBackgroundColorRes());

	    Button btn = (Button) findViewById(R.id.btnSave);
	    btn.setOnClickListener(btnListener);
	    btn = (Button) findViewById(R.id.btnCancel);
	    btn.setOnClickListener(btnListener);

	    // Update time
		now = System.currentTimeMillis();
		Calendar calTmp = Calendar.getInstance();
		calTmp.setTimeInMillis(now);
		calTmp.set(Calendar.HOUR_OF_DAY, 0); // Select 00:00 today
		calTmp.set(Calendar.MINUTE, 0);
		calTmp.set(Calendar.SECOND, 0);
		calTmp.set(Calendar.MILLISECOND, 0);
		dayStart = calTmp.getTimeInMillis(); // Midnight today
		// All three times are set before the adapter is created.
		dayEnd = dayStart + DateUtils.DAY_IN_MILLIS; // Next day
       
    	listView = (DDListView) getListView();
    	listView.setOnCreateContextMenuListener(this);
    	listView.setBackgroundResource(settings.getBackgroundColorRes());
		listView.setDragListener(iListener);
    	adapter = new SortAdapter(this, this, taskList);
    	
		listView.setAdapter(adapter);
	}

	

	@Override
	public boolean onKeyDown(int iKeyCode, KeyEvent oEvent)
	{
		// Each key saves and closes only when its matching setting equals 10. Returning true
		// consumes the key, so a volume key bound this way does not change the volume.
		if ((iKeyCode == KeyEvent.KEYCODE_DPAD_CENTER)&&(settings.dpadAction == 10))
		{
			saveAndFinish();
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_UP)&&(settings.volumeUpAction == 10))
		{
			saveAndFinish();
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)&&(settings.volumeDownAction == 10))
		{
			saveAndFinish();
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_SEARCH)&&(settings.searchAction == 10))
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
				(settings.dpadAction != 0))
		{
			return true;
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_UP)&&
				(settings.volumeUpAction != 0))
		{
			return true;
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN)&&
				(settings.volumeDownAction != 0))
		{
			return true;
		}
		else if ((iKeyCode == KeyEvent.KEYCODE_SEARCH)&&
				(settings.searchAction != 0))
		{
			return true;
		}
		else
		{
			return super.onKeyUp(iKeyCode, oEvent);
		}
	}	

	
	
	
	
}
