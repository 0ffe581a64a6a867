package no.prisarix.tasklist;

import android.content.DialogInterface;

/**
 * Maps the tapped item to an action through categoryMenuIds, because item positions are not
 * action codes.
 */
final class DialogItemClickListener implements DialogInterface.OnClickListener {
	private final int dialogId;
	private MainWin mainWin;

	DialogItemClickListener(MainWin mainWin, int dialogId) {
    	this.mainWin = mainWin;
	    this.dialogId = dialogId;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which must be a valid index into categoryMenuIds. Codes outside 0 to 5 do no action.
		switch (mainWin.categoryMenuIds[which]) {
    	case 0: mainWin.editCategory(); break;
    	case 1: mainWin.confirmDeleteCategory(); break;
    	case 2: mainWin.confirmSync(); break;
    	case 3: mainWin.moveCategoryRight(); break;
    	case 4: mainWin.moveCategoryLeft(); break;
    	case 5: mainWin.mailCategory(); break;
    	}
        // The dialog is removed after every choice, so the next showDialog rebuilds it with
        // current items.
        mainWin.removeDialog(dialogId);
	}
}
