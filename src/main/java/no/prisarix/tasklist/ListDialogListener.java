/*
 * Maps the tapped list item to an action. Item 0 asks to confirm an export, and items 1 and 2 both
 * ask to confirm an import.
 */
package no.prisarix.tasklist;

import android.content.DialogInterface;

final class ListDialogListener implements DialogInterface.OnClickListener {
	private MainWin mainWin;

	ListDialogListener(MainWin mainWin) {
    	this.mainWin = mainWin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0: mainWin.showExportConfirm(); break;
        case 1: mainWin.showImportConfirm(); break;
        case 2: mainWin.showImportConfirm(); break;
        }
	}
}
