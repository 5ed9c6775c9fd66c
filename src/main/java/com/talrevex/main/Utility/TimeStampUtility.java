/*
 * Formats and parses timestamps with four fixed patterns, chosen through SupportedDateFormat and
 * built fresh by GetDateFormat. Most formatters use the device's default time zone, and the Adjust
 * methods switch between UTC and that zone by formatting a Date in one zone and parsing the text
 * in another. Parse failures are printed and turned into null results, except in
 * AddMillisecondsToDate, which falls back to its input. No state is shared between calls, since
 * every method creates its own formatter.
 */
package com.talrevex.main.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeStampUtility {

    /**
     * Each constant selects one of the four pattern strings below; any other value falls through
     * to the DATE_NORMAL pattern in GetDateFormat.
     */
    public enum SupportedDateFormat
    {
        DATE_NORMAL,
        DATE_SUBSCRIBE,
        DATE_MILLISECONDS,
        DATE_SECONDS

    };

    /**
     * DATE_NORMAL separates the time fields with underscores and has no milliseconds, while the
     * SUBSCRIBE pattern puts a literal T between date and time.
     */
    private static String DATE_FORMAT_NOW = "yyyy-MM-dd_HH_mm_ss";
    private static String DATE_FORMAT_NOW_SUBSCRIBE = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static String DATE_FORMAT_NOW_MILLISECONDS = "yyyy-MM-dd HH:mm:ss.SSS";
    private static String DATE_FORMAT_NOW_SECONDS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns a new SimpleDateFormat on each call, because instances keep mutable state and can't
     * be shared between threads; a null Format throws when the switch reads it.
     */
    private static SimpleDateFormat GetDateFormat(SupportedDateFormat Format)
    {
        switch (Format)
        {
            case DATE_SUBSCRIBE:
                return(new SimpleDateFormat(DATE_FORMAT_NOW_SUBSCRIBE));
            case DATE_MILLISECONDS:
                return(new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS));
            case DATE_SECONDS:
                return (new SimpleDateFormat(DATE_FORMAT_NOW_SECONDS));
            case DATE_NORMAL:
            default:
                return (new SimpleDateFormat(DATE_FORMAT_NOW));
        }
    }

    /**
     * Setting UTC before formatting gives the UTC wall-clock time, whereas GetDateNowAsString
     * prints the same instant in the default zone.
     */
    public static String GetUTCNowAsString(SupportedDateFormat Format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = GetDateFormat(Format);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(cal.getTime());
    }



    public static String GetDateNowAsString(SupportedDateFormat Format) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = GetDateFormat(Format);
        return sdf.format(cal.getTime());
    }

    public static Date GetDateNow()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = GetDateFormat(SupportedDateFormat.DATE_MILLISECONDS);
        String Now = sdf.format(cal.getTime());

        // Formatting and parsing back with the millisecond pattern keeps every field, so the
        // result is the current instant, or null if parsing fails.
        return FormatAndGetDateFormatted(Now);
    }

    public static Date GetDateNowDate()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = GetDateFormat(SupportedDateFormat.DATE_MILLISECONDS);
        String Now = sdf.format(cal.getTime());

        return (FormatAndGetDateFormatted(Now));
    }

    /**
     * Gives the same text as GetDateNowAsString(DATE_SUBSCRIBE), in the default zone.
     */
    public static String GetDateNowFormattedForSubscribeSocket()
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW_SUBSCRIBE);

        return sdf.format(cal.getTime());
    }

    public static String GetDateFormatted(Date Time)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        return simpleDateFormat.format(Time);
    }

    public static String GetDateFormatted(Date Time,SupportedDateFormat Format)
    {
        SimpleDateFormat simpleDateFormat = GetDateFormat(Format);
        return simpleDateFormat.format(Time);
    }

    /**
     * Returns null when the text does not match the pattern; SimpleDateFormat parses from the
     * start and may stop before the end of the string.
     */
    public static Date GetDateFormatted(String DateString,SupportedDateFormat Format)
    {
        SimpleDateFormat simpleDateFormat = GetDateFormat(Format);
        Date DateNow = null;

        try {
            DateNow = simpleDateFormat.parse(DateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateNow;

    }

    public static String GetDateFormattedToSecondPrecison(Date Time)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_NOW_SECONDS);
        return simpleDateFormat.format(Time);
    }

    /**
     * Reads the text as local time in the millisecond pattern, returning null on a parse error.
     */
    public static Date FormatAndGetDateFormatted(String DateStringFormatted)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        Date DateNow = null;

        try {
            DateNow = simpleDateFormat.parse(DateStringFormatted);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateNow;

    }

    //gets time - WITH MILLISECOND PRECISION
    public static Date AdjustUTCToLocal(String UTCTime)
    {
        // The UTC text becomes an instant, which is then formatted and parsed again in the default
        // zone; that round trip lands on the same instant, so the result matches the UTC reading
        // of the input.
        Date DateDateTime = null;
        String DateLocalTime = null;

        SimpleDateFormat SDFUTCTime = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        SDFUTCTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            DateDateTime = SDFUTCTime.parse(UTCTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat SDFLocalTime = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        SDFLocalTime.setTimeZone(TimeZone.getDefault());
        // If the UTC parse failed, DateDateTime is still null when it reaches format, which
        // throws.
        DateLocalTime = SDFLocalTime.format(DateDateTime);

        Date DateDateTimeAdjusted = null;

        try {
            DateDateTimeAdjusted = SDFLocalTime.parse(DateLocalTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateDateTimeAdjusted;
    }

    //WITH SECOND PRECISION
    public static Date AdjustUTCToLocalClipOnSecond(String UTCTime)
    {
        // Same steps as AdjustUTCToLocal, with the seconds pattern, so input holding milliseconds
        // fails that pattern's match or is cut at the seconds field.
        Date DateDateTime = null;
        String DateLocalTime = null;

        SimpleDateFormat SDFUTCTime = new SimpleDateFormat(DATE_FORMAT_NOW_SECONDS);
        SDFUTCTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            DateDateTime = SDFUTCTime.parse(UTCTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat SDFLocalTime = new SimpleDateFormat(DATE_FORMAT_NOW_SECONDS);
        SDFLocalTime.setTimeZone(TimeZone.getDefault());
        DateLocalTime = SDFLocalTime.format(DateDateTime);

        Date DateDateTimeAdjusted = null;

        try {
            DateDateTimeAdjusted = SDFLocalTime.parse(DateLocalTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateDateTimeAdjusted;
    }


    public static Date AdjustLocalToUTC(String LocalTime)
    {
        Date DateDateTime = null;
        String DateUTCTime = null;

        SimpleDateFormat SDFLocalTime = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        SDFLocalTime.setTimeZone(TimeZone.getDefault());
        try {
            DateDateTime = SDFLocalTime.parse(LocalTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat SDFUTCTime = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        SDFUTCTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateUTCTime = SDFUTCTime.format(DateDateTime);

        Date DateDateTimeAdjusted = null;

        // The UTC text is read back with the local-zone formatter, so the returned instant moves
        // by the local offset; at UTC+2, local 12:00:00.000 formats as 10:00:00.000 and is then
        // read as local 10:00.
        try {
            DateDateTimeAdjusted = SDFLocalTime.parse(DateUTCTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateDateTimeAdjusted;
    }

    public static Date AdjustLocalToUTCClipToSeconds(String LocalTime)
    {
        Date DateDateTime = null;
        String DateUTCTime = null;

        SimpleDateFormat SDFLocalTime = new SimpleDateFormat(DATE_FORMAT_NOW_SECONDS);
        SDFLocalTime.setTimeZone(TimeZone.getDefault());
        try {
            DateDateTime = SDFLocalTime.parse(LocalTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat SDFUTCTime = new SimpleDateFormat(DATE_FORMAT_NOW_SECONDS);
        SDFUTCTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateUTCTime = SDFUTCTime.format(DateDateTime);

        Date DateDateTimeAdjusted = null;

        try {
            // As in the millisecond version, the UTC wall-clock text is parsed as local time,
            // shifting the result by the zone offset.
            DateDateTimeAdjusted = SDFLocalTime.parse(DateUTCTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateDateTimeAdjusted;
    }


    public static Date AdjustLocalToUTC(Date LocalTime)
    {
        Date DateDateTime = null;
        String DateUTCTime = null;


        SimpleDateFormat SDFLocalTime = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        SDFLocalTime.setTimeZone(TimeZone.getDefault());
        try {
            // The Date is first turned into default-zone millisecond text by GetDateFormatted,
            // then handled like the String overload.
            DateDateTime = SDFLocalTime.parse(GetDateFormatted(LocalTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat SDFUTCTime = new SimpleDateFormat(DATE_FORMAT_NOW_MILLISECONDS);
        SDFUTCTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        DateUTCTime = SDFUTCTime.format(DateDateTime);

        Date DateDateTimeAdjusted = null;

        try {
            DateDateTimeAdjusted = SDFLocalTime.parse(DateUTCTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateDateTimeAdjusted;
    }

    /**
     * Adds Delta to the epoch time and passes the sum through the millisecond pattern; for
     * example, 12:00:00.000 plus 1500 gives 12:00:01.500, and a negative Delta moves backward.
     */
    public static Date AddMillisecondsToDate(Date StartDate,long Delta)
    {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(StartDate.getTime() + Delta);

        SimpleDateFormat CanonicalFormat = GetDateFormat(SupportedDateFormat.DATE_MILLISECONDS);

        // If the parse fails, StartDate is returned without the added milliseconds.
        Date ComputedDate = StartDate;
        try {
            ComputedDate = CanonicalFormat.parse(CanonicalFormat.format(cal.getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return ComputedDate;
    }

    //in milliseconds
    public static long GetTimeDifferent(Date Time1,Date Time2)
    {
        // Positive when Time1 is later; 12:00:01.000 minus 12:00:00.250 gives 750.
        return (Time1.getTime() - Time2.getTime());
    }

    //Is Time1 before time2
    public static boolean isTimeBefore(Date Time1,Date Time2)
    {
        // Equal times give false.
        return (Time1.getTime() < Time2.getTime());
    }

    /**
     * A TargetTime equal to either bound is excluded, and if Time1 is not before Time2 the result
     * is always false.
     */
    public static boolean isTimeinInterval(Date Time1,Date Time2,Date TargetTime)
    {
        //returns true if Target time is strictly after time1 and strictly before time2
        if (TargetTime.after(Time1) && TargetTime.before(Time2))
            return (true);

        return (false);
    }

}
