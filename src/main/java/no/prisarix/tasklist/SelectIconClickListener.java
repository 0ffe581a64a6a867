/*
 * Closes the icon picker without setting a result when the discard button is clicked; clicks on
 * other views do nothing.
 */
package no.prisarix.tasklist;

import android.view.View;

final class SelectIconClickListener implements View.OnClickListener {
	private SelectIconWin selectIconWin = null;
	
	SelectIconClickListener(SelectIconWin win) {
		selectIconWin = win;
	}
	
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnDiscard:
				selectIconWin.finish();
			
				break;
		  }
	}
}
