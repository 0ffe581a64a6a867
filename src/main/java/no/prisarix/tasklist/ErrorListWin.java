/*
 * Shows a list view filled by ErrorListAdapter, themed from the stored preferences, with one close
 * button handled by ErrorListClickListener.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class ErrorListWin extends Activity {
	private ErrorListAdapter errorAdapter = null;
	TaskSettings settings = null;
	
    private ListView errorList = null;

	
	private View.OnClickListener closeListener = new ErrorListClickListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new TaskSettings();
		settings.loadPreferences(this);

		// setTheme comes before setContentView so the inflated layout uses the chosen theme.
		setTheme(settings.getThemeStyle());
		setContentView(R.layout.error_list);

		Button button = (Button) findViewById(R.id.btnClose);
		button.setOnClickListener(closeListener);

		errorList = (ListView) findViewById(R.id.lstErrorMsgs);
		
		errorAdapter = new ErrorListAdapter(this, this);
		errorList.setAdapter(errorAdapter);
	}
}
