/*
 * Sends the tapped position back as the chosen icon index to the activity that opened the picker,
 * then closes it.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class SelectIconItemClickListener implements AdapterView.OnItemClickListener {
	private SelectIconWin selectIconWin = null;
	
	SelectIconItemClickListener(SelectIconWin win) {
		selectIconWin = win;
	}
	
	@Override
	public final void onItemClick(AdapterView av, View view, int pos, long id) {
		Intent intent = new Intent();
		
		// Stored as a short under "i_ic", so the receiver must read it as a short.
		intent.putExtra("i_ic", (short) pos);
		
		selectIconWin.setResult(Activity.RESULT_OK, intent);
		selectIconWin.finish();
	}
}
