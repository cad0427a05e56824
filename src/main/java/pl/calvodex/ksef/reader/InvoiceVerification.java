/*
 * Builds the verification link for an invoice from the seller NIP, the issue date and a 32-byte
 * hash, or returns null when any of them cannot be obtained. Values from the parsed document take
 * precedence over the metadata. The hash comes from the metadata invoiceHash, or else is computed
 * as SHA-256 over the XML in UTF-8.
 */
package pl.calvodex.ksef.reader;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

final class InvoiceVerification {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu", Locale.ROOT);

    static URI link(KsefApi.Environment environment, JSONObject metadata, InvoiceDocument document,
                     String xml) {
        JSONObject seller = metadata.optJSONObject("seller");
        String nip = document != null && !document.sellerNip.isEmpty() ? document.sellerNip
                : seller == null ? "" : seller.optString("nip");
        LocalDate date = document != null && document.issueDate != null ? document.issueDate
                : InvoiceDocument.date(metadata.optString("issueDate"));
        // The NIP must be exactly ten digits; a missing seller object or field gives an empty
        // string, which fails here.
        if (!nip.matches("[0-9]{10}") || date == null) return null;

        byte[] hash = null;
        try {
            hash = Base64.getDecoder().decode(metadata.optString("invoiceHash"));
        } catch (IllegalArgumentException ignored) {
        }
        // An undecodable hash leaves null, and a decodable one of the wrong length, such as 20
        // bytes, is also replaced by the XML digest.
        if (hash == null || hash.length != 32) {
            if (xml == null || xml.isEmpty()) return null;
            try {
                hash = MessageDigest.getInstance("SHA-256")
                        .digest(xml.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        // 32 bytes encode to 43 URL-safe characters with padding removed.
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        // Any environment other than TEST or DEMO, including null, uses the production host.
        String host = environment == KsefApi.Environment.TEST ? "qr-test.ksef.mf.gov.pl"
                : environment == KsefApi.Environment.DEMO ? "qr-demo.ksef.mf.gov.pl"
                : "qr.ksef.mf.gov.pl";
        return URI.create("https://" + host + "/invoice/" + nip + "/"
                + date.format(DATE) + "/" + encoded);
    }

    private InvoiceVerification() {
    }
}
