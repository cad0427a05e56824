/*
 * Loads a certificate and a PKCS#8 private key from file bytes, checks them, and signs data with
 * the resulting pair. load parses the X.509 certificate and rejects it when it is outside its
 * validity window or lacks the signing key usage. It then reads the key as DER or PEM, decrypts it
 * with PBES2 when it is encrypted, and builds a KsefCertificate, whose constructor fixes the
 * signature algorithm from the key type and size. matchesKey then signs a fixed probe and verifies
 * it against the certificate, so a key from another pair is rejected.
 */
package pl.calvodex.ksef.reader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class KsefCertificate {
    /**
     * 64 KiB upper bound for each input file, checked before any parsing starts.
     */
    static final int FILE_LIMIT = 64 * 1024;
    private static final String ENCRYPTED = "ENCRYPTED PRIVATE KEY";
    private static final String UNENCRYPTED = "PRIVATE KEY";

    final X509Certificate certificate;
    final PrivateKey key;
    final String algorithm;
    /**
     * Byte length of the EC group order: 256 bits gives 32, 384 gives 48, and 521 gives (521 + 7)
     * / 8 = 66. A value of 0 marks an RSA key.
     */
    final int fieldSize;

    KsefCertificate(X509Certificate certificate, PrivateKey key)
            throws GeneralSecurityException {
        this.certificate = certificate;
        this.key = key;
        // The certificate's public key and the private key must belong to the same family; an RSA
        // certificate with an EC key falls through to the final throw.
        if (certificate.getPublicKey() instanceof RSAPublicKey rsa
                && "RSA".equalsIgnoreCase(key.getAlgorithm())) {
            int size = rsa.getModulus().bitLength();
            // Accepted RSA moduli are 2048 to 4096 bits inclusive.
            if (size < 2048 || size > 4096)
                throw new GeneralSecurityException("Unsupported RSA key length");
            algorithm = "SHA256withRSA";
            fieldSize = 0;
        } else if (certificate.getPublicKey() instanceof ECPublicKey ec
                && "EC".equalsIgnoreCase(key.getAlgorithm())) {
            int size = ec.getParams().getOrder().bitLength();
            // Only group orders of 256, 384 or 521 bits pass.
            if (size != 256 && size != 384 && size != 521)
                throw new GeneralSecurityException("Unsupported EC key length");
            // The digest is SHA-256 for every accepted curve size.
            algorithm = "SHA256withECDSA";
            fieldSize = (size + 7) / 8;
        } else throw new GeneralSecurityException("Unsupported key type");
    }

    static KsefCertificate load(byte[] certFile, byte[] keyFile, char[] password,
                                 Instant now) throws KsefApi.Error {
        byte[] keyBytes = null;
        byte[] pkcs8 = null;
        try {
            // Each file must be between 1 byte and FILE_LIMIT. The non-empty check also protects
            // readPkcs8, which reads the first byte unconditionally.
            if (certFile.length == 0 || keyFile.length == 0
                    || certFile.length > FILE_LIMIT || keyFile.length > FILE_LIMIT)
                throw new IOException("Invalid certificate file size");
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(certFile));
            try {
                // Validity is checked against the supplied instant rather than the system clock.
                certificate.checkValidity(Date.from(now));
            } catch (CertificateExpiredException e) {
                throw new KsefApi.Error("Certyfikat wygasł. Wybierz aktualny certyfikat KSeF.");
            } catch (CertificateNotYetValidException e) {
                throw new KsefApi.Error("Certyfikat nie jest jeszcze ważny. Sprawdź datę jego ważności.");
            }
            boolean[] usage = certificate.getKeyUsage();
            // Bit 0 of key usage is digitalSignature. A certificate without the extension returns
            // null here and is accepted.
            if (usage != null && !usage[0])
                throw new KsefApi.Error("Wybierz certyfikat do uwierzytelniania w KSeF.");

            keyBytes = readPkcs8(keyFile);
            KsefDer pkcs8Der = new KsefDer(keyBytes);
            // Both PKCS#8 forms are a single outer SEQUENCE, and end() requires that nothing
            // follows it.
            KsefDer possiblePrivateKeyInfo = pkcs8Der.take(KsefDer.SEQUENCE);
            pkcs8Der.end();
            // In an encrypted key, the first inner element is the algorithm identifier SEQUENCE
            // (0x30). A plain PrivateKeyInfo starts with its version INTEGER instead, so this
            // first tag tells the two forms apart.
            if (possiblePrivateKeyInfo.peek() == KsefDer.SEQUENCE) {
                pkcs8 = decryptPkcs8(keyBytes, password);
            } else {
                pkcs8 = keyBytes;
            }
            // The key factory follows the certificate's key algorithm, so a key of another type
            // fails to parse here.
            PrivateKey key = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
            KsefCertificate imported = new KsefCertificate(certificate, key);
            if (!imported.matchesKey())
                throw new KsefApi.Error("Plik .key nie pasuje do certyfikatu .crt.");
            return imported;
        } catch (KsefApi.Error e) {
            // Errors that already carry a user message pass through unchanged. Every other
            // failure, including a wrong password or a bad PEM, becomes the single generic message
            // below.
            throw e;
        } catch (Exception e) {
            throw new KsefApi.Error("Nie można odczytać certyfikatu lub klucza. "
                    + "Sprawdź pliki .crt i .key oraz hasło do klucza.");
        } finally {
            if (keyBytes != null) Arrays.fill(keyBytes, (byte) 0);
            // When the key was not encrypted, pkcs8 is the same array as keyBytes, which was
            // already wiped above.
            if (pkcs8 != null && pkcs8 != keyBytes) Arrays.fill(pkcs8, (byte) 0);
            // keyFile and password belong to the caller but are always wiped, so they cannot be
            // reused after load returns or throws.
            Arrays.fill(keyFile, (byte) 0);
            Arrays.fill(password, '\0');
        }
    }

    boolean matchesKey() throws GeneralSecurityException {
        // A fixed probe text is signed with the private key and verified with the certificate;
        // only a matching pair verifies.
        byte[] probe = "KSeF Płatności: sprawdzenie pary kluczy".getBytes(StandardCharsets.UTF_8);
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(certificate);
        verifier.update(probe);
        return verifier.verify(sign(probe));
    }

    byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    private static byte[] readPkcs8(byte[] file) throws IOException {
        // A leading 0x30 means raw DER, which is returned as the same array. Anything else is
        // treated as PEM after trimming surrounding whitespace.
        if (file[0] == KsefDer.SEQUENCE) return file;
        int start = 0;
        int end = file.length;
        while (start < end && whitespace(file[start])) start++;
        while (end > start && whitespace(file[end - 1])) end--;
        String encrypted = "-----BEGIN " + ENCRYPTED + "-----";
        // Only these two PEM labels are accepted, and both yield DER bytes. Whether the key is
        // encrypted is later decided from the DER, not from the label.
        if (matches(file, start, encrypted)) return readPem(file, start, end, ENCRYPTED);
        String unencrypted = "-----BEGIN " + UNENCRYPTED + "-----";
        if (matches(file, start, unencrypted)) return readPem(file, start, end, UNENCRYPTED);
        throw new IOException("Expected a PKCS#8 key");
    }

    private static byte[] readPem(byte[] file, int start, int end, String type) throws IOException {
        String begin = "-----BEGIN " + type + "-----";
        String finish = "-----END " + type + "-----";
        start += begin.length();
        // start and end are moved past the header and back before the footer. The footer must sit
        // exactly at the trimmed end, so any text after it fails.
        end -= finish.length();
        if (start >= end || !matches(file, end, finish))
            throw new IOException("Incomplete PEM file");
        byte[] base64 = new byte[end - start];
        int base64Length = 0;
        for (int i = start; i < end; i++) {
            // Line breaks and other whitespace inside the body are dropped before Base64 decoding.
            if (!whitespace(file[i])) base64[base64Length++] = file[i];
        }
        byte[] trimmed = Arrays.copyOf(base64, base64Length);
        try {
            return Base64.getDecoder().decode(trimmed);
        } finally {
            // Both intermediate buffers are wiped whether decoding succeeds or throws.
            Arrays.fill(base64, (byte) 0);
            Arrays.fill(trimmed, (byte) 0);
        }
    }

    private static boolean matches(byte[] value, int offset, String marker) {
        // The bounds check keeps offset plus marker length inside the array. Bytes are compared
        // directly with chars, which works for the ASCII markers used here.
        if (offset < 0 || marker.length() > value.length - offset) return false;
        for (int i = 0; i < marker.length(); i++)
            if (value[offset + i] != marker.charAt(i)) return false;
        return true;
    }

    /**
     * PBES2 reader for AES-encrypted PKCS#8 keys (CBC or GCM).
     */
    private static byte[] decryptPkcs8(byte[] encrypted, char[] password) throws Exception {
        // The password must be 1 to 128 characters, so an empty password makes an encrypted key
        // unreadable.
        if (password.length == 0 || password.length > 128)
            throw new IOException("Missing key password");
        KsefDer info = new KsefDer(encrypted);
        KsefDer envelope = info.take(KsefDer.SEQUENCE);
        info.end();
        KsefDer algorithm = envelope.take(KsefDer.SEQUENCE);
        // The outer algorithm must be the PBES2 identifier, whose parameters hold a key-derivation
        // SEQUENCE followed by an encryption-scheme SEQUENCE.
        if (!"2a864886f70d01050d".equals(algorithm.oid()))
            throw new IOException("Expected PBES2");
        KsefDer params = algorithm.take(KsefDer.SEQUENCE);
        algorithm.end();
        KsefDer keyDerivation = params.take(KsefDer.SEQUENCE);
        if (!"2a864886f70d01050c".equals(keyDerivation.oid()))
            throw new IOException("Expected PBKDF2");
        KsefDer derivation = keyDerivation.take(KsefDer.SEQUENCE);
        keyDerivation.end();
        // PBKDF2 parameters in order are the salt (tag 4), the iteration count, an optional key
        // length (tag 2) and an optional PRF. An absent PRF keeps the HMAC-SHA1 default.
        byte[] salt = derivation.bytes(KsefDer.OCTETS);
        int iterations = derivation.number();
        // A salt of 8–128 bytes and 1 to 2,000,000 iterations bound the work that key derivation
        // may take.
        if (salt.length < 8 || salt.length > 128 || iterations < 1 || iterations > 2_000_000)
            throw new IOException("Invalid PBKDF2 parameters");
        // 0 means the file gave no key length.
        int requestedKeyLength = derivation.peek() == KsefDer.INTEGER ? derivation.number() : 0;
        String digest = "PBKDF2WithHmacSHA1";
        if (derivation.peek() != -1) {
            KsefDer prf = derivation.take(KsefDer.SEQUENCE);
            digest = prf(prf.oid());
            // The PRF identifier may carry a NULL (tag 5) parameter, which is consumed and
            // ignored.
            if (prf.peek() == KsefDer.NULL) prf.take(KsefDer.NULL).end();
            prf.end();
        }
        derivation.end();

        KsefDer cipher = params.take(KsefDer.SEQUENCE);
        params.end();
        String cipherOid = cipher.oid();
        // The cipher OID must be the AES prefix of 16 hex digits followed by exactly one more
        // byte, 18 digits in all.
        if (!cipherOid.startsWith("6086480165030401") || cipherOid.length() != 18)
            throw new IOException("Expected AES");
        // Last OID arc selects the AES variant: 2/22/42 are CBC, 6/26/46 are GCM
        int mode = Integer.parseInt(cipherOid.substring(16), 16);
        boolean gcm = mode == 6 || mode == 26 || mode == 46;
        if (!gcm && mode != 2 && mode != 22 && mode != 42)
            throw new IOException("Unsupported AES mode");
        // Integer division picks the key size. Modes 2 and 6 give 16 + 0 = 16 bytes, 22 and 26
        // give 16 + 8 = 24, and 42 and 46 give 16 + 16 = 32.
        int keyLength = 16 + mode / 20 * 8;
        // A key length written in the file must agree with the one the AES identifier implies.
        if (requestedKeyLength != 0 && requestedKeyLength != keyLength)
            throw new IOException("Invalid AES key length");
        byte[] iv;
        // Tag length in bytes, defaulting to 12 when the GCM parameters omit it; it is multiplied
        // by 8 for GCMParameterSpec.
        int tagLength = 12;
        if (gcm) {
            KsefDer gcmParams = cipher.take(KsefDer.SEQUENCE);
            // GCM parameters are a SEQUENCE of nonce and optional tag length, while CBC parameters
            // are the bare IV.
            iv = gcmParams.bytes(KsefDer.OCTETS);
            if (gcmParams.peek() != -1) tagLength = gcmParams.number();
            gcmParams.end();
            if (iv.length < 12 || iv.length > 16 || tagLength < 12 || tagLength > 16)
                throw new IOException("Invalid GCM parameters");
        } else {
            iv = cipher.bytes(KsefDer.OCTETS);
            if (iv.length != 16) throw new IOException("Invalid AES IV");
        }
        cipher.end();

        byte[] ciphertext = envelope.bytes(KsefDer.OCTETS);
        envelope.end();
        PBEKeySpec derivationSpec = new PBEKeySpec(password, salt, iterations, keyLength * 8);
        byte[] derivedKey = null;
        try {
            derivedKey = SecretKeyFactory.getInstance(digest)
                    .generateSecret(derivationSpec).getEncoded();
            Cipher decipher = Cipher.getInstance(gcm ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derivedKey, "AES"),
                    gcm ? new GCMParameterSpec(tagLength * 8, iv) : new IvParameterSpec(iv));
            return decipher.doFinal(ciphertext);
        } finally {
            // The spec holds its own copy of the password. It is cleared together with the derived
            // key however decryption ends.
            derivationSpec.clearPassword();
            if (derivedKey != null) Arrays.fill(derivedKey, (byte) 0);
        }
    }

    private static String prf(String oid) throws IOException {
        // Maps the HMAC identifier to a JCA PBKDF2 algorithm name; any other PRF is rejected.
        switch (oid) {
            case "2a864886f70d0207": return "PBKDF2WithHmacSHA1";
            case "2a864886f70d0208": return "PBKDF2WithHmacSHA224";
            case "2a864886f70d0209": return "PBKDF2WithHmacSHA256";
            case "2a864886f70d020a": return "PBKDF2WithHmacSHA384";
            case "2a864886f70d020b": return "PBKDF2WithHmacSHA512";
            default: throw new IOException("Unsupported PBKDF2 PRF");
        }
    }

    private static boolean whitespace(byte value) {
        // Only space, CR, LF and tab count as whitespace in PEM input.
        return value == ' ' || value == '\r' || value == '\n' || value == '\t';
    }
}
