/*
 * Handles a long press on a tab by making that tab's category the selectedCategory. It then opens
 * a dialog chosen by the category's place in the list.
 */
package no.prisarix.tasklist;

import android.view.View;

final class MainWinLongClickListener implements View.OnLongClickListener {
	private MainWin mainWin = null;

	MainWinLongClickListener(MainWin win) {
		mainWin = win;
	}
	
	@Override
	public final boolean onLongClick(View view) {
		int idx;
		int catCount;
		int dialogId = 0;
		
		mainWin.selectedCategory = mainWin.store.categories.get(mainWin.tabControl.longPressedIndex);
		
		idx = mainWin.store.categories.indexOf(mainWin.selectedCategory);
		catCount = mainWin.store.categories.size();
		
		// The first category gets 2, the last gets 3 and any other gets 1; a lone category is at
		// index 0, so it gets 2.
		if (idx == 0)
			dialogId = 2;
		else if (idx == catCount - 1)
			dialogId = 3;
		else
			dialogId = 1;

		mainWin.showDialog(dialogId);

		return true;
	}
}
