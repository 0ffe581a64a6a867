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
		// Items that canOpenItem rejects ignore the click. The open call is passed the calendar
		// display setting.
		if (mainWin.canOpenItem(pos))
			mainWin.openItem(pos, mainWin.settings.calendarDisplay);
   }
}
