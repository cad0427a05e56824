/*
 * Checks for new KSeF invoices on a background thread and records the result with TokenVault. A
 * JobService run and an in-session call both go through checkCore under one static lock. checkCore
 * asks KsefApi for purchase and sale changes, then stores a status message and counts. It then
 * alerts on new invoices and, if enabled, on invoices due today. An interrupt from onStopJob is
 * checked at several points, so a stopped run writes nothing.
 */
package pl.calvodex.ksef.reader;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;

public final class InvoiceCheckJob extends JobService {
    /**
     * Static, so checks from different service instances and from checkInSession never overlap.
     */
    private static final Object CHECK_LOCK = new Object();
    /**
     * Set and cleared on the main thread; the posted callback compares against it to know whether
     * this run is still the live one.
     */
    private Thread current;

    @Override public boolean onStartJob(JobParameters parameters) {
        current = new Thread(() -> {
            Thread thread = Thread.currentThread();
            // Starts true so an IOException leaves it set and the job is rescheduled;
            // KsefApi.Error supplies its own flag, and any other exception turns it off.
            boolean retry = true;
            try {
                check(this, true);
                retry = false;
            } catch (KsefApi.Error e) {
                retry = e.retry;
            } catch (IOException ignored) {
            } catch (Exception ignored) {
                retry = false;
            }
            boolean shouldRetry = retry;
            new Handler(Looper.getMainLooper()).post(() -> {
                // If onStopJob already cleared or replaced current, the system considers this job
                // stopped, so jobFinished is skipped.
                if (current != thread) return;
                current = null;
                jobFinished(parameters, shouldRetry);
            });
        }, "ksef-invoice-check");
        current.start();
        // Returning true keeps the job open until jobFinished is posted.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (current != null) current.interrupt();
        current = null;
        // A reschedule is requested only while TokenVault.exists reports true.
        return new TokenVault(this).exists();
    }

    static void check(Context context, boolean automatic) throws Exception {
        synchronized (CHECK_LOCK) {
            // synchronized does not react to interrupts, but the flag stays set, so a run stopped
            // while waiting exits here.
            stopped();
            TokenVault vault = new TokenVault(context);
            JSONObject record = vault.read();
            // Automatic checks run only for a PRODUCTION record; anything else returns without
            // recording a status.
            if (record == null ||
                    !KsefApi.Environment.PRODUCTION.name().equals(record.optString("environment"))) return;
            try {
                KsefApi api = new KsefApi(context, KsefApi.Environment.PRODUCTION);
                KsefApi.Session session = TokenVault.authenticate(api, record);
                checkCore(context, automatic, vault, record, api, session);
            } catch (Exception error) {
                recordFailure(vault, record, error);
                throw error;
            }
        }
    }

    static TokenVault.Unseen checkInSession(Context context, KsefApi api, KsefApi.Session session,
            String scope) throws Exception {
        synchronized (CHECK_LOCK) {
            stopped();
            TokenVault vault = new TokenVault(context);
            JSONObject record = vault.read();
            // A different scope means the stored connection no longer matches the open session.
            if (record == null || !scope.equals(TokenVault.scope(record))) {
                throw new KsefApi.Error("Połącz się z KSeF ponownie.");
            }
            // Only the in-memory record changes, so the copy passed on to checkCore and
            // updateCheck has no token field.
            record.remove("token");
            try {
                checkCore(context, false, vault, record, api, session);
                return vault.unseen(scope);
            } catch (Exception error) {
                recordFailure(vault, record, error);
                throw error;
            }
        }
    }

    private static void checkCore(Context context, boolean automatic, TokenVault vault,
            JSONObject loaded, KsefApi api, KsefApi.Session session) throws Exception {
        // Both sides read their state from a copy, so loaded stays exactly as read for the id and
        // scope used in checkDue.
        JSONObject checked = new JSONObject(loaded.toString());
        KsefApi.Changes purchases = api.checkChanges(session, KsefApi.Side.PURCHASES,
                checked.getJSONObject(KsefApi.Side.PURCHASES.name()));
        KsefApi.Changes sales = api.checkChanges(session, KsefApi.Side.SALES,
                checked.getJSONObject(KsefApi.Side.SALES.name()));
        // Both network calls are done; stop here so an interrupted run stores nothing.
        stopped();
        String message = new StringBuilder(automatic ? "Automatycznie" : "Ręcznie")
                .append(" · Nowe zakupy: ").append(purchases.count)
                .append(" · Nowa sprzedaż: ").append(sales.count)
                .toString();
        if (purchases.waitingForData || sales.waitingForData) {
            message += "\nKSeF przygotowuje nowsze dane. Sprawdzimy je ponownie przy następnej próbie.";
        }
        // When updateCheck returns false, no alert is sent and checkDue is not run.
        if (!vault.updateCheck(checked, message, Instant.now(), purchases.count, sales.count)) {
            return;
        }
        // For example, 2 purchases and 0 sales give a sum of 2, so an alert is sent; manual runs
        // never send one.
        if (automatic && purchases.count + sales.count > 0) {
            InvoiceAlerts.notify(context, InvoiceAlerts.Type.NEW);
        }
        checkDue(context, loaded, api, session, automatic);
    }

    private static void stopped() throws InterruptedException {
        // isInterrupted leaves the flag set, so recordFailure still sees it afterwards.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    private static void recordFailure(TokenVault vault, JSONObject record,
            Exception error) throws Exception {
        // A stopped run leaves the previous stored status unchanged.
        if (Thread.currentThread().isInterrupted() || error instanceof InterruptedException) return;
        vault.updateCheck(record,
                error instanceof KsefApi.Error
                        ? error.getMessage() : "Nie udało się sprawdzić faktur.",
                Instant.now());
    }

    private static void checkDue(Context context, JSONObject loaded, KsefApi api,
            KsefApi.Session session, boolean automatic) {
        // Runs only when the user opted in to due alerts and the system allows notifications.
        if (!InvoiceAlerts.optedIn(context, InvoiceAlerts.Type.DUE)
                || !InvoiceAlerts.systemEnabled(context)) {
            return;
        }
        try {
            String scope = TokenVault.scope(loaded);
            InvoiceLedger ledger = new InvoiceLedger(context);
            if (automatic) {
                try {
                    InvoiceCache cache = new InvoiceCache(context);
                    KsefApi.Page page = api.invoices(session, KsefApi.Side.PURCHASES);
                    cache.save(scope, KsefApi.Side.PURCHASES, page, Instant.now());
                    InvoiceDownloads.fill(context, scope, true, api, session,
                            page.invoices, 12, null);
                } catch (Exception refreshError) {
                    // Other refresh failures fall through, and the ledger check uses the data
                    // already stored.
                    if (refreshError instanceof InterruptedException) return;
                }
            }
            JSONObject current = new TokenVault(context).read();
            if (Thread.currentThread().isInterrupted() || current == null
                    || !loaded.getString("id").equals(current.getString("id"))) return;
            LocalDate today = LocalDate.now();
            List<String> due = ledger.due(scope, today);
            // Marks invoices as notified only when the alert was shown, so a failed alert is tried
            // again on a later run.
            if (!due.isEmpty() && InvoiceAlerts.notify(context, InvoiceAlerts.Type.DUE)) {
                ledger.markNotified(scope, due, today);
            }
        } catch (Exception ignored) {
        }
    }
}
