package no.prisarix.tasklist;

import android.view.View;

/** Klikklytter for Feilrapport. */
final class ErrorListClickListener implements View.OnClickListener {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private ErrorListWin window;

	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende skjermobjekt. */
	ErrorListClickListener(final ErrorListWin owner) {
		window = owner;
	} // Slutt type konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Kontrollerer innkommende markeringer. */
	@Override
	public final void onClick(final View sender) {
		// Close resets the shared API state before finishing the screen. Other ids are ignored.
		switch (sender.getId()) {
			case R.id.btnClose:
				ProducteevApi.reset();
				window.finish();
				break;
		} // Slutt switch.
	} // Slutt metode onClick.

} // Slutt klasse ErrorListClickListener.
