package no.prisarix.tasklist;

/**
* Etikett med aktiveringsflagg.
*/
final class PendingCall {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Tilhørende klasse. */
	private XmlWriter session;
	/** Aktiv. */
	public boolean enabled;
	/** Etikett. */
	public String label;

	// ------------------------------------------------------------ Konstruktør.
	/** Standard konstruktør. */
	PendingCall(final XmlWriter klass, final String aLabel) {
		// A new call starts enabled and carries the label it was given.
		session	= klass;
		// Standardverdier.
		enabled	= true;
		label	= aLabel;
	} // Slutt konstruktør.

} // slutt klasse PendingCall.
