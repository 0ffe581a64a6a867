package no.prisarix.tasklist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MainWinReceiver extends BroadcastReceiver {

    private MainWin window;

    MainWinReceiver(MainWin mainWin) {
        window = mainWin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        window.reloadTabs(false);

        // Data is always reloaded first; the overview or search list is filtered again unless
        // viewMode is 1.
        if(window.viewMode != 1) {
            window.filterTasks(window.currentCategory.name);
        }

        window.refreshTasks(false);
    }
}
