package no.prisarix.tasklist;

import android.content.DialogInterface;

/** Eksport-dialogen. */
final class ExportListener implements DialogInterface.OnClickListener {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private MainWin window;

	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende tjenereklasse. */
	ExportListener(final MainWin owner) {
		window = owner;
	}

	// ------------------------------------------------------------ Metoder.
	/** Klikk på OK. */
	@Override
	public final void onClick(final DialogInterface sender, final int index) {
		// A successful export shows a toast; a failed one shows the export error text.
		if (window.store.saveXml())
			AppUtils.showToast(window, R.string.txtTasksExported);
		else
			AppUtils.showErrorRes(window, R.string.txtErrorExportTask);

	} // Slutt metode onClick.

} // Slutt klasse ExportListener.
