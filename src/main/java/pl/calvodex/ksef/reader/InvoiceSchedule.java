/*
 * Stores the daily check times in private preferences and keeps one one-shot alarm set for the
 * next of those times, only while TokenVault holds a token. When the alarm broadcast arrives, the
 * receiver enqueues a persisted, network-requiring InvoiceCheckJob unless one is already pending,
 * then re-arms the alarm for the next time. The alarm's PendingIntent and the job both use JOB_ID,
 * so cancel clears both together.
 */
package pl.calvodex.ksef.reader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.List;

/** Schedules the daily invoice checks with an alarm that starts a network job. */
public final class InvoiceSchedule extends BroadcastReceiver {

    private static final String TIMES = "daily_times";

    private static final String CHECK = "pl.calvodex.ksef.reader.CHECK_INVOICES";

    private static final int JOB_ID = 24;

    static List<LocalTime> times(Context context) {

        return DailyCheckTimes.read(preferences(context).getString(TIMES, null));
    }

    static boolean save(Context context, List<LocalTime> values) {

        String encoded = DailyCheckTimes.encode(values);

        // Lists are compared by their encoded form, so one that encodes the same as the stored
        // list skips the write.
        boolean unchanged = encoded.equals(DailyCheckTimes.encode(times(context)));

        // A failed commit returns false before any alarm is touched.
        if (!unchanged && !preferences(context).edit().putString(TIMES, encoded).commit()) return false;

        // An emptied list cancels the pending alarm and job; another changed list replaces the
        // alarm and keeps a job still waiting for the network; an unchanged list keeps both.
        if (!unchanged && values.isEmpty()) cancel(context);

        // For an unchanged list with an alarm already set, this call changes nothing.
        schedule(context, !unchanged);

        return true;
    }

    private static SharedPreferences preferences(Context context) {

        return context.getSharedPreferences("invoice_schedule", Context.MODE_PRIVATE);
    }

    static void schedule(Context context) {

        schedule(context, false);
    }

    private static void schedule(Context context, boolean reschedule) {

        ZonedDateTime due = DailyCheckTimes.next(ZonedDateTime.now(), times(context));

        // With no upcoming time or no stored token, nothing is set, but an existing alarm is not
        // cancelled here.
        if (due == null || !new TokenVault(context).exists()) return;

        // FLAG_NO_CREATE returns the matching PendingIntent if one is live, or null, and never
        // creates one.
        PendingIntent existing = alarm(context, PendingIntent.FLAG_NO_CREATE);

        if (existing != null && !reschedule) return;

        if (existing != null) existing.cancel();

        // Fires as a wake-up alarm even in idle mode, with the system allowed to defer it
        // somewhat.
        context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, due.toInstant().toEpochMilli(), alarm(context, 0));
    }

    static void cancel(Context context) {

        PendingIntent existing = alarm(context, PendingIntent.FLAG_NO_CREATE);

        if (existing != null) {

            context.getSystemService(AlarmManager.class).cancel(existing);

            existing.cancel();
        }

        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    private static PendingIntent alarm(Context context, int extraFlag) {

        // The request code, component and action identify the alarm, so the lookups in schedule
        // and cancel find the same one. FLAG_ONE_SHOT makes it usable once.
        return PendingIntent.getBroadcast(context, JOB_ID,
                new Intent(context, InvoiceSchedule.class).setAction(CHECK),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | extraFlag);
    }

    @Override public void onReceive(Context context, Intent event) {

        // Without a token or any times, no job is enqueued and the alarm is not re-armed.
        if (!new TokenVault(context).exists() || times(context).isEmpty()) return;

        if (CHECK.equals(event.getAction())) {

            JobScheduler scheduler = context.getSystemService(JobScheduler.class);

            if (scheduler.getPendingJob(JOB_ID) == null) {

                // Keep a job that is already pending.
                scheduler.schedule(new JobInfo.Builder(JOB_ID,
                        new ComponentName(context, InvoiceCheckJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setBackoffCriteria(30 * 60_000, JobInfo.BACKOFF_POLICY_LINEAR)
                        .build());
            }
        }

        // Replace the alarm with the next occurrence.
        schedule(context, true);
    }
}
