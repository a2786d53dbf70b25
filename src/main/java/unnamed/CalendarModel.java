/*
 * Converts between epoch milliseconds and calendar days and months in UTC, and parses date
 * strings. Weekday names and the first day of the week come from the locale given at construction.
 * Every returned start time is midnight UTC of the day or month it describes.
 */
package unnamed;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import kotlin.Pair;

/** Represents the calendar model containing calendar-related information and utilities. */
public final class CalendarModel {
	public static final ZoneId UTC_ZONE = ZoneId.of("UTC");
	public final Locale locale;
	/**
	 * Passed to DatePatterns.formatterFor on every parseDate call, so the same map is used across
	 * parses.
	 */
	public final LinkedHashMap patternCache;
	/**
	 * ISO day number of the locale's first weekday, 1 for Monday through 7 for Sunday.
	 */
	public final int firstDayOfWeek;

	/**
	 * One Pair of full and narrow standalone names per entry of WeekdayEntries.days, in that
	 * order.
	 */
	public final ArrayList weekdayNames;

	public CalendarModel(Locale locale) {
		this.locale = locale;
		this.patternCache = new LinkedHashMap();
		// Determine the first day of the week based on the given locale
		this.firstDayOfWeek = WeekFields.of(locale).getFirstDayOfWeek().getValue();
		EntryList days = WeekdayEntries.days;
		ArrayList names = new ArrayList(days.entryCount());
		int count = days.entryCount();
		// Iterate over all DayOfWeek enum values
		for (int i = 0; i < count; i++) {
			DayOfWeek week = (DayOfWeek) days.get(i);
			String fullName = week.getDisplayName(TextStyle.FULL_STANDALONE, locale);
			String narrowName = week.getDisplayName(TextStyle.NARROW_STANDALONE, locale);
			names.add(new Pair(fullName, narrowName));
		}
		this.weekdayNames = names;
	}

	@Override
	public final String toString() {
		return "CalendarModel";
	}
	
	/**
	 * Truncates to the UTC day; for example, 90000000 ms (01:00 UTC on 1970-01-02) gives 1970, 1,
	 * 2 and a start of 86400000.
	 */
	public final DayInfo getDayFromMillis(long millis) {
		LocalDate localDate = Instant.ofEpochMilli(millis).atZone(UTC_ZONE).toLocalDate();

		return new DayInfo(localDate.getYear(),
				localDate.getMonthValue(),
				localDate.getDayOfMonth(),
				localDate.atStartOfDay().toEpochSecond(ZoneOffset.UTC) * 1000L);
	}

	/**
	 * Moves to the first of the month in UTC before building the month, so any instant inside a
	 * month gives the same MonthInfo.
	 */
	public final MonthInfo getMonthFromMillis(long utcTimeMillis) {
		LocalDate localDate = Instant.ofEpochMilli(utcTimeMillis)
				.atZone(UTC_ZONE)
				.withDayOfMonth(1)
				.toLocalDate();
		return getMonth(localDate);
	}

	public final MonthInfo getMonth(LocalDate localDate) {
		// Example: with Sunday first (7), a month starting on Wednesday (3) gives 3 - 7 = -4,
		// normalized to 3 leading days.
		int dayOfWeek = localDate.getDayOfWeek().getValue() - this.firstDayOfWeek;
		// Days from the locale's first day of the week, in 0..6
		int normalizedDayOfWeek = dayOfWeek < 0 ? dayOfWeek + 7 : dayOfWeek;

		return new MonthInfo(
				localDate.getYear(),
				localDate.getMonthValue(),
				localDate.lengthOfMonth(),
				normalizedDayOfWeek,
				localDate.atTime(LocalTime.MIDNIGHT).atZone(UTC_ZONE).toInstant().toEpochMilli());
	}

	public final DayInfo getToday() {
		// The date comes from the system default zone, but its midnight is then read as UTC, so
		// the millis match those of getDayFromMillis for the same date.
		LocalDate localDate = LocalDate.now();
		LocalDateTime startOfDay = localDate.atTime(LocalTime.MIDNIGHT);
		long millis = startOfDay.atZone(UTC_ZONE).toInstant().toEpochMilli();
		return new DayInfo(
				localDate.getYear(),
				localDate.getMonthValue(),
				localDate.getDayOfMonth(),
				millis);
	}

	/**
	 * Uses the locale argument, not this.locale, and returns null instead of throwing when the
	 * input does not match the pattern.
	 */
	public final DayInfo parseDate(String input, String datePattern, Locale locale) {
		DateTimeFormatter formatter = DatePatterns.formatterFor(datePattern, locale, this.patternCache);
		try {
			LocalDate localDate = LocalDate.parse(input, formatter);
			return new DayInfo(
					localDate.getYear(),
					localDate.getMonth().getValue(),
					localDate.getDayOfMonth(),
					localDate.atTime(LocalTime.MIDNIGHT).atZone(UTC_ZONE).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
