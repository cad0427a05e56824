/*
 * Stores imported certificates in the Android Keystore and loads them back as KsefCertificate
 * objects. save writes the key under a fresh random alias starting with PREFIX, limited to SHA-256
 * signing. It then reloads the entry through get and runs matchesKey, deleting the entry if that
 * check fails. get, remove and removeAll act only on aliases of the PREFIX-plus-UUID form, leaving
 * other keystore entries alone.
 */
package pl.calvodex.ksef.reader;

import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.UUID;

final class KsefCertificateKeys {
    private static final String PREFIX = "ksef.reader.certificate.";

    static String save(KsefCertificate imported) throws Exception {
        KeyStore store = store();
        String alias = PREFIX + UUID.randomUUID();
        KeyProtection.Builder protection = new KeyProtection.Builder(KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256);
        // fieldSize 0 marks RSA, which also needs its PKCS#1 signature padding allowed; EC keys
        // need no padding setting.
        if (imported.fieldSize == 0) protection.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
        store.setEntry(alias, new KeyStore.PrivateKeyEntry(imported.key,
                new Certificate[]{imported.certificate}), protection.build());
        try {
            // Signing with the reloaded keystore key proves that the stored entry works before its
            // alias is returned.
            if (!get(alias).matchesKey()) throw new GeneralSecurityException("Key import check failed");
            return alias;
        } catch (Exception e) {
            try {
                store.deleteEntry(alias);
            } catch (Exception deleteError) {
                // A failed cleanup is attached to the original error, which is still the one
                // thrown.
                e.addSuppressed(deleteError);
            }
            throw e;
        }
    }

    static KsefCertificate get(String alias) throws Exception {
        // A malformed alias and an absent entry produce the same user-facing error.
        if (!validAlias(alias)) throw missing();
        KeyStore store = store();
        Certificate certificate = store.getCertificate(alias);
        // Keystore keys are fetched with no password, hence null.
        Key key = store.getKey(alias, null);
        if (!(certificate instanceof X509Certificate) || !(key instanceof PrivateKey))
            throw missing();
        return new KsefCertificate((X509Certificate) certificate, (PrivateKey) key);
    }

    static void remove(String alias) throws Exception {
        if (validAlias(alias)) store().deleteEntry(alias);
    }

    static void removeAll() throws Exception {
        KeyStore store = store();
        for (String alias : Collections.list(store.aliases())) {
            if (validAlias(alias)) store.deleteEntry(alias);
        }
    }

    private static boolean validAlias(String alias) {
        // A valid alias is PREFIX plus 36 characters of lowercase hex digits and hyphens, the form
        // UUID.randomUUID produces.
        return alias.startsWith(PREFIX) && alias.substring(PREFIX.length())
                .matches("[0-9a-f-]{36}");
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before any entry can be read or
        // written.
        store.load(null);
        return store;
    }

    private static KsefApi.Error missing() {
        return new KsefApi.Error("Brakuje klucza certyfikatu. Wybierz ponownie pliki .crt i .key "
                + "w ustawieniach.");
    }

    private KsefCertificateKeys() { }
}
