/*
 * Serves SelectRepeatWin's type and unit spinners: each change swaps between the day layout and
 * the count layout, then refreshes the title.
 */
package no.prisarix.tasklist;

import android.view.View;
import android.widget.AdapterView;

final class RepeatSpinnerListener implements AdapterView.OnItemSelectedListener {

    private SelectRepeatWin window;

    RepeatSpinnerListener(SelectRepeatWin selectRepeatWin) {
        window = selectRepeatWin;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the pair M_DAY_RANGE with U_DAY shows dayLayout; every other pair shows
        // countLayout. Both spinners are read directly, so the outcome does not depend on which
        // one fired.
        if(window.typeSpinner.getSelectedItemPosition() == RepeatRule.M_DAY_RANGE && window.unitSpinner.getSelectedItemPosition() == RepeatRule.U_DAY) {
            window.countLayout.setVisibility(View.GONE);
            window.dayLayout.setVisibility(View.VISIBLE);
        }
        else {
            window.dayLayout.setVisibility(View.GONE);
            window.countLayout.setVisibility(View.VISIBLE);
        }

        window.updateTitle();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
