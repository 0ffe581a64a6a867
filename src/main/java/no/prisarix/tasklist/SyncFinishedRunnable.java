/*
 * Closes the progress dialog and then acts on the outcome recorded in ProducteevApi. On success,
 * it offers only the workspaces that no stored category already uses. On failure, it shows the
 * first recorded error. Both paths end with ProducteevApi.reset, so the next request starts clear.
 */
package no.prisarix.tasklist;

import android.app.ProgressDialog;

final class SyncFinishedRunnable implements Runnable {

    private final ProgressDialog progressDialog;
    private EditCategoryWin window;

    SyncFinishedRunnable(EditCategoryWin editCategoryWin, ProgressDialog progress) {
        window = editCategoryWin;
        progressDialog = progress;
    }

    @Override
    public void run() {
        progressDialog.dismiss();
        // A null error list counts as success. A list that is not null but empty takes the error
        // branch and shows no message.
        if(ProducteevApi.errors == null) { //OK
            //Remove workspaces already synced
            TaskStore store = new TaskStore();
            store.readCategories(window);

            TaskList item;
            int w;
            // count stays fixed because only the dashboard list shrinks in this loop.
            int count = store.categories.size();

            // Each stored category removes at most one dashboard whose id equals its workspaceId. w is
            // re-read because removals shrink the list.
            for(int i = 0; i < count; i++) {
                item = store.categories.get(i);
                w = window.workspaceData.dashboards.size();
                for(int x = 0; x < w; x++) {
                    if(window.workspaceData.dashboards.get(x).id == item.workspaceId) {
                        window.workspaceData.dashboards.remove(x);
                        break;
                    }
                }
            }
            //Give feedback
            if(window.workspaceData.dashboards.size() > 0) window.showDialog(0);
            else {
                window.updateSyncButton();

                //And show a toast
                AppUtils.showToast(window, R.string.lblNoWorkspaces);
            }
        }
        else {
            //Show error
            if(ProducteevApi.errors.size() > 0) {
                ServerRequest error = ProducteevApi.errors.get(0);
                // With category "Work", task "Notes" and response "timeout", the message is "Work
                // - Error during " plus the operation, then " for task \"Notes\": timeout".
                String message = (error.categoryName != null ? error.categoryName + " - " : "") + "Error during " + error.getOperationName();
                if(error.taskTitle != null) message += " for task \"" + error.taskTitle + "\"";
                AppUtils.showError(window, error.response != null ? message + ": " + error.response : message);
            }
            window.updateSyncButton();
        }
        ProducteevApi.reset();
    }
}
