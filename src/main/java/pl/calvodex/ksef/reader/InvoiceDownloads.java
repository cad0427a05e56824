/*
 * Fetches invoice XML from the API under two limits, a KsefRateLimit check and a per-environment
 * download quota stored in SharedPreferences. Each document is cached, parsed into a summary and
 * recorded in the InvoiceLedger. The environment string must contain '-', because the text before
 * it names the KsefApi.Environment.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xml.sax.SAXException;

final class InvoiceDownloads {
    private static final long MINUTE = 60_000;
    private static final long HOUR = 3_600_000;
    private static final Object RATE_LOCK = new Object();

    /**
     * Downloads one document on demand. The quota refusal is thrown as an error instead of
     * returned.
     */
    static String document(Context context, String environment, KsefApi api, KsefApi.Session session, String number) throws Exception {
        new KsefRateLimit(context, KsefApi.Environment.valueOf(environment.substring(0, environment.indexOf('-')))).check();
        if (!claim(context, environment))
            throw new KsefApi.Error("Limit odczytu dokumentów. Spróbuj ponownie za kilka minut.", true);
        String xml = api.invoiceXml(session, number);
        new InvoiceCache(context).saveDocument(environment, number, xml);
        return xml;
    }

    /**
     * Returns true when it stopped early because loadLimit downloads were used or the quota
     * refused. Cached documents cost no download, and entries already holding a current summary
     * are skipped.
     */
    static boolean fill(Context context, String environment, boolean purchase, KsefApi api, KsefApi.Session session,
                        List<JSONObject> invoices, int loadLimit, Runnable onUpdate) throws Exception {
        InvoiceLedger ledger = new InvoiceLedger(context);
        JSONObject summaries = ledger.snapshot(environment);
        InvoiceCache cache = new InvoiceCache(context);
        boolean budgetReached = false;
        int downloads = 0;
        for (JSONObject invoice : invoices) {
            // Checked for every invoice so a cancelled worker stops between downloads.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            String number = invoice.optString("ksefNumber");
            if (!KsefApi.validInvoiceNumber(number) || hasCurrentSummary(summaries.optJSONObject(number), purchase)) continue;
            String xml = cache.readDocument(environment, number);
            if (xml == null) {
                if (downloads == loadLimit) {
                    budgetReached = true;
                    break;
                }
                // Waits 150 ms between network downloads, but not before the first.
                if (downloads > 0) Thread.sleep(150);
                new KsefRateLimit(context, KsefApi.Environment.valueOf(environment.substring(0, environment.indexOf('-')))).check();
                if (!claim(context, environment)) {
                    budgetReached = true;
                    break;
                }
                xml = api.invoiceXml(session, number);
                cache.saveDocument(environment, number, xml);
                downloads++;
            }
            JSONObject summary;
            try {
                summary = InvoiceDocument.parse(xml).summary();
            } catch (SAXException ignored) {
                // An unparsable document gets a placeholder summary. hasCurrentSummary accepts
                // this placeholder for both sales and purchases, so that document is not parsed
                // again.
                summary = new JSONObject().put("description", "Brak czytelnego opisu").put("paymentMethod", "");
            }
            ledger.record(environment, number, purchase, summary);
            if (onUpdate != null) onUpdate.run();
        }
        return budgetReached;
    }

    /**
     * A purchase entry needs the purchase flag and a payment key written by summary(); a summary
     * with no positive gross also counts as current. A sale needs only "paymentMethod".
     */
    static boolean hasCurrentSummary(JSONObject entry, boolean purchase) {
        if (entry == null || purchase && !entry.optBoolean("purchase")) return false;
        JSONObject summary = entry.optJSONObject("document");
        if (summary == null) return false;
        if (!purchase) return summary.has("paymentMethod");
        if (summary.has("declaresPaymentDue") || summary.optBoolean("paid")
                || InvoiceDocument.decimal(summary.optString("balance")) != null) return true;
        BigDecimal receivable = InvoiceDocument.decimal(summary.optString("gross"));
        return receivable == null || receivable.signum() <= 0;
    }

    /**
     * Keeps the stamps from the last hour and refuses when there are 13 in the last minute, 55 in
     * the hour, or the newest is under 140 ms old. Future stamps are dropped, and a failed commit
     * also counts as a refusal.
     */
    private static boolean claim(Context context, String environment) {
        // The lock makes the read-modify-write of the stored list one step for all threads of the
        // process.
        synchronized (RATE_LOCK) {
            SharedPreferences prefs = context.getSharedPreferences("invoice_download_quota", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            List<String> recent = new ArrayList<>();
            int lastMinute = 0;
            long newest = 0;
            for (String entry : prefs.getString(environment, "").split(",")) {
                if (entry.isEmpty()) continue;
                try {
                    long time = Long.parseLong(entry);
                    if (time > now - HOUR && time <= now) {
                        recent.add(entry);
                        if (time > now - MINUTE) lastMinute++;
                        newest = Math.max(newest, time);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            if (lastMinute >= 13 || recent.size() >= 55 || now - newest < 140) return false;
            recent.add(Long.toString(now));
            return prefs.edit().putString(environment, String.join(",", recent)).commit();
        }
    }
}
