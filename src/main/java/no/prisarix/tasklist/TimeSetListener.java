/*
 * Copies the hour (0 to 23) and the minute chosen in a TimePickerDialog into SelectDateWin, then
 * has the window redraw.
 */
package no.prisarix.tasklist;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    private SelectDateWin window;

    TimeSetListener(SelectDateWin selectDateWin) {
        window = selectDateWin;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        window.hour = hourOfDay;
        window.minute = minute;

        window.updateViews();
    }
}
