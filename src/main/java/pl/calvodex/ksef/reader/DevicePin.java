/*
 * Guards the app with a four-digit PIN whose salted PBKDF2 verifier, failure count and lockout
 * deadline live in one encrypted record, and manages a separate Keystore key for biometric unlock.
 * set writes a fresh salt and verifier and clears the counters; verify needs a prior set, checks
 * any pending lockout before deriving anything, then compares and stores the outcome so the next
 * call sees the new pause. The biometric key does not depend on the PIN record and can be dropped
 * on its own.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class DevicePin {
    /**
     * waitMs is the lockout before the next attempt is allowed; it is zero after a match and after
     * fewer than five misses in a row.
     */
    static final class Result {
        final boolean accepted;
        final long waitMs;

        Result(boolean accepted, long waitMs) {
            this.accepted = accepted;
            this.waitMs = waitMs;
        }
    }

    /**
     * Upper bound of 15 minutes, applied both to new pauses and to a stored deadline read back in
     * verify.
     */
    private static final long MAX_PAUSE_MS = 15L * 60L * 1000L;
    private static final String BIOMETRIC_KEY = "ksef.reader.biometric.v1";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final EncryptedJsonFile state;

    DevicePin(Context context) {
        state = new EncryptedJsonFile(
                context,
                "ksef-pin.enc",
                "ksef.reader.pin.v1",
                4096
        );
    }

    boolean configured() {
        return state.exists();
    }

    void set(char[] pin) throws Exception {
        byte[] salt = new byte[24];
        RANDOM.nextBytes(salt);
        byte[] verifier = verifier(pin, salt);
        try {
            state.write(new JSONObject()
                    .put("salt", Base64.getEncoder().encodeToString(salt))
                    .put("verifier", Base64.getEncoder().encodeToString(verifier))
                    .put("failures", 0)
                    .put("retryAt", 0));
        } finally {
            Arrays.fill(verifier, (byte) 0);
        }
    }

    Result verify(char[] pin) throws Exception {
        JSONObject record = state.read();
        if (record == null) {
            throw new IllegalStateException("PIN is not set");
        }
        long now = System.currentTimeMillis();
        // Clamping means a stored deadline never blocks for more than 15 minutes from now, even if
        // the clock has moved back; a blocked attempt is not counted as a failure.
        long wait = Math.min(MAX_PAUSE_MS, Math.max(0, record.optLong("retryAt") - now));
        if (wait > 0) {
            return new Result(false, wait);
        }

        byte[] salt = Base64.getDecoder().decode(record.getString("salt"));
        byte[] expected = Base64.getDecoder().decode(record.getString("verifier"));
        // A PIN of the wrong shape throws here, after the lockout check and before the counters
        // change, so it neither uses up an attempt nor is recorded.
        byte[] actual = verifier(pin, salt);
        boolean accepted;
        try {
            // Constant-time comparison of the two 32-byte verifiers.
            accepted = MessageDigest.isEqual(expected, actual);
        } finally {
            Arrays.fill(actual, (byte) 0);
            Arrays.fill(expected, (byte) 0);
        }

        // The count saturates at 20, well past the point where the pause reaches its cap; a match
        // resets both the count and the deadline.
        int failures = accepted ? 0 : Math.min(20, record.optInt("failures") + 1);
        long pause = retryPause(failures);
        record.put("failures", failures)
                .put("retryAt", accepted ? 0 : now + pause);
        state.write(record);
        return new Result(accepted, pause);
    }

    static long retryPause(int failures) {
        // Up to four misses in a row carry no pause; from the fifth, pause for
        // 30 s and double the wait after every further miss.
        if (failures < 5) {
            return 0;
        }
        // Worked values: 5 misses give 30 s, 6 give 60 s, 9 give 480 s, and 10 would give 960 s,
        // so the 900 s cap applies from the tenth miss on; limiting the shift to 10 keeps the long
        // from overflowing.
        return Math.min(MAX_PAUSE_MS, 30_000L << Math.min(10, failures - 5));
    }

    private static byte[] verifier(char[] pin, byte[] salt) throws Exception {
        // Only exactly four ASCII digits pass; anything else is rejected before key derivation.
        if (pin.length != 4) {
            throw new IllegalArgumentException("Expected 4 digits");
        }
        for (char digit : pin) {
            if (digit < '0' || digit > '9') {
                throw new IllegalArgumentException("Expected digits");
            }
        }
        // PBKDF2-HMAC-SHA256 with 160,000 iterations produces a 256-bit verifier; clearPassword
        // wipes the spec's own copy of the PIN.
        PBEKeySpec specification = new PBEKeySpec(pin, salt, 160_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(specification)
                    .getEncoded();
        } finally {
            specification.clearPassword();
        }
    }

    /**
     * Returns an AES-GCM cipher in encrypt mode bound to a Keystore key that needs user
     * authentication and is invalidated when a new biometric is enrolled, creating the key on
     * first use. From API 30 authentication is set up with a zero timeout; older releases use a
     * validity of -1, which asks for authentication on every use.
     */
    static Cipher biometricCipher() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(BIOMETRIC_KEY, null);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    BIOMETRIC_KEY,
                    KeyProperties.PURPOSE_ENCRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            } else {
                builder.setUserAuthenticationValidityDurationSeconds(-1);
            }
            generator.init(builder.build());
            key = generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_GCM + "/"
                + KeyProperties.ENCRYPTION_PADDING_NONE);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    static void invalidateBiometric() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The next biometricCipher call then generates a fresh key under the same alias.
        store.deleteEntry(BIOMETRIC_KEY);
    }
}
