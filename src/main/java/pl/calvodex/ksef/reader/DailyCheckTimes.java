/*
 * Converts the daily check schedule between stored comma-separated text and a sorted list of
 * whole-minute times, renders it for display and finds the next run. read falls back to the
 * default on any malformed part, encode and summary both go through format so output is sorted and
 * free of repeats, and next picks the earliest upcoming moment from the list.
 */
package pl.calvodex.ksef.reader;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * User-selected daily background check times, encoded as "HH:MM" strings.
 */
final class DailyCheckTimes {
    static final List<LocalTime> DEFAULT = Collections.unmodifiableList(Arrays.asList(
            LocalTime.of(9, 0), LocalTime.of(15, 0)));

    private DailyCheckTimes() {
    }

    /**
     * Reads the user's stored choice: unset falls back to the default schedule,
     * with no active time the user explicitly chose to switch checking off.
     */
    static List<LocalTime> read(String stored) {
        if (stored == null) {
            return DEFAULT;
        }
        if (stored.isEmpty()) {
            return Collections.emptyList();
        }
        TreeSet<LocalTime> times = new TreeSet<>();
        try {
            // The -1 limit keeps trailing empty parts, so "09:00," yields an empty part that fails
            // parsing and returns the default instead of being silently dropped.
            for (String part : stored.split(",", -1)) {
                LocalTime time = LocalTime.parse(part);
                // The parser accepts times with seconds, such as 09:00:30, but they are rejected
                // here because format writes minutes only.
                if (time.getSecond() != 0 || time.getNano() != 0) {
                    return DEFAULT;
                }
                times.add(time);
            }
        } catch (DateTimeParseException ignored) {
            return DEFAULT;
        }
        // The TreeSet sorts and drops duplicates, so "15:00,09:00,09:00" reads as [09:00, 15:00].
        return new ArrayList<>(times);
    }

    static String encode(List<LocalTime> times) {
        return format(times, ",");
    }

    static String summary(List<LocalTime> times) {
        return times.isEmpty() ? "Sprawdzanie automatyczne wyłączone" : format(times, " · ");
    }

    private static String format(List<LocalTime> times, String separator) {
        List<String> parts = new ArrayList<>();
        // LocalTime.toString of a whole-minute time prints HH:MM, which read parses back to the
        // same list.
        for (LocalTime time : new TreeSet<>(times)) {
            parts.add(time.toString());
        }
        return String.join(separator, parts);
    }

    /** The nearest future occurrence among the chosen daily times. */
    static ZonedDateTime next(ZonedDateTime now, List<LocalTime> times) {
        LocalDate date = now.toLocalDate();
        ZonedDateTime soonest = null;
        for (LocalTime time : times) {
            ZonedDateTime run = date.atTime(time).atZone(now.getZone());
            // A time equal to now counts as passed and moves to tomorrow: with now at 16:00 and
            // times 09:00 and 15:00, both move to the next day and 09:00 tomorrow wins; an empty
            // list returns null.
            if (!run.isAfter(now)) {
                run = date.plusDays(1).atTime(time).atZone(now.getZone());
            }
            if (soonest == null || run.isBefore(soonest)) {
                soonest = run;
            }
        }
        return soonest;
    }
}
