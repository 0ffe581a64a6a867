package no.prisarix.tasklist;

import android.content.DialogInterface;

/** Bekreft-dialogen. */
final class MainConfirmListener implements DialogInterface.OnClickListener {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private MainWin window;
	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende tjenereklasse. */
	MainConfirmListener(final MainWin owner) {
		window = owner;
	}
	// ------------------------------------------------------------ Metoder.
	/** Klikk på OK. */
	@Override
	public final void onClick(final DialogInterface sender, final int index) {
		// The button index is not checked, so any click routed to this listener deletes the task.
		window.deleteTask();
	} // Slutt metode onClick.
} // Slutt klasse MainConfirmListener.
