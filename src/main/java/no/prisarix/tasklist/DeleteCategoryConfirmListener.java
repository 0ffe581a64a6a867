package no.prisarix.tasklist;

import android.content.DialogInterface;

/**
 * On success the tabs are reloaded and the widgets are updated. On failure only an error is shown.
 */
final class DeleteCategoryConfirmListener implements DialogInterface.OnClickListener {
	private MainWin mainWin;

	DeleteCategoryConfirmListener(MainWin mainWin) {
    	this.mainWin = mainWin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        if(TaskStore.deleteCategory(mainWin, mainWin.selectedCategory)) {
        	mainWin.reloadTabs(true);
        	mainWin.store.updateWidgets(mainWin);
        }
        else AppUtils.showErrorRes(mainWin, R.string.txtErrorDeleteCategory);
	}
}
