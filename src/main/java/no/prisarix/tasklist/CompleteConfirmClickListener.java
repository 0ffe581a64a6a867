package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/** Klikklytter for skjermen Fullfør repetert oppgave. */
final class CompleteConfirmClickListener implements View.OnClickListener {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermobjekt. */
	private CompleteConfirmWin window;
	/** Intent å returnere. */
	private Intent result;

	// ------------------------------------------------------------ Konstruktør.

	CompleteConfirmClickListener(final CompleteConfirmWin owner) {
		window = owner;
	} // Slutt konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Kontrollerer innkommende markeringer. */
	@Override
	public final void onClick(final View sender) {
		// "i_ac" is 0 when the repeat-task radio button is checked and 1 for any other choice. The
		// choice is read from the static radioGroup on CompleteConfirmWin. Cancel returns
		// RESULT_CANCELED with no Intent.
		switch (sender.getId()) {
			case R.id.btnOk:
				result = new Intent ();
				result.putExtra("i_ac",
					(CompleteConfirmWin.radioGroup.getCheckedRadioButtonId() == R.id.rbRepatTask ?
					0 : 1));
				window.setResult(Activity.RESULT_OK, result);
				window.finish();
				break;
			case R.id.btnCancel:
				result = new Intent ();
				window.setResult(Activity.RESULT_CANCELED, null);
				window.finish();
				break;
		} // Slutt switch.
	} // Slutt metode onClick.

} // Slutt klasse CompleteConfirmClickListener.
