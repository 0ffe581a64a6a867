package no.prisarix.tasklist;

/**
* Representerer en server-transaksjon.
*/
public final class ServerRequest {
	// ------------------------------------------------------------ Kostanter: forretningslogikk.
	/** Funksjon: hent server-dato. */
	public static final byte OP_GET_SERVERTIME = 0;
	/** Funksjon: login. */
	public static final byte OP_LOGIN		= 1;
	/** Funksjon: hent workspaces. */
	public static final byte OP_GET_SPACES	= 2;
	/** Funksjon: hent tasks. */
	public static final byte OP_GET_TASKS	= 3;
	/** Funksjon: hent task. */
	public static final byte OP_GET_TASK	= 4;
	/** Funksjon: slett task. */
	public static final byte OP_DELETE_TASK	= 5;
	/** Funksjon: add task. */
	public static final byte OP_ADD_TASK	= 6;
	/** Funksjon: edit task. */
	public static final byte OP_EDIT_TASK	= 7;


	// ------------------------------------------------------------ Deklarasjoner.
	/** Tilhørende klasse. */
	private ProducteevApi owner;

	/** Kategorinavn. */
	public  String categoryName;
	/** Oppgavetittel. */
	public  String taskTitle;
	/** Pågående operasjon. */
	public  byte operation;
	/** Serverens respons. */
	public String response;


	// ------------------------------------------------------------ Konstruktør.
	/** Standard konstruktør. */
	public ServerRequest(final ProducteevApi klass) {
		// A new request starts as OP_LOGIN with no category, task or response.
		owner		= klass;
		// Standardverdier.
		categoryName	= null;
		taskTitle	= null;
		operation	= OP_LOGIN;
		response	= null;
	} // Slutt standard konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Henter navnet på pågående operasjon. */
	public final String getOperationName() {
		// Every code from OP_GET_SERVERTIME to OP_EDIT_TASK has a name. Any other value of
		// operation yields "?", so a new OP_ constant needs its own case here.
		String ret;
		switch (operation) {
			case OP_GET_SERVERTIME: ret = "get servertime"; break;
			case OP_LOGIN: ret = "login"; break;
			case OP_GET_SPACES: ret = "get workspace"; break;
			case OP_GET_TASKS: ret = "get tasks"; break;
			case OP_GET_TASK: ret = "get task"; break;
			case OP_DELETE_TASK: ret = "delete task"; break;
			case OP_ADD_TASK: ret = "add new task"; break;
			case OP_EDIT_TASK: ret = "upate task"; break;
			default: ret = "?";
		}
		return ret;
	} // Slutt metode getOperationName.

} // Slutt klasse ServerRequest.
