/*
 * Builds the whole settings interface in code rather than from XML: a root screen holds a store
 * link and eight nested sub-screens, each filled with list, checkbox or ringtone preferences.
 * Every value-holding preference gets a short key, a title, a summary and a default, and is then
 * added to its sub-screen. The framework saves each value under that key in the app's default
 * shared preferences as the user edits it, so other code reads the settings back by the same key
 * strings. Nothing here reads or reacts to changed values; the hierarchy is only shown once
 * setPreferenceScreen is called at the end.
 */
package no.prisarix.tasklist;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;

/**
 * Preference screen for the application settings
 *
 */

public class SettingsWin extends PreferenceActivity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This call must stay first, because PreferenceActivity creates the preference manager
		// returned by getPreferenceManager() during its own onCreate.
		super.onCreate(savedInstanceState);

		// First define a screen, then add the preferences to it.
		PreferenceScreen setScreen = getPreferenceManager().createPreferenceScreen(this);

		
		// Link to the pro version in the market
		Preference dpp = new Preference(this);
		// Tapping this item launches the intent through whichever installed app handles the market
		// scheme. It has no key, so it stores nothing.
		dpp.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=no.prisarix.tasklist_pro")));
		dpp.setTitle(R.string.prfTaskListProLabel);
		dpp.setSummary(R.string.prfTaskListProDescr);
		// Preferences appear in the order they are added, so this link sits at the top of the root
		// list, above the sub-screens.
		setScreen.addPreference(dpp);
		
		// Appearance sub-menu
		PreferenceScreen appearance = getPreferenceManager().createPreferenceScreen(this);
		// A nested PreferenceScreen stores no value of its own; tapping it opens its children as a
		// separate list.
		appearance.setTitle(R.string.prfAppearence);
		appearance.setSummary(R.string.prfAppearenceDescr);
		setScreen.addPreference(appearance);
		
		// Theme format
		
		ListPreference lpThemeFormatPref = new ListPreference(this);
		// Entries are the labels shown and entry values are the strings saved, matched by index,
		// so both arrays must have the same length and the same order.
		lpThemeFormatPref.setEntries(R.array.asThemeOptions);
		lpThemeFormatPref.setEntryValues(R.array.asThemeOptionsValues);
		// ListPreference keeps its value as a String, so the numeric default is turned into the
		// string "1". A default that matches none of the entry values leaves no item checked in
		// the dialog.
		lpThemeFormatPref.setDefaultValue(String.valueOf(1));
		lpThemeFormatPref.setDialogTitle(R.string.prfThemeFormatCaption);
		lpThemeFormatPref.setTitle(R.string.prfThemeFormatCaption);
		// The key is the only link between this item and the code that reads it, so renaming it
		// leaves any value saved under the old key behind and unread.
		lpThemeFormatPref.setKey("th");
		lpThemeFormatPref.setSummary(R.string.prfThemeFormatDescr);

		// Adding a preference to a screen applies its default when nothing is stored under its key
		// yet. That is why the key and the default are set before each addPreference call.
		appearance.addPreference(lpThemeFormatPref);

		// Tab size
		ListPreference lpTabSizePref = new ListPreference(this);
		lpTabSizePref.setEntries(R.array.asTabSizeOptions);
		lpTabSizePref.setEntryValues(R.array.asTabSizeValues);
		// String.valueOf(-1) saves "-1", which must also appear in asTabSizeValues for the default
		// to be selected.
		lpTabSizePref.setDefaultValue(String.valueOf(-1));
		lpTabSizePref.setDialogTitle(R.string.prfTabSizeCaption);
		lpTabSizePref.setTitle(R.string.prfTabSizeCaption);
		lpTabSizePref.setKey("ts");
		lpTabSizePref.setSummary(R.string.prfTabSizeDescr);

		appearance.addPreference(lpTabSizePref);
		
		// Show icons
		CheckBoxPreference cp1 = new CheckBoxPreference(this); 
		// A CheckBoxPreference saves a boolean, so on first use this option shows as checked until
		// the user clears it.
		cp1.setDefaultValue(true);
		cp1.setKey("si");
		cp1.setTitle(R.string.prfShowIconsLabel);
		cp1.setSummary(R.string.prfShowIconsDescr);
		appearance.addPreference(cp1);

		
		// And alarmclock
		CheckBoxPreference cpAlrmClck = new CheckBoxPreference(this); 
		// The same default rule holds for every checkbox below: the value given here is used only
		// while the key has never been written.
		cpAlrmClck.setDefaultValue(true);
		cpAlrmClck.setKey("ac");
		cpAlrmClck.setTitle(R.string.prfShowAlarmClLabel);
		cpAlrmClck.setSummary(R.string.prfShowAlarmClDescr);
		appearance.addPreference(cpAlrmClck);

		// And priorities
		CheckBoxPreference cpShowPriority = new CheckBoxPreference(this); 
		cpShowPriority.setDefaultValue(true); 
		cpShowPriority.setKey("sp");
		cpShowPriority.setTitle(R.string.prfShowPriorityLabel);
		cpShowPriority.setSummary(R.string.prfShowPriorityDescr);
		appearance.addPreference(cpShowPriority);
		
		// Show repeat
		CheckBoxPreference cpShowRepeat = new CheckBoxPreference(this); 
		cpShowRepeat.setDefaultValue(true);
		cpShowRepeat.setKey("sr");
		cpShowRepeat.setTitle(R.string.prfShowRepeatLabel);
		cpShowRepeat.setSummary(R.string.prfShowRepeatDescr);
		appearance.addPreference(cpShowRepeat);

		// Show created
		CheckBoxPreference cpShowCreated = new CheckBoxPreference(this); 
		// Unlike most checkboxes on this screen, this one starts unchecked.
		cpShowCreated.setDefaultValue(false);
		cpShowCreated.setKey("sc");
		cpShowCreated.setTitle(R.string.prfShowCreatedLabel);
		cpShowCreated.setSummary(R.string.prfShowCreatedDescr);
		appearance.addPreference(cpShowCreated);

		// Show due
		CheckBoxPreference cpShowDue = new CheckBoxPreference(this); 
		// Each key in this hierarchy must differ from the others, because all of them share one
		// preferences file and a repeated key would make two items read and overwrite the same
		// value.
		cpShowDue.setDefaultValue(true);
		cpShowDue.setKey("zd");
		cpShowDue.setTitle(R.string.prfShowDueLabel);
		cpShowDue.setSummary(R.string.prfShowDueDescr);
		appearance.addPreference(cpShowDue);
		
		// Show due description
		CheckBoxPreference cpShowDueDescr = new CheckBoxPreference(this); 
		cpShowDueDescr.setDefaultValue(false);
		cpShowDueDescr.setKey("zb");
		cpShowDueDescr.setTitle(R.string.prfShowDueDescrLabel);
		cpShowDueDescr.setSummary(R.string.prfShowDueDescrDescr);
		appearance.addPreference(cpShowDueDescr);

		// Show red highlight for tasks past due
		CheckBoxPreference cpShowRedOverDue = new CheckBoxPreference(this); 
		// Two neighbouring checkboxes, "ro" and "yt", are stored apart, so either can be on
		// without the other.
		cpShowRedOverDue.setDefaultValue(true);
		cpShowRedOverDue.setKey("ro");
		cpShowRedOverDue.setTitle(R.string.prfShowRedOverDueLabel);
		cpShowRedOverDue.setSummary(R.string.prfShowRedOverDueDescr);
		appearance.addPreference(cpShowRedOverDue);
		
		// Show yellow for tasks due today
		CheckBoxPreference cpShowYelToday = new CheckBoxPreference(this); 
		cpShowYelToday.setDefaultValue(true);
		cpShowYelToday.setKey("yt");
		cpShowYelToday.setTitle(R.string.prfShowYelTodayLabel);
		cpShowYelToday.setSummary(R.string.prfShowYelTodayDescr);
		appearance.addPreference(cpShowYelToday);
		
		// Gray out completed tasks
		CheckBoxPreference cpShowGrayCompl = new CheckBoxPreference(this); 
		cpShowGrayCompl.setDefaultValue(true);
		cpShowGrayCompl.setKey("gc");
		cpShowGrayCompl.setTitle(R.string.prfShowGrayComplLabel);
		cpShowGrayCompl.setSummary(R.string.prfShowGrayComplDescr);
		appearance.addPreference(cpShowGrayCompl);

		// Show tasks expanded
		CheckBoxPreference cpExpandAll = new CheckBoxPreference(this); 
		// Starts unchecked, so nothing changes until the user turns it on.
		cpExpandAll.setDefaultValue(false); 
		cpExpandAll.setKey("ea");
		cpExpandAll.setTitle(R.string.prfShowExpandedLabel);
		cpExpandAll.setSummary(R.string.prfShowExpandedDescr);
		appearance.addPreference(cpExpandAll);

		// Linkify
		CheckBoxPreference cpShowLinkify = new CheckBoxPreference(this); 
		cpShowLinkify.setDefaultValue(false);
		cpShowLinkify.setKey("sl");
		cpShowLinkify.setTitle(R.string.prfShowLinkifyLabel);
		cpShowLinkify.setSummary(R.string.prfShowLinkifyDescr);
		appearance.addPreference(cpShowLinkify);

		
		// Enable large fonts
		CheckBoxPreference cpShowLargeFonts = new CheckBoxPreference(this); 
		// This is the last item on the appearance screen, and it starts unchecked.
		cpShowLargeFonts.setDefaultValue(false);
		cpShowLargeFonts.setKey("lf");
		cpShowLargeFonts.setTitle(R.string.prfLargeFontsLabel);
		cpShowLargeFonts.setSummary(R.string.prfLargeFontsDescr);
		appearance.addPreference(cpShowLargeFonts);
		
		// Ordering settings
		
		PreferenceScreen ordering = getPreferenceManager().createPreferenceScreen(this);
		// A second sub-screen with two list settings, added to the root after the appearance
		// screen so it appears below it.
		ordering.setTitle(R.string.prfOrdering);
		ordering.setSummary(R.string.prfOrderingDescr);
		setScreen.addPreference(ordering);

		// Sort order	
		ListPreference lpSortOrderPref = new ListPreference(this);
		lpSortOrderPref.setEntries(R.array.asSortOrderOptions);
		lpSortOrderPref.setEntryValues(R.array.asSortOrderOptionValues);
		// A literal "0" stores the same string that String.valueOf(0) would, so the two forms used
		// in this method are interchangeable.
		lpSortOrderPref.setDefaultValue("0");
		lpSortOrderPref.setDialogTitle(R.string.prfSortOrderCaption);
		lpSortOrderPref.setTitle(R.string.prfSortOrderCaption);
		lpSortOrderPref.setKey("so");
		lpSortOrderPref.setSummary(R.string.prfSortOrderDescr);

		ordering.addPreference(lpSortOrderPref);

		
		ListPreference lpSortDateOnlyPref = new ListPreference(this);
		lpSortDateOnlyPref.setEntries(R.array.asDateOnlySortOptions); 
		lpSortDateOnlyPref.setEntryValues(R.array.asDateOnlySortValues); // Values
		// This list uses its own arrays, separate from the sort order list, and the two values are
		// saved under different keys, "so" and "do".
		lpSortDateOnlyPref.setDefaultValue("1");
		lpSortDateOnlyPref.setDialogTitle(R.string.prfSortDateOnlyCaption);
		lpSortDateOnlyPref.setTitle(R.string.prfSortDateOnlyCaption);
		lpSortDateOnlyPref.setKey("do");
		lpSortDateOnlyPref.setSummary(R.string.prfSortDateOnlyDescr);
		ordering.addPreference(lpSortDateOnlyPref);


		// Date and time
		PreferenceScreen datetime = getPreferenceManager().createPreferenceScreen(this);
		datetime.setTitle(R.string.prfDateTimeSettings);
		datetime.setSummary(R.string.prfDateTimeSettingsDescr);
		setScreen.addPreference(datetime);

		// Date format
		ListPreference lpDateFormatPref = new ListPreference(this);
		lpDateFormatPref.setEntries(R.array.asDateFormatOptions);
		lpDateFormatPref.setEntryValues(R.array.asDateFormatOptionValues);
		// The default is written in SimpleDateFormat pattern letters, which give an abbreviated
		// weekday, an abbreviated month and a two-digit day. Every entry in
		// asDateFormatOptionValues must follow the same syntax for the saved value to be usable as
		// a pattern.
		lpDateFormatPref.setDefaultValue("EEE, MMM dd");
		lpDateFormatPref.setDialogTitle(R.string.prfDateFormatCaption);
		lpDateFormatPref.setTitle(R.string.prfDateFormatCaption);
		lpDateFormatPref.setKey("df");
		lpDateFormatPref.setSummary(R.string.prfDateFormatDescr);
		datetime.addPreference(lpDateFormatPref);

		
		
		// Time format
		ListPreference lpTimeFormatPref = new ListPreference(this);
		lpTimeFormatPref.setEntries(R.array.asTimeFormatOptions);
		lpTimeFormatPref.setEntryValues(R.array.asTimeFormatOptionValues); // Values
		// In the same pattern syntax, "hh:mm a" is a 12-hour clock with a two-digit hour, minutes
		// and an AM/PM marker.
		lpTimeFormatPref.setDefaultValue("hh:mm a");
		lpTimeFormatPref.setDialogTitle(R.string.prfTimeFormatCaption);
		lpTimeFormatPref.setTitle(R.string.prfTimeFormatCaption);
		lpTimeFormatPref.setKey("tf");
		lpTimeFormatPref.setSummary(R.string.prfTimeFormatDescr);
		datetime.addPreference(lpTimeFormatPref);

		// Edit screen
		PreferenceScreen edit = getPreferenceManager().createPreferenceScreen(this);
		edit.setTitle(R.string.prfEditTask);
		edit.setSummary(R.string.prfEditTaskDescr);
		setScreen.addPreference(edit);

		// Use speech recognition or not
		if (AppUtils.isSpeechAvailable(this))
		{
			// This checkbox is only created when speech recognition is available. On other devices
			// its default is never written, so "ss" stays absent and any reader must supply its
			// own fallback.
			CheckBoxPreference cpUseSpeech = new CheckBoxPreference(this); 
			cpUseSpeech.setDefaultValue(false); 
			cpUseSpeech.setKey("ss");
			cpUseSpeech.setTitle(R.string.prfShowSpeechLabel);
			cpUseSpeech.setSummary(R.string.prfShowSpeechDescr);
			edit.addPreference(cpUseSpeech);
		}

		// Open the keyboard for new tasks or not
		CheckBoxPreference sk = new CheckBoxPreference(this); // Show keyboard
		// Unlike the speech option above, this one is added on every device.
		sk.setDefaultValue(false); 
		sk.setKey("sk");
		sk.setTitle(R.string.prfOpenKeybNewLabel);
		sk.setSummary(R.string.prfOpenKeybNewDescr);
		edit.addPreference(sk);

		// Auto suggestions
		CheckBoxPreference cpUseAutoSugg = new CheckBoxPreference(this); 
		// Starts unchecked, so this behaviour is off until the user turns it on.
		cpUseAutoSugg.setDefaultValue(false); 
		cpUseAutoSugg.setKey("as");
		cpUseAutoSugg.setTitle(R.string.prfEditAutoSuggLabel);
		cpUseAutoSugg.setSummary(R.string.prfEditAutoSuggDescr);
		edit.addPreference(cpUseAutoSugg);

		CheckBoxPreference cpDefDueTodayLabel = new CheckBoxPreference(this); 
		// This option has no section comment of its own, but it follows the same pattern as the
		// others: key, title, summary, default, and then it is added to the edit screen.
		cpDefDueTodayLabel.setDefaultValue(false);
		cpDefDueTodayLabel.setKey("td");
		cpDefDueTodayLabel.setTitle(R.string.prfEditDefDueTodayLabel);
		cpDefDueTodayLabel.setSummary(R.string.prfEditDefDueTodayDescr);
		edit.addPreference(cpDefDueTodayLabel);
		
		CheckBoxPreference cpAlarmDefault = new CheckBoxPreference(this); 
		// Starts unchecked, so new tasks get no alarm until the user opts in.
		cpAlarmDefault.setDefaultValue(false);
		cpAlarmDefault.setKey("at");
		cpAlarmDefault.setTitle(R.string.prfAlarmDefaultCaption);
		cpAlarmDefault.setSummary(R.string.prfAlarmDefaultDescr);
		edit.addPreference(cpAlarmDefault);

		// Autosave
		CheckBoxPreference ces = new CheckBoxPreference(this);
		// This is the last item on the edit screen. Like the others it starts unchecked and is
		// saved as a boolean.
		ces.setDefaultValue(false); 
		ces.setKey("es");
		ces.setTitle(R.string.prfEditAutoSaveLabel);
		ces.setSummary(R.string.prfEditAutoSaveDescr);
		edit.addPreference(ces);


		// Navigation/actions
		PreferenceScreen navigation = getPreferenceManager().createPreferenceScreen(this);
		navigation.setTitle(R.string.prfNavigation);
		navigation.setSummary(R.string.prfNavigationDescr);
		setScreen.addPreference(navigation);


		// Actions for various events
		
		// Tap
		ListPreference actTouch = new ListPreference(this);
		// The six action lists share the same option and value arrays, so a value chosen for one
		// trigger means the same action for every other. Each list still saves its own choice
		// under its own key.
		actTouch.setEntries(R.array.asActionOptions);
		actTouch.setEntryValues(R.array.asActionValues);
		actTouch.setDefaultValue(String.valueOf(1));
		actTouch.setDialogTitle(R.string.prfTouchActionCaption);
		actTouch.setTitle(R.string.prfTouchActionCaption);
		actTouch.setKey("ct");
		actTouch.setSummary(R.string.prfTouchActionDescr);
		navigation.addPreference(actTouch);

		// Swipe right
		ListPreference actSwipeR = new ListPreference(this);
		actSwipeR.setEntries(R.array.asActionOptions);
		actSwipeR.setEntryValues(R.array.asActionValues);
		// Each trigger has its own default value, and each one must appear in asActionValues for
		// the dialog to mark it as selected.
		actSwipeR.setDefaultValue(String.valueOf(13));
		actSwipeR.setDialogTitle(R.string.prfSwipeRActionCaption);
		actSwipeR.setTitle(R.string.prfSwipeRActionCaption);
		actSwipeR.setKey("wr");
		actSwipeR.setSummary(R.string.prfSwipeRActionDescr);
		navigation.addPreference(actSwipeR);

		// Swipe left
		ListPreference actSwipeL = new ListPreference(this);
		actSwipeL.setEntries(R.array.asActionOptions);
		actSwipeL.setEntryValues(R.array.asActionValues);
		actSwipeL.setDefaultValue(String.valueOf(14));
		actSwipeL.setDialogTitle(R.string.prfSwipeLActionCaption);
		actSwipeL.setTitle(R.string.prfSwipeLActionCaption);
		actSwipeL.setKey("wl");
		actSwipeL.setSummary(R.string.prfSwipeLActionDescr);
		navigation.addPreference(actSwipeL);

		// Dpad
		ListPreference actDpad = new ListPreference(this);
		actDpad.setEntries(R.array.asActionOptions);
		actDpad.setEntryValues(R.array.asActionValues);
		// The dpad default differs from the tap default set above, so the two triggers start out
		// with different actions.
		actDpad.setDefaultValue(String.valueOf(2));
		actDpad.setDialogTitle(R.string.prfDpadActionCaption);
		actDpad.setTitle(R.string.prfDpadActionCaption);
		actDpad.setKey("cd");
		actDpad.setSummary(R.string.prfDpadActionDescr);
		navigation.addPreference(actDpad);
		
		// Search button
		ListPreference actSearch = new ListPreference(this);
		actSearch.setEntries(R.array.asActionOptions);
		actSearch.setEntryValues(R.array.asActionValues);
		// The search button gets a default of its own, separate from the two swipe lists.
		actSearch.setDefaultValue(String.valueOf(15));
		actSearch.setDialogTitle(R.string.prfSearchActionCaption);
		actSearch.setTitle(R.string.prfSearchActionCaption);
		actSearch.setKey("cs");
		actSearch.setSummary(R.string.prfSearchActionDescr);
		navigation.addPreference(actSearch);

		// Volup
		ListPreference actVolUp = new ListPreference(this);
		actVolUp.setEntries(R.array.asActionOptions);
		actVolUp.setEntryValues(R.array.asActionValues);
		// Both volume keys default to the same value, 0, here and for "cw" below.
		actVolUp.setDefaultValue(String.valueOf(0));
		actVolUp.setDialogTitle(R.string.prfVolUpActionCaption);
		actVolUp.setTitle(R.string.prfVolUpActionCaption);
		actVolUp.setKey("cu");
		actVolUp.setSummary(R.string.prfVolUpActionDescr);
		navigation.addPreference(actVolUp);

		// Voldown
		ListPreference actVolDown = new ListPreference(this);
		actVolDown.setEntries(R.array.asActionOptions);
		actVolDown.setEntryValues(R.array.asActionValues);
		actVolDown.setDefaultValue(String.valueOf(0));
		actVolDown.setDialogTitle(R.string.prfVolDownActionCaption);
		actVolDown.setTitle(R.string.prfVolDownActionCaption);
		actVolDown.setKey("cw");
		actVolDown.setSummary(R.string.prfVolDownActionDescr);
		navigation.addPreference(actVolDown);

		
		// Widget settings
		PreferenceScreen widget = getPreferenceManager().createPreferenceScreen(this);
		widget.setTitle(R.string.prfWidget);
		widget.setSummary(R.string.prfWidgetDescr);
		setScreen.addPreference(widget);
		
		// Select widget theme format
		ListPreference lpWidgetFormatPref = new ListPreference(this);
		// This reuses the appearance theme arrays, caption and summary, but saves under "wt"
		// instead of "th". The widget theme and the app theme can therefore differ while offering
		// the same choices.
		lpWidgetFormatPref.setEntries(R.array.asThemeOptions);
		lpWidgetFormatPref.setEntryValues(R.array.asThemeOptionsValues);
		lpWidgetFormatPref.setDefaultValue(String.valueOf(1));
		lpWidgetFormatPref.setDialogTitle(R.string.prfThemeFormatCaption);
		lpWidgetFormatPref.setTitle(R.string.prfThemeFormatCaption);
		lpWidgetFormatPref.setKey("wt");
		lpWidgetFormatPref.setSummary(R.string.prfThemeFormatDescr);
		widget.addPreference(lpWidgetFormatPref);

	
		// Notifications
		PreferenceScreen notification = getPreferenceManager().createPreferenceScreen(this);
		notification.setTitle(R.string.prfNotifications);
		notification.setSummary(R.string.prfNotificationsDescr);
		setScreen.addPreference(notification);
		
		// Notification light
		ListPreference lpColor = new ListPreference(this);
		lpColor.setEntries(R.array.asLedOptions);
		lpColor.setEntryValues(R.array.asLedOptionsValues);
		// The literal "2" must match one of the strings in asLedOptionsValues for a default to be
		// selected.
		lpColor.setDefaultValue("2");
		lpColor.setDialogTitle(R.string.prfNotLightCaption);
		lpColor.setTitle(R.string.prfNotLightCaption);
		lpColor.setKey("nc");
		lpColor.setSummary(R.string.prfNotLightDescr);
		notification.addPreference(lpColor);

		
		// Low priority notification
		RingtonePreference lpRingLow = new RingtonePreference(this);
		lpRingLow.setTitle(R.string.prfNotSoundLowCaption);
		// The three priority levels each pair a ringtone key with an intensity key: "z1" with
		// "n1", "z2" with "n2" and "z3" with "n3".
		lpRingLow.setKey("z1");
		lpRingLow.setSummary(R.string.prfNotSoundLowDescr);
		// RingtonePreference saves the chosen sound as a URI string, so the default is the string
		// form of the system's default notification URI. Picking that entry follows whatever sound
		// the system setting names, rather than a fixed file.
		lpRingLow.setDefaultValue(String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI));
		// Restricting the picker to TYPE_NOTIFICATION limits the list to notification sounds,
		// leaving ringtones and alarms out.
		lpRingLow.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		lpRingLow.setShowSilent(true);
		// These two flags add a silent entry and a system-default entry to the picker, so the user
		// can also choose no sound or go back to the default.
		lpRingLow.setShowDefault(true);
		notification.addPreference(lpRingLow);

		// Notification intensity
		ListPreference lpIntensityLow = new ListPreference(this);
		lpIntensityLow.setEntries(R.array.asNotIntensityOptions);
		lpIntensityLow.setEntryValues(R.array.asNotIntensityValues);
		// All three intensity lists start at "0" and share one pair of arrays.
		lpIntensityLow.setDefaultValue("0");
		lpIntensityLow.setDialogTitle(R.string.prfNotIntenseLowLabel);
		lpIntensityLow.setTitle(R.string.prfNotIntenseLowLabel);
		lpIntensityLow.setKey("n1");
		lpIntensityLow.setSummary(R.string.prfNotIntenseLowDescr);
		notification.addPreference(lpIntensityLow);

		// Medium
		RingtonePreference lpRingMed = new RingtonePreference(this);
		lpRingMed.setTitle(R.string.prfNotSoundMedCaption);
		lpRingMed.setKey("z2");
		lpRingMed.setSummary(R.string.prfNotSoundMedDescr);
		// This has the same default as the low-priority sound, and it is stored separately under
		// "z2".
		lpRingMed.setDefaultValue(String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI));
		lpRingMed.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		lpRingMed.setShowSilent(true);
		lpRingMed.setShowDefault(true);
		notification.addPreference(lpRingMed);

		// Notification intensity
		ListPreference lpIntensityMed = new ListPreference(this);
		lpIntensityMed.setEntries(R.array.asNotIntensityOptions);
		lpIntensityMed.setEntryValues(R.array.asNotIntensityValues);
		lpIntensityMed.setDefaultValue("0");
		lpIntensityMed.setDialogTitle(R.string.prfNotIntenseMedLabel);
		lpIntensityMed.setTitle(R.string.prfNotIntenseMedLabel);
		lpIntensityMed.setKey("n2");
		lpIntensityMed.setSummary(R.string.prfNotIntenseMedDescr);
		notification.addPreference(lpIntensityMed);

		
		// High priority notification
		RingtonePreference lpRingHig = new RingtonePreference(this);
		lpRingHig.setTitle(R.string.prfNotSoundHigCaption);
		lpRingHig.setKey("z3");
		lpRingHig.setSummary(R.string.prfNotSoundHigDescr);
		// The high-priority sound again defaults to the system notification URI, stored under
		// "z3".
		lpRingHig.setDefaultValue(String.valueOf(Settings.System.DEFAULT_NOTIFICATION_URI));
		lpRingHig.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		lpRingHig.setShowSilent(true);
		lpRingHig.setShowDefault(true);
		notification.addPreference(lpRingHig);
	
		// Notification intensity
		ListPreference lpIntensityHig = new ListPreference(this);
		lpIntensityHig.setEntries(R.array.asNotIntensityOptions);
		lpIntensityHig.setEntryValues(R.array.asNotIntensityValues);
		// This is the last item added to the notification screen. Like the other two intensity
		// lists it has its own key and a default of "0".
		lpIntensityHig.setDefaultValue("0");
		lpIntensityHig.setDialogTitle(R.string.prfNotIntenseHigLabel);
		lpIntensityHig.setTitle(R.string.prfNotIntenseHigLabel);
		lpIntensityHig.setKey("n3");
		lpIntensityHig.setSummary(R.string.prfNotIntenseHigDescr);
		notification.addPreference(lpIntensityHig);

		// Ads
		PreferenceScreen ad = getPreferenceManager().createPreferenceScreen(this);
		ad.setTitle(R.string.prfShowAdLabel);
		// This sub-screen is added to the root before its summary is set; that order is harmless
		// because the summary is only displayed and holds no stored value.
		setScreen.addPreference(ad);
		
		// Summary
		ad.setSummary(R.string.prfAdsDescr);

		// Ad placement
		CheckBoxPreference dp = new CheckBoxPreference(this);
		// Starts unchecked and is saved under "dp".
		dp.setDefaultValue(false); 
		dp.setKey("dp");
		dp.setTitle(R.string.prfShowAdPlacementLabel);
		dp.setSummary(R.string.prfShowAdPlacementDescr);
		// This is the only item on the last sub-screen. Nothing becomes visible until the root
		// screen is installed by the setPreferenceScreen call that follows.
		ad.addPreference(dp);
		
		
		// Actually add main preference item
		setPreferenceScreen(setScreen);
		
		
	}
	
	
	
	

}
