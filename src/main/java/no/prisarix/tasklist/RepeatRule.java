package no.prisarix.tasklist;

import android.content.Context;

import java.util.Calendar;

/**
* Mapper repetisjonsuttrykk fra databaseformat til visningsformat
* og vice versa.
*/
public final class RepeatRule {
	// ------------------------------------------------------------ Kostanter - system
	/** Pseudo-enhet: dag. */
	public static final byte U_DAY			= 0;
	/** Pseudo-enhet: uke. */
	public static final byte U_WEEK			= 1;
	/** Pseudo-enhet: måned. */
	public static final byte U_MONTH		= 2;
	/** Pseudo-enhet: enhet. */
	public static final byte U_YEAR			= 3;

	/**
	 * M_TIMING is encoded as 'A' and M_DAY_RANGE as 'E'. Weekday lists are used only for
	 * M_DAY_RANGE with U_DAY.
	 */
	public static final int	M_TIMING			= 0;
	public static final int	M_DAY_RANGE			= 1;


	// ------------------------------------------------------------ Deklarasjoner.
	public int mode;
	public int unit;
	public int interval;
	/**
	 * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK - 1 in nextDate. encode writes the indices
	 * as digits 0 to 6.
	 */
	public boolean[] weekdays;


	// ------------------------------------------------------------ Konstruktør
	public RepeatRule() {
		mode	 = M_TIMING;
		unit	 = U_WEEK;
		interval = 1;
		weekdays = new boolean[7];
	} // Slutt konstruktør.

	// ------------------------------------------------------------ Metoder.
	/** Hent ledetekster. */
	public static void loadCaptions(final Context owner) {
		// The array needs at least 16 entries: 0 to 7 are captions, 8 to 14 weekday names, 15
		// "and". This must run before describe, which reads these static fields.
		final String[] captions = owner.getResources().getStringArray(R.array.asRepeatCaptions);
		captionEvery	= String.valueOf(captions[ 0]);
		captionWeekday	= String.valueOf(captions[ 1]);
		captionAfter	= String.valueOf(captions[ 2]);
		captionDaily	= String.valueOf(captions[ 3]);
		captionWeekly	= String.valueOf(captions[ 4]);
		captionMonthly	= String.valueOf(captions[ 5]);
		captionYearly	= String.valueOf(captions[ 6]);
		captionTimes	= String.valueOf(captions[ 7]);
		for (int d = 0; d < 7; d++)
			dayNames[d]	= String.valueOf(captions[8+d]);
		captionAnd		= String.valueOf(captions[15]);
	} // Slutt statiske metode loadCaptions.

