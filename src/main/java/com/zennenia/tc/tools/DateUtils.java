/*
 * Parses date strings in a set of fixed layouts into java.util.Date, formats dates back to text,
 * and does small calendar arithmetic. strToDate picks parsers from the trimmed string's length and
 * where its separator sits, trying them in a fixed order until one returns non-null. Each layout
 * has one shared SimpleDateFormat, configured once in the static block, and every parse or format
 * call locks on that formatter. The other helpers convert time-of-day strings and minute or second
 * counts, build day lists, and move a date to the start or end of its day.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public final class DateUtils {

	/**
	 * Each formatter is one static instance shared by all threads, so every method that uses one
	 * locks on that same object first.
	 */
	@SuppressWarnings("DataFlowIssue")
	private static final SimpleDateFormat dateFormatDotDDMMYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
	private static final SimpleDateFormat dateFormatDashDDMMYYYY;
	private static final SimpleDateFormat dateFormatDotYYYYMMDD;
	private static final SimpleDateFormat dateFormatDotDDMMYYYYHHMMSS;
	private static final SimpleDateFormat dateFormatDotDMYYYY;

	private static final SimpleDateFormat dateFormatSlashDDMMYYYY;
	private static final SimpleDateFormat dateFormatSlashYYYYMMDD;
	private static final SimpleDateFormat dateFormatDotDDMMYYYY;
	private static final SimpleDateFormat date2FormatDashYYYYMMDD;

	static {
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over; with yy, SimpleDateFormat puts the year in a century window around when the
		// formatter was created.
		dateFormatDotDDMMYY.applyPattern("dd.MM.yy");
		dateFormatDotDDMMYY.setLenient(false);

		dateFormatDashDDMMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		dateFormatDashDDMMYYYY.applyPattern("dd-MM-yyyy");
		dateFormatDashDDMMYYYY.setLenient(false);

		dateFormatDotYYYYMMDD = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		dateFormatDotYYYYMMDD.applyPattern("yyyy.MM.dd");
		dateFormatDotYYYYMMDD.setLenient(false);

		dateFormatDotDDMMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		dateFormatDotDDMMYYYY.applyPattern("dd.MM.yyyy");
		dateFormatDotDDMMYYYY.setLenient(false);

		date2FormatDashYYYYMMDD = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		date2FormatDashYYYYMMDD.applyPattern("yyyy-MM-dd");
		date2FormatDashYYYYMMDD.setLenient(false);

		dateFormatDotDDMMYYYYHHMMSS = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		// This formatter stays lenient, so an input with hour 25 rolls into the next day rather
		// than failing.
		dateFormatDotDDMMYYYYHHMMSS.applyPattern("dd.MM.yyyy HH:mm:ss");

		dateFormatDotDMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		dateFormatDotDMYYYY.applyPattern("d.M.yyyy");
		dateFormatDotDMYYYY.setLenient(false);

		dateFormatSlashDDMMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		dateFormatSlashDDMMYYYY.applyPattern("dd/MM/yyyy");
		dateFormatSlashDDMMYYYY.setLenient(false);

		dateFormatSlashYYYYMMDD = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		dateFormatSlashYYYYMMDD.applyPattern("yyyy/MM/dd");
		dateFormatSlashYYYYMMDD.setLenient(false);
	}

	/**
	 * Returns null for null input or when no layout matches; a parser that throws is logged and
	 * treated as no match.
	 */
	public static @Nullable Date strToDate(@Nullable String dateStr) {
		Date date = null;
		if (dateStr == null)
			return null;
		dateStr = dateStr.trim();
		// The first non-null result wins. Length 19, 10 or 8 and the separator at index 1, 2 or 4
		// select the layout: a 10-character string with '/' at index 2 goes to dd/MM/yyyy, one
		// with '/' at index 4 to yyyy/MM/dd.
		if (dateStr.length() == 19 && dateStr.charAt(2) == '.') {
			try {
				date = strWithDotYearLastToDateTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		if (date == null && dateStr.length() == 19 && dateStr.charAt(4) == '-') {
			try {
				date = strWithDashYearFirstToDateTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		if (date == null && dateStr.length() == 10 && dateStr.charAt(2) == '.') {
			try {
				date = strWithDotYearLastToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		// Length 8 with '.' at index 1 fits d.M.yyyy only when day and month both have one digit.
		if (date == null && dateStr.length() == 8 && dateStr.charAt(1) == '.') {
			try {
				date = strWithDotDMYearLastToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		if (date == null && dateStr.length() == 10 && dateStr.charAt(2) == '/') {
			try {
				date = strWithSlashDDMMYearLastToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		if (date == null && dateStr.length() == 10 && dateStr.charAt(4) == '/') {
			try {
				date = strWithSlashYearMMDDLastToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		if (date == null && dateStr.length() == 10 && dateStr.charAt(4) == '-') {
			try {
				date = strWithDashYearFirstToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		// Length 8 with '.' at index 2 is the two-digit-year form dd.MM.yy, told apart from
		// d.M.yyyy by where the first dot sits.
		if (date == null && dateStr.length() == 8 && dateStr.charAt(2) == '.') {
			try {
				date = strWithDotShortYearLastToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		if (date == null && dateStr.length() == 10 && dateStr.charAt(4) == '.') {
			try {
				date = strWithDotYearFirstToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		if (date == null && dateStr.length() == 10 && dateStr.charAt(2) == '-') {
			try {
				date = strWithDashYearLastToDateNoTime(dateStr);
			} catch (Exception e) {
				Common.logException(e);
			}
		}

		return date;
	}

	public static @Nullable Date strWithDotYearLastToDateTime(String dateStr) {
		synchronized (dateFormatDotDDMMYYYYHHMMSS) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatDotDDMMYYYYHHMMSS.parse(dateStr);
			} catch (Exception e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithDashYearFirstToDateTime(String dateStr) {
		try {
			// Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss and throws
			// IllegalArgumentException otherwise, which becomes null; the Timestamp returned is a
			// Date subclass.
			return Timestamp.valueOf(dateStr);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static @Nullable Date strWithDotYearLastToDateNoTime(String dateStr) {
		synchronized (dateFormatDotDDMMYYYY) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatDotDDMMYYYY.parse(dateStr);
			} catch (ParseException e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithDotDMYearLastToDateNoTime(String dateStr) {
		synchronized (dateFormatDotDMYYYY) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatDotDMYYYY.parse(dateStr);
			} catch (ParseException e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithSlashDDMMYearLastToDateNoTime(String dateStr) {
		synchronized (dateFormatSlashDDMMYYYY) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatSlashDDMMYYYY.parse(dateStr);
			} catch (ParseException e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithSlashYearMMDDLastToDateNoTime(String dateStr) {
		synchronized (dateFormatSlashYYYYMMDD) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatSlashYYYYMMDD.parse(dateStr);
			} catch (ParseException e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithDashYearFirstToDateNoTime(String dateStr) {
		synchronized (date2FormatDashYYYYMMDD) { // DateFormat not thread safe
			Date date = null;
			try {
				date = date2FormatDashYYYYMMDD.parse(dateStr);
			} catch (Exception e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithDotShortYearLastToDateNoTime(String dateStr) {
		synchronized (dateFormatDotDDMMYY) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatDotDDMMYY.parse(dateStr);
			} catch (Exception e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithDotYearFirstToDateNoTime(String dateStr) {
		synchronized (dateFormatDotYYYYMMDD) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatDotYYYYMMDD.parse(dateStr);
			} catch (Exception e) {
				// do nothing
			}
			return date;
		}
	}

	public static @Nullable Date strWithDashYearLastToDateNoTime(String dateStr) {
		synchronized (dateFormatDashDDMMYYYY) { // DateFormat not thread safe
			Date date = null;
			try {
				date = dateFormatDashDDMMYYYY.parse(dateStr);
			} catch (Exception e) {
				// do nothing
			}
			return date;
		}
	}

	public static double strToTimeAsDouble(String time) {
		// Strings longer than six characters use the ISO parser (HH:mm or HH:mm:ss); shorter ones
		// use H:mm so a one-digit hour parses. Bad text throws DateTimeParseException.
		LocalTime localTime = time.length() > 6 ? LocalTime.parse(time) : LocalTime.parse(time, DateTimeFormatter.ofPattern("H:mm"));
		// The result is the fraction of a day: 9:30 gives 34200 / 86400 ≈ 0.3958, and 10:15:00
		// gives 36900 / 86400 ≈ 0.4271.
		return (localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond()) / 86400.;
	}

	public static @Nullable String dateToStrAsDateTime(@Nullable Date date) {
		String result;
		if (date == null)
			return null;
		synchronized (dateFormatDotDDMMYYYYHHMMSS) { // DateFormat not thread safe
			result = dateFormatDotDDMMYYYYHHMMSS.format(date);
		}
		return result;
	}

	public static @Nullable String dateToStrAsDateDDMMYYYYY(@Nullable Date date) {
		String result;
		if (date == null)
			return null;
		synchronized (dateFormatDotDDMMYYYY) { // DateFormat not thread safe
			result = dateFormatDotDDMMYYYY.format(date);
		}
		return result;
	}

	public static @Nullable String localDateToStrAsDateDDMMYYYY(@Nullable LocalDate date) {
		String result;
		if (date == null)
			return null;
		synchronized (dateFormatDotDDMMYYYY) { // DateFormat not thread safe
			// The LocalDate becomes midnight in the system default zone before the shared
			// formatter renders it.
			result = dateFormatDotDDMMYYYY.format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		}
		return result;
	}

	public static List<Date> getDateInterval(Date startDate, Date endDate) {
		List<Date> result = new ArrayList<>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		// Both ends are inclusive and each entry keeps the start's time of day: from day 1 at
		// 10:00 to day 3 at 09:00 yields day 1 and day 2, since day 3 at 10:00 is after the end. A
		// start after the end gives an empty list.
		while (!cal.getTime().after(endDate)) {
			result.add(cal.getTime());
			cal.add(Calendar.DATE, 1);
		}
		return result;
	}

	public static Date truncDate(Date date) {
		Calendar sourceCalendar = Common.createCalendar();
		sourceCalendar.setTime(date);
		Calendar startOfDayCalendar = Common.createCalendar();
		// The six-argument set leaves the milliseconds from the calendar's creation untouched, so
		// the next line zeroes them.
		startOfDayCalendar.set(sourceCalendar.get(Calendar.YEAR), sourceCalendar.get(Calendar.MONTH), sourceCalendar.get(Calendar.DATE), 0, 0, 0);
		startOfDayCalendar.set(Calendar.MILLISECOND, 0);
		return startOfDayCalendar.getTime();
	}

	public static Date addDaysToDate(Date date, int daysCount) {
		Calendar calendar = Common.createCalendar();
		calendar.setTime(date);
		// Calendar.add carries across month and year boundaries; a negative count moves backwards.
		calendar.add(Calendar.DAY_OF_MONTH, daysCount);
		return calendar.getTime();
	}

	public static String minutesIntToString(Integer min) {
		// 125 minutes becomes 2:05; a null argument fails on unboxing.
		return String.format("%d:%02d", min / 60, (min % 60));
	}

	public static String secondsIntToString(Integer sec) {
		// 3725 seconds becomes 1:02:05 (3725 / 3600 = 1, 125 / 60 = 2, 3725 % 60 = 5).
		return String.format("%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, (sec % 60));
	}

	public static Date roundupDate(Date date) {
		Calendar xCalSrc = Common.createCalendar();
		xCalSrc.setTime(date);
		Calendar xCalRes = Common.createCalendar();
		// Same calendar day as the input at 23:59:59.999, the last millisecond of that day.
		xCalRes.set(xCalSrc.get(Calendar.YEAR), xCalSrc.get(Calendar.MONTH), xCalSrc.get(Calendar.DATE), 23, 59, 59);
		xCalRes.set(Calendar.MILLISECOND, 999);
		return xCalRes.getTime();
	}

	private DateUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
