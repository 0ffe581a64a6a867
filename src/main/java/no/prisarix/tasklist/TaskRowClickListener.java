/*
 * Turns a click on a task row into the MainWin action set in settings.tapAction, for that row's
 * position in the list. Any exception is logged, not thrown.
 */
package no.prisarix.tasklist;

import android.util.Log;
import android.view.View;

final class TaskRowClickListener implements View.OnClickListener {

    private MainWin window;

    TaskRowClickListener(MainWin mainWin) {
        window = mainWin;
    }

    @Override
    public void onClick(View view) {
        try {
            if (view != null) {
                int position = window.taskList.getPositionForView(view);
                window.handleMenuAction(position, window.settings.tapAction);
            }
        } catch(Exception e) { Log.e("no.prisarix.tasklist", "Task item click", e); }
    }
}
