/*
 * Stores, per API environment, the epoch-millisecond time until which requests are blocked after a
 * rate-limit response, in private SharedPreferences keyed by the environment name. check() is
 * called before a request and throws while that time lies in the future; record() folds a new
 * Retry-After value into the stored deadline and returns the error for the caller to throw.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class KsefRateLimit {
    private static final long DEFAULT_DELAY = 60_000;
    /**
     * Shared by all instances so the read, max and write in record() cannot interleave and lose a
     * later deadline.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;
    private final String key;

    KsefRateLimit(Context context, KsefApi.Environment environment) {
        preferences = context.getSharedPreferences("ksef_rate_limit", Context.MODE_PRIVATE);
        key = environment.name();
    }

    void check() throws KsefApi.Error {
        long until = preferences.getLong(key, 0);
        if (until > System.currentTimeMillis()) throw blocked(until);
    }

    KsefApi.Error record(String retryAfter) {
        synchronized (LOCK) {
            long saved = preferences.getLong(key, 0);
            long requested = retryAt(retryAfter, System.currentTimeMillis());
            // Keeps whichever deadline is later, so a short Retry-After never shortens an existing
            // block.
            long until = Math.max(saved, requested);
            // Writes synchronously, so the deadline is stored before the error is returned.
            preferences.edit().putLong(key, until).commit();
            return blocked(until);
        }
    }

    /**
     * Tries delta seconds first: "30" with now 1000 gives 31000. Zero or negative seconds fall
     * straight to the default; a non-number, including an overflowing one, is retried as an RFC
     * 1123 date, used only if it is still in the future. Otherwise the result is now plus 60
     * seconds.
     */
    static long retryAt(String retryAfter, long now) {
        if (retryAfter != null) {
            String value = retryAfter.trim();
            try {
                long seconds = Long.parseLong(value);
                if (seconds > 0) return Math.addExact(now, Math.multiplyExact(seconds, 1_000));
            } catch (RuntimeException ignored) {
                try {
                    long retryAt = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli();
                    if (retryAt > now) return retryAt;
                } catch (RuntimeException ignoredDate) { }
            }
        }
        return now + DEFAULT_DELAY;
    }

    private static KsefApi.Error blocked(long until) {
        // Formats the deadline in the device's time zone as day.month and time, without the year.
        String retry = Instant.ofEpochMilli(until)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM, HH:mm:ss"));
        return new KsefApi.Error("KSeF ograniczył liczbę zapytań. Następna próba po " + retry + ".", true, 429);
    }
}
