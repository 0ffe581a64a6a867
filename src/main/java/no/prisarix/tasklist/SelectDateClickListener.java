/*
 * Handles the buttons on the due-date screen. OK packs the chosen time into a result intent and
 * closes, and Cancel closes with a cancelled result. The set buttons open dialog 0 or 1, and the
 * clear buttons reset the date or time fields to -1 and redraw.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
* Klikklytter for skjermen Sett forfallsdato.
*/
final class SelectDateClickListener implements View.OnClickListener {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Intent å returnere. */
	private Intent result;
	/** Overliggende skjermobjekt. */
	private SelectDateWin window;

	// ------------------------------------------------------------ Konstruktør.

	SelectDateClickListener(final SelectDateWin owner) {
		window = owner;
	} // Slutt konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Kontrollerer innkommende markeringer. */
	@Override
	public final void onClick(final View sender) {
		switch (sender.getId()) {
			case R.id.btnOk:
				result = new Intent ();
				long duedate = window.getTimeMillis(false);
				result.putExtra("i_ac", 1);
				result.putExtra("i_da", duedate);
				// When the notification box is unchecked, the "i_no" extra is 0; otherwise it
				// equals the due time already stored under "i_da".
				duedate = (window.notificationBox.isChecked()) ? duedate : 0;  
				result.putExtra("i_no", duedate);  
				window.setResult(Activity.RESULT_OK, result);
				window.finish();
				break;
			case R.id.btnCancel:
				result = new Intent ();
				window.setResult(Activity.RESULT_CANCELED, result);
				window.finish();
				break;
			case R.id.btnSetDate:
				window.showDialog(0);
				break;
			case R.id.btnClearDate:
					// A value of -1 in year, month and day marks the date as cleared before
					// updateViews redraws the screen.
					window.year		= - 1;
					window.month	= - 1;
					window.day		= - 1;
					window.updateViews();
				break;
			case R.id.btnSetTime:
				window.showDialog(1);
				break;
			case R.id.btnClearTime:
					window.hour		= - 1;
					window.minute	= - 1;
					window.updateViews();
				break;
		} // Slutt switch.
	} // Slutt metode onClick.

}
