/*
 * Edits one task held in this activity's fields: onCreate reads the starting values from intent
 * extras, and saveToIntent writes them back under the same keys. Speech, icon, date and repeat
 * results return through onActivityResult with request codes 1 to 5 and are folded into those
 * fields. The views only display the fields: initLayout rebuilds them, and updatePriorityButtons
 * and updateDueDateViews repaint them, both on create and on configuration change. When autoSave
 * is on, onStop stores the task itself through TaskStore unless the static helpers have set
 * discarded or iconPickerOpen.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class EditTaskWin extends Activity {
	private AutoCompleteTextView nameAutoComplete = null;
	private EditText nameEdit = null;
	/**
	 * Loaded in onCreate before initLayout; its autoSuggest flag decides which name field exists
	 * for the life of the activity.
	 */
	TaskSettings settings = new TaskSettings();

	private EditText descriptionEdit;
	private ImageButton iconButton;
	private ImageButton priorityHighButton;
	private ImageButton priorityMediumHighButton;
	private ImageButton priorityMediumLowButton;
	private ImageButton priorityLowButton;
	private Button dueDateButton;
	ImageButton reminderButton;
	ImageButton repeatButton;

	/**
	 * -1 marks a task not yet stored; after a successful auto-save onStop copies the id returned
	 * by saveTask here, so later auto-saves carry that id instead of -1.
	 */
	private long taskId = -1;
	private int sortIndex;
	/**
	 * Read from the "Ds" extra and written back under the same key without change.
	 */
	private int storedSortIndex = -1;
	/**
	 * Milliseconds, with 0 meaning no due date; updateDueDateViews then also clears notifyDate and
	 * repeatRule.
	 */
	long dueDate = 0;
	long notifyDate = 0;
	String repeatRule = null;
	String lastRepeatRule = null;
	/**
	 * Set through markDiscarded and read only by onStop, where it blocks the auto-save.
	 */
	boolean discarded = false;
	/**
	 * Set through markIconPickerOpen so that onStop skips the auto-save while another activity
	 * covers this one; onActivityResult clears it again.
	 */
	boolean iconPickerOpen = false;
	
	private short iconIndex;
	/**
	 * The values 8, 5, 3 and 2 light the high, medium-high, medium-low and low buttons; any other
	 * value leaves their alpha unchanged. onCreate defaults it to 2.
	 */
	byte priority;

	/**
	 * Only read from the "Ca" extra and never written by saveToIntent; onStop passes it to
	 * loadFromIntent separately and will not save while it is below 0.
	 */
	private long categoryId = -1;
	private long syncId = -1;

	/**
	 * Filled in onCreate, after initLayout has built the adapter on it, and only when autoSuggest is
	 * on.
	 */
	private ArrayList nameSuggestions = new ArrayList();


	/**
	 * Created once with the activity, so every layout rebuilt by initLayout gets the same listener
	 * instance.
	 */
	private View.OnClickListener clickListener = new EditTaskClickListener(this);

	/**
	 * Called from onCreate and again on every configuration change. It replaces every view field
	 * and reattaches the listeners, but it restores no state, so callers must reapply it from the
	 * fields. Only one of nameAutoComplete and nameEdit is assigned, chosen by settings.autoSuggest.
	 * Every read of the name must branch the same way or it meets a null field.
	 */
	private void initLayout() {
		setContentView(R.layout.edit_task);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layMainLayout);
		mainLayout.setBackgroundResource(settings.getBackgroundColorRes());
		if (settings.autoSuggest) {
			nameAutoComplete = (AutoCompleteTextView) findViewById(R.id.sleTaskName);
			nameAutoComplete.setVisibility(View.VISIBLE);
			// The adapter wraps the nameSuggestions list itself, so a rebuild after a
			// configuration change shows the names already loaded.
			ArrayAdapter substituteNames = new ArrayAdapter<String>(this,
					R.layout.auto_complete_item, nameSuggestions);
			nameAutoComplete.setAdapter(substituteNames);
		} else {
			nameEdit = (EditText) findViewById(R.id.sleTaskNameET);
			nameEdit.setVisibility(View.VISIBLE);
		}

		descriptionEdit = (EditText) findViewById(R.id.sleTaskDescription);

		Button button = (Button) findViewById(R.id.btnSave);
		button.setOnClickListener(clickListener);
		button = (Button) findViewById(R.id.btnDiscard);
		button.setOnClickListener(clickListener);

		dueDateButton = (Button) findViewById(R.id.btnDueDate);
		dueDateButton.setOnClickListener(clickListener);

		// Both speech buttons share one rule: speech must be available and settings.useSpeech
		// must be set.
		boolean showSpeechButtons = AppUtils.isSpeechAvailable(this)
				&& settings.useSpeech;

		ImageButton speechButton = (ImageButton) findViewById(R.id.btnSpeakDescription);
		speechButton.setOnClickListener(clickListener);
		speechButton
				.setVisibility(showSpeechButtons ? View.VISIBLE : View.GONE);

		speechButton = (ImageButton) findViewById(R.id.btnSpeakName);
		speechButton.setOnClickListener(clickListener);
		speechButton
				.setVisibility(showSpeechButtons ? View.VISIBLE : View.GONE);

		iconButton = (ImageButton) findViewById(R.id.btnIcon);
		iconButton.setOnClickListener(clickListener);

		priorityHighButton = (ImageButton) findViewById(R.id.btnPriHigh);
		priorityHighButton.setOnClickListener(clickListener);

		priorityMediumHighButton = (ImageButton) findViewById(R.id.btnPriMediumH);
		priorityMediumHighButton.setOnClickListener(clickListener);

		priorityMediumLowButton = (ImageButton) findViewById(R.id.btnPriMediumL);
		priorityMediumLowButton.setOnClickListener(clickListener);

		priorityLowButton = (ImageButton) findViewById(R.id.btnPriLow);
		priorityLowButton.setOnClickListener(clickListener);

		reminderButton = (ImageButton) findViewById(R.id.btnReminder);
		reminderButton.setOnClickListener(clickListener);

		repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
		repeatButton.setOnClickListener(clickListener);
	}

	static void markDiscarded(EditTaskWin win) {
		win.discarded = true;
	}

	// Request code 3 fills in the task name, any other the description
	static void startSpeechInput(EditTaskWin win, int requestCode) {
		// The name prompt uses the web-search language model and the description prompt the
		// free-form one; the answer returns to onActivityResult under the same code, where 3 fills
		// the name and 4 the description.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		if (requestCode == 3) {
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					win.getString(R.string.lblTaskName));
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		} else {
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					win.getString(R.string.lblTaskDescription));
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		}
		win.startActivityForResult(intent, requestCode);
	}

	/**
	 * Returns the recognizer's first result with its first character upper-cased, e.g. "buy milk"
	 * becomes "Buy milk"; returns "" when the result list is missing or empty.
	 */
	private static String getSpokenText(Intent data) {
		String spokenText = "";
		ArrayList<String> results = data
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (results != null) {
			if (results.size() > 0)
				spokenText = results.get(0);
			// Guards the substring calls against an empty first result.
			if (spokenText.length() > 0)
				spokenText = spokenText.substring(0, 1).toUpperCase()
						+ spokenText.substring(1);
		}
		return spokenText;
	}

	/**
	 * Repaints the due-date button and shows or hides the reminder and repeat buttons, and also
	 * enforces field rules: without a due date there is no reminder or repeat rule, and a midnight
	 * or overdue due date has no reminder. Alpha 255 marks a set value, 64 an unset one.
	 */
	private void updateDueDateViews() {
		if (dueDate == 0) {
			notifyDate = 0;
			repeatRule = null;
			dueDateButton.setText(getText(R.string.btnDueDate));
			reminderButton.setVisibility(View.GONE);
			repeatButton.setVisibility(View.GONE);
		} else {
			dueDateButton.setText(settings.formatDate(dueDate, false));
			repeatButton.setVisibility(View.VISIBLE);
			repeatButton.setAlpha(repeatRule != null ? 255 : 64);

			if (TaskSettings.isMidnight(dueDate)) {
				notifyDate = 0;
				reminderButton.setVisibility(View.GONE);
			} else {
				long timeNow = System.currentTimeMillis();
				// Hidden only when both dates are past: a due date an hour ago with notifyDate 0
				// clears the reminder, while a past due date with a reminder still ahead keeps the
				// button visible.
				if (dueDate < timeNow && notifyDate < timeNow) {
					notifyDate = 0;
					reminderButton.setVisibility(View.GONE); // Overdue
				} else {
					reminderButton.setVisibility(View.VISIBLE);
					reminderButton.setAlpha(notifyDate > 0 ? 255 : 64);
				}
			}
		}
	}

	/**
	 * For the four known values exactly one button ends fully opaque, the one for the selected
	 * priority.
	 */
	final void updatePriorityButtons() {
		switch (priority) {
		case 8:
			priorityLowButton.setAlpha(64);
			priorityMediumLowButton.setAlpha(64);
			priorityMediumHighButton.setAlpha(64);
			priorityHighButton.setAlpha(255);
			break;
		case 5:
			priorityLowButton.setAlpha(64);
			priorityMediumLowButton.setAlpha(64);
			priorityMediumHighButton.setAlpha(255);
			priorityHighButton.setAlpha(64);
			break;
		case 3:
			priorityLowButton.setAlpha(64);
			priorityMediumLowButton.setAlpha(255);
			priorityMediumHighButton.setAlpha(64);
			priorityHighButton.setAlpha(64);
			break;
		case 2:
			priorityLowButton.setAlpha(255);
			priorityMediumLowButton.setAlpha(64);
			priorityMediumHighButton.setAlpha(64);
			priorityHighButton.setAlpha(64);
			break;
		}
	}

	static void markIconPickerOpen(EditTaskWin win) {
		win.iconPickerOpen = true;
	}

	static void clearRepeatRule(EditTaskWin win) {
		win.repeatRule = null;
	}

	/**
	 * The keys mirror those read in onCreate, so one intent format serves both the caller and
	 * onStop's loadFromIntent; "Ca" is not written here.
	 */
	final void saveToIntent(Intent data) {
		if (settings.autoSuggest) {
			data.putExtra("Na", nameAutoComplete.getText().toString());
		} else {
			data.putExtra("Na", nameEdit.getText().toString());
		}
		data.putExtra("De", descriptionEdit.getText().toString());
		data.putExtra("Ic", iconIndex);
		data.putExtra("Dd", dueDate);
		data.putExtra("Pr", priority);
		data.putExtra("Id", taskId);
		data.putExtra("No", notifyDate);
		data.putExtra("So", sortIndex);
		data.putExtra("Ds", storedSortIndex);
		data.putExtra("Rp", repeatRule);
		data.putExtra("Si", syncId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the icon picker, with or without a pick: the auto-save in onStop runs again.
		iconPickerOpen = false;
		// Cancelled results leave every field as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				String spokenText = getSpokenText(data);
				if (settings.autoSuggest) {
					nameAutoComplete.setText(spokenText);
				} else {
					nameEdit.setText(spokenText);
				}
				break;
			case 4:
				spokenText = getSpokenText(data);
				descriptionEdit.setText(spokenText);
				break;
			case 1:
				// A missing extra yields icon index 0.
				iconIndex = data.getShortExtra("i_ic", (short) 0);
				iconButton.setImageResource(SelectIconWin.getIconResource(iconIndex));
				break;
			case 2:
				dueDate = data.getLongExtra("i_da", 0);
				notifyDate = data.getLongExtra("i_no", 0);
				// Reapplies the due-date rules, which may zero the notifyDate just read, e.g. when
				// both dates are already past.
				updateDueDateViews();
				break;
			case 5:
				repeatRule = data.getStringExtra("i_re");
				// Only the alpha changes here; a null rule dims the button.
				repeatButton.setAlpha(repeatRule != null ? 255 : 64);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Focus and text are captured now because initLayout replaces every view with an empty
		// one; 0 means neither field, 1 the name, 2 the description.
		int focus = 0;
		if (settings.autoSuggest ? nameAutoComplete.isFocused() : nameEdit
				.isFocused()) {
			focus = 1;
		} else if (descriptionEdit.isFocused()) {
			focus = 2;
		}

		String taskName;
		if (settings.autoSuggest) {
			taskName = nameAutoComplete.getText().toString();
		} else {
			taskName = nameEdit.getText().toString();
		}
		String description = descriptionEdit.getText().toString();

		initLayout();

		if (settings.autoSuggest) {
			nameAutoComplete.setText(taskName);
		} else {
			nameEdit.setText(taskName);
		}
		descriptionEdit.setText(description);

		// Everything not typed into a text view is repainted from the fields.
		iconButton.setImageResource(SelectIconWin.getIconResource(iconIndex));

		updatePriorityButtons();
		updateDueDateViews();
		if (focus == 1) {
			if (settings.autoSuggest) {
				nameAutoComplete.requestFocus();
			} else {
				nameEdit.requestFocus();
			}
		} else if (focus == 2) {
			descriptionEdit.requestFocus();
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings.loadPreferences(this);

		// Settings are loaded first because the window feature, theme and layout depend on them;
		// requestWindowFeature and setTheme must precede the setContentView inside initLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(settings.getThemeStyle());
		initLayout();

		if (settings.autoSuggest) {
			// Fills the list the adapter built in initLayout already wraps.
			TaskStore.readTaskNames(this, nameSuggestions);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Absent extras describe a new task: id -1, priority 2 (the low button), no due or
			// reminder date, category and sync id -1.
			taskId = intent.getLongExtra("Id", -1);
			if (settings.autoSuggest) {
				nameAutoComplete.setText(intent.getStringExtra("Na"));
			} else {
				nameEdit.setText(intent.getStringExtra("Na"));
			}
			descriptionEdit.setText(intent.getStringExtra("De"));
			iconIndex = intent.getShortExtra("Ic", (short) 91);
			priority = intent.getByteExtra("Pr", (byte) 2);
			dueDate = intent.getLongExtra("Dd", 0);
			notifyDate = intent.getLongExtra("No", 0);
			sortIndex = intent.getIntExtra("So", 0);
			storedSortIndex = intent.getIntExtra("Ds", -1);
			repeatRule = intent.getStringExtra("Rp");
			categoryId = intent.getLongExtra("Ca", -1);
			syncId = intent.getLongExtra("Si", -1);

			iconButton.setImageResource(SelectIconWin.getIconResource(iconIndex));

			// The "Sn" extra is checked against speech availability only, not settings.useSpeech,
			// and the message is handled 300 ms later.
			if (intent.getBooleanExtra("Sn", false)
					&& AppUtils.isSpeechAvailable(this)) {
				Handler handler = new EditTaskHandler(this);
				Message message = Message.obtain(handler, 0);
				handler.sendMessageDelayed(message, 300);
			}
		}
		// A new task gets a due date of 00:00:00.000 local time today, replacing any "Dd" extra;
		// opened at 15:42, the due date becomes today's midnight.
		if (settings.dueTodayByDefault && taskId == -1) {
			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(System.currentTimeMillis());
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);

			dueDate = today.getTimeInMillis();
		}
		// Runs after every field is set, since both methods read them and updateDueDateViews may
		// still clear notifyDate and repeatRule.
		updatePriorityButtons();
		updateDueDateViews();

		// A new task opens with the soft keyboard shown when openKeyboard is set.
		if (taskId < 0 && settings.openKeyboard) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// All four priority buttons go back to full opacity before the activity is destroyed.
		priorityLowButton.setAlpha(255);
		priorityMediumLowButton.setAlpha(255);
		priorityMediumHighButton.setAlpha(255);
		priorityHighButton.setAlpha(255);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Enter released in the name field moves focus to the description and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_ENTER
				&& (settings.autoSuggest ? nameAutoComplete.hasFocus() : nameEdit
						.hasFocus())) {
			descriptionEdit.requestFocus();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Save the task automatically when the window is left without save or discard
	@Override
	protected void onStop() {
		// Runs only with autoSave set and when neither discard nor an open icon picker was marked. It
		// also needs a non-empty name and a category of at least 0.
		if (settings.autoSave && !discarded && !iconPickerOpen) {
			String taskName;
			if (settings.autoSuggest) {
				taskName = nameAutoComplete.getText().toString();
			} else {
				taskName = nameEdit.getText().toString();
			}
			if (taskName != null && taskName.length() > 0 && categoryId >= 0) {
				Intent intent = new Intent();
				TaskItem currTask = new TaskItem();
				// The task is built through the same intent round trip a caller receives, then
				// given the id explicitly.
				saveToIntent(intent);
				currTask.loadFromIntent(intent, categoryId);
				currTask.id = taskId;
				// A task not yet stored (id -1) gets the current time as its creation date.
				if (currTask.id == -1) {
					currTask.setCreatedDate(System.currentTimeMillis());
				}
				currTask.syncChanged = true;
				if (TaskStore.saveTask(this, currTask, null)) {
					taskId = currTask.id;
					// After a successful save the next alarm, the widgets and the main list are
					// refreshed, the last through the REFRESHMAIN broadcast.
					TaskStore.scheduleNextAlarm(this);
					new TaskStore().updateWidgets(this);

					Intent mainIntent = new Intent();
					mainIntent
							.setAction("no.prisarix.tasklist.REFRESHMAIN");
					sendBroadcast(mainIntent);
				}
			}
		}
		super.onStop();
	}
}
