package no.prisarix.tasklist;

import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

/**
* Representerer en oppgave.
*/
public final class TaskItem {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Databasenøkkel. */
	public long		id				= -1;
	/** Oppgavetekst. */
	public String	title			= null;
	/** Merknad. */
	public String	notes			= null;
	/** Prioritet. */
	public byte		priority		= 2;
	/** Ikon. */
	public short	icon			= 0;

	/** Kategori. */
	public long		categoryId		= -1;
	/** Indeksnummer for sortering. */
	public int		sortIndex		= 0;
	/** Sorteringsindeks slik den sist ble lest fra eller skrevet til databasen. */
	public int		storedSortIndex	= -1;
	/** Forfallsdato. */
	public Date		dueDate			= null;
	/** Notifikasjonsdato. */
	public Date		reminderDate	= null;

	/** Opprettelsesdato. */
	public Date		createdDate		= null;
	/** Ferdigmarkert. */
	public boolean	completed		= false;

	/** Repetisjonsregler. */
	public String	repeatRule		= null;

	/** Databasenøkkel på Producteev. */
	public long serverId			= -1;
	/** Oppgaven er endret siden siste synkronisering. */
	public boolean syncChanged			= false;
	/** Oppgaven vises utvidet. */
	public boolean expanded			= false;
	/** Sorteringsnøkkel. */
	public long sortKey				= 0;


	// ------------------------------------------------------------ Metoder.
	/** Konverterer millisekunder til dato. */
	public static Date toDate(final long value) {
		// Zero or negative millis give null, and the getters return 0 for null, so 0 means "no
		// date" in both directions.
		Date ret = null;
		if (value > 0)
			ret = new Date (value);
		return ret;
	} // Slutt statisk metode toDate.

	/** Bakgrunnsfarge. */
	public final int getBackground(
		final TaskSettings settings, final long now, final long today, final long future
	) {
		// The base background is chosen first. A pending task with a positive sortKey may then
		// override it; a completed task never does.
		int ret;
		// Funner bakgrunnen.
		if (completed && settings.grayCompleted)
			ret = settings.getGreenTaskBg();
		else
			ret = settings.theme == 1 ? R.drawable.task_item_bg_lt : R.drawable.task_item_bg_dk;
		// Behandle kondisjonell farge.
		if (sortKey > 0 && (!completed)) {
			// The equality test runs first, so a key exactly equal to today is never painted as
			// overdue. The today colour shows only when yellowToday is set; future is an
			// exclusive upper bound.
			if (sortKey == today) {
				if (settings.yellowToday)
					ret = settings.getYellowTaskBg(); // Fall 1: Frist i dag.
			}
			else if (sortKey < now && settings.redOverdue)
				ret = settings.theme == 1 ? R.drawable.task_item_bg_rd_lt : R.drawable.task_item_bg_rd_dk; // Fall 2: Forfalt.
			else if (sortKey > today && sortKey < future && settings.yellowToday)
				ret = settings.getYellowTaskBg(); // Fall 3: Går ikke i dag, men kommende.
		}
		return ret;
	} // Slutt metode getBackground.

	/** Sorteringsnøkkel for ferdigmarkering. */
	public final int compareCompleted(final TaskItem other) {
		int ret = 0;
		// Sortere ikke-ferdige først, ferdige oppgaver sist.
		if (!completed && other.completed)
			ret = - 1;
		else if (completed && !other.completed)
			ret = 1;
		return ret;
	} // Slutt metode compareCompleted.

	/** Sorteringsnøkkel for forfallsdato. */
	public final int compareDueDate(final TaskItem other, final long nullcompare) {
		long key1, key2;
		// Tomme datoer erstattes med nullcompare.
		key1 = (dueDate != null) ? dueDate.getTime() : nullcompare;
		// nullcompare stands in for a missing due date, so the caller decides where undated tasks
		// sort: Long.MIN_VALUE puts them first, Long.MAX_VALUE last.
		key2 = (other.dueDate != null) ?  other.dueDate.getTime() : nullcompare;
		// Stigende etter dato.
		if (key1 < key2)
			return - 1;
		else if (key1 > key2)
			return 1;
		else
			return 0;
	} // Slutt metode compareDueDate.

	/** Angir opprettelsesdatoen. */
	public final void setCreatedDate(final long value) {
		// The existing Date is updated in place, so anyone holding the old reference sees the new
		// time. Zero or negative clears it.
		if (value > 0) {
			if (createdDate == null)
				createdDate = new Date(0);
			createdDate.setTime(value);
		}
		else
			createdDate = null;
	} // Slutt metode setCreatedDate().

