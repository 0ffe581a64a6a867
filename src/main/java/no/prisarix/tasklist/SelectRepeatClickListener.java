/*
 * Buttons of SelectRepeatWin. OK saves the settings and returns the encoded rule, and Cancel
 * returns no data. Minus and plus step the count field, which never goes below 1, and then refresh
 * the title.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class SelectRepeatClickListener implements View.OnClickListener {

    /**
     * Holds the Intent last built by OK or Cancel; each of those clicks replaces it.
     */
    private Intent result;
    private SelectRepeatWin window;

    SelectRepeatClickListener(SelectRepeatWin selectRepeatWin) {
        window = selectRepeatWin;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnOk:
                //Apply selected values and exit
                window.saveSettings();

                // With no recurrence, no result is set, so the caller gets the default
                // RESULT_CANCELED even after OK.
                if(window.repeatSettings.hasRecurrence()) {
                    result = new Intent();
                    result.putExtra("i_re", window.repeatSettings.encode());
                    window.setResult(Activity.RESULT_OK, result);
                }
                window.finish();
                break;

            case R.id.btnCancel:
                //Exit without changes
                result = new Intent();
                window.setResult(Activity.RESULT_CANCELED, result);
                window.finish();
                break;

            case R.id.btnMinus:
                //Valid values>0
                int count = window.readCount();
                // A count of 3 becomes 2; a count of 1, 0 or a negative value becomes 1.
                if(count > 1) window.numberEdit.setText(String.valueOf(count - 1));
                else window.numberEdit.setText("1");

                window.updateTitle();
                break;

            case R.id.btnPlus:
                //Valid values>0
                count = window.readCount();
                // There is no upper bound; updateTitle then recomputes the value.
                window.numberEdit.setText(String.valueOf(count + 1));

                window.updateTitle();
                break;
        }
    }
}
