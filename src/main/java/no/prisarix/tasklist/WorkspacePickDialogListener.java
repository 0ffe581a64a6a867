/*
 * Item handler for the workspace list dialog. The tapped entry's id becomes the category's cloudId
 * and syncStatus is set to 1. The sync button is then refreshed and the list closes.
 */
package no.prisarix.tasklist;

import android.content.DialogInterface;

final class WorkspacePickDialogListener implements DialogInterface.OnClickListener {

    private EditCategoryWin window;

    WorkspacePickDialogListener(EditCategoryWin editCategoryWin) {
        window = editCategoryWin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Update selected workspace
        WorkspaceItem item = (WorkspaceItem)window.workspaceAdapter.getItem(which);
        window.cloudId = item.id;
        window.syncStatus = 1;

        window.updateSyncButton();
        dialog.dismiss(); //Close list
    }
}