	/** Innlesing fra intent. */
	public final void loadFromIntent(final Intent data, final long list) {
		// Missing extras fall back to priority 2, icon 91, storedSortIndex -1, serverId -1 and
		// syncChanged false. categoryId stays unchanged when list is negative.
		title		= data.getStringExtra("Na");
		notes		= data.getStringExtra("De");
		priority	= data.getByteExtra("Pr", (byte) 2);
		// An absent date extra reads as 0, which toDate turns into null.
		dueDate		= TaskItem.toDate(data.getLongExtra("Dd", 0));
		reminderDate= TaskItem.toDate(data.getLongExtra("No", 0));
		if (list >= 0)
			categoryId= list;
		icon		= data.getShortExtra("Ic", (short) 91);
		sortIndex	= data.getIntExtra("So", 0);
		storedSortIndex		= data.getIntExtra("Ds", - 1);
		repeatRule	= data.getStringExtra("Rp");
		serverId	= data.getLongExtra("Si", - 1);
		syncChanged		= data.getBooleanExtra("Sc", false);
	} // Slutt metode loadFromIntent.

	/** Sjekk om fristen er satt til midnatt. */
	public final boolean isMidnightDue() {
		// Uses the device's default time zone. Hour and minute must both be 0, seconds are
		// ignored, and a missing due date gives false.
		boolean ret = false;
		long ms = getDueMillis();
		if (ms > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ms);
			int h = cal.get(Calendar.HOUR_OF_DAY);
			int m = cal.get(Calendar.MINUTE);
			ret = (h == 0 && m == 0);
		}
		return ret;
	} // Slutt metode isMidnightDue.

	/** Sorteringsnøkkel for prioritet. */
	public final int comparePriority(final TaskItem other) {
		int ret = 0;
		// Høyeste prioritet først.
		if (this.priority > other.priority)
			ret = - 1;
		else if (this.priority < other.priority)
			ret = 1;
		return ret;
	} // Slutt metode comparePriority.

	/** Sorteringsnøkkel for opprettelsesdato. */
	public final int compareCreatedMillis(final TaskItem other) {
		// A task with no creation date counts as 0 and sorts before any task with a date.
		int ret = 0;
		long key1, key2;
		key1 = getCreatedMillis();
		key2 = other.getCreatedMillis();
		if (key1 < key2)
			ret = - 1;
		else if (key1 > key2)
			ret = 1;
		return ret;
	} // Slutt metode compareCreatedMillis.


	// ------------------------------------------------------------ Metoder: properties.
	/** Millisekunder for opprettelsesdato. */
	public final long getCreatedMillis() {
		return (createdDate != null) ? createdDate.getTime() : 0;
	} // Slutt metode getCreatedMillis.

	/**
	 * Same rule as toDate, but this always allocates a new Date.
	 */
	public final void setDueDate(final long millis) {
		if (millis > 0)
			this.dueDate = new Date (millis);
		else
			this.dueDate = null;
	} // Slutt metode setDueDate.

	/** Millisekunder for frist-dato. */
	public final long getDueMillis() {
		return (dueDate != null) ? dueDate.getTime() : 0;
	} // Slutt metode getDueMillis.

	/** Millisekunder for påminnelses-dato. */
	public final long getReminderMillis() {
		return (reminderDate != null) ? reminderDate.getTime() : 0;
	} // Slutt metode getReminderMillis.

	/** Ikon for prioritetsindikator. */
	public final int getPriorityIcon() {
		int ret;
		// Only 2, 3, 5 and 8 have their own icon, matching what TaskParser.getPriority produces;
		// any other value shows the low icon.
		switch (this.priority) {
			case 2: ret = R.drawable.indicator_p_low; break;
			case 3: ret = R.drawable.indicator_p_med_l; break;
			case 5: ret = R.drawable.indicator_p_med_h; break;
			case 8: ret = R.drawable.indicator_p_high; break;
			default: ret = R.drawable.indicator_p_low;
		}
		return ret;
	} // Slutt metode getPriorityIcon.


	// ------------------------------------------------------------ Metoder: hjelpere.
	/** Strengrepresentasjon. */
	@Override
	public final String toString() {
		// Returns null when no title has been set.
		return this.title;
	} // Slutt metode toString.

} // Slutt klasse TaskItem.
