/*
 * Holds the user's display, colour and input-action preferences as plain fields and derives
 * theme-dependent styles, colours and resources from them. Fields start at built-in defaults.
 * loadPreferences overwrites them from the default SharedPreferences, reading booleans directly
 * and numeric choices from strings. formatDate builds on the stored date pattern, so
 * loadPreferences must run first to set it.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TaskSettings {
	public boolean showIcons = true;
	public boolean showPriority = true;
	public boolean showExpanded = false;
	public boolean showCreated = false;
	public boolean showDue = true;
	public boolean showDueInTitle = false;
	public boolean showRepeat = true;
	public boolean linkify = false;
	public boolean timeFormat24h = false;
	public boolean showAds = true;
	public boolean adsOnTop = false;
	public boolean showAlarmClock = true;
	public boolean autoSuggest = false;
	public boolean dueTodayByDefault = false;
	public boolean autoSave = false;
	public boolean alarmByDefault = false;
	
	public byte tabSize;
	public byte sortOrder;
	public byte dayBoundary;
	public byte dpadAction;
	public byte tapAction;
	public byte volumeUpAction;
	public byte volumeDownAction;
	public byte searchAction;
	public byte swipeRightAction;
	public byte swipeLeftAction;
	/**
	 * Theme 1 selects the light styles, colours and resources below; any other value selects the
	 * dark ones.
	 */
	public byte theme;
	public boolean redOverdue;
	public boolean yellowToday;
	public boolean grayCompleted;
	public boolean openKeyboard;
	public boolean useSpeech;
	public boolean largeFont;
	private byte widgetTheme;
	
	private String dateFormat;

	/**
	 * Uses the device's default time zone; zero or negative timestamps count as not midnight, and
	 * milliseconds are ignored.
	 */
	public static boolean isMidnight(long timestamp) {
		if (timestamp > 0)
		{
			Calendar cal = Calendar.getInstance();
			
			cal.setTimeInMillis(timestamp);
			
			if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0)
				return true;
		}
	
		return false;
	}
	
	public final int getThemeStyle() {
		return theme == 1 ? android.R.style.Theme_Light : android.R.style.Theme;
	}
	
	public final int getBackgroundColor(boolean selected) {
		// Selected gives black on light and white on dark; unselected gives 0xff999999 on light
		// and 0xffcccccc on dark.
		return selected ? (theme == 1) ? 0xff000000 : 0xffffffff : (theme == 1) ? 0xff999999 : 0xffcccccc;
	}
	
	public final String formatDate(long timestamp, boolean forceDateOnly) {
		String formatted = "";
		
		if (timestamp > 0) {
			String format;
			
			// A timestamp at exactly midnight shows the date alone; otherwise, with "EEE, MMM dd"
			// and 24-hour time, the pattern becomes "EEE, MMM dd HH:mm".
			if (isMidnight(timestamp) || forceDateOnly)
				format = dateFormat;
			else
				format = dateFormat + " " + (timeFormat24h ? "HH:mm" : "h:mm a");

			// This local shadows the dateFormat field and uses the device's default locale and
			// time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				
			formatted = dateFormat.format(timestamp);

			// For patterns starting with a day name, ".," becomes "," and the first letter is
			// uppercased, so "abc., x" turns into "Abc, x".
			if (format.charAt(0) == 'E' && formatted.length() > 0) {
				String parsed = formatted.replace(".,", ",");
				
				formatted = parsed.substring(0, 1).toUpperCase() + parsed.substring(1);
			}
		}
		
		return formatted;
	}
	
	public final void loadPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each key falls back to the field's current value or a fixed default when it is absent.
		if (prefs != null) {
			showIcons = prefs.getBoolean("si", showIcons);
			showPriority = prefs.getBoolean("sp", showPriority);
			showExpanded = prefs.getBoolean("ea", showExpanded);
			showCreated = prefs.getBoolean("sc", showCreated);
			showDue = prefs.getBoolean("zd", showDue);
			showDueInTitle = prefs.getBoolean("zb", showDueInTitle);
			showRepeat = prefs.getBoolean("sr", showRepeat);
			linkify = prefs.getBoolean("sl", linkify);
			showAlarmClock = prefs.getBoolean("ac", showAlarmClock);
			redOverdue = prefs.getBoolean("ro", true);
			yellowToday = prefs.getBoolean("yt", true);
			grayCompleted = prefs.getBoolean("gc", true);
			autoSuggest = prefs.getBoolean("as", autoSuggest);
			openKeyboard = prefs.getBoolean("sk", false);
			useSpeech = prefs.getBoolean("ss", false);
			largeFont = prefs.getBoolean("lf", false);
			dueTodayByDefault = prefs.getBoolean("td", dueTodayByDefault);
			alarmByDefault = prefs.getBoolean("at", alarmByDefault);
			autoSave = prefs.getBoolean("es", false);
			
			String tmpTabSize = prefs.getString("ts", String.valueOf(-1));
			String tmpSortOrder = prefs.getString("so", "0");
			String tmpDayBoundary = prefs.getString("do", "1");
			String tmpTimeFormat = prefs.getString("tf", "hh:mm a");
			
			// A stored string that is not a whole number from -128 to 127 makes Byte.parseByte
			// throw NumberFormatException out of this method.
			tabSize = Byte.parseByte(tmpTabSize);
			sortOrder = Byte.parseByte(tmpSortOrder);
			dayBoundary = Byte.parseByte(tmpDayBoundary);
			dateFormat = prefs.getString("df", "EEE, MMM dd");
			// True only when "tf" is exactly "HH:mm"; the default "hh:mm a" gives 12-hour time.
			timeFormat24h = (tmpTimeFormat.compareTo("HH:mm") == 0) ? true : false;
			theme = Byte.parseByte(prefs.getString("th", String.valueOf(1)));
			widgetTheme = Byte.parseByte(prefs.getString("wt", String.valueOf(1)));
			// dpadAction goes to MainWin.handleMenuAction when a list item is clicked.
			dpadAction = Byte.parseByte(prefs.getString("cd", String.valueOf(2)));
			tapAction = Byte.parseByte(prefs.getString("ct", String.valueOf(1)));
			volumeUpAction = Byte.parseByte(prefs.getString("cu", String.valueOf(0)));
			volumeDownAction = Byte.parseByte(prefs.getString("cw", String.valueOf(0)));
			searchAction = Byte.parseByte(prefs.getString("cs", String.valueOf(15)));
			swipeRightAction = Byte.parseByte(prefs.getString("wr", String.valueOf(13)));
			swipeLeftAction = Byte.parseByte(prefs.getString("wl", String.valueOf(14)));
			showAds = prefs.getBoolean("sa", showAds);
			adsOnTop = prefs.getBoolean("dp", adsOnTop);
		}
	}
	
	public final int getBackgroundColorRes() {
		return (theme == 1) ? R.color.clLightBg : R.color.clDarkBg;
	}
	
	public final int getYellowTaskBg() {
		return (theme == 1) ? R.drawable.task_item_bg_yl_lt : R.drawable.task_item_bg_yl_dk;
	}
	
	public final int getGreenTaskBg() {
		return (theme == 1) ? R.drawable.task_item_bg_gr_lt : R.drawable.task_item_bg_gr_dk;
	}
	
	public final int getTextColor() {
		return (theme == 1) ? 0xff000000 : 0xffffffff;
	}
	
	public final int getSecondaryTextColor() {
		return (theme == 1) ? 0xff555555 : 0xff999999;
	}
}
