/*
 * Keeps an encrypted local copy of invoice lists and of single invoice XML documents, separated by
 * environment. Both sides' lists share one file per environment, which save updates by read, merge
 * and write, and read turns into a Snapshot. Each XML document gets its own file, and every saved
 * document triggers pruning of older ones by count and total size. All file access in the process
 * is serialized on one static lock, and any failure to read is treated as no cache.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class InvoiceCache {
    /**
     * A cached page for one side together with the moment it was fetched.
     */
    static final class SavedPage {
        final KsefApi.Page page;
        final Instant at;

        boolean shouldReload(int cacheTtlHours, Instant now) {
            return cacheTtlHours <= 0 || !at.plusSeconds(cacheTtlHours * 3_600L).isAfter(now);
        }

        SavedPage(KsefApi.Page page, Instant at) {
            this.page = page;
            this.at = at;
        }
    }

    /**
     * Cached purchases and sales for one environment; either is null when absent or unreadable.
     */
    static final class Snapshot {
        final SavedPage purchases;
        final SavedPage sales;

        Snapshot(SavedPage purchases, SavedPage sales) {
            this.purchases = purchases;
            this.sales = sales;
        }
    }

    private static final String XML_PREFIX = "invoice-xml-";
    /**
     * XML_LIMIT caps a document in characters before saving and the encrypted record in bytes;
     * pruning keeps at most 160 documents within 32 MiB in total.
     */
    private static final int XML_LIMIT = 2_500_000;
    private static final int XML_COUNT = 160;
    private static final int XML_BUDGET = 32 * 1024 * 1024;
    /**
     * Static so every instance in the process shares it, which keeps the read-merge-write in save
     * from losing a concurrent update of the other side.
     */
    private static final Object LOCK = new Object();
    private final Context context;

    InvoiceCache(Context context) {
        this.context = context;
    }

    Snapshot read(String environment) throws Exception {
        synchronized (LOCK) {
            return decode(readListFile(lists(environment)), environment);
        }
    }

    void save(String environment, KsefApi.Side side, KsefApi.Page page, Instant now)
            throws Exception {
        synchronized (LOCK) {
            EncryptedJsonFile file = lists(environment);
            file.write(encode(readListFile(file), environment, side, page, now));
        }
    }

    /**
     * The file name is a hash of the environment, so any environment string is usable; 13,000,000
     * bytes caps the plaintext for both lists together.
     */
    private EncryptedJsonFile lists(String environment) {
        return new EncryptedJsonFile(context,
                "ksef-lists-" + privateName(environment) + ".enc",
                "ksef.reader.lists.v1",
                13_000_000);
    }

    private static JSONObject readListFile(EncryptedJsonFile file) {
        try {
            return file.read();
        } catch (Exception unreadable) {
            // The request can still continue; it simply has no cache to merge.
            return null;
        }
    }

    static JSONObject encode(JSONObject current, String environment,
                             KsefApi.Side side, KsefApi.Page page, Instant now)
            throws Exception {
        // A missing file, an unreadable one or one for another environment starts an empty
        // document, discarding whatever the other side held.
        JSONObject document = current == null || !environment.equals(current.optString("scope"))
                ? new JSONObject().put("scope", environment)
                : current;
        SavedPage existing = savedPage(document.optJSONObject(side.name()));
        // Never let an older page replace a newer concurrent pull for that category.
        if (existing != null && existing.at.isAfter(now)) {
            return document;
        }
        // Equal timestamps still replace: a stored page from 10:05 survives a save made at 10:00,
        // but one made at exactly 10:05 overwrites it. The time is stored as ISO-8601 text for
        // Instant.parse in savedPage.
        return document.put(side.name(), new JSONObject()
                .put("items", new JSONArray(page.invoices))
                .put("limited", page.limited)
                .put("at", now.toString()));
    }

    static Snapshot decode(JSONObject document, String environment) {
        if (document == null || !environment.equals(document.optString("scope"))) {
            return new Snapshot(null, null);
        }
        // Reads the fixed keys PURCHASES and SALES, while encode writes under side.name(), so only
        // sides with those names are ever read back.
        return new Snapshot(
                savedPage(document.optJSONObject("PURCHASES")),
                savedPage(document.optJSONObject("SALES"))
        );
    }

    private static SavedPage savedPage(JSONObject value) {
        if (value == null || value.optJSONArray("items") == null) {
            return null;
        }
        JSONArray stored = value.optJSONArray("items");
        List<JSONObject> invoices = new ArrayList<>();
        // Entries that are not objects or lack a valid ksefNumber are dropped one by one, so a
        // partly damaged list still loads.
        for (int index = 0; index < stored.length(); index++) {
            JSONObject invoice = stored.optJSONObject(index);
            if (invoice != null && KsefApi.validInvoiceNumber(invoice.optString("ksefNumber"))) {
                invoices.add(invoice);
            }
        }
        try {
            return new SavedPage(
                    new KsefApi.Page(invoices, value.optBoolean("limited"), null),
                    Instant.parse(value.optString("at"))
            );
        } catch (RuntimeException invalidTime) {
            return null;
        }
    }

    String readDocument(String environment, String ksefNumber) {
        synchronized (LOCK) {
            EncryptedJsonFile file = documentFile(environment, ksefNumber);
            if (file == null) {
                return null;
            }
            try {
                JSONObject value = file.read();
                // The scope and id stored inside must match the request, so a file reached under
                // the wrong name is never returned.
                return value != null && environment.equals(value.optString("scope"))
                        && ksefNumber.equals(value.optString("id"))
                        ? value.getString("xml")
                        : null;
            } catch (Exception unreadable) {
                return null;
            }
        }
    }

    void saveDocument(String environment, String ksefNumber, String xml) {
        // The length is checked in characters before locking; JSON escaping or multibyte text can
        // still push the record past the byte limit, in which case write throws and the save is
        // skipped.
        if (xml.length() >= XML_LIMIT) {
            return;
        }
        synchronized (LOCK) {
            EncryptedJsonFile file = documentFile(environment, ksefNumber);
            if (file == null) {
                return;
            }
            try {
                file.write(new JSONObject()
                        .put("scope", environment)
                        .put("id", ksefNumber)
                        .put("xml", xml)
                );
                // Runs only after a successful write; the newly written file is the newest and is
                // normally kept.
                pruneDocuments();
            } catch (Exception ignored) {
                // Caching is best-effort and must never become crash state.
            }
        }
    }

    private EncryptedJsonFile documentFile(String environment, String ksefNumber) {
        // Both parts are checked before they reach a file name: the environment must be TEST, DEMO
        // or PRODUCTION, a hyphen and ten digits, and anything else means no caching.
        if (!environment.matches("(TEST|DEMO|PRODUCTION)-[0-9]{10}")
                || !KsefApi.validInvoiceNumber(ksefNumber)) {
            return null;
        }
        return new EncryptedJsonFile(context,
                XML_PREFIX + privateName(environment + "/" + ksefNumber) + ".enc",
                "ksef.reader.xml.v1",
                XML_LIMIT);
    }

    private static String privateName(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.US_ASCII));
            // URL-safe Base64 of the 32-byte digest is 43 characters with no slash or padding, so
            // it always makes a valid file name.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void pruneDocuments() {
        File[] files = context.getNoBackupFilesDir()
                .listFiles((directory, name) -> name.startsWith(XML_PREFIX)
                        && name.endsWith(".enc"));
        // listFiles returns null when the directory cannot be listed.
        if (files == null) {
            return;
        }
        // Newest first. The running size includes files already deleted, so once 32 MiB is passed
        // every older file goes too; the 161st file and beyond are deleted regardless of size.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        int count = 0;
        long bytes = 0;
        for (File file : files) {
            bytes += file.length();
            if (count++ >= XML_COUNT || bytes > XML_BUDGET) {
                file.delete();
            }
        }
    }
}
