/*
 * Orders tasks by the static TaskStore.sortMode. Every mode compares completion first, and a
 * remaining tie is broken by a case-sensitive title comparison.
 */
package no.prisarix.tasklist;

import java.util.Comparator;

final class TaskComparator implements Comparator<TaskItem> {
	@Override
	public final int compare(TaskItem a, TaskItem b) {
		int res = 0;
		// Modes 0 and 1 differ only in whether priority or due date, read with TaskStore.sortTime,
		// comes first. A sortMode outside 0 to 4 leaves res at 0, so only the titles decide.
		switch (TaskStore.sortMode) {
		case 0:
			/* Priority before start date */
			res = a.compareCompleted(b);
			if (res==0) {
				res = a.comparePriority(b);
				if (res==0) {
					res = a.compareDueDate(b, TaskStore.sortTime);
					if (res==0) res = a.compareCreatedMillis(b);
				}
			}
			break;
		case 1:
			/* Start date before priority */
			res = a.compareCompleted(b);
			if (res==0) {
				res = a.compareDueDate(b, TaskStore.sortTime);
				if (res==0) {
					res = a.comparePriority(b);
					if (res==0) res = a.compareCreatedMillis(b);
				}
			}
			break;
		case 2:
			res = a.compareCompleted(b);
			// Mode 2 orders by compareCreatedMillis alone, before the title tiebreak.
			if (res==0) res = a.compareCreatedMillis(b);
			break;
		case 3:
			/* Alphabetical order */
			res = a.compareCompleted(b);
			if (res==0) res = a.title.compareToIgnoreCase(b.title);
			break;
		case 4:
			/* Stored sort index */
			res = a.compareCompleted(b);
			if (res==0) {
		    	// The sort index is compared directly. For example, 3 against 7 gives -1 and 7
		    	// against 3 gives 1.
		    	res = a.sortIndex<b.sortIndex ? -1 : (a.sortIndex>b.sortIndex ? 1 : 0);
		        if (res==0) {
			    	res = a.comparePriority(b);
			        if (res==0) res = a.compareCreatedMillis(b);
		        }
			}
			break;
		}
		if (res==0) res = a.title.compareTo(b.title);
		return res;
	}
}
