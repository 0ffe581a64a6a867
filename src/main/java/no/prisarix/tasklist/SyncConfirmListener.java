package no.prisarix.tasklist;

import android.content.DialogInterface;

/** Synkroniser-nå-dialogen. */
final class SyncConfirmListener implements DialogInterface.OnClickListener {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private MainWin window;
	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende tjenereklasse. */
	SyncConfirmListener(final MainWin owner) {
		window = owner;
	}
	// ------------------------------------------------------------ Metoder.
	/** Klikk på OK. */
	@Override
	public final void onClick(final DialogInterface sender, final int index) {
		// The button index is not checked; any click routed here syncs the category the menu or
		// the category window was opened for.
		window.startSync(window.selectedCategory);
	} // Slutt metode onClick.
} // Slutt klasse SyncConfirmListener.
