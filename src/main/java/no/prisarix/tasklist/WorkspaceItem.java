package no.prisarix.tasklist;

/**
* Representerer et arbeidsområde.
*/
public final class WorkspaceItem {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Tilhørende klasse. */
	private ProducteevApi storage;

	/** Databasenøkkel. */
	public long id;
	/** Navn. */
	public String name;

	// ------------------------------------------------------------ Konstruktør.
	public WorkspaceItem(final ProducteevApi klass) {
		// Defaults are id -1 and name null, so toString returns null until a name is set.
		storage	= klass;
		// Standardverdier.
		this.id		= - 1;
		this.name	= null;
	} // Slutt standard konstruktør.


	// ------------------------------------------------------------ Metoder.

	/** Strengrepresentasjon. */
	@Override
	public final String toString() {
		return this.name;
	} // Slutt metode toString.

} // Slutt klasse WorkspaceItem.
