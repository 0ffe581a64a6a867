package no.prisarix.tasklist;

import android.app.ProgressDialog;

/**
 * Posted to run once the background work ends.
 */
final class DismissAndRefreshTask implements Runnable {
	private final ProgressDialog progressDialog;
	private MainWin mainWin;

	DismissAndRefreshTask(MainWin mainWin, ProgressDialog progressDialog) {
    	this.mainWin = mainWin;
    	this.progressDialog = progressDialog;
	}
	
	@Override
	public final void run() {
		// The dialog is dismissed first, then the list reloads and the view is restored.
		progressDialog.dismiss();
	    mainWin.loadTaskList(false);
		mainWin.showUpdateButton();
        // A negative selectedTaskIndex means no task is selected, so the list is shown.
        if (mainWin.selectedTaskIndex>=0) mainWin.showSelectedTask();
        else mainWin.showTaskList();
	}
}
