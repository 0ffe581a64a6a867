/*
 * Handles the confirm button that drops a category's sync link: it resets the EditCategoryWin sync
 * fields, refreshes the sync button and clears the stored sync time for that category.
 */
package no.prisarix.tasklist;

import android.content.DialogInterface;

final class CategorySyncResetListener implements DialogInterface.OnClickListener {

    private EditCategoryWin window;

    CategorySyncResetListener(EditCategoryWin editCategoryWin) {
        window = editCategoryWin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //Remove current sync state
        window.syncStatus = 2;
        // cloudId -1 is the value that makes btnAddSync start a login again.
        window.cloudId = -1;

        window.updateSyncButton();
        window.syncButton.setText(R.string.btnAddSync); //Show 'Add sync' button
        TaskStore.updateCategorySyncTime(window, window.categoryId, null);
    }
}
