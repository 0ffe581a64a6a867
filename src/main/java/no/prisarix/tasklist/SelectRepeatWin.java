/*
 * Edits a task's repeat rule. onCreate parses the i_re extra into repeatSettings, loadSettings
 * copies the rule into two spinners, a count field and seven weekday boxes, and saveSettings
 * copies the controls back. The loaded flag is false while controls are being filled, so saves
 * during that time change nothing. The click, check and spinner listener objects are built on this
 * activity. updateTitle saves and shows the rule's description as the title. On a configuration
 * change the state is saved, the layout rebuilt and the rule reloaded into the new views.
 */
package no.prisarix.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class SelectRepeatWin extends Activity  
{
	/**
	 * Package-visible, so other classes in this package can reach these controls.
	 */
	LinearLayout dayLayout = null;
	LinearLayout countLayout = null;
	Spinner unitSpinner = null;
	Spinner typeSpinner = null;
	EditText numberEdit = null;
	private CheckBox sunBox  = null;
	private CheckBox monBox  = null;
	private CheckBox tueBox  = null;
	private CheckBox wedBox  = null;
	private CheckBox thuBox  = null;
	private CheckBox friBox  = null;
	private CheckBox satBox  = null;
	private TaskSettings themeHelper = new TaskSettings();
	private boolean loaded;
	/**
	 * Weekday index 0 is Sunday through 6 for Saturday. Mode and unit are spinner positions, so
	 * the array resources must list their entries in the order RepeatRule uses.
	 */
	RepeatRule repeatSettings = new RepeatRule();
	private android.view.View.OnClickListener clickListener=new SelectRepeatClickListener(this);
	
	private CompoundButton.OnCheckedChangeListener checkedListener=new RepeatCheckListener(this);
	private AdapterView.OnItemSelectedListener itemSelectedListener=new RepeatSpinnerListener(this);
	
	/**
	 * Empty text, non-numbers and values beyond int range all give 0, e.g. "abc" gives 0; a signed
	 * entry such as "-3" parses to -3.
	 */
	final int readCount()
	{
		int count = 0;
		
		try
		{
			String text = numberEdit.getText().toString();
		
			if(text.length() > 0)
				count = Integer.parseInt(text);
		} catch(Exception e)
		{	// incorrect, default to zero
		}
		
		return count;
	}
	
	/**
	 * Must run after every setContentView, because references held from an earlier layout point at
	 * views that are no longer shown.
	 */
	private void initViews()
	{
		LinearLayout layout = (LinearLayout)findViewById(R.id.layMainLayout);
		layout.setBackgroundResource(themeHelper.getBackgroundColorRes());
		dayLayout = (LinearLayout)findViewById(R.id.layDaySelect);
		countLayout = (LinearLayout)findViewById(R.id.layCountSelect);
		((Button)findViewById(R.id.btnOk)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(clickListener);
		
		((ImageButton)findViewById(R.id.btnMinus)).setOnClickListener(clickListener);
		((ImageButton)findViewById(R.id.btnPlus)).setOnClickListener(clickListener);

		typeSpinner = (Spinner)findViewById(R.id.cbxRepeatType);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.asRepeatType, 
        		android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(itemSelectedListener);
		
		unitSpinner = (Spinner)findViewById(R.id.cbxRepeatUnit);
        
        adapter = ArrayAdapter.createFromResource(this, R.array.asRepeatUnits, 
        		android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);
        unitSpinner.setOnItemSelectedListener(itemSelectedListener);

        sunBox = (CheckBox)findViewById(R.id.cbSun);
		sunBox.setTextColor(themeHelper.getTextColor());
		sunBox.setOnCheckedChangeListener(checkedListener);
        monBox = (CheckBox)findViewById(R.id.cbMon);
		monBox.setTextColor(themeHelper.getTextColor());
		monBox.setOnCheckedChangeListener(checkedListener);
        tueBox = (CheckBox)findViewById(R.id.cbTue);
		tueBox.setTextColor(themeHelper.getTextColor());
		tueBox.setOnCheckedChangeListener(checkedListener);
        wedBox = (CheckBox)findViewById(R.id.cbWed);
		wedBox.setTextColor(themeHelper.getTextColor());
		wedBox.setOnCheckedChangeListener(checkedListener);
        thuBox = (CheckBox)findViewById(R.id.cbThu);
		thuBox.setTextColor(themeHelper.getTextColor());
		thuBox.setOnCheckedChangeListener(checkedListener);
        friBox = (CheckBox)findViewById(R.id.cbFri);
		friBox.setTextColor(themeHelper.getTextColor());
		friBox.setOnCheckedChangeListener(checkedListener);
        satBox = (CheckBox)findViewById(R.id.cbSat);
		satBox.setTextColor(themeHelper.getTextColor());
		satBox.setOnCheckedChangeListener(checkedListener);
		numberEdit =(EditText)findViewById(R.id.sleNumber);
	}
	
	/** Loads visual controls using stored settings */
	private void loadSettings()
	{
		loaded = false;	// don't update repeat settings while loading
		// Boxes are set one at a time; a save in between would copy, say, a new Sunday value
		// together with a stale Monday value into the rule.
		sunBox.setChecked(repeatSettings.weekdays[0]);
		monBox.setChecked(repeatSettings.weekdays[1]);
		tueBox.setChecked(repeatSettings.weekdays[2]);
		wedBox.setChecked(repeatSettings.weekdays[3]);
		thuBox.setChecked(repeatSettings.weekdays[4]);
		friBox.setChecked(repeatSettings.weekdays[5]);
		satBox.setChecked(repeatSettings.weekdays[6]);
		// Stored values are used directly as selection indices.
		typeSpinner.setSelection(repeatSettings.mode);
		unitSpinner.setSelection(repeatSettings.unit);
		numberEdit.setText(String.valueOf(repeatSettings.interval));
		loaded = true;	// from now on update due to changes made
	}
	
	/** Saves current settings from visual controls */
	final void saveSettings()
	{
		if(loaded)
		{	// only update if triggered by change (made by user). not set by code during load
			repeatSettings.unit = unitSpinner.getSelectedItemPosition();
			repeatSettings.mode = typeSpinner.getSelectedItemPosition();
			// An unreadable count is stored as 0.
			repeatSettings.interval = readCount();
			repeatSettings.weekdays[0] = sunBox.isChecked();
			repeatSettings.weekdays[1] = monBox.isChecked();
			repeatSettings.weekdays[2] = tueBox.isChecked();
			repeatSettings.weekdays[3] = wedBox.isChecked();
			repeatSettings.weekdays[4] = thuBox.isChecked();
			repeatSettings.weekdays[5] = friBox.isChecked();
			repeatSettings.weekdays[6] = satBox.isChecked();
		}
	}
	
	/** Saves settings and shows their description as the window title */
	void updateTitle()
	{
		saveSettings();
		setTitle(repeatSettings.describe(true));
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{	// called because of change in settings, for instance rotation
		// Saving must come first, since the new layout's controls start at their defaults and
		// initViews replaces the references the save reads from.
		saveSettings();
		setContentView(R.layout.select_repeat);
		initViews();
		loadSettings();
	    super.onConfigurationChanged(newConfig);
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		themeHelper.loadPreferences(this);
		
		setContentView(R.layout.select_repeat);
        initViews();
        
		Intent intent = getIntent();
		// Without an intent the default RepeatRule is shown.
		if (intent != null)
			repeatSettings.parse(intent.getStringExtra("i_re"));
		
		loadSettings();
	}
}
