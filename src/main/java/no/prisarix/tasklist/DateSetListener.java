/*
 * Copies the date chosen in a DatePickerDialog into SelectDateWin's year, month and day fields,
 * then has the window redraw.
 */
package no.prisarix.tasklist;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private SelectDateWin window;

    DateSetListener(SelectDateWin selectDateWin) {
        window = selectDateWin;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int cMonth, int day) {
        window.year = year;
        // cMonth comes from DatePicker, so it is zero-based: January is 0.
        window.month = cMonth;
        window.day = day;

        window.updateViews();
    }
}
