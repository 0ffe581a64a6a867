/*
 * Shows help pages in a WebView with JavaScript off, picked through a spinner. The spinner's
 * captions come from asHelpCaptions, and loadHelpPage maps a position to the entry at the same
 * index in asHelpUrls, so the two arrays must stay in step. Each load shows the progress bar and
 * appends the user's theme as a query parameter.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

public class HelpWin extends Activity {
	ProgressBar progressBar = null;
	private WebView helpWebView = null;
	private Spinner helpTypeSpinner = null;
	/**
	 * Copied from settings.theme in onCreate; holds 1 only until then.
	 */
	private int theme = 1;

	private AdapterView.OnItemSelectedListener itemSelectedListener = new HelpSpinnerListener(
			this);

	private WebChromeClient chromeClient = new HelpChromeClient(this);

	final void loadHelpPage(int position) {
		// Position 0 with theme 1 loads the first URL followed by "?theme=1".
		String url = getResources().getStringArray(R.array.asHelpUrls)[position];
		progressBar.setVisibility(View.VISIBLE);
		helpWebView.loadUrl(url + "?theme=" + theme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TaskSettings settings = new TaskSettings();
		settings.loadPreferences(this);

		// Both window features are requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTheme(settings.getThemeStyle());
		theme = settings.theme;
		setContentView(R.layout.help_win);

		((LinearLayout) findViewById(R.id.layTop))
				.setBackgroundResource(settings.getBackgroundColorRes());
		((LinearLayout) findViewById(R.id.layBottom))
				.setBackgroundResource(settings.getBackgroundColorRes());

		helpTypeSpinner = (Spinner) findViewById(R.id.cbxHelpType);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.asHelpCaptions,
						android.R.layout.simple_spinner_item);
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		helpTypeSpinner.setAdapter(spinnerAdapter);
		helpTypeSpinner.setOnItemSelectedListener(itemSelectedListener);

		progressBar = (ProgressBar) findViewById(R.id.prgProgressBar);

		View.OnClickListener listener = new HelpWinClickListener(this);
		Button button = (Button) findViewById(R.id.btnCancel);
		button.setOnClickListener(listener);

		helpWebView = (WebView) findViewById(R.id.webHelp);
		helpWebView.getSettings().setJavaScriptEnabled(false);

		helpWebView.setWebChromeClient(chromeClient);

		// Loads the first page at once, without waiting for a spinner selection.
		loadHelpPage(0);
	}
}
