/*
 * Loads the help page at whatever position is picked in a spinner. A cleared selection does
 * nothing, so the page already loaded stays.
 */
package no.prisarix.tasklist;

import android.view.View;
import android.widget.AdapterView;

final class HelpSpinnerListener implements AdapterView.OnItemSelectedListener {
	private HelpWin helpWin;

	HelpSpinnerListener(HelpWin helpWin) {
	    this.helpWin = helpWin;
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        helpWin.loadHelpPage(position);
	}
	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
    }
}
