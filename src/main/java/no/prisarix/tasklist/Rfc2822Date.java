/*
 * Converts between Date values and RFC 2822 style text. formatRfc2822 writes English day and month
 * names with a numeric zone. parseRfc2822 finds datePattern in the text, converts each captured
 * group by hand and builds the instant in a Calendar set to the parsed offset. Parsing fails soft:
 * any problem gives null rather than an exception.
 */
package no.prisarix.tasklist;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Rfc2822Date {
    /**
     * Groups are day (1–2 digits), month name (3–9 letters), year (2–4 digits), time as H:MM:SS or
     * HH:MM:SS, and a signed four-digit offset; day, month and year may be split by a space or
     * hyphen.
     */
    private static final Pattern datePattern = Pattern.compile("([0-9]{1,2})[- ]([A-Za-z]{3,9})[- ]([0-9]{2,4})[ ]([0-9]{1,2}:[0-9][0-9]:[0-9][0-9])[ ]([-\\+][0-9]{4})");

    public static String formatRfc2822(Date date) {
    	String formatted = "";
    	
    	// A null date gives an empty string; the output has the shape "Www, DD Mmm YYYY HH:MM:SS
    	// +HHMM", which datePattern matches, so parseRfc2822 can read it back.
    	if (date != null) {
    		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    	
    		formatted = format.format(date);
    	}
    	
    	return formatted;
    }
    
    /**
     * Returns null when nothing matches, when the month is unknown, or when anything throws, since
     * every exception is caught below.
     */
    public static Date parseRfc2822(String dateString) {
        Date date = null;

        try {
        	// find searches anywhere in the text, so a leading weekday is skipped.
        	Matcher m = datePattern.matcher(dateString);
        	
        	if (m.find()) {
        		String day = m.group(1);
        		String month = m.group(2);
        		String year = m.group(3);
        		String time = m.group(4);
        		String tzOffset = m.group(5);
        		
	        	int day_n = 0;
	        	int month_n = 0;
	        	int year_n = 0;
	        	int offset_h = 0;
	        	int offset_m = 0;
	        	int hour_n = 0;
	        	int minutes_n = 0;
	        	int seconds_n = 0;
	        	
	        	int pos = 0;
	        	byte sign = 1;
	        	
	        	if (day.length() == 2)
	        		day_n = (day.charAt(0) - '0') * 10 + (day.charAt(1) - '0');
	        	else
	        		day_n = day.charAt(0) - '0';
	        
	        	// Only the first three letters count, lowercased and summed into one int, so "Sep"
	        	// and "September" both give 8; a sum matching no label throws, and the catch turns
	        	// that into null.
	        	switch (Character.toLowerCase(month.charAt(0)) + Character.toLowerCase(month.charAt(1)) + Character.toLowerCase(month.charAt(2))) {
	        	case 'j' + 'a' + 'n':
	  	  		  	month_n = 0;
	  	  		  	
	  	  		  	break;
	  	  		  	
	        	case 'f' + 'e' + 'b':
  		  			month_n = 1;
  		  		  		  	  		  	
  		  			break;
  		  		
	        	case 'm' + 'a' + 'r':
		  			month_n = 2;
		  		  		  	  		  	
		  			break;

	        	case 'a' + 'p' + 'r':
	  				month_n = 3;
	  	
	  				break;

	        	case 'm' + 'a' + 'y':
	  				month_n = 4;
	  	
	  				break;

	        	case 'j' + 'u' + 'n':
	  				month_n = 5;
	  	
	  				break;

	        	case 'j' + 'u' + 'l':
	  				month_n = 6;
	  	
	  				break;

	        	case 'a' + 'u' + 'g':
	  				month_n = 7;
	  	
	  				break;

	        	case 's' + 'e' + 'p':
	  				month_n = 8;
	  	
	  				break;

	        	case 'o' + 'c' + 't':
	  				month_n = 9;
	  	
	  				break;

	        	case 'n' + 'o' + 'v':
	  				month_n = 10;
	  	
	  				break;

	        	case 'd' + 'e' + 'c':
	  				month_n = 11;
	  	
	  				break;
	  	
	        	default:
	        		throw new IllegalArgumentException();
	        	}
	        	
	        	// Two-digit years pivot at 70: "99" gives 1999 and "08" gives 2008; three digits
	        	// are added to 1900, so "108" gives 2008.
	        	if (year.length() == 2)
	        	{
	        		year_n = (year.charAt(0) - '0') * 10 + (year.charAt(1) - '0');
	        	
	        		if (year_n >= 70)
	        			year_n = year_n + 1900;
	        		else
	        			year_n = year_n + 2000;
	        	}
	        	else if (year.length() == 3)
	        	{
	        		year_n = 1900 + (year.charAt(0) - '0') * 100 + (year.charAt(1) - '0') * 10 + (year.charAt(2) - '0');
	        	}
	        	else if (year.length() == 4)
	        	{
	        		year_n = (year.charAt(0) - '0') * 1000 + (year.charAt(1) - '0') * 100 + (year.charAt(2) - '0') * 10 + (year.charAt(3) - '0');
	        	}
	        	else
	        	{
	        		year_n = 1970;
	        	}
	        	
	        	// For "9:05:07" the colon is at index 1, so pos starts at 2: minutes read indexes
	        	// 2 and 3, pos++ skips the colon, and seconds read 5 and 6.
	        	if (time.charAt(1) == ':') {
	        		hour_n = time.charAt(0) - '0';
		        	pos = 2;
	        	}
	        	else {
	        		hour_n = (time.charAt(0) - '0') * 10 + (time.charAt(1) - '0');
	        		pos = 3;
	        	}
	                  
	        	minutes_n = (time.charAt(pos++) - '0') * 10 + (time.charAt(pos++) - '0');
	        	pos++;
	        	seconds_n = (time.charAt(pos++) - '0') * 10 + (time.charAt(pos++) - '0');
	        	
	        	TimeOfDay timeOfDay = new TimeOfDay(hour_n, minutes_n, seconds_n);
	        	int offset = 0;
	        	
	        	// The offset becomes milliseconds: "+0130" gives 3600 + 1800 = 5400 seconds, so
	        	// 5,400,000, and "-0130" the negative of that.
	        	if (tzOffset.length() == 5) {
			        offset_h = (tzOffset.charAt(1) - '0') * 10 * 60 * 60 + (tzOffset.charAt(2) - '0') * 60 * 60;
			        offset_m = (tzOffset.charAt(3) - '0') * 10 * 60 + (tzOffset.charAt(4) - '0') * 60;
		        	
		        	sign = (tzOffset.charAt(0) == '-') ? (byte) -1 : 1;
			        offset_h = sign * (offset_h + offset_m);
			        offset = offset_h * 1000;
		        }

				// years from 2038 on are clamped to 1 January 2038
				if (year_n >= 2038) {
					year_n = 2038;
					month_n = 0;
					day_n = 1;
				}

				Calendar cal = Calendar.getInstance();
	    	    
				// Clearing first keeps the current time's fields, such as milliseconds, out of the
				// result.
				cal.clear();
				
				// The parsed offset alone, with no daylight saving, fixes the instant, whatever
				// zone the device is set to (also for +0000).
				TimeZone tz = new SimpleTimeZone(offset, "GMT");
				
				cal.setTimeZone(tz);
				
				cal.set(Calendar.YEAR, year_n);
				cal.set(Calendar.MONTH, month_n);
				cal.set(Calendar.DAY_OF_MONTH, day_n);
				
				cal.set(Calendar.HOUR_OF_DAY, timeOfDay.hour);
				cal.set(Calendar.MINUTE, timeOfDay.minute);
				cal.set(Calendar.SECOND, timeOfDay.second);
				
        		date = cal.getTime();
	        }
        }
        catch (Exception e) {
            // The exception is logged and date stays null.
            Log.e("no.prisarix.tasklist", "Parse2822Date exception", e);
        }

        return date;
    }
}
