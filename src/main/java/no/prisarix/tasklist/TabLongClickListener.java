package no.prisarix.tasklist;

import android.view.View;

final class TabLongClickListener implements View.OnLongClickListener {
	private TabControl tabControl;

	TabLongClickListener(TabControl tabControl) {
	    this.tabControl = tabControl;
	}
	
	@Override
	public final boolean onLongClick(View v) {
		// Returns false, so the click is not consumed, when no listener is set or no tab holds the
		// view.
		if (tabControl.longClickListener == null) return false;
		int size = tabControl.tabs.size();
		for (int i=0; i<size; i++) {
			if (tabControl.tabs.get(i).contains(v)) {
				// longPressedIndex is set before delegating, so the listener can read which tab was
				// pressed.
				tabControl.longPressedIndex = i;
				return tabControl.longClickListener.onLongClick(v);
			}
		}
		return false;
	}
}
