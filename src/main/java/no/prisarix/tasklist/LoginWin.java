/*
 * Shows username and password fields, prefilled from the "i_un" and "i_pw" extras, with login and
 * cancel buttons both sent to LoginWinClickListener. initViews builds the layout and runs again on
 * every configuration change, so onConfigurationChanged copies text and focus out of the old views
 * first and puts them into the new ones.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Login/account window */
public final class LoginWin extends Activity {
    /**
     * Package-visible and replaced by every initViews call, so a reference kept across a
     * configuration change points to a dropped view.
     */
    TextView usernameView = null;
    TextView passwordView = null;

    private View.OnClickListener clickListener = new LoginWinClickListener(this);

    /**
     * Initialize objects
     */
    private void initViews() {
        setContentView(R.layout.login_win);
        usernameView = (TextView)findViewById(R.id.sleUsername);
        passwordView = (TextView)findViewById(R.id.slePassword);

        // Apply event listener to buttons
        Button button = (Button)findViewById(R.id.btnLogin);
        button.setOnClickListener(clickListener);
        button = (Button)findViewById(R.id.btnCancel);
        button.setOnClickListener(clickListener);
    }

    /**
     * Handle layout change
     * @param newConfig the new configuration.
     */
    @Override
	public final void onConfigurationChanged(Configuration newConfig) {
        // Read before initViews, which replaces both views with empty ones.
        CharSequence username = usernameView.getText();
        CharSequence password = passwordView.getText();
        boolean userFocused = usernameView.hasFocus();
        boolean passwordFocused = passwordView.hasFocus();
        initViews();
        super.onConfigurationChanged(newConfig);
        usernameView.setText(username);
        passwordView.setText(password);
        if (userFocused) {
            usernameView.requestFocus();
        } else if (passwordFocused) {
            passwordView.requestFocus();
        }
    }

    @Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        Intent intent = getIntent();
        if (intent != null) {
        	usernameView.setText(intent.getStringExtra(
                    "i_un"));
        	passwordView.setText(intent.getStringExtra(
                    "i_pw"));
        }
    }
}
