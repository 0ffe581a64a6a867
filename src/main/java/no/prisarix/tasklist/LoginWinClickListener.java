/*
 * Click handler for LoginWin. Login hands the typed user name and password back to the caller and
 * closes the window. Cancel closes it with RESULT_CANCELED and no data.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class LoginWinClickListener implements View.OnClickListener {

    private LoginWin window;

    LoginWinClickListener(LoginWin loginWin) {
        window = loginWin;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnLogin:
                //Pass entered data as response and close dialog
                CharSequence username = window.usernameView.getText();
                CharSequence password = window.passwordView.getText();

                Intent i = new Intent();
                // String.valueOf turns each CharSequence into a String, stored under i_un and
                // i_pw. The result is set before finish so that the caller receives it.
                i.putExtra("i_un", String.valueOf(username));
                i.putExtra("i_pw", String.valueOf(password));
                window.setResult(Activity.RESULT_OK, i);
                window.finish();
                break;

            case R.id.btnCancel:
                //Close window
                window.setResult(Activity.RESULT_CANCELED);
                window.finish();
                break;
        }
    }
}
