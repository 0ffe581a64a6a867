package no.prisarix.tasklist;

/**
 * Hour, minute and second of a parsed time.
 */
final class TimeOfDay {
	int hour;
	int minute;
	int second;

	TimeOfDay(int hour, int minute, int second) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}
}
