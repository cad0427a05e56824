/*
 * Stores one JSON object per file in no-backup storage, sealed with AES-GCM under an
 * AndroidKeyStore key named by the alias. The file holds the 12-byte IV followed by the ciphertext
 * and its 16-byte tag, and the alias also serves as associated data. write creates the key on
 * first save, read only looks it up and fails if it is gone, and clear removes the key before the
 * file.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Small AES-GCM envelope stored in app-private no-backup storage. Credential
 * records deliberately avoid Android Backup and allocate their key only when
 * they are saved; an absent file remains absent.
 */
final class EncryptedJsonFile {
    private static final int IV_BYTES = 12;

    private final AtomicFile file;
    private final String alias;
    /**
     * Maximum plaintext size in bytes, enforced directly on write and through the envelope length
     * on read.
     */
    private final int limit;

    EncryptedJsonFile(Context context, String name, String alias, int limit) {
        this.alias = alias;
        this.limit = limit;
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), name));
    }

    boolean exists() {
        return file.getBaseFile().exists();
    }

    JSONObject read() throws Exception {
        byte[] envelope;
        try {
            envelope = file.readFully();
        } catch (FileNotFoundException absent) {
            return null;
        }
        // Anything no longer than IV plus tag, or longer than the limit plus that overhead, is
        // refused before decryption; with a limit of 4096 an envelope must be 29 to 4124 bytes.
        if (envelope.length <= IV_BYTES + 16 || envelope.length > limit + IV_BYTES + 16) {
            throw new IOException("Invalid vault format");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(
                128,
                envelope,
                0,
                IV_BYTES
        ));
        // The alias is bound as associated data, so the tag check fails for a file sealed under
        // another alias; doFinal throws on any altered byte.
        cipher.updateAAD(alias.getBytes(StandardCharsets.US_ASCII));
        byte[] plain = cipher.doFinal(
                envelope,
                IV_BYTES,
                envelope.length - IV_BYTES
        );
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    void write(JSONObject value) throws Exception {
        // The size check runs before key(true), so an oversized value never causes a key to be
        // created.
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (plain.length > limit) {
                throw new IOException("Vault data exceeds limit");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied: randomized encryption makes the Keystore pick a fresh one, which
            // getIV returns and which is written ahead of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(alias.getBytes(StandardCharsets.US_ASCII));
            byte[] encrypted = cipher.doFinal(plain);
            // AtomicFile writes a side file and swaps it in on finishWrite; failWrite discards it
            // and leaves the previous contents in place.
            FileOutputStream stream = file.startWrite();
            try {
                stream.write(cipher.getIV());
                stream.write(encrypted);
                file.finishWrite(stream);
            } catch (Exception error) {
                file.failWrite(stream);
                throw error;
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    void clear() throws Exception {
        // The key goes first, so if file removal fails the leftover ciphertext can no longer be
        // decrypted and a later read fails with the missing-key error.
        androidKeys().deleteEntry(alias);
        file.delete();
        if (exists()) {
            throw new IOException("Unable to remove the vault file");
        }
    }

    private static KeyStore androidKeys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore store = androidKeys();
        SecretKey existing = (SecretKey) store.getKey(alias, null);
        if (existing != null) {
            return existing;
        }
        // Reads never create a key, so a file whose key is gone is reported as an error instead of
        // being met with a new key that cannot open it.
        if (!create) {
            throw new IOException("Missing credential key");
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
