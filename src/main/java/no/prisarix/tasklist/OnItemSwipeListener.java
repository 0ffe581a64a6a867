package no.prisarix.tasklist;

/** Sveipelytter for ListView. */
public interface OnItemSwipeListener {
	// ------------------------------------------------------------ Metoder.
	/** Obligatorisk metode. */
	void onItemSwiped(int position, boolean rightSwipe);
}
