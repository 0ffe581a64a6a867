package no.prisarix.tasklist;

import android.content.DialogInterface;

/**
 * On success the current category is reloaded and refreshed. On failure only an error is shown.
 */
final class DeleteCompletedConfirmListener implements DialogInterface.OnClickListener {
	private MainWin mainWin;

	DeleteCompletedConfirmListener(MainWin mainWin) {
    	this.mainWin = mainWin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        if(TaskStore.deleteCompletedTasks(mainWin, mainWin.currentCategory)) {
        	TaskStore.loadTasks(mainWin, mainWin.currentCategory, false);
        	mainWin.refreshTasks(true);
        }
        else AppUtils.showErrorRes(mainWin, R.string.txtErrorDeleteTask);
	}
}
