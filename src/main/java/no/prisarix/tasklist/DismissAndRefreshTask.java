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
		// The dialog is dismissed first, then the list reloads and is refreshed.
		progressDialog.dismiss();
	    mainWin.reloadTabs(false);
		mainWin.refreshTasks(true);
        // A non-negative syncIndex means Synchronize all goes on; otherwise the error list is
        // shown.
        if (mainWin.syncIndex>=0) mainWin.syncNextCategory();
        else mainWin.showErrorList();
	}
}
