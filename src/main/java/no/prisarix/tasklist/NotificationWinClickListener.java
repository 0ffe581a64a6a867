/*
 * Handles the buttons of NotificationWin. Both buttons pass the spinner's choice to
 * NotificationWin.remindLater and then close the window, and btnOpenTaskList also starts MainWin.
 */
package no.prisarix.tasklist;

import android.content.Intent;
import android.view.View;

final class NotificationWinClickListener implements View.OnClickListener {

    private NotificationWin window;

    NotificationWinClickListener(NotificationWin notificationWin) {
        window = notificationWin;
    }

    @Override
    public void onClick(View view) {
        // Read once, before the switch, because both buttons pass it to remindLater.
        int selection = window.remindSpinner.getSelectedItemPosition();
        Intent i;

        switch(view.getId()) {
            case R.id.btnClose:
                NotificationWin.remindLater(window, selection);
                window.finish();
                break;

            case R.id.btnOpenTaskList:
                //Open task list window
                NotificationWin.remindLater(window, selection);

                i = new Intent();
                i.setClass(window, MainWin.class);

                // The task id goes into extra i_ti only when a task is attached.
                if(window.task != null) i.putExtra("i_ti", window.task.id);
                window.startActivity(i);
                window.finish();
                break;
        }
    }
}
