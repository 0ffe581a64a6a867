package no.prisarix.tasklist;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Nettleserklient for hjelpeskjermen. */
final class HelpChromeClient extends WebChromeClient {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private HelpWin window;

	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende skjermobjekt. */
	HelpChromeClient(final HelpWin owner) {
		super();
		window = owner;
	} // Slutt konstruktør.


	/** Progresskontroll. */
	@Override
	public final void onProgressChanged(final WebView view, final int newProgress) {
		// The bar is hidden only at 100 percent. The null check covers a window that has no
		// progress bar.
		if (newProgress == 100 && window.progressBar != null)
			window.progressBar.setVisibility(View.INVISIBLE);
	} // Slutt metode onProgressChanged.

} // Slutt tjenereklasse HelpChromeClient.
