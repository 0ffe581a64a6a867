package no.prisarix.tasklist;

import android.view.View;
import android.widget.AdapterView;

final class MainWinSpinnerListener implements AdapterView.OnItemSelectedListener {

    private MainWin window;

    MainWinSpinnerListener(MainWin mainWin) {
        window = mainWin;
    }

    /**
     * Runs on every spinner change: the selection is updated first, then the task list is
     * refreshed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        window.updateSelection();
        window.refreshTasks();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
