/*
 * Selects the first tab whose contains check matches the clicked view. A view that belongs to no
 * tab selects nothing.
 */
package no.prisarix.tasklist;

import android.view.View;

final class TabClickListener implements View.OnClickListener {
	private TabControl tabControl;

	TabClickListener(TabControl tabControl) {
	    this.tabControl = tabControl;
	}
	
	@Override
	public final void onClick(View v) {
		int size = tabControl.tabs.size();
		for (int i=0; i<size; i++) {
			if (tabControl.tabs.get(i).contains(v)) {
				tabControl.selectTab(i);
				break;
			}
		}
	}
}
