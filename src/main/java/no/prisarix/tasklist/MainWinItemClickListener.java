package no.prisarix.tasklist;

import android.view.View;
import android.widget.AdapterView;

final class MainWinItemClickListener implements AdapterView.OnItemClickListener {
	private MainWin mainWin = null;
	
	MainWinItemClickListener(MainWin win) {
		mainWin = win;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Items that isValidPosition rejects ignore the click. The open call is passed the calendar
		// display setting.
		if (mainWin.isValidPosition(pos))
			mainWin.handleMenuAction(pos, mainWin.settings.dpadAction);
   }
}