	/** Beregner neste forekomst etter angitt tidspunkt. */
	public final long nextDate(final long startMillis, final boolean trunc) {
		// Weekday mode steps a day at a time until a chosen weekday, so it always advances between
		// 1 and 7 days. Other units add interval, and Calendar clamps month ends, so Jan 31 plus
		// one month gives the last day of February.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startMillis);
		if (unit == U_DAY && mode == M_DAY_RANGE) {
			do {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			} while (! weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]);
		} else {
			switch (unit) {
				case U_DAY:
					cal.add(Calendar.DAY_OF_MONTH, interval);
					break;
				case U_WEEK:
					cal.add(Calendar.WEEK_OF_YEAR, interval);
					break;
				case U_MONTH:
					cal.add(Calendar.MONTH, interval);
					break;
				case U_YEAR:
					cal.add(Calendar.YEAR, interval);
					break;
			} // Slutt switch gjentagelsesenhet.
		} // Slutt hvis ukedagsmønster.
		// Truncation clears hour, minute, second and milliseconds, giving midnight.
		if (trunc) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return cal.getTimeInMillis();
	} // Slutt metode nextDate.

	/** Til strengrepresentasjon. */
	public final String describe(final boolean full) {
		// Forklarende tekst til reglene:
		// M_TIMING: [hver] [antall] [enhet] etter
		// M_DAY_RANGE og U_DAY: [hver] ukedag [ukedag, ukedag og ukedag]
		// M_DAY_RANGE ellers: [hver] ukedag [antall] [enhet]
		String ret = new String("");
		// Without full, weekday mode starts with the weekday caption, whose first letter is
		// upper-cased at the end.
		if (mode == M_DAY_RANGE)
			if (full)
				ret = captionEvery + " " + captionWeekday + " ";
			else
				ret = captionWeekday + " ";
		else if (full)
			ret = captionEvery + " ";
		if (unit == U_DAY && mode == M_DAY_RANGE) {
			int rest = 0;
			for (int i = 0; i < 7; i++)
				if (weekdays[i])
					rest++;
			// No weekdays gives "..", all seven the daily caption. Otherwise names are joined by
			// commas with "and" before the last, as in Mon, Wed and Fri.
			if (rest == 0)
				ret += "..";
			else if (rest == 7)
				ret += captionDaily;
			else {
				String weekday = null;
				String part;
				for (int i = 0; i < 7; i++) {
					if (weekdays[i]) {
						rest--;
						part = RepeatRule.dayNames[i];
						if (weekday == null)
							weekday = part;
						else if (rest > 0)
							weekday += ", " + part;
						else
							weekday += " " + captionAnd + " " + part;
					} // Slutt hvis.
				} // Slutt for-loop.
				ret += weekday;
			} // Slutt andre hvis rest == 0.
		} else {
			ret += String.valueOf(interval) + " ";
			switch (unit) {
				case U_DAY:
					ret += captionDaily;
					break;
				case U_WEEK:
					ret += captionWeekly;
					break;
				case U_MONTH:
					ret += captionMonthly;
					break;
				case U_YEAR:
					ret += captionYearly;
					break;
			} // Slutt switch gjentagelsesenhet.
			// captionTimes is added only for intervals above 1.
			if (interval > 1)
				ret += captionTimes;
			if (mode == M_TIMING)
				ret += " " + captionAfter;
		} // Slutt hvis ukedagsmønster.
		if (mode == M_DAY_RANGE && !(full)) {
			String temp = String.valueOf(Character.toUpperCase(ret.charAt(0)));
			ret = temp + ret.substring(1);
		}
		ret += ".";
		return ret;
	} // Slutt metode describe.

	/** Leser repetisjonsregelen fra databaseformat. */
	public final void parse(final String source) {
		// Standardverdier.
		mode	 = M_TIMING;
		unit	 = U_WEEK;
		interval = 1;
		for (int i = 0; i < 7; i++)
			weekdays[i] = false;
		// Hvis ingen verdi er satt, returnere standardverdi.
		if (source == null)
			return;
		// Test om strengen er for kort.
		int length = source.length();
		// Strings shorter than 3 keep the defaults of timing, weekly and interval 1. The format is
		// mode char, unit char, then digits: "AW2" is every 2 weeks, "ED135" weekdays 1, 3 and 5.
		if (length < 3)
			return;
		// Hent rengenerelle data.
		mode = (source.charAt(0) == 'A') ? M_TIMING : M_DAY_RANGE;
		// Any first character other than 'A' selects M_DAY_RANGE. An unknown unit letter keeps
		// U_WEEK.
		switch (source.charAt(1)) {
			case 'D':
				unit = U_DAY;
				break;
			case 'W':
				unit = U_WEEK;
				break;
			case 'M':
				unit = U_MONTH;
				break;
			case 'Y':
				unit = U_YEAR;
				break;
		} // Slutt switch.
		// Hent ukedagene hvis mønsteret er M_DAY_RANGE og U_DAY.
		if (unit == U_DAY && mode == M_DAY_RANGE) {
			// Each remaining character is a weekday digit from 0 to 6.
			for (int d = 2; d < length; d++) {
				char c = source.charAt(d);
				weekdays[c - '0'] = true;
			} // Slutt for-loop.
		} else
			// Hent tallet i posisjon 2 til slutten.
			interval = Integer.parseInt(source.substring(2, length));
	} //  Slutt metode parse.

	/** Bestemmer om regel inneholder noe. */
	public final boolean hasRecurrence() {
		boolean ret;
		// A rule recurs when it has at least one weekday or a positive interval.
		if (unit == U_DAY && mode == M_DAY_RANGE) {
			int rest = 0;
			for (int i = 0; i < 7; i++)
				if (weekdays[i])
					rest++;
			ret = rest > 0;
		} else
			ret = (interval > 0);
			return ret;
	} // Slutt metode hasRecurrence.

	/** Koder om repetisjonsregelen til databaseformat. */
	public final String encode() {
		// The output mirrors parse. Day range with U_DAY on Monday and Friday gives "ED15"; timing
		// with months and interval 3 gives "AM3".
		String ret = new String("");
		if (mode == M_DAY_RANGE)
			ret += 'E';
		else
			ret += 'A';
		if (unit == U_DAY && mode == M_DAY_RANGE) {
			ret += 'D';
			for (int i = 0; i < 7; i++)
				if (weekdays[i])
					ret += String.valueOf(i);
		} else {
			switch (unit) {
				case U_DAY:
					ret += 'D';
					break;
				case U_WEEK:
					ret += 'W';
					break;
				case U_MONTH:
					ret += 'M';
					break;
				case U_YEAR:
					ret += 'Y';
					break;
			} // Slutt switch gjentagelsesenhet.
			ret += String.valueOf(interval);
		} // Slutt hvis ukedagsmønster.
		return ret;
	} // Slutt metode encode.


	// ------------------------------------------------------------ Egenskaper.
	private static String captionEvery		= null;
	private	static String captionWeekday	= null;
	private static String captionAfter		= null;
	private static String captionDaily		= null;
	private static String captionWeekly		= null;
	private static String captionMonthly	= null;
	private static String captionYearly		= null;
	private static String captionTimes		= null;
	private static String captionAnd		= null;
	private static String[] dayNames		= new String[7];


} // Slutt klasse RepeatRule.
