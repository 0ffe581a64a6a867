package no.prisarix.tasklist;

import android.view.View;

/** Klikklytter for Sorter kolonner. */
final class SortClickListener implements View.OnClickListener {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private SortWin window;


	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende skjermobjekt. */
	SortClickListener(final SortWin owner) {
		window = owner;
	} // Slutt type konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Kontrollerer innkommende markeringer. */
	@Override
	public final void onClick(final View sender){
		// Cancel closes without saving; only Save goes through saveAndFinish. Other ids are
		// ignored.
		switch (sender.getId()) {
			case R.id.btnCancel:
				window.finish();
				break;
			case R.id.btnSave:
				window.saveAndFinish();
				break;
		} // Slutt switch.
	} // Slutt metode onClick.

} // Slutt klasse SortClickListener.
