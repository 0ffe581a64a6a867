/*
 * Refreshes the SelectRepeatWin title whenever the watched check box changes, whatever its new
 * state.
 */
package no.prisarix.tasklist;

import android.widget.CompoundButton;

final class RepeatCheckListener implements CompoundButton.OnCheckedChangeListener {

    private SelectRepeatWin window;

    RepeatCheckListener(SelectRepeatWin selectRepeatWin) {
        window = selectRepeatWin;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        window.updateTitle();
    }
}
