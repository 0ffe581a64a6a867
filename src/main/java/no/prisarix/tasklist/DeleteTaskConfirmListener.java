package no.prisarix.tasklist;

import android.content.DialogInterface;

/**
 * The delete runs through MainWin.deleteTask, which shows an error when it fails.
 */
final class DeleteTaskConfirmListener implements DialogInterface.OnClickListener {
	private MainWin mainWin;

	DeleteTaskConfirmListener(MainWin mainWin) {
    	this.mainWin = mainWin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        mainWin.deleteTask();
	}
}
