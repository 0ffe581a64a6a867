/*
 * Builds each row of the sort list from the TaskList's tasks. A row reuses or inflates a sort_row
 * view and takes its height, colours and background from the SortWin's settings and time bounds.
 * It then shows the title, the due date, the status icon and the priority icon. The adapter is
 * backed by the same tasks list that getView reads by position, so the two stay in step.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
* Adapterklasse for vising av oppgavekolonne li ListView.
*/
final class SortAdapter extends ArrayAdapter {
	// ------------------------------------------------------------ Deklarasjoner.
	/** Overliggende skjermklasse. */
	private SortWin			window;
	/** Applikasjonskontekst. */
	private Context			context;
	/** Liste med oppgaver. */
	private TaskList		items;
	/** Radhøyde som skal benyttes. */
	private int				rowHeight;

	// ------------------------------------------------------------ Konstruktør.
	/** Registrerer overliggende skjermobjekt. */
	public SortAdapter(final SortWin owner, final Context aContext, final TaskList aList) {
		super(aContext, R.layout.sort_row, aList.tasks);
		window		= owner;
		context		= aContext;
		items		= aList;
		// The row height is read once here and then set as the minimum height of every row, reused
		// or new.
		rowHeight	= window.getResources().getDimensionPixelSize(R.dimen.normal_height);
	} // Slutt konstruktør.


	// ------------------------------------------------------------ Metoder.
	/** Overstyrt getView-metode. */
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View ret = convertView;
		// Hent objektene.
		TaskItem task = items.tasks.get(position);
		// Lag raden.
		if (convertView == null)
			ret = LayoutInflater.from(context).inflate(R.layout.sort_row, null);
		// Justere høyden.
		ret.setMinimumHeight(rowHeight);
		// Hent ressurser.
		int primary = window.settings.getTextColor();
		// Sett bakgrunnsfarge.
		task.sortKey = (task.dueDate != null) ? task.dueDate.getTime() : 0;
		// The sortKey assignment just above must come first, because getBackground reads it. A key
		// of 0 skips the conditional colours, leaving only the completed or theme background.
		ret.setBackgroundResource(task.getBackground(window.settings, window.now, window.dayStart, window.dayEnd));
		// Overskrift for raden.
		TextView label = (TextView) ret.findViewById(R.id.lblSortRow);
		label.setText(task.title);
		label.setTextColor(primary);
		// Without a due date the title may use three lines, since the due-date block below is
		// hidden with GONE.
		label.setMaxLines((task.dueDate == null) ? 3 : 2);
		// Forfallsdato.
		LinearLayout layout = (LinearLayout) ret.findViewById(R.id.layDueDate);
		if (task.dueDate != null) {
			layout.setVisibility(View.VISIBLE);
			label = (TextView) ret.findViewById(R.id.lblDueDate);
			label.setText(window.settings.formatDate(task.getDueMillis(), false));
			label.setTextColor(primary);
			label = (TextView) ret.findViewById(R.id.lblDue);
			label.setTextColor(window.settings.getSecondaryTextColor());
		} else
			layout.setVisibility(View.GONE);
		// Status.
		((ImageView) ret.findViewById(R.id.imgTaskStatus)).setImageResource(SelectIconWin.getIconResource(task.icon));
		// Prioritet.
		((ImageView) ret.findViewById(R.id.imgPriority)).setImageResource(task.getPriorityIcon());
		return ret;
	} // Slutt overstyrte metode getView.

} // Slutt klasse SortAdapter.
