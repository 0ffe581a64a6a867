/*
 * On confirm, imports tasks from XML. On success it schedules the next alarm, reloads the tabs and
 * updates the widgets. On failure it shows only an import error.
 */
package no.prisarix.tasklist;

import android.content.DialogInterface;

final class ImportConfirmListener implements DialogInterface.OnClickListener {
	private MainWin mainWin;

	ImportConfirmListener(MainWin mainWin) {
    	this.mainWin = mainWin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        if(TaskStore.importXml(mainWin)) {
        	TaskStore.scheduleNextAlarm(mainWin);
        	mainWin.reloadTabs(true);
        	mainWin.store.updateWidgets(mainWin);
        }
        else AppUtils.showErrorRes(mainWin, R.string.txtErrorImportingTask);
	}
}
