/*
 * Keeps one credential record in a single file. It holds a token or certificate alias,
 * environment, NIP, two sync cursors, the last check result and unseen counters, and certificate
 * keys live in KsefCertificateKeys. Instance methods hold a static lock, so all vaults in the
 * process serialise their read-modify-write cycles. Each save issues a fresh random id, and
 * updateCheck and acknowledge write only while the caller's id still matches. Cursors and counters
 * carry over only when environment and NIP are unchanged.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class TokenVault {
    /**
     * The lock is static, so separate instances share it.
     */
    private static final Object LOCK = new Object();
    private final EncryptedJsonFile file;

    TokenVault(Context context) {
        file = new EncryptedJsonFile(context, "ksef-reader.enc", "ksef.reader.vault.v1", 190_000);
    }

    boolean exists() {
        synchronized (LOCK) {
            return file.exists();
        }
    }

    JSONObject read() throws Exception {
        synchronized (LOCK) {
            return file.read();
        }
    }

    void set(KsefApi.Environment environment, String nip, char[] token, Instant baseline) throws Exception {
        synchronized (LOCK) {
            save(environment, nip, new JSONObject().put("token", new String(token)), baseline);
        }
    }

    /**
     * The key is saved first to obtain its alias. If writing the record then fails, that new key
     * is removed and the exception rethrown.
     */
    void setCertificate(KsefApi.Environment environment, String nip, KsefCertificate certificate, Instant baseline)
        throws Exception {
        synchronized (LOCK) {
            String alias = KsefCertificateKeys.save(certificate);
            try {
                save(environment, nip, new JSONObject().put("certificateAlias", alias), baseline);
            } catch (Exception exception) {
                removeRetiredKey(alias);
                throw exception;
            }
        }
    }

    /**
     * Static and unlocked; it works on a record the caller already read. A certificate alias takes
     * priority. Otherwise the token is taken out of saved, so the caller's object no longer holds
     * it, and a missing or non-string token raises KsefApi.Error.
     */
    static KsefApi.Session authenticate(KsefApi api, JSONObject saved) throws Exception {
        String nip = saved.getString("nip"), alias = saved.optString("certificateAlias");
        if (!alias.isEmpty()) return api.authenticate(nip, KsefCertificateKeys.get(alias));
        Object token = saved.remove("token");
        if (!(token instanceof String value)) throw new KsefApi.Error("Połącz się z KSeF w ustawieniach aplikacji.");
        return api.authenticate(nip, value.toCharArray());
    }

    private void save(KsefApi.Environment environment, String nip, JSONObject credential, Instant baseline)
        throws Exception {
        // old is null when there is no record, and then both cursors start from baseline.
        JSONObject old = file.read();
        // For example, the same environment with a different NIP resets both cursors and drops the
        // counters and the last check.
        boolean sameScope = old != null && scope(old).equals(environment.name() + "-" + nip);
        JSONObject output = credential
            .put("id", UUID.randomUUID().toString())
            .put("environment", environment.name()).put("nip", nip)
            .put("PURCHASES", sameScope ? old.getJSONObject("PURCHASES") : cursor(baseline))
            .put("SALES", sameScope ? old.getJSONObject("SALES") : cursor(baseline));
        if (sameScope && old.has("lastCheck"))
            output.put("lastCheck", old.optString("lastCheck")).put("lastResult", old.optString("lastResult"));
        if (sameScope)
            output.put("unseenPurchases", old.optInt("unseenPurchases"))
                .put("unseenSales", old.optInt("unseenSales"));
        // The old key is removed only after the new record is written, so a failed write keeps it.
        // Removal errors are swallowed.
        file.write(output);
        if (old != null) removeRetiredKey(old.optString("certificateAlias"));
    }

    private static void removeRetiredKey(String alias) {
        try {
            KsefCertificateKeys.remove(alias);
        } catch (Exception ignored) {
            // Best effort: a stale key entry may remain.
        }
    }

    /**
     * This overload adds zero to both counters.
     */
    boolean updateCheck(JSONObject source, String result, Instant checkedAt) throws Exception {
        return updateCheck(source, result, checkedAt, 0, 0);
    }

    boolean updateCheck(JSONObject source, String result, Instant checkedAt, int purchases, int sales)
        throws Exception {
        synchronized (LOCK) {
            JSONObject output = file.read();
            // Acts as compare-and-set on id. It returns false without writing when there is no
            // record or a save has replaced it since source was read.
            if (output == null || !output.getString("id").equals(source.getString("id"))) return false;
            output.put("PURCHASES", source.getJSONObject("PURCHASES"));
            output.put("SALES", source.getJSONObject("SALES"));
            output.put("lastCheck", checkedAt.toString()).put("lastResult", result);
            output.put("unseenPurchases", sum(output.optInt("unseenPurchases"), purchases));
            output.put("unseenSales", sum(output.optInt("unseenSales"), sales));
            file.write(output);
            return true;
        }
    }

    /**
     * Negative values clamp to 0, and the sum is taken as a long and capped at 1,073,741,823. For
     * example, stored 1,073,741,000 plus found 5,000 gives 1,073,741,823.
     */
    private static int sum(int stored, int found) {
        return (int) Math.min(Integer.MAX_VALUE / 2L, Math.max(0, stored) + (long) Math.max(0, found));
    }

    /**
     * Returns a snapshot only when the stored scope matches; otherwise null.
     */
    Unseen unseen(String scope) throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            return value == null || !scope(value).equals(scope) ? null : new Unseen(value);
        }
    }

    /**
     * Subtracts the snapshot counts instead of zeroing, so findings added later survive. A
     * snapshot of 3, with 2 more added, leaves 2 after acknowledge. Results floor at 0, and
     * nothing is written if the id changed.
     */
    void acknowledge(Unseen seen) throws Exception {
        synchronized (LOCK) {
            JSONObject value = file.read();
            if (value == null || !seen.id.equals(value.optString("id"))) return;
            value.put("unseenPurchases", Math.max(0, value.optInt("unseenPurchases") - seen.purchases));
            value.put("unseenSales", Math.max(0, value.optInt("unseenSales") - seen.sales));
            file.write(value);
        }
    }

    /**
     * Removes every key entry, not only the current alias.
     */
    void clear() throws Exception {
        synchronized (LOCK) {
            file.clear();
            KsefCertificateKeys.removeAll();
        }
    }

    /**
     * Produces "<environment name>-<nip>"; getString throws if either field is missing.
     */
    static String scope(JSONObject value) throws Exception {
        return value.getString("environment") + "-" + value.getString("nip");
    }

    /**
     * A cursor holds a starting instant as ISO text and an empty seen list.
     */
    static JSONObject cursor(Instant date) throws Exception {
        return new JSONObject().put("date", date.toString()).put("seen", new JSONArray());
    }

    static final class Unseen {
        final String id;
        final int purchases, sales;

        Unseen(JSONObject value) {
            id = value.optString("id");
            purchases = Math.max(0, value.optInt("unseenPurchases"));
            sales = Math.max(0, value.optInt("unseenSales"));
        }

        /**
         * Widens to long so the sum cannot wrap.
         */
        long total() {
            return (long) purchases + sales;
        }
    }
}
