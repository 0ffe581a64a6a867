/*
 * The activity shows task categories as tabs, with the tasks of the selected one in a list. It
 * also has an overview mode that filters open tasks across all categories, and a text search mode.
 * viewMode chooses the mode. currentCategory points either at a category held in the store or at
 * the shared searchResults list, and most methods work on whatever it holds. Edits happen in child
 * windows started with request codes 1 to 7. onActivityResult writes their results into memory and
 * the database, then refreshTasks re-sorts the list, redraws it and updates widgets and the alarm.
 * Syncing all shared categories runs one category at a time, driven by syncIndex through
 * syncNextCategory.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;

public class MainWin extends Activity
{	
	/**
	 * Holds the categories read by loadTabs, in the same order as the tabs. Tab index and list
	 * index are treated as interchangeable, for example in toggleSearchView.
	 */
	TaskStore store=null;
	/**
	 * In mode 1 this is a category from store.categories. In modes 2 and 3 it is searchResults, so
	 * any code that adds or reorders tasks must check viewMode first.
	 */
	TaskList currentCategory =null;
	/**
	 * Created on the first filter and cleared on later ones. It holds the same TaskItem objects as
	 * the categories, so completing or editing a result changes the category task too.
	 */
	private TaskList searchResults =null;

	/**
	 * Set just before each row action or context menu is shown. Request 7 reads it again when the
	 * confirm window returns, so it must still point at the same task.
	 */
	private TaskItem selectedTask =null;
	/**
	 * Used by the category dialog and by the edit, delete, move, mail and sync methods. It is set
	 * here only when a newly added category chains straight into a sync.
	 */
	TaskList selectedCategory =null;
	
	private BroadcastReceiver refreshReceiver =null;
	
	/**
	 * now, dayStart and dayEnd are -1 until computeDateBounds first fills them. dayEnd is the next
	 * midnight, exclusive.
	 */
	long now =-1;
	long dayStart =-1;
	long dayEnd =-1;
	/**
	 * -1 means no sync-all run is active. Otherwise it is the index of the next category to
	 * examine.
	 */
	int syncIndex =-1;
	
	/**
	 * Week window from the locale's first weekday at midnight, seven days long with an exclusive
	 * end. Filled by computeDateBounds.
	 */
	private long weekStart =-1;
	private long weekEnd =-1;
	/**
	 * Read from the "FSt" preference in onCreate. It stays 0 only until the first start writes the
	 * current time.
	 */
	private long firstStartTime =-1;
	
	TaskSettings settings =new TaskSettings();
	/**
	 * Created lazily in toggleTaskCompleted. It keeps the last parsed rule so the request 7 result
	 * can compute the next due date.
	 */
	RepeatRule repeatHelper=null;
	
	TLListView taskList=null;
	private TextView searchResultLabel =null;
	private ViewFlipper flipper =null;
	private Spinner viewOptions =null;
	private TaskListAdapter adapter =null;
	/**
	 * Parallel arrays built by buildCategoryMenu. categoryMenuIds maps each visible row to its
	 * position in the full asCategoryMenu resource array, so removing rows does not shift the
	 * actions.
	 */
	String[] categoryMenuLabels=null;
	int[] categoryMenuIds=null;
    TabControl tabControl =null;

    byte viewMode =1;	// 1=Task list, 2=Overview, 3=Search result
    
    /**
     * Drawn once in 0..9 by applyTheme, then kept for the lifetime of this activity object so
     * later theme refreshes reuse it.
     */
    private int randomAdIndex =-1;
 	
 	Handler handler=new MainWinHandler(this);
	
	private TabHost.OnTabChangeListener tabChangeListener =new MainWinTabChangeListener(this);
	
	private View.OnLongClickListener longClickListener =new MainWinLongClickListener(this);
	
	private AdapterView.OnItemSelectedListener itemSelectedListener =new MainWinSpinnerListener(this);
	
	private AdapterView.OnItemClickListener itemClickListener =new MainWinItemClickListener(this);
	
	private OnItemSwipeListener itemSwipeListener =new MainWinItemSwipeListener(this);
		
	private BooleanCallback edgeSwipeListener =new MainWinEdgeSwipeListener(this);
	
	View.OnClickListener clickListener =new TaskRowClickListener(this);
	
	
	/**
	 * Hands the full default display width to the tab control. It is called after tab counts or
	 * the orientation change, because the tab sizes depend on that width.
	 */
	private void updateTabWidth()
	{
		WindowManager windowManager=(WindowManager)MainWin.this.getSystemService(WINDOW_SERVICE);
		Display display=windowManager.getDefaultDisplay();
		
		int width=display.getWidth();
		tabControl.distributeWidth(width);
	}
	
	
	/**
	 * With addToUI set, the categories are read from the database and a tab is added for each.
	 * Without it, the existing tab count stands in for the category count and only the tasks are
	 * re-read. When there are no categories, default data is inserted and read back. activeIndex
	 * is clamped into range: with 5 categories, 7 becomes 4 and -2 becomes 0.
	 */
	private void loadTabs(int activeIndex, boolean addToUI)
	{
		int numCategories=addToUI?store.readCategories(MainWin.this):tabControl.getCount();
		if(numCategories==0)
		{
			TaskStore.insertDefaultData(MainWin.this);
			numCategories=store.readCategories(MainWin.this);
		}

		if(activeIndex>=numCategories)
			activeIndex=numCategories-1;
		if(activeIndex<0)
			activeIndex=0;

		// Each category's tasks are loaded, sorted and, for manual order, renumbered before the
		// tab is selected, so the first list drawn is already in order.
		for(int index=0; (index<numCategories); index++)
		{
			TaskList category=store.categories.get(index);
			
			// Read the tasks from DB
			TaskStore.loadTasks(MainWin.this, category, false);
			// Initial sorting
			TaskStore.sortTasks(category, settings.sortOrder, settings.dayBoundary);
			// Renumber tasks for manual sorting if needed
			renumberManualOrder(category);
			
			if(addToUI)
				tabControl.addTab(category.name, SelectIconWin.getIconResource(category.icon));
		}

		tabControl.selectTab(activeIndex);
	}
	
		
	/**
	 * menuType 3 drops row 3 and menuType 2 drops row 4. Rows are removed by fixed position, so
	 * the asCategoryMenu array must have at least five entries for the precomputed size to match
	 * the rows added.
	 */
	private void buildCategoryMenu(AlertDialog.Builder dialog, int menuType)
	{
		dialog.setTitle(getString(R.string.capCategoryMenu)+" - "+selectedCategory.name);
		String[] items=getResources().getStringArray(R.array.asCategoryMenu);
		int itemCount=items.length;
		boolean serverCat=selectedCategory.isShared();
		
		// One slot fewer for menu types 2 and 3, which each drop exactly one of rows 3 and 4. One
		// more slot goes when the category is not shared, because row 2 is then dropped. Example:
		// type 2 on an unshared category keeps every row except 2 and 4.
		if(menuType!=1)
			itemCount--;
		if(!serverCat)
			itemCount--;
		
		categoryMenuLabels=new String[itemCount];
		categoryMenuIds=new int[itemCount];
		
		int addIndex=0;
		for(int index=0; (index<items.length); index++)
		{
			boolean addItem=true;
			if((index==3)&&(menuType==3))
				addItem=false;
			if(addItem)
				if((index==4)&&(menuType==2))
					addItem=false;
			if(addItem)
				if((index==2)&&(!serverCat))
					addItem=false;
			if(addItem)
			{
				categoryMenuLabels[addIndex]=items[index];
				categoryMenuIds[addIndex]=index;
				addIndex++;
			}
		}

		dialog.setOnCancelListener(new DialogCancelListener(this, menuType));
		dialog.setItems(categoryMenuLabels,new DialogItemClickListener(this, menuType));
	}
	
	
	/**
	 * A search intent switches to mode 3. The flipper is hidden in favour of the result caption,
	 * so toggleSearchView later leaves the flipper page unchanged. Any other intent may carry
	 * "i_ti", a task id whose category tab is then selected. The app returns to mode 1 first,
	 * because tabs only apply there.
	 */
	private void handleIntent(Intent intent)
	{
		if(Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query=intent.getStringExtra(SearchManager.QUERY);
			
			flipper.setVisibility(View.GONE);
			searchResultLabel.setVisibility(View.VISIBLE);
			String caption=getString(R.string.txtSearchResult)+" \""+query+"\"";
			searchResultLabel.setText(caption);
			
			viewMode =3;
			filterTasks(query);
			searchResults.name=query; // The listeners filter again with it
			currentCategory =searchResults;
			updateTaskAdapter();
		}
		else
		{
			// -1 is the default, so intents without this extra change nothing.
			long openTaskId=intent.getLongExtra("i_ti", -1);
			if(openTaskId>=0)
			{
				if(viewMode!=1)
					toggleSearchView();
				
				int categoryIndex=store.findCategoryIndexOfTask(openTaskId);
				tabControl.selectTab(categoryIndex);
			}
		}
	}

	
	/**
	 * Mode 3 always uses text search (mode 9). Otherwise the spinner position picks the filter,
	 * and a position of -1 skips matching. Completed tasks match only in text search. Every date
	 * filter is a half-open range. The result is sorted with the same order setting as the
	 * category lists.
	 */
	void filterTasks(String filterText)
	{
		// filterText is null only when called from overview mode, where the spinner decides the
		// mode, so the null is never upper-cased.
		int searchMode=(viewMode==3)?9:viewOptions.getSelectedItemPosition();
		
		if(searchMode>=0)
		{
			String upperFilter=null;
			
			if(searchMode==9) // Text search
				upperFilter=filterText.toUpperCase();
			
			// Refreshes now and the day and week bounds, so every date case compares against the
			// current clock.
			computeDateBounds();
			
			if(searchResults==null)
				searchResults=new TaskList();
			else
				searchResults.tasks.clear();

			// Next week is the current week window shifted by one week.
			long nextWeekStart=weekStart+DateUtils.WEEK_IN_MILLIS;
			long nextWeekEnd=weekEnd+DateUtils.WEEK_IN_MILLIS;
			int categoryCount=store.categories.size();
			long taskDue=0;
			for(int catIndex=0; (catIndex<categoryCount); catIndex++)
			{
				TaskList category=store.categories.get(catIndex);
				int taskCount=category.tasks.size();
				for(int taskIndex=0; (taskIndex<taskCount); taskIndex++)
				{
					TaskItem item=category.tasks.get(taskIndex);
					boolean match=false;

					if((!item.completed)||(searchMode==9))
					{
						switch(searchMode)
						{
							case 0: // Today
								taskDue=item.getDueMillis();
								// Today is [dayStart, dayEnd): a task due exactly at the next
								// midnight counts as tomorrow.
								match=((taskDue>=dayStart)&&(taskDue<dayEnd));
								break;
								
							case 1: // Tomorrow
								taskDue=item.getDueMillis();
								match=((taskDue>=dayEnd)&&(taskDue<(dayEnd+DateUtils.DAY_IN_MILLIS)));
								break;
								
							case 2: // This week
								taskDue=item.getDueMillis();
								match=((taskDue>=weekStart)&&(taskDue<weekEnd));
								break;
								
							case 3: // Next week
								taskDue=item.getDueMillis();
								match=((taskDue>=nextWeekStart)&&(taskDue<nextWeekEnd));
								break;
								
							case 4: // Overdue
								taskDue=item.getDueMillis();
								// The test taskDue>0 keeps tasks whose due value is 0 out of the
								// overdue list.
								match=((taskDue>0)&&(taskDue<now));
								break;
								
							case 5: // Urgent
								match=(item.priority==8);
								break;
								
							case 6: // Important
								match=((item.priority==5)||(item.priority==3));
								break;
								
							case 7: // Low prio
								match=(item.priority==2);
								break;
								
							case 8: // All open
								match=true;
								break;

							case 9: // Text search
								// Both sides are upper-cased, so the match ignores case. The title
								// is tried first and the notes only when the title fails.
								match=(item.title.toUpperCase().indexOf(upperFilter)>=0);
								if(!match)
									match=(item.notes.toUpperCase().indexOf(upperFilter)>=0);
								break;
						}
					}
					
					if(match)
						searchResults.tasks.add(item);
				}
			}
		}

		TaskStore.sortTasks(searchResults, settings.sortOrder, settings.dayBoundary);
	}

	
	
	/**
	 * With redrawTabs, the tabs and store categories are both cleared and rebuilt from the
	 * database. Without it they are kept, and loadTabs then relies on the tab count still matching
	 * store.categories. The active index is read first so that loadTabs can restore it, clamped if
	 * categories were removed.
	 */
	void reloadTabs(boolean redrawTabs)
	{
		int activeIndex=tabControl.selectedIndex;
		
		if(redrawTabs)
		{
			tabControl.clearTabs();
			store.clearCategories();
		}
		
		loadTabs(activeIndex, redrawTabs);
		
		// The tab strip is re-measured and scrolled only after a rebuild, because only then can
		// the tab count or widths have changed.
		if(redrawTabs)
		{
			updateTabWidth();
			scrollToTab();
		}
	}
	

	/**
	 * Applies only in manual order in mode 1. An open task at list position i is expected to have
	 * sortIndex (i+1)*1000. Completed tasks are not checked but still take up a position. Example:
	 * open, completed, open needs 1000 and 3000. The first mismatch renumbers the category and
	 * saves the new order.
	 */
	private void renumberManualOrder(TaskList category)
	{
		if((settings.sortOrder==4)&&(viewMode==1))
		{
			int taskCount=category.tasks.size();
			boolean needsRenumbering=false;
			for(int index=0; (index<taskCount); index++)
			{
				TaskItem task=category.tasks.get(index);

				if(!task.completed)
					if(task.sortIndex!=((index+1)*1000))
					{
						needsRenumbering=true;
						break;
					}
			}
			
			if(needsRenumbering)
			{
				category.renumber();
				TaskStore.saveTaskSortOrder(MainWin.this, category);
			}
		}
	}
	
	
	/**
	 * Starts the edit window (request 1) with the category id "Ca", the computed position "So",
	 * the category icon "Ic" and, for voice input, "Sn". Positions 1 to 3 index
	 * currentCategory.tasks through adapter positions, so they assume the adapter wraps that same
	 * list.
	 */
	private void openEditTask(boolean voiceInput, byte where)
	{
		Intent intent=new Intent();
		intent.setClass(this, EditTaskWin.class);
		intent.putExtra("Ca", currentCategory.id);

		int sortIndex;
		
		switch(where)
		{
			case 0: // Next free position
				sortIndex=currentCategory.nextSortIndex();
				break;

			// 1000 below the first task's sortIndex; this needs a non-empty list.
			case 1: // First
				sortIndex=currentCategory.tasks.get(0).sortIndex-1000;
				break;

			// Midpoint toward the task above: 3000 with 2000 above gives 3000-500=2500. On the
			// first row it steps 1000 below.
			case 2: // Before selected task
				TaskList category=currentCategory;
				int selectedIndex=adapter.getPosition(selectedTask);
				int baseIndex=category.tasks.get(selectedIndex).sortIndex;
				if(selectedIndex>0)
				{
					int upperIndex=category.tasks.get(selectedIndex-1).sortIndex;
					baseIndex-=(baseIndex-upperIndex)/2;
				}
				else
					baseIndex-=1000;
				
				sortIndex=baseIndex;
				break;
				
			// Takes the midpoint toward the task below: selected 2000 with 3000 below gives 2500.
			// On the last open row it steps 1000 above, giving 3000: completed tasks below it keep
			// old numbers.
			case 3: // After selected task
				category=currentCategory;
				selectedIndex=adapter.getPosition(selectedTask);
				baseIndex=category.tasks.get(selectedIndex).sortIndex;
				if((selectedIndex+1<category.tasks.size())&&(!category.tasks.get(selectedIndex+1).completed))
				{
					int lowerIndex=category.tasks.get(selectedIndex+1).sortIndex;
					baseIndex+=(lowerIndex-baseIndex)/2;
				}
				else
					baseIndex+=1000;
				
				sortIndex=baseIndex;
				break;
				
			default:
				sortIndex=0;
		}
		
		intent.putExtra("So", sortIndex);
		
		intent.putExtra("Ic", currentCategory.icon);

		if(voiceInput)
			intent.putExtra("Sn", true);
		
		// Start the edit activity
		startActivityForResult(intent, 1);
	}

	
	/**
	 * Rejects the -1 that dispatchAction passes when the list has no focus, as well as positions
	 * past the end of the adapter.
	 */
	boolean isValidPosition(int position)
	{
		return((position>=0)&&(position<adapter.getCount()));
	}


	/**
	 * Runs a numbered action on an adapter position. The return value tells onKeyDown whether the
	 * key was used. Cases 13, 14, 15 and unknown actions return false even after acting, so
	 * onKeyDown then hands those keys on to the default handling.
	 */
	boolean handleMenuAction(int position, int action)
	{
		boolean dispatched=true;
		
		switch(action)
		{
			case 1: // Expand/collapse
				toggleCollapsed(position);
				break;
				
			case 2: // Context menu
				if(isValidPosition(position))
				{
					selectedTask=adapter.getItem(position);
					
					// getChildAt counts only visible rows, so the adapter position is shifted by
					// the first visible one. A row scrolled off screen gives null and no menu.
					int screenPos=position-taskList.getFirstVisiblePosition();
			  		View view=taskList.getChildAt(screenPos);
			  		if(view!=null)
			  			view.showContextMenu();
				}
				break;

			case 3: // Complete
				if(isValidPosition(position))
				{
					selectedTask=adapter.getItem(position);
					toggleTaskCompleted();
				}
				break;

			case 4: // Edit
				if(isValidPosition(position))
				{
					selectedTask=adapter.getItem(position);
					// Completed tasks are not opened for editing.
					if(!selectedTask.completed)
						editSelectedTask();
				}
				
				break;
			
			case 5: // Delete
				if(isValidPosition(position))
				{
					selectedTask=adapter.getItem(position);
					confirmDelete();
				}
				break;
				
			case 6: // New task
				// Adding tasks is limited to mode 1, because in the other modes currentCategory is
				// the search list, not a stored category.
				if(viewMode==1)
					openEditTask(false,(byte)0);
				break;

			case 7: // New task, with flag
				if(viewMode==1)
					openEditTask(true,(byte)0);
				break;
				
			case 8: // Overview
				toggleSearchView();
				break;
				
			// Expand/collapse is unavailable while settings.showExpanded is set, matching the
			// options menu. Expanded tasks are counted as numExpanded. When they outnumber the
			// rest all are collapsed, otherwise all expanded, and a tie expands.
			case 9: // Expand/collapse all
				if(!settings.showExpanded)
				{
					// Check if more are expanded or collapsed
					int numCollapsed=0;
					int numExpanded=0;
					for(int index=0, count=currentCategory.tasks.size(); (index<count); index++)
					{
						TaskItem task=currentCategory.tasks.get(index);
						if(task.expanded)
							numExpanded++;
						else
							numCollapsed++;
					}

					if(numExpanded>numCollapsed)
						collapseAllTasks();
					else
						expandAllTasks();
				}
				break;

			case 10: // Sort
				if(viewMode==1)
					openSortDialog();
				break;
			
			case 11: // Next tab
				if(viewMode==1)
					switchTab(1);
				break;

			case 12: // Previous tab
				if(viewMode==1)
					switchTab(-1);
				break;
				
			case 13: // Set completed
				if(isValidPosition(position))
				{
					selectedTask=adapter.getItem(position);
					if(!selectedTask.completed)
						toggleTaskCompleted();
				}
				dispatched=false;
				break;

			case 14: // Set not completed
				if(isValidPosition(position))
				{
					selectedTask=adapter.getItem(position);
					if(selectedTask.completed)
						toggleTaskCompleted();
				}
				dispatched=false;
				break;

			case 15: // Search
				beginSearch();
				dispatched=false;
				break;

			default:
				dispatched=false;
		}

		return(dispatched);
	}

	
	
	/**
	 * Posts message 0 after 350 ms, but only when tabControl.tabWidthPercent is not -1. applyTheme sets
	 * that value.
	 */
	private void scheduleScrollToTab()
	{
		if(tabControl.tabWidthPercent!=-1)
			handler.sendEmptyMessageDelayed(0, 350);
	}
		

	
	/**
	 * Stores the category name in a static field of the sync API class, then shows a progress
	 * dialog titled with that name. The sync runs on a new thread. The completion runnable holds
	 * the dialog and is passed to the sync runnable, which decides when it runs.
	 */
	void startSync(TaskList category)
	{
		if(category!=null)
		{
			ProducteevApi.syncCategoryName=category.name;

			ProgressDialog progressDialog=ProgressDialog.show(MainWin.this,getText(R.string.txtSyncing)+" - "+category.name,getText(R.string.txtPleaseWait),false);
			
			ProducteevApi api=new ProducteevApi();
			Runnable onComplete=new DismissAndRefreshTask(this, progressDialog);
			Runnable run=new SyncAndPostTask(this, api, category, onComplete);

			Thread thread=new Thread(run);
			thread.start();
		}
	}
	
	
	/**
	 * Steps run in order: sort, then renumber manual order (which needs the sorted order),
	 * recompute the cached due times, redraw, and update widgets. With resetAlarm the next
	 * reminder alarm is also rescheduled.
	 */
	void refreshTasks(boolean resetAlarm)
	{
		TaskStore.sortTasks(currentCategory,settings.sortOrder, settings.dayBoundary);
		renumberManualOrder(currentCategory);
		computeDueMillis();
		adapter.notifyDataSetChanged();
		store.updateWidgets(this);
		
		if(resetAlarm)
			TaskStore.scheduleNextAlarm(this);
	}
	
	
	/**
	 * Action 0 means the key has no mapping and is not consumed. The selected row counts only
	 * while the list has focus. Otherwise the position is -1, so row actions do nothing but global
	 * ones still run.
	 */
	private boolean dispatchAction(int action)
	{
		boolean dispatched=false;
		if(action!=0)
		{
			int position=taskList.getSelectedItemPosition();
			position=taskList.hasFocus()?position:-1;
			dispatched=handleMenuAction(position, action);
		}
		return(dispatched);
	}
	
	
	final void scrollToTab()
	{
		// A negative left edge means no tab is selected, and no scroll happens.
		int left=tabControl.getSelectedLeft();
		
		if(left>=0)
		{
			HorizontalScrollView scrollView=(HorizontalScrollView)findViewById(R.id.scrTabScroll);
			scrollView.smoothScrollTo(left, 0);
		}
	}
	
	
	private void toggleCollapsed(int position)
	{
		if(isValidPosition(position))
		{
			TaskItem item=adapter.getItem(position);
			item.expanded=!item.expanded;
			adapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * A new adapter is built every time because currentCategory may now be a different list
	 * object. Due times are cached before sorting so a due-date sort can use them.
	 */
	final void updateTaskAdapter()
	{
		computeDueMillis();
		TaskStore.sortTasks(currentCategory, settings.sortOrder, settings.dayBoundary);
		adapter=new TaskListAdapter(this, this, currentCategory);
		taskList.setAdapter(adapter);
	}

	
	/**
	 * Wraps around at both ends: with 4 tabs, 3+1 gives 0 and 0-1 gives 3.
	 */
	private void switchTab(int direction)
	{
		int count=tabControl.getCount();
		if(count>0)
		{
			int newIndex=tabControl.selectedIndex+direction;
			if(newIndex<0)
				newIndex=count-1;
			if(newIndex>=count)
				newIndex=0;

			tabControl.selectTab(newIndex);
			scrollToTab();
		}
	}

	
	/**
	 * Manual sorting is offered only in mode 1 with sort order 4 and at least two open tasks. The
	 * loop returns as soon as the second open task is seen.
	 */
	private boolean canSortTasks()
	{
		if((viewMode!=1)||(settings.sortOrder!=4))
			return(false);
		
		// Sorting requires more than one open task
		int openCount=0;
		for(int index=0, count=currentCategory.tasks.size(); (index<count); index++)
		{
			if(!currentCategory.tasks.get(index).completed)
			{
				openCount++;
				if(openCount>1)
					return(true);
			}
		}
		
		return(false);
	}
	
	
	/**
	 * The sort window receives the category id as "i_ci" and reports back under request 6, which
	 * reloads the tasks.
	 */
	private void openSortDialog()
	{
		if(canSortTasks())
		{
			Intent intent=new Intent();
			intent.setClass(MainWin.this, SortWin.class);
			intent.putExtra("i_ci", currentCategory.id);
			startActivityForResult(intent, 6);
		}
	}
	
	
	
	/**
	 * Search starts only from the task list. handleIntent handles the ACTION_SEARCH intent that
	 * carries the query.
	 */
	private void beginSearch()
	{
		if(viewMode ==1)
			onSearchRequested();
	}
	
	
	/**
	 * Skips categories that are not shared and starts the first shared one. syncIndex already
	 * points past that category, so the next call continues from there. Example with [unshared,
	 * shared, unshared]: the first call syncs index 1 and leaves 2. The next call skips index 2,
	 * reaches 3 ≥ 3, resets to -1 and shows the errors.
	 */
	final void syncNextCategory()
	{
		if(syncIndex>=0)
		{
			int catCount=store.categories.size();

			while(syncIndex>=0)
			{
				if(syncIndex>=catCount)
				{
					// All categories synced
					syncIndex=-1;
					showErrorList();
				}
				else
				{
					TaskList category=store.categories.get(syncIndex);
					syncIndex++;
					
					if(category.isShared())
					{
						// Sync this category
						startSync(category);
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * With collected sync errors the error list window opens. With none, the sync API's static
	 * state is reset.
	 */
	final void showErrorList()
	{
		if(ProducteevApi.errors!=null)
		{
			Intent intent=new Intent();
			intent.setClass(this, ErrorListWin.class);
			startActivity(intent);
		}
		else
			ProducteevApi.reset();
	}
	
	
	/** Toggle between normal category task view and the overview or search result list
	 */
	private void toggleSearchView()
	{
		searchResultLabel.setVisibility(View.GONE);
		flipper.setVisibility(View.VISIBLE);
		
		// Search mode hid the flipper instead of flipping it. So the flipper turns a page only
		// between modes 1 and 2.
		boolean showNext=viewMode!= 3;

		if(viewMode ==1)
		{
			viewMode =2;
			filterTasks(null);
			currentCategory =searchResults;
			updateTaskAdapter();
		}
		else
		{
			viewMode =1;
			// Back in list mode, the category is taken from the selected tab. Every category's
			// tasks are then re-read so the list matches the database again.
			currentCategory =store.categories.get(tabControl.getSelectedIndex());
			reloadTabs(false);
			updateTaskAdapter();
		}

		if(showNext)
			flipper.showNext();
	}
	
	
	/**
	 * Open all collapsed tasks in current category
	 */
	private void expandAllTasks()
	{
		TaskStore.expandAll(currentCategory);
		refreshTasks(false);
	}
	

	/**
	 * Close all expanded tasks in current category
	 */
	private void collapseAllTasks()
	{
		TaskStore.collapseAll(currentCategory);
		refreshTasks(false);
	}

	
	/**
	 * Ads appear only when both ad views exist in the layout, showAds is set and 12 hours have
	 * passed since the first start. Otherwise both are hidden. The tab width percent is set before
	 * the tab strip is re-measured, and the list, flipper and caption colours follow the settings.
	 */
	private void applyTheme()
	{
		AdView topView =(AdView)findViewById(R.id.adAdTop);
		AdView botView =(AdView)findViewById(R.id.adAdBottom);
		if((topView!=null)&&(botView!=null))
		{
			long msSinceFirstStart=System.currentTimeMillis()-firstStartTime;

			// Enable ads after 12 hrs
			if((settings.showAds)&&(msSinceFirstStart>43200000L))
			{
				// adsOnTop picks the top ad, otherwise the bottom one, and the other view is
				// hidden.
				AdView adView = settings.adsOnTop?topView:botView;

				LinearLayout layout=(LinearLayout)findViewById(R.id.layMainLayout);
				layout.setBackgroundResource(settings.getBackgroundColorRes());
				
				String keyword="";
				if(randomAdIndex==-1) // Don't recalculate in same executable
				{
					Random random=new Random();
					random.setSeed(System.currentTimeMillis());
					randomAdIndex=random.nextInt(10);
				}
				
				// Values 7, 8 and 9 out of 0..9 attach a keyword, so 3 in 10 activity instances
				// use one. The draw is kept per instance.
				if(randomAdIndex>=7)
					if(currentCategory!=null)
					{
						String[] keywords=getResources().getStringArray(R.array.asKeywords);
						
						int keywordCount=keywords.length;		
						Random random=new Random();
						random.setSeed(System.currentTimeMillis());
						// Two extra slots beyond the keyword array choose the category name. With
						// 5 keywords, nextInt(7) yields 0..6, and 5 or 6 selects the name.
						int secondRandom=random.nextInt(keywordCount+2);
						if(secondRandom>=keywordCount)
							keyword=currentCategory.name;
						else
							keyword=String.valueOf(keywords[secondRandom]);
					}
				
				adView.a(keyword);
				
				adView.setBackgroundColor(settings.getBackgroundColor(true));
				adView.b(settings.getSecondaryTextColor());
				adView.c(settings.getBackgroundColor(false));
				adView.a(30);
				
				if(settings.adsOnTop)
					botView.setVisibility(View.GONE);
				else
					topView.setVisibility(View.GONE);
				adView.setVisibility(View.VISIBLE);
				
			}
			else
			{
				topView.setVisibility(View.GONE);
				botView.setVisibility(View.GONE);
			}
		}

		// scheduleScrollToTab checks this value against -1.
		tabControl.tabWidthPercent = settings.tabSize;
		updateTabWidth();
		scrollToTab();
		
		taskList.setBackgroundResource(settings.getBackgroundColorRes());
		flipper.setBackgroundResource(settings.getBackgroundColorRes());
		searchResultLabel.setBackgroundResource(settings.getGreenTaskBg());
		searchResultLabel.setTextColor(settings.getSecondaryTextColor());
		tabControl.refreshTheme();
	}
	

	/**
	 * Calendar.setTime followed by getTimeInMillis gives the Date's epoch milliseconds. Completed
	 * tasks and tasks with no due date get 0, which keeps them out of due-date ordering.
	 */
	private void computeDueMillis()
	{
		// Cache the due time in milliseconds for each visible task, used when sorting
		computeDateBounds();
		int categoryLength=currentCategory.tasks.size();
		Calendar calendar=Calendar.getInstance();
		for(int index=0; (index<categoryLength); index++)
		{
			TaskItem task=currentCategory.tasks.get(index);
			if((!task.completed)&&(task.dueDate!=null))
			{
				calendar.setTime(task.dueDate);
				task.sortKey=calendar.getTimeInMillis();
			}
			else
				task.sortKey=0;
		}
	}
	

    /**
     * Exports the tasks, asking for confirmation if an export file already exists
     */
    void showExportConfirm()
	{
		if(new File(TaskStore.getXmlFilePath()).canRead())
			AppUtils.showConfirm(this, R.string.txtConformOverwrite, new ExportListener(this));
		else
		if(store.saveXml())
			AppUtils.showToast(this, R.string.txtTasksExported);
		else
			AppUtils.showErrorRes(this, R.string.txtErrorExportTask);
	}
    
    
    /**
     * Shows confirm dialog for importing tasks
     */
    void showImportConfirm()
    {
    	AppUtils.showConfirm(this, R.string.txtConformImport, new ImportConfirmListener(this));
    }

	
	/**
	 * Sets now, today's local midnight and the next midnight, then counts back to the locale's
	 * first weekday. Example: the week starts on Monday (2) and today is Sunday (1). 1-2=-1
	 * becomes 6, so the week started six days before today's midnight.
	 */
	private void computeDateBounds()
	{
        Calendar calendar=Calendar.getInstance();
        
        now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        dayStart=calendar.getTimeInMillis();
        // Tomorrow in filterTasks is [dayEnd, dayEnd+one day).
        dayEnd=dayStart+DateUtils.DAY_IN_MILLIS;

        // Calculate week start and end
        int firstDay=calendar.getFirstDayOfWeek();
        int weekDay=calendar.get(Calendar.DAY_OF_WEEK)-firstDay;
        if(weekDay<0)
        	weekDay+=7;
		weekStart=dayStart-weekDay*DateUtils.DAY_IN_MILLIS;
		weekEnd=weekStart+DateUtils.WEEK_IN_MILLIS;
	}
	
	
	/**
	 * Every editable field goes to the edit window under short keys. The result arrives as request
	 * 2, where "Id" is used to find the task again in currentCategory.
	 */
	private void editSelectedTask()
	{
		if(selectedTask != null)
		{
			Intent intent=new Intent();
			intent.setClass(this, EditTaskWin.class);

			intent.putExtra("Id", selectedTask.id);
			intent.putExtra("Na", selectedTask.title);
			intent.putExtra("De", selectedTask.notes);
			intent.putExtra("Ic", selectedTask.icon);
			intent.putExtra("Dd", selectedTask.getDueMillis());
			intent.putExtra("No", selectedTask.getReminderMillis());
			intent.putExtra("Pr", selectedTask.priority);
			intent.putExtra("So", selectedTask.sortIndex);
			intent.putExtra("Ds", selectedTask.storedSortIndex);
			intent.putExtra("Rp", selectedTask.repeatRule);
			intent.putExtra("Si", selectedTask.serverId);
			intent.putExtra("Sc", selectedTask.syncChanged);
			intent.putExtra("Ca", currentCategory.id);

			startActivityForResult(intent, 2);
		}
	}
	
	
	/**
	 * Completing a task whose repeat rule is in timing mode opens a confirm window (request 7) and
	 * returns before anything changes, and request 7 finishes the change. Any other toggle marks
	 * the task changed for sync, writes the completion and refreshes the list, or shows an error
	 * if the write fails.
	 */
	private void toggleTaskCompleted()
	{
		if(selectedTask != null)
		{
			if(!selectedTask.completed)
			{
				// Special repeating task confirmations
				if(selectedTask.repeatRule!=null)
				{
					if(repeatHelper==null)
						repeatHelper=new RepeatRule();
					repeatHelper.parse(selectedTask.repeatRule);
					if(repeatHelper.mode==RepeatRule.M_TIMING)
					{
						Intent intent=new Intent();
						intent.setClass(this, CompleteConfirmWin.class);
						startActivityForResult(intent, 7);
						return;
					}
				}
				
				selectedTask.completed=true;
			}
			else
				selectedTask.completed=false;

			selectedTask.syncChanged=true;

			if(TaskStore.updateTaskCompletion(this, selectedTask, false))
				refreshTasks(true);
			else
				AppUtils.showErrorRes(this, R.string.txtErrorCompleteTask);
		}
	}

	
	/**
	 * Open tasks ask for confirmation first. Completed tasks are deleted at once.
	 */
	private void confirmDelete()
	{
		if(selectedTask != null)
		{
			if(!selectedTask.completed)
				AppUtils.showConfirm(this, R.string.txtConfirmDeleteTask, new DeleteTaskConfirmListener(this));
			else
				deleteTask();
		}
	}
	
	
	final void deleteTask()
	{
		// The database delete comes first, and the task leaves the in-memory list only if it
		// succeeds.
		if(TaskStore.deleteTask(MainWin.this, selectedTask.id, null, true))
		{
			currentCategory.tasks.remove(selectedTask);
			refreshTasks(true);
		}
		else
			AppUtils.showErrorRes(MainWin.this, R.string.txtErrorDeleteTask);
	}

	
	void confirmSync()
	{
		AppUtils.showConfirm(MainWin.this, R.string.txtSyncNow, new SyncConfirmListener(this));
	}
	
	
	/**
	 * Sends the selected category's fields, including its account data, to the category window
	 * under request 5. That result is written back to selectedCategory and to the long-pressed
	 * tab.
	 */
	void editCategory()
	{
		Intent intent=new Intent();
		intent.setClass(this, EditCategoryWin.class);
		TaskList category=selectedCategory;
		intent.putExtra("CId", category.id);
		intent.putExtra("CNa", category.name);
		intent.putExtra("CIc", category.icon);
		intent.putExtra("CSw", category.showInWidget);
		intent.putExtra("CSn", category.sortNumber);
		intent.putExtra("CCi", category.workspaceId);
		intent.putExtra("CUs", category.userName);
		intent.putExtra("CPa", category.password);
		startActivityForResult(intent, 5);
	}
	
	
	void confirmDeleteCategory()
	{
		AppUtils.showConfirmMessage(this, String.format(getString(R.string.txtConfirmDeleteCategory), selectedCategory.name), new DeleteCategoryConfirmListener(this));
	}
	
	
	/**
	 * Swaps the selected category with the one after it
	 */
	void moveCategoryRight()
	{
		// Gives every category a sortNumber equal to its list index, then swaps the moved pair.
		// Example with 4 categories and position 1: 0, 2, 1, 3, each saved. If the moved category
		// was the selected tab, the selection moves with it. The tabs are then rebuilt from the
		// database.
		int count=store.categories.size();
		int position=store.categories.indexOf(selectedCategory);
		if((position>=0)&&(position<count-1))
		{
			for(int index=0; (index<count); index++)
			{
				TaskList category=store.categories.get(index);
				if(index==position)
					category.sortNumber=index+1;
				else
				if(index==position+1)
					category.sortNumber=index-1;
				else
					category.sortNumber=index;
				TaskStore.updateCategorySortNo(this, category);
			}
			
			if(position==tabControl.selectedIndex)
				tabControl.selectedIndex++;
			
			reloadTabs(true);
			handler.sendEmptyMessageDelayed(0, 350);
		}
	}
	
	
	/**
	 * Swaps the selected category with the one before it
	 */
	void moveCategoryLeft()
	{
		// Same renumbering toward the left: position 2 of 4 gives 0, 2, 1, 3. The selected index
		// follows the moved category when it was the selected tab.
		int count=store.categories.size();
		int position=store.categories.indexOf(selectedCategory);
		if(position>=0)
		{
			for(int index=0; (index<count); index++)
			{
				TaskList category=store.categories.get(index);
				if(index==position)
					category.sortNumber=index-1;
				else
				if(index==position-1)
					category.sortNumber=index+1;
				else
					category.sortNumber=index;
				TaskStore.updateCategorySortNo(this, category);
			}
			
			if(position==tabControl.selectedIndex)
				tabControl.selectedIndex--;
			
			reloadTabs(true);
			handler.sendEmptyMessageDelayed(0, 350);
		}
	}
	
	
	/**
	 * Sends all tasks of the selected category by mail
	 */
	void mailCategory()
	{
		try
		{
			if(selectedCategory!=null)
			{
				// The body starts with "Name:". Each task adds a blank line, its title, "
				// (completed)" when done, and its notes on the next line when they are not empty.
				// Any failure is logged, not shown.
				String body=selectedCategory.name+":";
				int taskCount=selectedCategory.tasks.size();
				for(int index=0; (index<taskCount); index++)
				{
					TaskItem task=selectedCategory.tasks.get(index);
					String text=body+"\n\n"+task.title;
					if(task.completed)
						text=text+" (completed)";
					body=(task.notes.length()>0)?text+"\n"+task.notes:text;
				}
				
				if(body.length()>0)
					AppUtils.shareText(this, "Send mail...", selectedCategory.name, body);
			}
		}
		catch(Exception e)
		{
			Log.e("no.prisarix.tasklist","Send category email", e);
		}
	}
	
	
	/**
	 * Request codes: 1 add task, 2 edit task, 3 settings, 4 add category, 5 edit category, 6 sort
	 * window, 7 repeat completion. The settings case runs whatever the result code. The others act
	 * only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 1: // Add task
			case 2: // Edit task
				if(resultCode==RESULT_OK)
				{
					TaskItem item=null;
					long categoryId=currentCategory.id;
					long id=data.getLongExtra("Id", -1);
					// "Id" below 0 marks a new task. It gets the creation time and the current
					// category id, and joins the list only if it saves.
					if(id<0) // New task
					{
						item=new TaskItem();
						item.setCreatedDate(System.currentTimeMillis());
						item.loadFromIntent(data, categoryId);
						if(TaskStore.saveTask(this, item, null))
						{
							currentCategory.tasks.add(item);
							refreshTasks(true);
						}
					}
					else // Updated task
					{
						// Edited tasks are looked up by id in currentCategory only. When
						// currentCategory has a negative id, the task keeps its own category id.
						for(int index=0, count=currentCategory.tasks.size(); (index<count); index++)
						{
							TaskItem task=currentCategory.tasks.get(index);
							if(task.id==id)
							{
								item=task;
								break;
							}
						}

						if(item!=null) // Task found
						{
							if(categoryId<0)
								categoryId=item.categoryId;
							
							item.loadFromIntent(data, categoryId);
							item.syncChanged=true;

							if(TaskStore.saveTask(this, item, null))
								refreshTasks(true);
						}
					}
				}
				
				break;
				
			case 3: // Settings
				// Reloads all settings. In manual order every category is re-sorted and
				// renumbered, not only the visible one.
				settings.loadPreferences(this);

				// Re-sort all categories when manual sorting is active
				if(settings.sortOrder==4)
				{
					for(int index=0, count=store.categories.size(); (index<count); index++)
					{
						TaskList category=store.categories.get(index);
						TaskStore.sortTasks(category, settings.sortOrder, settings.dayBoundary);
						renumberManualOrder(category);
					}
				}
				
				SharedPreferences rootPrefs =PreferenceManager.getDefaultSharedPreferences(this);
				
				if(rootPrefs!=null)
				{
					// Copies the notification mode, the "z1".."z3" strings and the "n1".."n3"
					// counts from the default preferences into "TaskListPrefs". The counts are
					// stored as strings there and parsed to int here.
					String notificationMode = rootPrefs.getString("nc", "2");
					
					// The settings window updates the standard Android settings form, so we need to retrieve them
					String notification1 = rootPrefs.getString("z1", String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI));
					int nCount1 = Integer.parseInt(rootPrefs.getString("n1", "0"));
					String notification2 = rootPrefs.getString("z2", String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI));
					int nCount2 = Integer.parseInt(rootPrefs.getString("n2", "0"));
					String notification3 = rootPrefs.getString("z3", String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI));
					int nCount3 = Integer.parseInt(rootPrefs.getString("n3", "0"));
					
					SharedPreferences prefs =
							getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("nc", notificationMode);
					editor.putString("z1", notification1);
					editor.putInt("n1", nCount1);
					editor.putString("z2", notification2);
					editor.putInt("n2", nCount2);
					editor.putString("z3", notification3);
					editor.putInt("n3", nCount3);
					editor.commit();
				}
				
				applyTheme();
				refreshTasks(true);
				break;
				
			case 4: // Add category
				if(resultCode==RESULT_OK)
				{
					int chainAction=data.getIntExtra("CCh", 0);
					TaskList category=new TaskList();
					category.loadFromIntent(data);
					
					// The new category goes after the highest existing sortNumber: with 0, 1 and 4
					// it gets 5.
					int sortIndex=0;
					for(int index=0, count=store.categories.size(); (index<count); index++)
					{
						TaskList scan=store.categories.get(index);
						if(scan.sortNumber>=sortIndex)
							sortIndex=scan.sortNumber+1;
					}
					
					category.sortNumber=sortIndex;
					
					if(TaskStore.saveCategory(this, category, null))
					{
						// The category and its tab are appended together, which keeps store and
						// tab indexes in step.
						store.categories.add(category);
						int tabIndex=tabControl.addTab(category.name, SelectIconWin.getIconResource(category.icon));
						updateTabWidth();
						tabControl.selectTab(tabIndex);
						
						// Postpone the request to make sure UI is drawn before we show another dialog
						handler.sendEmptyMessageDelayed(0, 350);
					}
					
					// Chain action 1 asks right away to sync the new category.
					switch(chainAction)
					{
						case 1:
							selectedCategory=category;
							confirmSync();
							break;
					}
				}
				break;
				
			case 5: // Edit category
				if(resultCode==RESULT_OK)
				{
					selectedCategory.loadFromIntent(data);
					if(TaskStore.saveCategory(this, selectedCategory, null))
					{
						tabControl.setTabContent(tabControl.longPressedIndex, selectedCategory.name, SelectIconWin.getIconResource(selectedCategory.icon));
						store.updateWidgets(this);
					}
							
					// Chain action 1 offers a first sync. Action 2 clears the stored sync data and
					// re-reads the tasks.
					switch(data.getIntExtra("CCh", 0))
					{
						case 1: // First sync after account was set
							confirmSync();
							break;

						case 2: // Disabled sync
							TaskStore.clearSyncInfo(this, selectedCategory.id);
							reloadTabs(false);
							break;
					}
				}
				break;
				
			case 6: // Update from sort window, redraw list
				reloadTabs(false);
				refreshTasks(true);
				break;
				
			// Relies on repeatHelper still holding the rule parsed for selectedTask in
			// toggleTaskCompleted. Mode 0 (the default for "i_ac" is 1) moves the due date to the
			// next repeat, and moves an existing reminder to match. Any other mode completes the
			// task.
			case 7: // Repeating task completion confirmed
				if(resultCode==RESULT_OK)
				{
					int mode=data.getIntExtra("i_ac", 1);
					if(mode==0)
					{
						// Recalculate next due date
						selectedTask.setDueDate(repeatHelper.nextDate(System.currentTimeMillis(), selectedTask.isMidnightDue()));
						if(selectedTask.reminderDate!=null)
							selectedTask.reminderDate=selectedTask.dueDate;
					}
					else
						selectedTask.completed=true;

					selectedTask.syncChanged=true;

					if(TaskStore.updateTaskCompletion(this, selectedTask, true))
						refreshTasks(true);
					else
						AppUtils.showErrorRes(this, R.string.txtErrorCompleteTask);
				}						
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Update size of tabs
		updateTabWidth();

		// Redo the header to get the correct width
		scheduleScrollToTab();
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Item ids match those added in onCreateContextMenu. Ids from 101 move the task to
		// category index id-101.
		if(selectedTask != null)
		{
			int itemId=item.getItemId();
			switch(itemId)
			{
	    		case 3: // Delete
	    			confirmDelete();
	    			break;
	    			
				case 4: // Edit
					editSelectedTask();
					break;
					
				case 5: // Complete
					toggleTaskCompleted();
					break;

				case 14: // Send to calendar
					try
					{
						if(selectedTask!=null)
						{
							Intent calendarIntent=new Intent(Intent.ACTION_EDIT);
							calendarIntent.setType("vnd.android.cursor.item/event");
							long due=selectedTask.getDueMillis();
							// For all-day events the zone offset at the due time is added. Example
							// in UTC+2: local midnight is 22:00 UTC the day before, and +2 hours
							// gives 00:00 UTC on the due date.
							if(selectedTask.isMidnightDue())
							{
								calendarIntent.putExtra("beginTime", due+Calendar.getInstance().getTimeZone().getOffset(due));
								calendarIntent.putExtra("allDay", true);
							}
							else
							{
								calendarIntent.putExtra("beginTime", due);
								// Timed tasks become one-hour events.
								calendarIntent.putExtra("endTime", due+DateUtils.HOUR_IN_MILLIS);
							}
							calendarIntent.putExtra("title", selectedTask.title);
							calendarIntent.putExtra("description", selectedTask.notes);
							startActivity(calendarIntent);
						}
					}
					catch(Exception e)
					{
						Log.e("no.prisarix.tasklist","Send to calendar", e);
					}
					
					break;

				case 15: // Send by e-mail
					try
					{
						if(selectedTask!=null)
							AppUtils.shareText(this, "Send mail...",selectedTask.title, selectedTask.notes);
					}
					catch(Exception e)
					{
						Log.e("no.prisarix.tasklist","Send task email", e);
					}
					
					break;

				case 16: // Send by SMS
					try
					{
						// The message text is the title and notes on separate lines, offered
						// through a chooser.
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"));
						smsIntent.putExtra("sms_body",selectedTask.title+"\n"+selectedTask.notes);
						smsIntent.putExtra("compose_mode", true);
						startActivity(Intent.createChooser(smsIntent,"Send mail..."));
					}
					catch(Exception e)
					{
						Log.e("no.prisarix.tasklist","Send task email", e);
					}
					
					break;

				case 19: // Add task after
					openEditTask(false,(byte)3);
					break;

				case 20: // Add task before
					openEditTask(false,(byte)2);
					break;

	    		case 21: // Expand/collapse
	    			// The task's adapter position is looked up again, because the list may have
	    			// changed since the menu opened.
	    			toggleCollapsed(adapter.getPosition(selectedTask));
	    			break;

	    		default:
	    			break;
			}

			// Move to category
			if(itemId>=101)
			{
				int index=itemId-101;
				if((index>=0)&&(index<store.categories.size()))
				{
					// The task moves between the in-memory lists, the target category is re-sorted
					// and renumbered, and its old id is recorded for deletion on sync. syncChanged
					// and serverId are then reset to false and -1 before saving under the new
					// category id.
					currentCategory.tasks.remove(selectedTask);
					TaskList newCategory=store.categories.get(index);

					selectedTask.categoryId=newCategory.id;
					newCategory.tasks.add(selectedTask);
					TaskStore.sortTasks(newCategory, settings.sortOrder, settings.dayBoundary);
					renumberManualOrder(newCategory);

					TaskStore.storeDeletedSyncTasks(this, null, "Id=" + String.valueOf(selectedTask.id));
					selectedTask.syncChanged=false;
					selectedTask.serverId=-1;
					
					if(TaskStore.saveTask(this, selectedTask,null))
					{
						refreshTasks(true);
						store.updateWidgets(this);
					}
				}
			}
		}

		return super.onContextItemSelected(item);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    	// This local timestamp becomes the first-start time below, if none was stored.
    	long now=System.currentTimeMillis();
		settings.loadPreferences(this);
		RepeatRule.loadCaptions(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.main_win);

	    // Settings and listeners are given to the tab control before loadTabs adds and selects
	    // tabs.
	    tabControl=(TabControl)findViewById(R.id.layTabLayout);
	    tabControl.settings = settings;
	    tabControl.tabChangeListener = tabChangeListener;
	    tabControl.longClickListener = longClickListener;
	    
		taskList =(TLListView)findViewById(R.id.lstTaskList);
		taskList.setOnItemClickListener(itemClickListener);
		taskList.setFocusableInTouchMode(false);
		
		taskList.setItemSwipeListener(itemSwipeListener);
		taskList.setEdgeSwipeListener(edgeSwipeListener);
		
		flipper=(ViewFlipper)findViewById(R.id.viwFlipper);
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_exit));
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_enter));
		searchResultLabel=(TextView)findViewById(R.id.lblSearchResult);

		viewOptions=(Spinner)findViewById(R.id.spnViewOptions);
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.asViewOptions, android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		viewOptions.setAdapter(arrayAdapter);
		viewOptions.setOnItemSelectedListener(itemSelectedListener);
		
		SharedPreferences prefs = getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE);
		firstStartTime=prefs.getLong("FSt", 0);
		int tabIndex=prefs.getInt("TIx", 0); // Startup tab
		int optionIndex=prefs.getInt("OIx", 0); // Filter
		boolean hintShown=prefs.getBoolean("HSh", false); // False = Never shown

		store=new TaskStore();

		TaskStore.scheduleNextAlarm(this);
		
		// Load tabs and categories
		loadTabs(savedInstanceState!=null?savedInstanceState.getInt("TIx", 0):tabIndex, true);
		viewOptions.setSelection(optionIndex);
		
		// Save first start time
		boolean firstStart;
		// On the first start the start time and the default "dp" preference are written. The ad
		// delay in applyTheme counts from this time, so applyTheme runs after it is set.
		if(firstStartTime==0) // First application start
		{
			firstStartTime=now;
			
			SharedPreferences.Editor editor = getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE).edit();
			editor.putLong("FSt", firstStartTime);
			editor.commit();
			
			editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("dp", true); // Dim passed tasks by default
			editor.commit();

			firstStart=true;
		}
		else
			firstStart=false;
		
		applyTheme();
		
		// Show help on first use
		if(firstStart&&!hintShown)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			
			dialog.setTitle(R.string.capWelcome);
			dialog.setMessage(R.string.txtHint);
			dialog.setIcon(R.drawable.icon);
			dialog.setPositiveButton(R.string.btnOK,null);

			dialog.show();
			
			SharedPreferences.Editor editor = getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE).edit();
			editor.putBoolean("HSh", true);
			editor.commit();
		}
		else // Check for externally requested view
		{
			// Check if this activity was started by an Intent
			Intent intent=getIntent();
			if(intent!=null)
				handleIntent(intent);
		}
		
		// Listens for the refresh broadcast until onDestroy unregisters it.
		refreshReceiver=new MainWinReceiver(this);
		IntentFilter filter=new IntentFilter("no.prisarix.tasklist.REFRESHMAIN");
		registerReceiver(refreshReceiver, filter);
		scheduleScrollToTab();
	}
	

	/**
	 * Builds the menu for the row that was long-pressed and sets selectedTask to it. Edit, add
	 * before or after, move and send appear only for open tasks. Add before or after also needs
	 * manual order in mode 1, and move needs mode 1. Expand or collapse is left out when tapAction
	 * is 1 or showExpanded is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
			int viewPos=taskList.getPositionForView(view);
			if(isValidPosition(viewPos))
			{
				selectedTask=adapter.getItem(viewPos);
				menu.setHeaderTitle(getText(R.string.mnuTaskMenu));

				int menuIndex=0;
				if(!selectedTask.completed)
				{
					menu.add(0, 4, menuIndex, R.string.mnuEditTask);
					menuIndex++;
				}

				if((settings.sortOrder==4)&&((!selectedTask.completed)&&(viewMode ==1)))
				{
					SubMenu addBeforeAfterMenu = menu.addSubMenu(0,12,menuIndex, R.string.mnuAddTaskBA);
					
					addBeforeAfterMenu.add(0, 20, 0, getString(R.string.mnuAddTaskBefore));
					addBeforeAfterMenu.add(0, 19, 1, getString(R.string.mnuAddTaskAfter));

					menuIndex++;
				}

				if((settings.tapAction!=1)&&(!settings.showExpanded))
				{
					if(selectedTask.expanded)
					{
						menu.add(0, 21, menuIndex, R.string.mnuCollapse);
						menuIndex++;
					}
					else
					{
						menu.add(0, 21, menuIndex, R.string.mnuExpand);
						menuIndex++;
					}
				}
				
				if(selectedTask.completed)
				{
					menu.add(0, 5, menuIndex, R.string.mnuSetTaskNotCompleted);
				}
				else
				{
					menu.add(0, 5, menuIndex, R.string.mnuSetTaskCompleted);
				}
				menuIndex++;
				
				menu.add(0, 3, menuIndex, R.string.mnuDeleteTask);
				menuIndex++;
			
				if(!selectedTask.completed)
				{
					int numCategories=store.categories.size();
					String mnuMoveTo=getString(R.string.mnuMoveTo);
					if(viewMode ==1)
					{
				    	SubMenu categoryMenu = menu.addSubMenu(0,100,menuIndex, R.string.mnuMoveToCategory);
				    	// Move ids keep the real category index (101+index), although the current
				    	// tab is skipped, so onContextItemSelected can map them back directly.
				    	int sortPos=3;
						for(int index=0; (index<numCategories); index++)
							if(index!=tabControl.getSelectedIndex())
							{
								categoryMenu.add(0, 101+index, sortPos, mnuMoveTo+" "+ store.categories.get(index).name);
								sortPos++;
							}
				    	menuIndex++;
					}
				}
				
				if(!selectedTask.completed)
				{
			    	SubMenu sendToMenu = menu.addSubMenu(0,12,menuIndex, R.string.mnuSendTaskTo);
			    	sendToMenu.add(0, 14, 0, getString(R.string.mnuSendTaskToCalendar));
			    	sendToMenu.add(0, 15, 1, getString(R.string.mnuSendTaskToEmail));
			    	sendToMenu.add(0, 16, 2, getString(R.string.mnuSendTaskToSMS));
				}
			}
		}
		catch(Exception e)
		{
			Log.e("no.prisarix.tasklist","Create context menu", e);
		}
	}

	
	/**
	 * Ids 1 to 3 build the category menu variants through buildCategoryMenu. Id 4 is the import
	 * and export list.
	 */
	@Override
	protected Dialog onCreateDialog(int menuType)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		switch(menuType)
		{
			case 1:
			case 2:
			case 3:
				buildCategoryMenu(dialog, menuType);
				break;
				
			case 4: // Import/export
				dialog.setTitle(R.string.capImportExportMenu);
				dialog.setItems(R.array.asExportImportMenu,new ListDialogListener(this));
				break;
		}
		
		return dialog.create();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuItem item;
		
		// Item ids set here are the ones that onOptionsItemSelected and onPrepareOptionsMenu look
		// up.
		item=menu.add(0, 2, 0, R.string.mnuAddTask);
		item.setShortcut('0','a');
		item.setIcon(android.R.drawable.ic_menu_add);

		item=menu.add(0, 9, 1, R.string.mnuDeleteCompletedTasks);
		item.setShortcut('1', 'd');
		item.setIcon(android.R.drawable.ic_menu_delete);

		item=menu.add(0, 7, 2, R.string.mnuCategory);
		item.setShortcut('2','c');
		item.setIcon(android.R.drawable.ic_menu_agenda);

		item=menu.add(0, 23, 3, R.string.mnuSynchronizeAll);
		item.setShortcut('*', 'y');
		item.setIcon(R.drawable.ic_menu_refresh);

		item=menu.add(0, 12, 4, R.string.mnuOverview);
		item.setShortcut('3', 'v');
		item.setIcon(android.R.drawable.ic_menu_view);

		item=menu.add(0, 10, 5, R.string.mnuExpandAll);
		item.setShortcut('4', 'x');
		item.setIcon(R.drawable.ic_menu_expand);

		item=menu.add(0, 11, 6, R.string.mnuCollapseAll);
		item.setShortcut('5', 'l');
		item.setIcon(R.drawable.ic_menu_less);

		item=menu.add(0, 17, 7, R.string.mnuSort);
		item.setShortcut('6','o');
		item.setIcon(R.drawable.ic_menu_sort);

		item=menu.add(0, 6, 8, R.string.mnuSettings);
		item.setShortcut('7','s');
		item.setIcon(android.R.drawable.ic_menu_preferences);
		
		item=menu.add(0, 18, 9, R.string.mnuHelp);
		item.setShortcut('8','h');
		item.setIcon(android.R.drawable.ic_menu_help);

		item=menu.add(0, 22, 10, R.string.mnuSearch);
		item.setShortcut('9', 'z');
		item.setIcon(android.R.drawable.ic_menu_search);

		item=menu.add(0, 8, 11, R.string.mnuExportImport);
		item.setIcon(android.R.drawable.ic_menu_save);

		return true;
	}

	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(refreshReceiver);
		
		super.onDestroy();
	}
	
	
	/**
	 * A mapped key is consumed only when handleMenuAction reports it dispatched. Back in modes 2
	 * and 3 returns to the task list instead of leaving the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result=false;

		if((keyCode==KeyEvent.KEYCODE_DPAD_CENTER)&&(dispatchAction(settings.dpadAction)))
			result=true;
		else
		if((keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&(dispatchAction(settings.volumeUpAction)))
			result=true;
		else
		if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)&&(dispatchAction(settings.volumeDownAction)))
			result=true;
		else
		if((keyCode==KeyEvent.KEYCODE_SEARCH)&&(dispatchAction(settings.searchAction)))
			result=true;
		else
			if((keyCode==KeyEvent.KEYCODE_BACK)&&(viewMode !=1))
			{
				toggleSearchView();
				result=true;
			}
			else
				result=super.onKeyDown(keyCode, event);

		return(result);
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result=false;

		// Key-up events are consumed for every mapped key, whatever the key-down result, and for
		// back outside mode 1.
		if((keyCode==KeyEvent.KEYCODE_DPAD_CENTER)&&(settings.dpadAction !=0))
			result=true;
		else
		if((keyCode==KeyEvent.KEYCODE_VOLUME_UP)&&(settings.volumeUpAction !=0))
			result=true;
		else
		if((keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)&&(settings.volumeDownAction !=0))
			result=true;
		else
		if((keyCode==KeyEvent.KEYCODE_SEARCH)&&(settings.searchAction !=0))
			result=true;
		else
			if((keyCode==KeyEvent.KEYCODE_BACK)&&(viewMode !=1))
				result=true;
			else
				result=super.onKeyUp(keyCode, event);

		return(result);
	}
	

	@Override
	protected void onNewIntent(Intent intent)
	{
		handleIntent(intent);
		scheduleScrollToTab();
		super.onNewIntent(intent);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 22: // Search
				beginSearch();
				break;
				
			case 10: // Expand all
				expandAllTasks();
				break;
				
			case 11: // Collapse all
				collapseAllTasks();
				break;
				
			case 12: // Overview
				toggleSearchView();
				break;
				
			case 23: // Synchronize all
				// Sync-all starts at the first category, and syncNextCategory skips the ones that
				// are not shared.
				syncIndex=0;
				syncNextCategory();
				break;
				
			case 9: // Delete completed
				AppUtils.showConfirm(this, R.string.txtConfirmDeleteCompleted, new DeleteCompletedConfirmListener(this));
				break;

			case 2: // Add task
				openEditTask(false,(byte)0);
				break;
				
			case 18: // Help
			{
				Intent intent=new Intent();
				intent.setClass(this, HelpWin.class);
				startActivity(intent);
			}
			
			break;
				
			case 7: // Add category
			{
				Intent intent=new Intent();
				intent.setClass(this, EditCategoryWin.class);
				startActivityForResult(intent,4);
			}
			
			break;
				
			case 6: // Settings
			{
				Intent intent=new Intent();
				intent.setClass(this, SettingsWin.class);
				startActivityForResult(intent,3);
			}
			
			break;
			
			case 17: // Sort
				openSortDialog();
				break;
				
			case 8: // Import/export
				showDialog(4);
				break;
				
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Item visibility is recomputed every time the menu opens, from currentCategory and
		// viewMode.
		super.onPrepareOptionsMenu(menu);
		
		boolean isMainView= viewMode == 1;
		
		// Show delete completed option
		boolean completedExists=false;
		boolean hasNotExpanded=false; // Any != collapsed
		boolean hasExpanded=false; // Any != expanded
		for(int index=0, count=currentCategory.tasks.size(); (index<count); index++)
		{
			TaskItem task=currentCategory.tasks.get(index);
			if(task.completed)
				completedExists=true;
			
			if(task.expanded)
				hasExpanded=true;
			else
				hasNotExpanded=true;
		}

		menu.findItem(9).setVisible(isMainView&&completedExists);
		// Collapse-all and expand-all are shown only if some task can change state and
		// showExpanded is off.
		menu.findItem(11).setVisible(hasExpanded&&(!settings.showExpanded));

		// Show synchronize all if there is at least one shared category
		boolean sharedExists=false;
		if(isMainView)
		{
			Iterator<TaskList> iterator=store.categories.iterator();
			
			while(iterator.hasNext())
			{
				TaskList category=iterator.next();
				if(category.isShared())
				{
					sharedExists=true;
					break;
				}
			}
		}
		
		menu.findItem(23).setVisible(sharedExists);
		menu.findItem(17).setVisible(canSortTasks());
		menu.findItem(10).setVisible(hasNotExpanded&&(!settings.showExpanded));

		MenuItem item=menu.findItem(8);
		boolean storageAvailable=false;
		
		// Import and export are offered only in mode 1, with external storage mounted for both
		// reading and writing.
		if(isMainView)
		{
			// Check for external storage
			String externalStorageState=Environment.getExternalStorageState();

			boolean mExternalStorageAvailable;
			boolean mExternalStorageWriteable;
			
			if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) 
			{
			    // We can read and write the media
			    mExternalStorageAvailable = mExternalStorageWriteable = true;
			} 
			else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) 
			{
			    // We can only read the media
			    mExternalStorageAvailable = true;
			    mExternalStorageWriteable = false;
			} 
			else 
			{
			    // We can neither read nor write
			    mExternalStorageAvailable = mExternalStorageWriteable = false;
			}

			storageAvailable=mExternalStorageAvailable&&mExternalStorageWriteable;
		}
		
		item.setVisible(storageAvailable);
		
		item=menu.findItem(12);
		if(isMainView)
			item.setTitle(R.string.mnuOverview);
		else
			item.setTitle(R.string.mnuCagegoryView);

		menu.findItem(2).setVisible(isMainView);
		menu.findItem(7).setVisible(isMainView);
		menu.findItem(22).setVisible(isMainView);
		
		return true;
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// onCreate reads this back to restore the tab after the activity is recreated.
		outState.putInt("TIx", tabControl.selectedIndex);
		
		super.onSaveInstanceState(outState);
	}

	
	@Override
	protected void onStop()
	{
		// Stores the tab and filter choice so the next onCreate can restore them.
		SharedPreferences.Editor editor = getSharedPreferences("TaskListPrefs", Context.MODE_PRIVATE).edit();
		
		editor.putInt("TIx", tabControl.selectedIndex);
		editor.putInt("OIx", viewOptions.getSelectedItemPosition());
		
		editor.commit();
		
		super.onStop();
	}
}
