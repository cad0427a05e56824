/*
 * Robolectric tests drive InvoiceActivity through the alert settings, the scheduled background
 * check and the news screen, each starting from a session that ConnectTest.connected opens with
 * PIN 1234. Taps and waits go through Screen, which idles the main looper so background results
 * reach the UI. The alarm tests read the shadow AlarmManager and fire its pending operation. They
 * then start InvoiceCheckJob by hand and poll until it reports finished, because the test thread
 * must drive the queued job itself. The key store stub is installed before every test, ahead of
 * any activity being built.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.AndroidKeyStoreStub;

/** Alerts, daily check times, the background check and the news. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    @Before public void setUp() {
        AndroidKeyStoreStub.install();
    }

    @Test public void alertsAndCheckTimesAreSaved() throws Exception {
        InvoiceActivity activity = ConnectTest.connected("Testowe", "token2.txt").get();
        Screen.tap(activity, "Alerty");
        // Turning new-invoice alerts on must both save the opt-in and request POST_NOTIFICATIONS;
        // the assertion reads the first permission of the last request.
        Screen.tap(activity, "Nowe faktury KSeF: wyłączone");
        Screen.waitFor(activity, "Nowe faktury KSeF: włączone");
        assertTrue(InvoiceAlerts.optedIn(activity, InvoiceAlerts.Type.NEW));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Screen.type(activity, "Godzina (GG:MM)", "07:45");
        Screen.tap(activity, "Dodaj godzinę");
        // The added 07:45 is listed ahead of 09:00 and 15:00, so times are shown sorted, and an
        // alarm must then be pending.
        Screen.waitFor(activity, "07:45 · 09:00 · 15:00");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        assertNotNull(alarms.getNextScheduledAlarm());
        // Turning checks off must also cancel the alarm, so no next alarm remains.
        Screen.tap(activity, "Wyłącz sprawdzanie");
        Screen.waitFor(activity, "Sprawdzanie automatyczne wyłączone");
        assertNull(alarms.getNextScheduledAlarm());
    }

    /** Fires the pending alarm and runs the job it schedules to its end. */
    private static void alarmAndJob(InvoiceActivity activity) throws Exception {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Sending the PendingIntent plays the alarm; idling the main looper lets whatever it
        // triggers run and queue the job.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // Exactly one job must be queued; it is cancelled so that only the manual run below
        // performs the check.
        assertEquals(1, jobs.size());
        scheduler.cancelAll();
        InvoiceCheckJob job = Robolectric.buildService(InvoiceCheckJob.class).create().get();
        // The job gets null parameters and finishes asynchronously, so the loop polls up to 600 ×
        // 50 ms, about 30 seconds, idling the looper so main-thread callbacks land.
        job.onStartJob(null);
        for (int i = 0; i < 600 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test public void alarmRunsTheCheckWhichPostsNewAndDueOnce() throws Exception {
        ActivityController<InvoiceActivity> controller = ConnectTest.connected("Produkcyjne", "token2.txt");
        InvoiceActivity activity = controller.get();
        Screen.tap(activity, "Alerty");
        Screen.tap(activity, "Nowe faktury KSeF: wyłączone");
        // With both alert kinds on, one run should post a new-invoice notification and a due-date
        // notification, in that order.
        Screen.tap(activity, "Terminy płatności: wyłączone");
        // The nanoTime suffix keeps the invoice number unique across runs and tests.
        StandIn.dropPurchase("FV/DUE/" + System.nanoTime(), 3);
        alarmAndJob(activity);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        assertEquals("Otrzymałeś nowe faktury w KSeF", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zbliża się termin płatności", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
        // Clearing the notifications and checking again must post nothing, so each invoice alerts
        // only once.
        manager.cancelAll();
        alarmAndJob(activity);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Screen.tap(activity, "Start");
        // Delivers the due-date notification's saved content intent to the running activity; home
        // must then show the automatic check summary.
        controller.newIntent(shadowOf(posted.get(1).contentIntent).getSavedIntent());
        Screen.waitFor(activity, "Automatycznie · Nowe zakupy: 0 · Nowa sprzedaż: 0");
    }

    @Test public void newsShowsTheFeedAndTheUpdate() throws Exception {
        InvoiceActivity activity = ConnectTest.connected("Testowe", "token2.txt").get();
        Screen.tap(activity, "Ustawienia");
        Screen.tap(activity, "Aktualności");
        String news = Screen.waitFor(activity, "Dostępna nowa wersja 1.1");
        // The outage notice must appear before the calendar notice in the shown text.
        assertTrue(news, news.indexOf("Przerwa techniczna KSeF") < news.indexOf("Nowy kalendarz płatności"));
        // The update button must start an activity whose data is the APK address.
        Screen.tap(activity, "Pobierz aktualizację");
        assertEquals("https://calvodex.pl/ksef-reader/ksef-reader-1.1.apk",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
