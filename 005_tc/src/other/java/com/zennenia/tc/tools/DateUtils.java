/*
 * Parses date and date-time strings in several fixed layouts into java.util.Date, formats dates
 * back to text, and does simple day arithmetic and time-of-day conversions. strToDate looks at the
 * trimmed input's length and where its separator sits to pick one of the strWith... parsers. Each
 * of those parsers returns null instead of throwing when its pattern does not match. The
 * utility-class annotation makes the SimpleDateFormat fields static, so all callers share them.
 * For that reason every parse and format on one of them runs inside a block synchronized on that
 * same instance, because SimpleDateFormat keeps mutable state while it works.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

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

import lombok.experimental.UtilityClass;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
@SuppressWarnings("CFG-2300")
@UtilityClass
public class DateUtils {
    //short europe format dd.MM.yy
    private final SimpleDateFormat dateFormatDotDDMMYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    /**
     * Each instance starts as the default-locale date-time format and gets its own pattern in the
     * static block. It keeps that locale's format symbols and the default time zone.
     */
    private final SimpleDateFormat dateFormatDashDDMMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat dateFormatDotYYYYMMDD = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat dateFormatDotDDMMYYYYHHMMSS = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat dateFormatDotDDMMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat date2FormatDashYYYYMMDD = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat date2FormatDashYYYYMMDDHHMMSS = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat dateFormatDotDMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat dateFormatSlashDDMMYYYY = (SimpleDateFormat) DateFormat.getDateTimeInstance();
    private final SimpleDateFormat dateFormatSlashYYYYMMDD = (SimpleDateFormat) DateFormat.getDateTimeInstance();

    static {
        // Lenient parsing is switched off so that out-of-range fields are rejected rather than
        // rolled over, e.g. "31.02.2023" fails instead of becoming 3 March. For the two-digit yy
        // pattern, SimpleDateFormat puts the year within 80 years before and 20 years after the
        // present.
        dateFormatDotDDMMYY.applyPattern("dd.MM.yy");
        dateFormatDotDDMMYY.setLenient(false);
        dateFormatDashDDMMYYYY.applyPattern("dd-MM-yyyy");
        dateFormatDashDDMMYYYY.setLenient(false);
        dateFormatDotYYYYMMDD.applyPattern("yyyy.MM.dd");
        dateFormatDotYYYYMMDD.setLenient(false);
        dateFormatDotDDMMYYYY.applyPattern("dd.MM.yyyy");
        dateFormatDotDDMMYYYY.setLenient(false);
        date2FormatDashYYYYMMDD.applyPattern("yyyy-MM-dd");
        date2FormatDashYYYYMMDD.setLenient(false);
        date2FormatDashYYYYMMDDHHMMSS.applyPattern("yyyy-MM-dd HH:mm:ss");
        date2FormatDashYYYYMMDDHHMMSS.setLenient(false);
        dateFormatDotDDMMYYYYHHMMSS.applyPattern("dd.MM.yyyy HH:mm:ss");
        dateFormatDotDMYYYY.applyPattern("d.M.yyyy");
        dateFormatDotDMYYYY.setLenient(false);
        dateFormatSlashDDMMYYYY.applyPattern("dd/MM/yyyy");
        dateFormatSlashDDMMYYYY.setLenient(false);
        dateFormatSlashYYYYMMDD.applyPattern("yyyy/MM/dd");
        dateFormatSlashYYYYMMDD.setLenient(false);
    }

    //tries the known formats in turn, picking each by length and separator position
    @Nullable
    @SuppressWarnings({"CyclomaticComplexity", "NPathComplexity", "MultipleStringLiterals", "MagicNumber"})
    public Date strToDate(@Nullable String pDate) {
        Date xResult = null;
        if (pDate == null) {
            return null;
        }
        pDate = pDate.trim();

        // The branches are tried in order, and each runs only while no earlier branch produced a
        // result. "31.12.2023 14:05:00" (length 19, '.' at index 2) takes this one, and
        // "2023-12-31 14:05:00" (length 19, '-' at index 4) takes the next. Inputs whose trimmed
        // length is not 8, 10 or 19, including the empty string, match no branch and yield null.
        if ((pDate.length() == 19) && (pDate.charAt(2) == '.')) {
            try {
                xResult = strWithDotYearLastToDateTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        if ((xResult == null) && (pDate.length() == 19) && (pDate.charAt(4) == '-')) {
            try {
                xResult = strWithDashYearFirstToDateTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
        if ((xResult == null) && (pDate.length() == 10) && (pDate.charAt(2) == '.')) {
            try {
                xResult = strWithDotYearLastToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
        // Length 8 is split by where the first dot falls. "1.2.2023" has it at index 1 and goes to
        // d.M.yyyy here, while "31.12.23" has it at index 2 and falls through to the dd.MM.yy
        // branch below. A one-digit day with a two-digit month, such as "1.12.2023", has length 9
        // and reaches no branch.
        if ((xResult == null) && (pDate.length() == 8) && (pDate.charAt(1) == '.')) {
            try {
                xResult = strWithDotDMYearLastToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        // Length-10 strings are told apart by separator character and index: '/' at 2 means
        // dd/MM/yyyy, '/' at 4 yyyy/MM/dd, '-' at 4 yyyy-MM-dd, '.' at 4 yyyy.MM.dd and '-' at 2
        // dd-MM-yyyy.
        if ((xResult == null) && (pDate.length() == 10) && (pDate.charAt(2) == '/')) {
            try {
                xResult = strWithSlashDDMMYearLastToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
        if ((xResult == null) && (pDate.length() == 10) && (pDate.charAt(4) == '/')) {
            try {
                xResult = strWithSlashYearMMDDLastToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        if ((xResult == null) && (pDate.length() == 10) && (pDate.charAt(4) == '-')) {
            try {
                xResult = strWithDashYearFirstToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
        if ((xResult == null) && (pDate.length() == 8) && (pDate.charAt(2) == '.')) {
            try {
                xResult = strWithDotShortYearLastToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
        if ((xResult == null) && (pDate.length() == 10) && (pDate.charAt(4) == '.')) {
            try {
                xResult = strWithDotYearFirstToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        if ((xResult == null) && (pDate.length() == 10) && (pDate.charAt(2) == '-')) {
            try {
                xResult = strWithDashYearLastToDateNoTime(pDate);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        return xResult;
    }

    @Nullable
    public Date strWithDotYearLastToDateTime(String pDate) {
        // Any parse failure is swallowed and turned into null so that strToDate can fall through
        // to its later branches.
        synchronized (dateFormatDotDDMMYYYYHHMMSS) {
            Date xResult = null;
            try {
                xResult = dateFormatDotDDMMYYYYHHMMSS.parse(pDate);
            } catch (Exception ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithDashYearFirstToDateTime(String pDate) {
        try {
            // Timestamp.valueOf accepts yyyy-[m]m-[d]d hh:mm:ss with optional fractional seconds
            // and throws IllegalArgumentException otherwise, which becomes null here. The
            // Timestamp it returns is itself a Date.
            return java.sql.Timestamp.valueOf(pDate);
        } catch (IllegalArgumentException xE) {
            return null;
        }
    }

    @Nullable
    public Date strWithDotYearLastToDateNoTime(String pDate) {
        synchronized (dateFormatDotDDMMYYYY) {
            Date xResult = null;
            try {
                xResult = dateFormatDotDDMMYYYY.parse(pDate);
            } catch (ParseException ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithDotDMYearLastToDateNoTime(String pDate) {
        synchronized (dateFormatDotDMYYYY) {
            Date xResult = null;
            try {
                xResult = dateFormatDotDMYYYY.parse(pDate);
            } catch (ParseException ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithSlashDDMMYearLastToDateNoTime(String pDate) {
        synchronized (dateFormatSlashDDMMYYYY) {
            Date xResult = null;
            try {
                xResult = dateFormatSlashDDMMYYYY.parse(pDate);
            } catch (ParseException ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithSlashYearMMDDLastToDateNoTime(String pDate) {
        synchronized (dateFormatSlashYYYYMMDD) {
            Date xResult = null;
            try {
                xResult = dateFormatSlashYYYYMMDD.parse(pDate);
            } catch (ParseException ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithDashYearFirstToDateNoTime(String pDate) {
        synchronized (date2FormatDashYYYYMMDD) {
            Date xResult = null;
            try {
                xResult = date2FormatDashYYYYMMDD.parse(pDate);
            } catch (Exception ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithDotShortYearLastToDateNoTime(String pDate) {
        synchronized (dateFormatDotDDMMYY) {
            Date xResult = null;
            try {
                xResult = dateFormatDotDDMMYY.parse(pDate);
            } catch (Exception ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithDotYearFirstToDateNoTime(String pDate) {
        synchronized (dateFormatDotYYYYMMDD) {
            Date xResult = null;
            try {
                xResult = dateFormatDotYYYYMMDD.parse(pDate);
            } catch (Exception ignored) {
            }
            return xResult;
        }
    }

    @Nullable
    public Date strWithDashYearLastToDateNoTime(String pDate) {
        synchronized (dateFormatDashDDMMYYYY) {
            Date xResult = null;
            try {
                xResult = dateFormatDashDDMMYYYY.parse(pDate);
            } catch (Exception ignored) {
            }
            return xResult;
        }
    }

    public double strToTimeAsDouble(String pTime) {
        LocalTime xTime;
        // Strings longer than six characters, such as "08:30:15", go through ISO parsing. Shorter
        // ones, such as "8:30", use H:mm so that a one-digit hour is accepted.
        if (pTime.length() > 6) {
            xTime = LocalTime.parse(pTime);
        } else {
            xTime = LocalTime.parse(pTime, DateTimeFormatter.ofPattern("H:mm"));
        }
        // Seconds since midnight are divided by the 86400 seconds of a day, so "12:00" gives 43200
        // / 86400 = 0.5 and "6:00" gives 0.25. Nanoseconds are dropped.
        return (double) (xTime.getHour() * 60 * 60 + xTime.getMinute() * 60 + xTime.getSecond()) / (24 * 60 * 60);
    }

    @Nullable
    public String dateToStrAsDateTimeWithDot(@Nullable Date pDate) {
        if (pDate == null) {
            return null;
        }
        synchronized (dateFormatDotDDMMYYYYHHMMSS) {
            return dateFormatDotDDMMYYYYHHMMSS.format(pDate);
        }
    }

    @Nullable
    public String dateToStrAsDateTimeWithDash(@Nullable Date pDate) {
        if (pDate == null) {
            return null;
        }
        synchronized (date2FormatDashYYYYMMDDHHMMSS) {
            return date2FormatDashYYYYMMDDHHMMSS.format(pDate);
        }
    }

    @Nullable
    public String dateToStrAsDateDDMMYYYYY(@Nullable Date pDate) {
        if (pDate == null) {
            return null;
        }
        synchronized (dateFormatDotDDMMYYYY) {
            return dateFormatDotDDMMYYYY.format(pDate);
        }
    }

    @Nullable
    public String localDateToStrAsDateDDMMYYYY(@Nullable LocalDate pDate) {
        if (pDate == null) {
            return null;
        }
        synchronized (dateFormatDotDDMMYYYY) {
            // The LocalDate becomes the instant of its midnight in the system default zone, which
            // the shared formatter, built with that default zone, prints as the same day.
            return dateFormatDotDDMMYYYY.format(Date.from(pDate.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
    }

    /**
     * Returns every day from pStart through pEnd inclusive, each keeping pStart's time of day. For
     * 1 Jan 10:00 to 3 Jan 09:00 it gives 1 Jan 10:00 and 2 Jan 10:00, because 3 Jan 10:00 is
     * after the end. If pStart is after pEnd the list is empty.
     */
    public List<Date> getDateInterval(Date pStart, Date pEnd) {
        List<Date> result = new ArrayList<>();
        Calendar start = Calendar.getInstance();
        start.setTime(pStart);
        while (!start.getTime().after(pEnd)) {
            result.add(start.getTime());
            start.add(Calendar.DATE, 1);
        }
        return result;
    }

    public Date truncDate(Date pDate) {
        Calendar guiCalendar = Common.createCalendar();
        guiCalendar.setTime(pDate);
        Calendar startOfDateCalendar = Common.createCalendar();
        // Calendar.set with six fields leaves the milliseconds of the newly created calendar
        // untouched, so the next line zeroes them. Without it the result would carry the
        // millisecond of the current time.
        startOfDateCalendar.set(guiCalendar.get(Calendar.YEAR), guiCalendar.get(Calendar.MONTH), guiCalendar.get(Calendar.DATE), 0, 0, 0);
        startOfDateCalendar.set(Calendar.MILLISECOND, 0);
        return startOfDateCalendar.getTime();
    }

    /**
     * pDays may be negative. Calendar carries over month and year ends, so 31 Jan plus 1 gives 1
     * Feb.
     */
    public Date addDaysToDate(Date pDate, int pDays) {
        Calendar xCal = Common.createCalendar();
        xCal.setTime(pDate);
        xCal.add(Calendar.DATE, pDays);
        return xCal.getTime();
    }

    /**
     * 125 gives "2:05". Hours are not wrapped at 24, so 1500 gives "25:00".
     */
    public String miuntesIntToString(Integer pMin) {
        return String.format("%d:%02d", pMin / 60, pMin % 60);
    }

    /**
     * 3725 gives "1:02:05": 3725 / 3600 = 1, (3725 % 3600) / 60 = 125 / 60 = 2, and 3725 % 60 = 5.
     */
    public String secondsIntToString(Integer pMin) {
        return String.format("%d:%02d:%02d", pMin / 3600, (pMin % 3600) / 60, pMin % 60);
    }

    /**
     * Moves to the last millisecond of the same day, 23:59:59.999, as the end-of-day counterpart
     * of truncDate. The millisecond is set separately because the six-field set leaves it alone.
     */
    public Date roundupDate(Date pDate) {
        Calendar xCalSrc = Common.createCalendar();
        xCalSrc.setTime(pDate);
        Calendar xCalRes = Common.createCalendar();
        xCalRes.set(xCalSrc.get(Calendar.YEAR), xCalSrc.get(Calendar.MONTH), xCalSrc.get(Calendar.DATE), 23, 59, 59);
        xCalRes.set(Calendar.MILLISECOND, 999);
        return xCalRes.getTime();
    }

}
