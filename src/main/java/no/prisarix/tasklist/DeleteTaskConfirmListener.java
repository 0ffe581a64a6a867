package no.prisarix.tasklist;

import android.content.DialogInterface;

/**
 * Proceeds only when canDeleteTask allows it. Otherwise an error is shown and nothing changes.
 */
final class DeleteTaskConfirmListener implements DialogInterface.OnClickListener {
	private MainWin mainWin;

	DeleteTaskConfirmListener(MainWin mainWin) {
    	this.mainWin = mainWin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        if(TaskStore.canDeleteTask(mainWin, mainWin.selectedTask)) {
        	TaskStore.updateTaskCompletion(mainWin, mainWin.selectedTask, false);
        	mainWin.showUpdateButton();
        }
        else AppUtils.showErrorRes(mainWin, R.string.txtErrorDeleteTask);
	}
}
