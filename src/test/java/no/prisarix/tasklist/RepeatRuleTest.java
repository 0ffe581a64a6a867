/*
 * Tests RepeatRule's string codes (parse, encode, recurrence check), its text descriptions and how
 * nextDate steps by unit, by weekday and at month end, plus TaskItem.getBackground's choice of row
 * drawable. Codes take the form A or E, then D, W, M or Y, then a count; ED is instead followed by
 * weekday digits, where 0 reads as Sun and 6 as Sat in the descriptions. Robolectric supplies the
 * application that loadCaptions reads from.
 */
package no.prisarix.tasklist;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repeat rules, and the row backgrounds by due date. */
@RunWith(RobolectricTestRunner.class)
public class RepeatRuleTest
{
	private static RepeatRule rule(String code)
	{
		// A fresh rule for each code, so no fields carry over between cases.
		RepeatRule r=new RepeatRule();
		r.parse(code);
		return r;
	}

	private static long at(int y, int m, int d, int h, int min)
	{
		Calendar c=Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so built times compare exactly. The month
		// argument counts from 1 and is shifted to Calendar's 0-based months; the local time zone
		// applies.
		c.clear();
		c.set(y, m-1, d, h, min);
		return c.getTimeInMillis();
	}

	@Test
	public void parseAndEncodeRoundTripAndDefaults()
	{
		// Each code encodes back to itself, including a count of two digits and the full weekday
		// list.
		for(String code : new String[] {"AW2", "AD10", "EM12", "EY1", "ED135", "ED0123456"})
			assertEquals(code, rule(code).encode());
		RepeatRule r=rule("ED06");
		assertEquals(RepeatRule.M_DAY_RANGE, r.mode);
		assertTrue(r.weekdays[0]&&r.weekdays[6]&&!r.weekdays[1]);
		// Reparsing resets every field; null and too short strings give "every week after".
		r.parse("AM3");
		assertFalse(r.weekdays[0]);
		assertEquals(3, r.interval);
		for(String code : new String[] {null, "", "ED"})
			assertEquals("AW1", rule(code).encode());
		// A weekday rule without days, or a zero count, has no recurrence.
		r=rule("ED1");
		assertTrue(r.hasRecurrence());
		r.weekdays[1]=false;
		assertFalse(r.hasRecurrence());
		assertEquals("ED", r.encode());
		assertFalse(rule("AD0").hasRecurrence());
		assertTrue(rule("EW1").hasRecurrence());
	}

	@Test
	public void describeFullAndShort()
	{
		// Called first so that describe has the captions.
		RepeatRule.loadCaptions(RuntimeEnvironment.getApplication());
		assertEquals("Repeats 1 day after completion.", rule("AD1").describe(true));
		assertEquals("3 months after completion.", rule("AM3").describe(false));
		assertEquals("Repeats every 2 weeks.", rule("EW2").describe(true));
		assertEquals("Every 1 year.", rule("EY1").describe(false));
		assertEquals("Repeats every Sun and Sat.", rule("ED06").describe(true));
		assertEquals("Every Mon, Tue and Thu.", rule("ED124").describe(false));
		assertEquals("Every Wed.", rule("ED3").describe(false));
		assertEquals("Repeats every day.", rule("ED0123456").describe(true));
		RepeatRule none=rule("ED1");
		none.weekdays[1]=false;
		assertEquals("Every ...", none.describe(false));
	}

	@Test
	public void nextDateByUnitWeekdayAndMonthEnd()
	{
		long fri=at(2027, 1, 1, 15, 45); // a Friday
		// ED13 steps from Friday to the next listed day, Monday, and from Monday to Wednesday.
		assertEquals(at(2027, 1, 4, 15, 45), rule("ED13").nextDate(fri, false)); // on to Monday
		assertEquals(at(2027, 1, 6, 15, 45), rule("ED13").nextDate(at(2027, 1, 4, 15, 45), false));
		// When the only listed weekday is the current one, it moves a full week on.
		assertEquals(at(2027, 1, 8, 15, 45), rule("ED5").nextDate(fri, false)); // same day: a week on
		assertEquals(at(2027, 1, 11, 15, 45), rule("AD10").nextDate(fri, false));
		// AD10 adds ten days and EW2 fourteen, keeping the clock time.
		assertEquals(at(2027, 1, 15, 15, 45), rule("EW2").nextDate(fri, false));
		// Month and year steps keep to the month's last day.
		assertEquals(at(2027, 2, 28, 9, 0), rule("AM1").nextDate(at(2027, 1, 31, 9, 0), false));
		// Thirteen months from the 31st lands on the last day of a leap February, and one year
		// from a leap day lands on the 28th.
		assertEquals(at(2028, 2, 29, 9, 0), rule("EM13").nextDate(at(2027, 1, 31, 9, 0), false));
		assertEquals(at(2029, 2, 28, 9, 0), rule("AY1").nextDate(at(2028, 2, 29, 9, 0), false));
		// A date-only task moves to midnight exactly, whatever time it was completed.
		assertEquals(at(2027, 1, 3, 0, 0), rule("AD2").nextDate(fri+30123, true));
	}

	@Test
	public void backgroundByCompletionAndDue()
	{
		TaskSettings s=new TaskSettings();
		s.theme=1;
		s.redOverdue=true;
		s.yellowToday=true;
		s.grayCompleted=true;
		// Midnight today, noon as now, and the following midnight as the start of the future.
		long today=at(2027, 1, 4, 0, 0), now=today+12*3600000L, future=today+86400000L;
		TaskItem t=new TaskItem();
		// Theme 1 selects the _lt drawables and theme 0 the _dk ones; a fresh task gets the plain
		// background.
		assertEquals(R.drawable.task_item_bg_lt, t.getBackground(s, now, today, future));
		// A daily task completed yesterday afternoon is due today: today's colour, not overdue.
		t.sortKey=rule("AD1").nextDate(at(2027, 1, 3, 17, 20)+456, true);
		// sortKey here equals today's midnight exactly, which counts as today although it is
		// before now; now-1 counts as overdue.
		assertEquals(R.drawable.task_item_bg_yl_lt, t.getBackground(s, now, today, future));
		t.sortKey=now-1;
		assertEquals(R.drawable.task_item_bg_rd_lt, t.getBackground(s, now, today, future));
		t.sortKey=now+1;
		assertEquals(R.drawable.task_item_bg_yl_lt, t.getBackground(s, now, today, future));
		t.sortKey=future;
		// The next midnight is already plain, so today's range ends just before it.
		assertEquals(R.drawable.task_item_bg_lt, t.getBackground(s, now, today, future));
		t.completed=true;
		t.sortKey=now-1;
		assertEquals(R.drawable.task_item_bg_gr_lt, t.getBackground(s, now, today, future));
		s.theme=0;
		s.grayCompleted=false;
		// A completed task is never red, even when overdue; without grayCompleted it is plain.
		assertEquals(R.drawable.task_item_bg_dk, t.getBackground(s, now, today, future));
		t.completed=false;
		t.sortKey=today;
		s.yellowToday=false;
		// A sortKey at today's midnight with yellowToday off falls back to plain, not red, though
		// redOverdue stays on.
		assertEquals(R.drawable.task_item_bg_dk, t.getBackground(s, now, today, future));
	}
}
