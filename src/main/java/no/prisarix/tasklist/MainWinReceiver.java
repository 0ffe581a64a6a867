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
        window.reloadData(false);

        // Data is always reloaded first; the selection is left untouched while runState is 1.
        if(window.runState != 1) {
            window.updateSelection();
        }

        window.refreshTasks();
    }
}
