package no.prisarix.tasklist;

import android.view.View;
import android.widget.AdapterView;

final class MainWinSpinnerListener implements AdapterView.OnItemSelectedListener {

    private MainWin window;

    MainWinSpinnerListener(MainWin mainWin) {
        window = mainWin;
    }

    /**
     * Runs on every spinner change: outside the category view the list is filtered again first,
     * then the task list is refreshed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(window.viewMode != 1) window.filterTasks(window.currentCategory.name);
        window.refreshTasks(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
