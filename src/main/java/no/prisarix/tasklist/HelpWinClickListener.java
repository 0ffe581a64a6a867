/*
 * Click handler for HelpWin: its only action is closing the window when the cancel button is
 * pressed, and other views are ignored.
 */
package no.prisarix.tasklist;

import android.view.View;

final class HelpWinClickListener implements View.OnClickListener {

    private HelpWin window;

    HelpWinClickListener(HelpWin helpWin) {
        window = helpWin;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnCancel:
                //Close window
                window.finish();
                break;
        }
    }
}
