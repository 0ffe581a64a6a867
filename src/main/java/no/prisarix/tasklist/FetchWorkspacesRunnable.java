package no.prisarix.tasklist;

final class FetchWorkspacesRunnable implements Runnable {

    private final Runnable callback;
    private EditCategoryWin window;

    FetchWorkspacesRunnable(EditCategoryWin editCategoryWin, Runnable runnable) {
        window = editCategoryWin;
        callback = runnable;
    }

    /**
     * The callback is always posted through syncHandler, even when login fails and no dashboards
     * are fetched.
     */
    @Override
    public void run() {
        //Log in and load workspaces
        if(window.workspaceData.login(window.userName, window.password)) {
            window.workspaceData.fetchDashboards();
        }
        //Notify primary thread that the update is done
        window.syncHandler.post(callback);
    }
}
