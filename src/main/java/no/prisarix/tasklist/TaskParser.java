package no.prisarix.tasklist;

import android.text.Html;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
* Oppgavedata slik de leses fra serveren.
*/
public final class TaskParser {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Tilhørende klasse. */
	private ProducteevApi storage;

	/** Databasenøkkel. */
	public long				id;
	/** Oppgavenavn. */
	public String			title;
	/** Slettemarkering. */
	public String			deletedFlag;
	/** Opprettelsesdato. */
	public Date				createdDate;
	/** Prioritetskode. */
	public String			priorityCode;
	/** Statuskode. */
	public String			statusCode;
	/** Datokode. */
	public String			dateOnlyCode;
	/** Frist. */
	public Date				deadline;
	/** Påminnelsekode. */
	public String			reminderCode;
	/** Merknader. */
	public	ArrayList<NoteItem>		notes;


	// ------------------------------------------------------------ Konstruktør.
	/** Standard konstruktør. */
	public TaskParser(final ProducteevApi klass) {
		// Every field starts empty, with id -1. The getters below treat a null or empty code as
		// absent.
		storage		= klass;
		// Standardverdier.
		id			= - 1;
		title		= null;
		deletedFlag	= null;
		createdDate= null;
		priorityCode= null;
		statusCode	= null;
		dateOnlyCode= null;
		deadline	= null;
		reminderCode= null;
		notes		= null;
	} // Slutt konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Konverterer fra parse- til database-objekt. */
	public final void copyTo(final TaskItem db) {
		// Konverter oppgavetekst til db.
		db.title		= Html.fromHtml(this.title).toString(); // Konverterer html.
		// Konverter merknader til db.
		db.notes		= getNotesText();
		// Konverter prioritet til db.
		db.priority		= getPriority();
		// Konverter fristdato til db.
		db.dueDate		= getDueDate();
		// Konverter reminderdato til db.
		db.reminderDate = getReminderDate();
		// Konverter done-markeringer til db.
		db.createdDate= this.createdDate;
		// completed comes from statusCode through isCompleted, not from deletedFlag. syncChanged is
		// cleared even though serverId is set, so the copy counts as not yet synced.
		db.completed 	= isCompleted();
		// Registrer.
		db.serverId	 	= this.id;
		db.syncChanged	 	= false;
	} // Slutt metode CopyTo.

	/** Slettemarkering. */
	public final boolean isDeleted() {
		// Only the first character counts: '1' means deleted. Null or empty means not deleted.
		if (deletedFlag != null && deletedFlag.length() > 0)
			return deletedFlag.charAt(0) == '1';
			else
				return false;
	} // Slutt ferdigmarkering.

	/** Henter notattekst. */
	public final String getNotesText() {
		// Each note title is HTML-decoded, and notes are joined by a blank line, so "a" and "b"
		// give "a\n\nb". No notes gives "" rather than null.
		String ret = null;
		if (notes != null) {
			Iterator<NoteItem> itr = notes.iterator();
			while(itr.hasNext()) {
				NoteItem note = itr.next();
				String text = Html.fromHtml(note.text).toString();
				if (ret == null)
					ret = text;
				else
					ret = ret + "\n\n" + text;
			} // Slutt while-løkke.
		} // Slutt hvis.
		if (ret == null)
			ret = "";
		return ret;
	} // Slutt metode getNotesText.

	/** Angir om statuskoden er '2'. */
	public final boolean isCompleted() {
		// Only the first character is tested, so "2" and "21" both count as completed.
		if (statusCode != null && statusCode.length() > 0)
			return statusCode.charAt(0) == '2';
			else
				return false;
	} // Slutt metode isCompleted.

	/** Henter fristdatoen. */
	public final Date getDueDate() {
		Date ret = null;
		if (deadline != null) {
			ret = deadline;
			// A leading '1' truncates to local midnight, so 14:30 becomes 00:00 the same day.
			// Otherwise deadline itself is returned.
			if (dateOnlyCode != null && dateOnlyCode.length() > 0 && dateOnlyCode.charAt(0) == '1') {
				// Trimme datoen til midnatt.
				Calendar cal = Calendar.getInstance();
				cal.setTime(ret);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				ret = cal.getTime();
			} // Slutt hvis dateOnlyCode = '1'.
		} // Slutt hvis deadline != null.
		return ret;
	} // Slutt metode getDueDate.

	/** Rekonstruerer påminnelsesdatoen. */
	public final Date getReminderDate() {
		Date ret = null;
		// The reminder is deadline minus an offset chosen by the first code character: '2'
		// subtracts 900000 ms (15 min), up to '7' at 172800000 ms (2 days). '0' means no reminder.
		// Any other character keeps deadline, and an empty code or a missing deadline gives
		// null.
		if (deadline != null && reminderCode != null) {
			long value = deadline.getTime();
			if (reminderCode.length() > 0) {
				switch (reminderCode.charAt(0)) {
					case '0': return null; // ingen påminnelse
					case '2': value -= 900000; break; // 15 min
					case '3': value -= 1800000; break; // 30 min
					case '4': value -= 3600000; break; // timen
					case '5': value -= 7200000; break; // 2t
					case '6': value -= 86400000; break; // dagen
					case '7': value -= 172800000; break; // 2d
				} // Slutt switch (reminderCode).
				ret = new Date (value);
			} // Slutt if (reminderCode.length() > 0).
		} // Slutt if (deadline != null && reminderCode != null).
		return ret;
	} // Slutt metode getReminderDate.

	/** Omkoder prioritetsverdien. */
	public final byte getPriority() {
		// Server codes map to the app's scale: '1' and '2' become 3, '3' and '4' become 5, '5'
		// becomes 8. '0', an unknown character or an empty code gives 2.
		byte ret = 2;
		if (priorityCode != null && priorityCode.length() > 0) {
			switch (priorityCode.charAt(0)) {
				case '1':
				case '2':
					ret = 3;
				break;
				case '3':
				case '4':
					ret = 5;
				break;
				case '5':
					ret = 8;
				break;
				case '0':
					ret = 2;
				break;
			} // Slutt switch (priorityCode.charAt(0).
		} // Slutt if (priorityCode != null .
		return ret;
	} // Slutt metode getPriority.

} // Slutt klasse TaskParser.
