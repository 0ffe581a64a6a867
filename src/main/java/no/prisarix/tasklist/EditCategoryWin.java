/*
 * Edits one category. onCreate fills the form from intent extras, and EditCategoryClickListener
 * receives the Save, Discard, sync and icon button clicks. An icon pick returns as request 1 and
 * updates iconId and the button image. A login returns as request 2 and, given a non-empty user
 * name and password, starts a thread that fetches workspaces while a progress dialog shows.
 * onCreateDialog then offers workspaceData.dashboards for selection.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** This class defines a win to edit a category. */

public class EditCategoryWin extends Activity {
	
	long categoryId;
	short iconId;
	
	Button syncButton;

	EditText nameInput;
	CheckBox showInWidgetBox;
	private ImageButton iconButton;
	int sortNumber;
	
	int syncStatus = 0;
	/**
	 * -1 means no workspace is linked; any larger value labels the sync button Stop sync.
	 */
	long cloudId = -1;
	String userName = null;
	String password = null;
	
	/**
	 * onCreateDialog reads its dashboards, so this must be set before the workspace dialog is
	 * shown.
	 */
	ProducteevApi workspaceData = null;
	ArrayAdapter workspaceAdapter = null;
	Handler syncHandler = new EditCategoryHandler(this);
	
	private View.OnClickListener buttonClickListener = new EditCategoryClickListener(this);

	/** Opens the login window prefilled with the current user name and password. */
	void showLoginWin() {
		Intent intent = new Intent();
		intent.putExtra("i_un", userName);
		intent.putExtra("i_pw", password);
		intent.setClass(this, LoginWin.class);
		// The result arrives in onActivityResult under request code 2.
		startActivityForResult(intent, 2);
	}

	/** Shows Stop sync while a workspace is linked, Add sync otherwise. */
	void updateSyncButton() {
		syncButton.setText(cloudId > -1 ? R.string.btnStopSync : R.string.btnAddSync);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					// Without an icon extra the icon becomes 0.
					iconId = data.getShortExtra("i_ic", (short) 0);
					iconButton.setImageResource(SelectIconWin.getIconResource(iconId));
				}
				break;
				
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						userName = data.getStringExtra("i_un");
						password = data.getStringExtra("i_pw");
						// Both fields must be present and non-empty; otherwise an error is shown
						// and nothing is fetched.
						boolean ok = ((userName != null) && (password != null));
						if (ok) ok = ((userName.length() > 0) && (password.length() > 0));
						if (ok) {
							// Sync now:
							ProgressDialog syncProgress = ProgressDialog.show(this, 
									getText(R.string.txtSyncing), getText(R.string.txtPleaseWait),
									false);
							// Created before the thread starts, so the object exists before the
							// fetch runs and before onCreateDialog reads it.
							workspaceData = new ProducteevApi();
							// The finishing runnable holds the progress dialog and is handed to
							// the fetch runnable, which runs on its own thread rather than the UI
							// thread.
							SyncFinishedRunnable syncRunnable = new SyncFinishedRunnable(this,
									syncProgress);
							FetchWorkspacesRunnable fetchWorkspacesRunnable = 
									new FetchWorkspacesRunnable(this, syncRunnable);
							Thread fetchWorkspacesThread = new Thread(fetchWorkspacesRunnable);
							fetchWorkspacesThread.start();
						}
						else {
							AppUtils.showErrorRes(this, R.string.txtUserNamePassword);
						}
					}
				}
				break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TaskSettings settings = new TaskSettings();
		settings.loadPreferences(this);
		// The theme is applied before setContentView so the inflated views use it.
		this.setTheme(settings.getThemeStyle());
		setContentView(R.layout.edit_category);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layMainLayout);
		mainLayout.setBackgroundResource(settings.getBackgroundColorRes());

		Button btnOk = (Button) findViewById(R.id.btnSave);
		btnOk.setOnClickListener(buttonClickListener);
		btnOk = (Button) findViewById(R.id.btnDiscard);
		btnOk.setOnClickListener(buttonClickListener);
		syncButton = (Button) findViewById(R.id.btnAddSync);
		syncButton.setOnClickListener(buttonClickListener);
		nameInput = (EditText) findViewById(R.id.sleCaetgoryName);
    showInWidgetBox = (CheckBox) findViewById(R.id.cbShowInWidget);
		iconButton = (ImageButton) findViewById(R.id.btnIcon);
		iconButton.setOnClickListener(buttonClickListener);
		
		// Initialize from parameters:
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults for missing extras: category -1, icon 91, shown in widget, sort number 0
			// and no workspace (-1).
			categoryId = intent.getLongExtra("CId", -1);
			nameInput.setText(intent.getStringExtra("CNa"));
			iconId = intent.getShortExtra("CIc", (short) 91);
			showInWidgetBox.setChecked(intent.getBooleanExtra("CSw", true));
			sortNumber = intent.getIntExtra("CSn", 0);
			cloudId = intent.getLongExtra("CCi", -1);
			userName = intent.getStringExtra("CUs");
			password = intent.getStringExtra("CPa");
      if (cloudId > -1) syncButton.setText(R.string.btnStopSync);
		}
		else {
			showInWidgetBox.setChecked(true);
			syncButton.setVisibility(View.GONE);
		}
		
		// Enable sync button:
		TaskStore store = new TaskStore();
		store.readCategories(this);
		int enabledCount = 0;
		ArrayList<TaskList> cats = store.categories;
		for (TaskList cat : cats) {
		  if (cat.id != categoryId) {
		    if (cat.isShared()) enabledCount++;
		  }
		}
		syncButton.setEnabled(enabledCount == 0);
		
		iconButton.setImageResource(SelectIconWin.getIconResource(iconId));
	}
	
  @Override
  protected Dialog onCreateDialog(int id) {
    // Each call builds a fresh adapter over the current workspaceData.dashboards and keeps it in
    // workspaceAdapter.
    WorkspacePickDialogListener listener = new WorkspacePickDialogListener(this); 
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.lblSelectWorkspace);
    ArrayList<WorkspaceItem> ws = workspaceData.dashboards;
    workspaceAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, ws);
    builder.setAdapter(workspaceAdapter, listener);
    return builder.create();
	}

}
