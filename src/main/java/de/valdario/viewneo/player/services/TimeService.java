package de.valdario.viewneo.player.services;

import de.valdario.viewneo.player.utilities.Logger;

import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Time Service
 * <p>
 * Delivers time utils.
 */
public class TimeService {
    public static final int DAY_SUNDAY = 1;
    public static final int DAY_MONDAY = 2;
    public static final int DAY_TUESDAY = 4;
    public static final int DAY_WEDNESDAY = 8;
    public static final int DAY_THURSDAY = 16;
    public static final int DAY_FRIDAY = 32;
    public static final int DAY_SATURDAY = 64;

    public static final String DATE_TIME_FORMAT = "yyyyMMdd.HHmmss";
    private static final String KEY_TIME_DIFFERENCE = "KEY_TIME_DIFFERENCE";

    private static final String TAG = TimeService.class.getSimpleName();

    private TimeService() {
        // Nothing to do here
    }

    /**
     * Get Date with server time offset
     *
     * @return current date and time
     */
    public static LocalDateTime getCurrentDateTime() {
        // Get Device Time Difference
        long timeDifference = LocalStorageService.getInstance().get(KEY_TIME_DIFFERENCE, 0L);

        // System DateTime
        LocalDateTime deviceDateTime = LocalDateTime.now();
        long deviceDateTimeMillis = deviceDateTime.toDateTime().getMillis();

        // Create real DateTime with TimeDifference (calculated in saveServerTime method)
        LocalDateTime realDateTime = new LocalDateTime(deviceDateTimeMillis + timeDifference);

        return realDateTime;
    }

    /**
     * Tells if current day ist between given dates
     *
     * @param fromDate start date
     * @param toDate   end date
     * @return is given date between range
     */
    static boolean isCurrentDateInRange(LocalDate fromDate, LocalDate toDate) {
        // Get current local date
        LocalDate currentDate = TimeService.getCurrentDateTime().toLocalDate();

        if (fromDate != null && toDate != null && fromDate.isAfter(toDate)) {
            return false;
        } else {
            if (fromDate != null && fromDate.isAfter(currentDate)) {
                return false;
            }

            if (toDate != null && toDate.isBefore(currentDate)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Get Current Week Day
     *
     * @return current week day as bit flag (see DAY_* constants)
     */
    static int getCurrentWeekday() {
        LocalDateTime currentDate = getCurrentDateTime();
        int dayOfWeek = currentDate.getDayOfWeek();

        if (dayOfWeek == 7) {
            dayOfWeek = 0;
        }

        return (1 << dayOfWeek) & 0xff;
    }

    /**
     * Tells if current time is in given range
     *
     * @param fromTime start time
     * @param toTime   end time
     * @return is given time in range
     */
    static boolean isCurrentTimeInRange(LocalTime fromTime, LocalTime toTime) {
        LocalTime currentTime = TimeService.getCurrentDateTime().toLocalTime();

        if (fromTime != null && toTime != null && fromTime.isAfter(toTime)) {
            if (fromTime.isAfter(currentTime) && toTime.isBefore(currentTime)) {
                return false;
            }
        } else {
            if (fromTime != null && fromTime.isAfter(currentTime)) {
                return false;
            }

            if (toTime != null && toTime.isBefore(currentTime)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isDateTimeValid(LocalDateTime localDateTime) {
        return localDateTime == null || localDateTime.getYear() > 2011;
    }

    public static void saveServerTime(LocalDateTime serverTime) {
        if (serverTime != null) {
            LocalDateTime deviceTime = LocalDateTime.now();
            long timeDifference = serverTime.toDateTime().getMillis() - deviceTime.toDateTime().getMillis(); // Calculate difference between device and server time

            // Save difference
            LocalStorageService.getInstance().put(KEY_TIME_DIFFERENCE, timeDifference);
        }
    }

    private static String getDateTimeFormatted(LocalDateTime localDateTime, String format) {
        String formattedDateTime = "";

        if (localDateTime != null) {
            formattedDateTime = localDateTime.toString(format);
        }

        return formattedDateTime;
    }

    public static String getCurrentSystemDateTimeFormatted(String format) {
        LocalDateTime currentDateTime = LocalDateTime.now();

        return getDateTimeFormatted(currentDateTime, format);
    }

    public static String getCurrentServerDateTimeFormatted(String format) {
        LocalDateTime currentDateTime = getCurrentDateTime();

        return getDateTimeFormatted(currentDateTime, format);
    }

    /**
     * Tells if more time than the given seconds (plus one hour) elapsed since lastTime.
     *
     * @param lastTime   last time e.g. last server request
     * @param maxTimeout maximum timeout in seconds
     */
    public static boolean isTimeElapsed(LocalDateTime lastTime, int maxTimeout) {
        boolean isTimeElapsed = true;

        LocalDateTime currentTime = getCurrentDateTime();

        // Add one hour
        maxTimeout += 3600;

        if (lastTime != null) {
            Period period = new Period(lastTime, currentTime, PeriodType.dayTime());
            int periodSeconds = 0;

            periodSeconds += period.getSeconds();
            periodSeconds += period.getMinutes() * 60;
            periodSeconds += period.getHours() * 60 * 60;
            periodSeconds += period.getDays() * 60 * 60 * 24;

            Logger.d(TAG, "Period: " + periodSeconds + " > " + maxTimeout + " --> " + (periodSeconds > maxTimeout));

            if (periodSeconds > maxTimeout) {
                isTimeElapsed = true;
            } else {
                isTimeElapsed = false;
            }
        } else {
            isTimeElapsed = false;
        }

        return isTimeElapsed;
    }

    public static LocalDateTime getLocalDateTime(String dateTimeString, String dateTimeFormat) {
        LocalDateTime localDateTime = null;

        if (dateTimeString != null && !dateTimeString.isEmpty() && dateTimeFormat != null && !dateTimeFormat.isEmpty()) {
            DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(dateTimeFormat).toFormatter();

            localDateTime = LocalDateTime.parse(dateTimeString, formatter);
        }

        return localDateTime;
    }

    public static long getTimeMillis(LocalDateTime localDateTime) {
        long millis = 0;

        if (localDateTime != null) {
            millis = new Duration(
                    new LocalDateTime(1970, 1, 1, 0, 0).toDateTime(),
                    localDateTime.toDateTime()).getMillis();
        }

        return millis;
    }
}
