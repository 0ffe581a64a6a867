package no.prisarix.tasklist;

import android.content.DialogInterface;

/**
 * Maps the tapped item to an action through menuActions, because item positions are not action
 * codes.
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
		// which must be a valid index into menuActions. Codes outside 0 to 5 do no action.
		switch (mainWin.menuActions[which]) {
    	case 0: mainWin.newTask(); break;
    	case 1: mainWin.editSelectedTask(); break;
    	case 2: mainWin.editCategory(mainWin.selectedCategory); break;
    	case 3: mainWin.toggleCompleted(); break;
    	case 4: mainWin.sendTask(); break;
    	case 5: mainWin.sendTaskDetails(); break;
    	}
        // The dialog is removed after every choice, so the next showDialog rebuilds it with
        // current items.
        mainWin.removeDialog(dialogId);
        mainWin.markForUpdate();
        mainWin.updateUsageTimer();
	}
}
