/*
 * When the dialog is cancelled, asks MainWin to remove the dialog with the id given at
 * construction.
 */
package no.prisarix.tasklist;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	private final int dialogId;
	private MainWin mainWin;

	DialogCancelListener(MainWin mainWin, int dialogId) {
    	this.mainWin = mainWin;
	    this.dialogId = dialogId;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
        mainWin.removeDialog(dialogId);
	}
}
