package no.prisarix.tasklist;

import android.content.DialogInterface;

/**
 * On success the list is reloaded and the reloader is told. On failure only an error is shown.
 */
final class DeleteCategoryConfirmListener implements DialogInterface.OnClickListener {
	private MainWin mainWin;

	DeleteCategoryConfirmListener(MainWin mainWin) {
    	this.mainWin = mainWin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        if(TaskStore.deleteCategory(mainWin, mainWin.selectedCategory)) {
        	mainWin.loadTaskList(true);
        	mainWin.reloader.reload(mainWin);
        }
        else AppUtils.showErrorRes(mainWin, R.string.txtErrorDeleteCategory);
	}
}
