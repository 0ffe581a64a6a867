package no.prisarix.tasklist;

import android.os.Handler;
import android.os.Message;

/** Meldingsbehandler for skjermen Rediger oppgave. */
final class EditTaskHandler extends Handler {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private EditTaskWin window;
	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende skjermobjekt. */
	EditTaskHandler(final EditTaskWin owner) {
		window = owner;
	} // Slutt type konstruktør.
	// ------------------------------------------------------------ Metoder.
	/** Oppdatering. */
	@Override
	public final void handleMessage(final Message msg) {
		// Message contents are ignored; every message leads to startSpeechInput(window, 3).
		EditTaskWin.startSpeechInput(window, 3);
	} // Slutt metode handleMessage.
} // Slutt tjenereklasse EditTaskHandler.
