package no.prisarix.tasklist;

import android.content.Intent;

import java.util.ArrayList;

/**
* Representerer en oppgaveliste.
*/
public final class TaskList {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Databasenøkkel. */
	public long id = -1;
	/** Mappetittel. */
	public String name;
	/** Ikon. */
	public short icon;
	/** Vises i widget. */
	public boolean showInWidget = true;
	/** Sorteringsnøkkel. */
	public int sortNumber = 0;

	/** Arbeidsområde på Producteev. */
	public long workspaceId = -1;
	/** Brukernavn hvis eksternt delt. */
	public String userName = null;
	public String password = null;
	/** Oppgaver i mappen. */
	public ArrayList<TaskItem> tasks = new ArrayList<TaskItem>();

	// ------------------------------------------------------------ Metoder.
	/** Omnummerering av mappen. */
	public final void renumber() {
		// Pending tasks get 1000, 2000 and so on by position, leaving 999 free values between
		// neighbours for moves. Completed tasks keep their index but still use a position, so
		// [open, done, open] gives 1000 and 3000.
		int count = this.tasks.size();
		TaskItem task;

		for (int i = 0; i < count; i++) {
			task = this.tasks.get(i);
			if (!task.completed)
				task.sortIndex = 1000 * (i + 1);
		} // Slutt for-løkke.

	} // Slutt metode renumber.

	/** Innlesing fra intent. */
	public final void loadFromIntent(final Intent data) {
		// Absent extras default to id -1, icon 91, showInWidget true and sortNumber -1, which
		// differs from the field default of 0.
		id				= data.getLongExtra("CId", -1);
		name			= data.getStringExtra("CNa");
		icon			= data.getShortExtra("CIc", (short) 91);
		showInWidget	= data.getBooleanExtra("CSw", true);
		sortNumber		= data.getIntExtra("CSn" , -1);
		workspaceId			= data.getLongExtra("CCi" , -1);
		userName			= data.getStringExtra("CUs");
		password			= data.getStringExtra("CPa");
	} // Slutt metode loadFromIntent.

	/** Neste oppgaveindex. */
	public final int nextSortIndex() {
		// Completed tasks count as 0, so the result is 1000 past the highest pending index; an
		// empty list gives 1000.
		int max = 0;
		int count = tasks.size();
		for (int i = 0; i < count; i++) {
			int current = this.tasks.get(i).completed ? 0 :
				this.tasks.get(i).sortIndex;
			if (current > max)
				max = current;
		}
		return max + 1000;
	} // Slutt metode nextSortIndex.

	/** Listedeling. */
	public final boolean isShared() {
		// A list is shared when the workspace id is 0 or more and a user name is set.
		return this.workspaceId > -1 && this.userName != null;
	}

	// ------------------------------------------------------------ Metoder: hjelpere.
	/** Strengrepresentasjon. */
	@Override
	public final String toString() {
		return this.name;
	} // Slutt metode toString.

} // Slutt klasse TaskList.
