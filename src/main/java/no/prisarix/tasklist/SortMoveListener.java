package no.prisarix.tasklist;

/**
* Lytter for flytting av rader.
*/
final class SortMoveListener implements IntPairCallback {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermobjekt. */
	private SortWin window;


	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende skjermobjekt. */
	SortMoveListener(final SortWin owner) {
		window = owner;
	} // Slutt konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Flyttekontroll. */
	@Override
	public final void onValueChanged(final int from, final int to) {
		// A move with either position outside the list is ignored, so a drag past either end
		// changes nothing.
		int size = window.taskList.tasks.size();
		if (from < 0 || from >= size || to < 0 || to >= size)
			return;
		// Hent oppgavene.
		TaskItem source = window.taskList.tasks.get(from);
		// Moving down places source one above the target's index, moving up one below, so it sorts
		// just after or before the target. With target 3000 that is 3001 or 2999.
		TaskItem target = window.taskList.tasks.get(to);
		// Endre sorteringen.
		if (from < to)
			source.sortIndex = target.sortIndex + 1;
		else
			source.sortIndex = target.sortIndex - 1;
		// Oppdater skjermen.
		SortWin.refreshSortedList(window);
	} // Slutt metode onValueChanged.

} // Slutt klasse SortMoveListener.
