/*
 * Keeps per-environment records of invoices in one encrypted JSON file: the downloaded document, a
 * purchase flag, manual payment marks and the last reminder date. It also decides which purchase
 * invoices need a payment reminder today. The top level maps invoiceKey to an object keyed by
 * invoice number. Every read-modify-write holds the static LOCK, and writes go through mutate,
 * which also prunes stale entries. due works on a snapshot, and markNotified stamps the reminder
 * date afterwards so the same invoice is not reported twice on one day.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class InvoiceLedger {
    /**
     * The lock is static so that all instances, which open the same file, serialize their access.
     */
    private static final Object LOCK = new Object();
    private final EncryptedJsonFile file;

    InvoiceLedger(Context context) {
        file = new EncryptedJsonFile(context, "ksef-invoices.enc",
                "ksef.reader.invoices.v1", 2_500_000);
    }

    /**
     * Returns the stored object for invoiceKey, or a new empty object when the file or key is
     * missing. Changes made to the result are never written back.
     */
    JSONObject snapshot(String invoiceKey) throws Exception {
        synchronized (LOCK) {
            JSONObject data = file.read();
            JSONObject invoices = data == null ? null : data.optJSONObject(invoiceKey);
            return invoices == null ? new JSONObject() : invoices;
        }
    }

    void record(String invoiceKey, String ksefNumber, boolean receivedInvoice, JSONObject document)
            throws Exception {
        mutate(invoiceKey, ksefNumber, invoice -> invoice
                .put("document", document)
                .put("purchase", receivedInvoice || invoice.optBoolean("purchase"))
                .put("updated", LocalDate.now().toString()));
    }

    void manualPayment(String invoiceKey, String ksefNumber, boolean paid) throws Exception {
        mutate(invoiceKey, ksefNumber, invoice -> invoice.put("manual", paid));
    }

    List<String> due(String invoiceKey, LocalDate today) throws Exception {
        JSONObject invoices = snapshot(invoiceKey);
        List<String> result = new ArrayList<>();
        for (Iterator<String> keys = invoices.keys(); keys.hasNext(); ) {
            String ksefNumber = keys.next();
            if (shouldRemind(invoices.optJSONObject(ksefNumber), today)) {
                result.add(ksefNumber);
            }
        }
        return result;
    }

    /**
     * Re-checks shouldRemind under the lock, so entries that changed after due was called are not
     * stamped. It returns without writing when the file or key is absent.
     */
    void markNotified(String invoiceKey, List<String> ksefNumbers, LocalDate today)
            throws Exception {
        synchronized (LOCK) {
            JSONObject data = file.read();
            if (data == null) {
                return;
            }
            JSONObject invoices = data.optJSONObject(invoiceKey);
            if (invoices == null) {
                return;
            }
            for (String ksefNumber : ksefNumbers) {
                JSONObject invoice = invoices.optJSONObject(ksefNumber);
                if (shouldRemind(invoice, today)) {
                    invoice.put("reminder", today.toString());
                }
            }
            file.write(data);
        }
    }

    /**
     * Reminds only unpaid purchase invoices not already reminded today, and only when the due date
     * is 3 days away, 1 day away or today. Overdue invoices give negative days and get no
     * reminder.
     */
    static boolean shouldRemind(JSONObject value, LocalDate today) {
        if (value == null || !value.optBoolean("purchase") ||
                today.toString().equals(value.optString("reminder"))) {
            return false;
        }
        JSONObject document = value.optJSONObject("document");
        if (!InvoiceDocument.status(document,
                value.optBoolean("manual"), true, today).payable()) {
            return false;
        }
        LocalDate due = InvoiceDocument.date(document.optString("due"));
        if (due == null) {
            return false;
        }
        long days = ChronoUnit.DAYS.between(today, due);
        return days == 3 || days == 1 || days == 0;
    }

    private void mutate(String invoiceKey, String ksefNumber, Edit edit) throws Exception {
        // The key must be TEST, DEMO or PRODUCTION followed by a hyphen and ten digits. Rejecting
        // it here keeps malformed keys out of the file.
        if (!invoiceKey.matches("(TEST|DEMO|PRODUCTION)-[0-9]{10}") ||
                !KsefApi.validInvoiceNumber(ksefNumber)) {
            throw new IOException("Invalid invoice key");
        }

        synchronized (LOCK) {
            JSONObject data = file.read();
            if (data == null) {
                data = new JSONObject();
            }
            JSONObject invoices = data.optJSONObject(invoiceKey);
            if (invoices == null) {
                invoices = new JSONObject();
                data.put(invoiceKey, invoices);
            }
            JSONObject invoice = invoices.optJSONObject(ksefNumber);
            if (invoice == null) {
                invoice = new JSONObject();
                invoices.put(ksefNumber, invoice);
            }
            edit.apply(invoice);
            // Pruning runs on every write, with a cutoff 120 days before today.
            prune(data, LocalDate.now().minusDays(120));
            file.write(data);
        }
    }

    /**
     * Drops entries whose updated date and due date, when present, are both before the cutoff.
     * Entries without a parseable updated date are never pruned. Iterator.remove allows deleting
     * during iteration.
     */
    private static void prune(JSONObject data, LocalDate cutoff) {
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            JSONObject invoices = data.optJSONObject(keys.next());
            for (Iterator<String> ids = invoices.keys(); ids.hasNext(); ) {
                JSONObject invoice = invoices.optJSONObject(ids.next());
                JSONObject document = invoice.optJSONObject("document");
                LocalDate updated = InvoiceDocument.date(invoice.optString("updated"));
                LocalDate due = document == null ? null :
                        InvoiceDocument.date(document.optString("due"));
                if (updated != null && updated.isBefore(cutoff) &&
                        (due == null || due.isBefore(cutoff))) {
                    // Manually marked entries keep their payment flag after the document expires
                    if (invoice.optBoolean("manual")) {
                        invoice.remove("document");
                        invoice.remove("updated");
                    } else {
                        ids.remove();
                    }
                }
            }
        }
    }

    /**
     * This edit interface allows checked exceptions, such as those thrown by JSONObject.put, to be
     * thrown from within the lambdas.
     */
    private interface Edit {
        void apply(JSONObject value) throws Exception;
    }
}
