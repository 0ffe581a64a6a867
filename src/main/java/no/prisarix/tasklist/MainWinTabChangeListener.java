/*
 * Maps a tab change to its category: the tab id is the index as decimal text, parsed back before
 * the task list refreshes.
 */
package no.prisarix.tasklist;

import android.widget.TabHost;

final class MainWinTabChangeListener implements TabHost.OnTabChangeListener {
	private MainWin mainWin = null;
	
	MainWinTabChangeListener(MainWin win) {
		mainWin = win;
	}
	
	@Override
	public final void onTabChanged(String tabId) {
		int pos = Integer.parseInt(tabId);
		
		mainWin.currentCategory = mainWin.store.categories.get(pos);
		
		mainWin.updateTaskAdapter();
	}
}
