package no.prisarix.tasklist;

/** Klikklytter for ListView. */
public interface OnItemCheckedListener {
	// ------------------------------------------------------------ Metoder.
	/** Obligatorisk metode. */
	void onItemChecked(int position, boolean checked);
}
