package no.prisarix.tasklist;

/**
* XML-element som skrives.
*/
final class XmlElement {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Tilhørende klasse. */
	private XmlWriter writer;
	/** Start-taggen er ikke lukket ennå. */
	public boolean startTagOpen;
	/** Navn. */
	public String name;

	// ------------------------------------------------------------ Konstruktør.
	/** Standard konstruktør. */
	XmlElement(final XmlWriter klass, final String aName) {
		// A new element starts with its start tag open and carries the name it was given.
		writer	= klass;
		// Standardverdier.
		startTagOpen	= true;
		name	= aName;
	} // Slutt konstruktør.

} // slutt klasse XmlElement.
