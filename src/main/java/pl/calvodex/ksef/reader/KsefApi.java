/*
 * Talks to the KSeF REST API: it logs in either with a pasted token, which is RSA-OAEP encrypted
 * under a server certificate, or with a challenge signed by KsefXades. It then polls the login
 * status and redeems an access token into a Session. With that Session, invoices lists the last 30
 * days of metadata, checkChanges moves a caller-held JSON state forward and counts newly stored
 * invoices, and invoiceXml fetches one document. Every network call goes through Transport, whose
 * HTTPS implementation applies the rate limit and size caps and turns HTTP statuses into Error.
 * Clock and Pause are injected, so expiry checks and polling waits can be controlled.
 */
package pl.calvodex.ksef.reader;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every failure raised here is the nested Error, an IOException, so callers can read its retry
 * flag and apiCode.
 */
final class KsefApi {
    /**
     * With PAGE_LIMIT this caps a query at 3 × 100 = 300 invoices; anything beyond that marks the
     * Page as limited.
     */
    private static final int PAGE_SIZE = 100;
    private static final int PAGE_LIMIT = 3;
    /**
     * checkChanges treats this API code as a window the server cannot serve yet and reports
     * waiting instead of failing.
     */
    private static final int RANGE_NOT_YET_AVAILABLE = 21183;
    /**
     * Caps both how much of a 400 error body is read and how much of it is parsed.
     */
    private static final int ERROR_BODY_LIMIT = 16 * 1024;
    /**
     * Invoice numbers must match this before they are spliced into a URL path; the dash between
     * the two six-hex groups is optional.
     */
    private static final String KSEF_NUMBER =
            "[0-9]{10}-[0-9]{8}-[A-Fa-f0-9]{6}-?[A-Fa-f0-9]{6}-[A-Fa-f0-9]{2}";
    /**
     * Session reference numbers are checked against this before they become a path segment under
     * /auth/.
     */
    private static final String REFERENCE = "[A-Za-z0-9-]{5,100}";
    /**
     * Token shape: a reference, then "|nip-" with ten digits captured as group 1, then printable
     * ASCII without '|'. CASE_INSENSITIVE also accepts "NIP-".
     */
    private static final Pattern COMPANY_TOKEN = Pattern.compile(
            "[A-Za-z0-9-]+\\|nip-([0-9]{10})\\|[!-~&&[^|]]+",
            Pattern.CASE_INSENSITIVE
    );

    private final Transport transport;
    private final Clock clock;
    private final Pause pause;

    /**
     * Production wiring: the HTTPS transport with a rate limiter for this environment, the UTC
     * clock and Thread.sleep as the pause.
     */
    KsefApi(Context context, Environment environment) {
        this(
                new HttpsTransport(environment, new KsefRateLimit(context, environment)),
                Clock.systemUTC(),
                Thread::sleep
        );
    }

    /**
     * Lets tests supply a fake transport, a fixed clock and a pause that returns at once.
     */
    KsefApi(Transport transport, Clock clock, Pause pause) {
        this.transport = transport;
        this.clock = clock;
        this.pause = pause;
    }

    /**
     * Matches over the char array itself, so no String of the whole token is built; only the NIP
     * group becomes a String. For example, "ab-1|nip-1234567890|x" gives "1234567890". Empty,
     * oversized or malformed tokens give null.
     */
    static String companyNip(char[] token) {
        if (token.length == 0 || token.length > 512) return null;
        Matcher matcher = COMPANY_TOKEN.matcher(CharBuffer.wrap(token));
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * Drops whitespace, Unicode space characters, zero-width spaces and byte-order marks that
     * pasting can carry along. If nothing was dropped, the same array is returned. Otherwise, for
     * "ab c" the buffer holds "abc" in 3 of 4 slots, a 3-char copy is returned and the 4-char
     * buffer is zeroed, so only one copy of the secret remains.
     */
    static char[] copyPastedToken(CharSequence value) {
        char[] result = new char[value.length()];
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (Character.isWhitespace(character) || Character.isSpaceChar(character)
                    || character == '\u200b' || character == '\ufeff') continue;
            result[length++] = character;
        }
        if (length == result.length) return result;
        char[] exact = Arrays.copyOf(result, length);
        Arrays.fill(result, '\0');
        return exact;
    }

    /**
     * The token array is always zeroed in the finally block, even when validation or the network
     * fails, so the caller must not reuse it after this call. The key, challenge and encryption
     * all happen inside that block, before any request that carries the token.
     */
    Session authenticate(String nip, char[] token) throws Exception {
        String challenge;
        String encrypted;
        String keyId;
        try {
            if (!nip.matches("[0-9]{10}") || token.length < 1 || token.length > 512) {
                throw new Error("Sprawdź NIP i token KSeF 2.0.");
            }
            // Only printable ASCII from '!' to '~' is allowed, which also lets encrypt cast each
            // char to one byte without losing anything.
            for (char value : token) {
                if (value < '!' || value > '~') {
                    throw new Error("Skopiuj i wklej cały token przyciskiem Kopiuj w Aplikacji Podatnika KSeF.");
                }
            }
            Key key = currentKey(new JSONArray(
                    transport.call("GET", "/security/public-key-certificates", null, null, "application/json", 512_000)
            ));
            JSONObject response = json("POST", "/auth/challenge", null, null);
            challenge = response.getString("challenge");
            long timestamp = response.getLong("timestampMs");
            // The challenge must be exactly 36 characters long and the timestamp must be positive,
            // because that timestamp is put into the encrypted block.
            if (challenge.length() != 36 || timestamp <= 0) throw new Error("KSeF zwrócił niepoprawne wyzwanie.");
            encrypted = encrypt(key.publicKey, token, timestamp);
            keyId = key.id;
        } finally {
            Arrays.fill(token, '\0');
        }

        JSONObject request = new JSONObject()
                .put("challenge", challenge)
                .put("contextIdentifier", new JSONObject().put("type", "Nip").put("value", nip))
                .put("encryptedToken", encrypted);
        // The key id is sent only when it has the form of 43 Base64 characters plus '='; otherwise
        // the field is left out.
        if (keyId.matches("[A-Za-z0-9+/]{43}=")) request.put("publicKeyId", keyId);
        return completeAuthentication(
                json("POST", "/auth/ksef-token", null, request),
                "Sprawdź, czy wklejono pełny token utworzony dla firmy w Aplikacji Podatnika KSeF."
        );
    }

    /**
     * The certificate's validity is checked against the injected clock before any network call, so
     * an expired or future certificate gets a specific message.
     */
    Session authenticate(String nip, KsefCertificate credential) throws Exception {
        if (!nip.matches("[0-9]{10}")) throw new Error("Podaj 10-cyfrowy NIP firmy, której faktury chcesz przeglądać.");
        try {
            credential.certificate.checkValidity(Date.from(clock.instant()));
        } catch (CertificateExpiredException e) {
            throw new Error("Certyfikat wygasł. Wybierz aktualny certyfikat w ustawieniach.");
        } catch (CertificateNotYetValidException e) {
            throw new Error("Certyfikat nie jest jeszcze ważny. Sprawdź datę jego ważności.");
        }
        JSONObject response = json("POST", "/auth/challenge", null, null);
        String challenge = response.getString("challenge");
        // This check is stricter than on the token path: the challenge must be 36 letters, digits
        // or dashes, because it goes into the signed XML.
        if (!challenge.matches("[0-9A-Za-z-]{36}")) throw new Error("KSeF zwrócił niepoprawne wyzwanie.");
        // optLong gives 0 when the field is missing, and then the signing time falls back to the
        // local clock.
        long timestamp = response.optLong("timestampMs", 0);
        byte[] signed = KsefXades.sign(
                challenge,
                nip,
                credential,
                timestamp > 0 ? Instant.ofEpochMilli(timestamp) : clock.instant()
        );
        // With a Transport that keeps the default postXml, this step throws
        // UnsupportedOperationException.
        return completeAuthentication(
                new JSONObject(transport.postXml("/auth/xades-signature", signed)),
                "Sprawdź NIP firmy, ważność certyfikatu i prawo do przeglądania faktur. "
                        + "W KSeF wybierz certyfikat do uwierzytelniania."
        );
    }

    /**
     * Polls the login status up to 9 times. Code 100 means pending, 200 means ready, and any other
     * code is rejected with the caller's hint. The waits are 500 ms after the first poll and 1500
     * ms after the next seven, with none after the ninth: 500 + 7 × 1500 = 11000 ms in total.
     */
    private Session completeAuthentication(JSONObject authentication, String authorizationHint) throws Exception {
        String sessionReference = authentication.getString("referenceNumber");
        if (!sessionReference.matches(REFERENCE)) throw new Error("KSeF zwrócił niepoprawny numer sesji.");
        // This temporary token authorizes only the status polls and the redeem call; only the
        // redeemed access token goes into the Session.
        String authInit = bearer(authentication.getJSONObject("authenticationToken"));

        for (int attempt = 0; attempt < 9; attempt++) {
            int status = json("GET", "/auth/" + sessionReference, authInit, null)
                    .getJSONObject("status")
                    .getInt("code");
            if (status == 200) {
                JSONObject redeem = json("POST", "/auth/token/redeem", authInit, null);
                JSONObject access = redeem.getJSONObject("accessToken");
                Instant expiry = OffsetDateTime.parse(access.getString("validUntil")).toInstant();
                // A token whose validUntil is not after the local clock is refused, which is why
                // the message asks the user to check the phone clock.
                if (!expiry.isAfter(clock.instant())) {
                    throw new Error("KSeF zwrócił wygasłą sesję. Sprawdź zegar telefonu.");
                }
                return new Session(bearer(access), expiry);
            }
            if (status != 100) throw new Error("KSeF odrzucił logowanie (kod " + status + "). " + authorizationHint);
            if (attempt < 8) pause.waitFor(attempt == 0 ? 500 : 1_500);
        }
        throw new Error("KSeF nie zakończył logowania w przewidzianym czasie. Spróbuj ponownie.");
    }

    /**
     * The window is the 30 days up to now, by permanent-storage date, in descending order, so when
     * the 300 cap is hit the newest invoices are kept.
     */
    Page invoices(Session session, Side side) throws Exception {
        Instant to = clock.instant();
        return query(session, side, to.minus(Duration.ofDays(30)), to, false);
    }

    /**
     * The state holds "date", an ISO instant, and "seen", the numbers stored exactly at that
     * instant. It is rewritten only on the successful path at the end. waitingForData is true when
     * no time has passed, when the range is not available yet, or when the watermark lies before
     * the stored date.
     */
    Changes checkChanges(Session session, Side side, JSONObject state) throws Exception {
        Instant storedDate = Instant.parse(state.getString("date"));
        Instant to = clock.instant();
        if (!to.isAfter(storedDate)) return new Changes(0, true);
        // The window reaches at most 30 days past the stored date, so a long gap is caught up over
        // several calls.
        Instant maximumEnd = storedDate.plus(Duration.ofDays(30));
        if (maximumEnd.isBefore(to)) to = maximumEnd;
        Page page;
        try {
            page = query(session, side, storedDate, to, true);
        } catch (Error e) {
            if (e.apiCode == RANGE_NOT_YET_AVAILABLE) return new Changes(0, true);
            throw e;
        }
        // These checks throw before the state is touched, so the next call retries the same
        // window. A missing watermark is marked retryable.
        if (page.limited) throw new Error("KSeF zwrócił więcej dokumentów niż limit testu. Stan sprawdzenia nie został przesunięty.");
        if (page.watermark == null) throw new Error("KSeF nie zwrócił znacznika synchronizacji.", true);

        // The end is the earlier of the watermark and the window end. For example, with a stored
        // date of 10:00, now at 12:00 and a watermark of 11:30, the end is 11:30 and later
        // invoices are left for the next call.
        Instant observedEnd = page.watermark.isBefore(to) ? page.watermark : to;
        if (observedEnd.isBefore(storedDate)) return new Changes(0, true);

        Set<String> knownAtStart = new HashSet<>();
        JSONArray seen = state.getJSONArray("seen");
        for (int i = 0; i < seen.length(); i++) knownAtStart.add(seen.getString(i));
        // If the end did not move, the previous boundary set is carried forward, so numbers at
        // that same instant stay known; otherwise a new boundary set starts empty.
        Set<String> seenAtObservedEnd = observedEnd.equals(storedDate) ? new HashSet<>(knownAtStart) : new HashSet<>();
        int added = 0;
        for (JSONObject metadata : page.invoices) {
            Instant stored = OffsetDateTime.parse(metadata.getString("permanentStorageDate")).toInstant();
            // Both ends are inclusive, so invoices at exactly storedDate come back again;
            // knownAtStart keeps them from being counted twice.
            if (stored.isBefore(storedDate) || stored.isAfter(observedEnd)) continue;
            String number = metadata.getString("ksefNumber");
            // Set.add returns false for numbers already seen, so repeats across pages or from the
            // last call are counted once at most.
            if (knownAtStart.add(number)) added++;
            if (stored.equals(observedEnd)) seenAtObservedEnd.add(number);
        }
        // Only numbers stored exactly at the new date are kept, because the next inclusive query
        // will return that instant again.
        state.put("date", observedEnd.toString()).put("seen", new JSONArray(seenAtObservedEnd));
        return new Changes(added, false);
    }

    /**
     * When waitForPermanentStorage is set, the query sorts ascending, asks the server to stop at
     * its high-water mark, and narrows "to" whenever a page reports an earlier mark.
     */
    private Page query(
            Session session,
            Side side,
            Instant from,
            Instant to,
            boolean waitForPermanentStorage
    ) throws Exception {
        checkSession(session);
        JSONObject range = new JSONObject()
                .put("dateType", "PermanentStorage")
                .put("from", from.toString())
                .put("to", to.toString());
        if (waitForPermanentStorage) range.put("restrictToPermanentStorageHwmDate", true);
        JSONObject body = new JSONObject()
                .put("subjectType", side.subject)
                .put("dateRange", range);

        List<JSONObject> result = new ArrayList<>();
        boolean additionalData = false;
        boolean hasMore = false;
        Instant watermark = null;
        // Offsets 0, 1 and 2 reuse the same body object, so a "to" narrowed on one page also
        // applies to the later pages.
        for (int offset = 0; offset < PAGE_LIMIT; offset++) {
            String path = "/invoices/query/metadata?pageOffset=" + offset +
                    "&pageSize=" + PAGE_SIZE + "&sortOrder=" + (waitForPermanentStorage ? "Asc" : "Desc");
            JSONObject response = new JSONObject(transport.call(
                    "POST", path, session.bearer, body, "application/json", 2_000_000
            ));
            JSONArray invoices = response.getJSONArray("invoices");
            // A page with more entries than were asked for is treated as malformed rather than
            // silently accepted.
            if (invoices.length() > PAGE_SIZE) throw new Error("KSeF zwrócił nieprawidłową liczbę faktur na stronie.");
            for (int i = 0; i < invoices.length(); i++) result.add(invoices.getJSONObject(i));
            hasMore = response.getBoolean("hasMore");
            // The |= makes one truncated page mark the whole result as limited.
            additionalData |= response.optBoolean("isTruncated");
            if (waitForPermanentStorage && !response.isNull("permanentStorageHwmDate")) {
                Instant lastInPage = OffsetDateTime
                        .parse(response.getString("permanentStorageHwmDate"))
                        .toInstant();
                // The earliest mark from any page is kept, so the watermark never passes data that
                // some page left out.
                if (watermark == null || lastInPage.isBefore(watermark)) watermark = lastInPage;
                if (lastInPage.isBefore(to)) {
                    range.put("to", lastInPage.toString());
                    to = lastInPage;
                }
            }
            if (!hasMore) break;
        }
        // The result is limited when more pages remained after the last one fetched or when any
        // page was truncated.
        return new Page(result, hasMore || additionalData, watermark);
    }

    static boolean validInvoiceNumber(String value) {
        return value.matches(KSEF_NUMBER);
    }

    /**
     * The session and the number format are checked before the number is placed in the path; the
     * XML can be up to 8,000,000 bytes.
     */
    String invoiceXml(Session session, String ksefNumber) throws Exception {
        checkSession(session);
        if (!validInvoiceNumber(ksefNumber)) throw new Error("KSeF zwrócił niepoprawny numer dokumentu.");
        return transport.call("GET", "/invoices/ksef/" + ksefNumber, session.bearer, null,
                "application/xml", 8_000_000);
    }

    /**
     * Checked locally before each query, with no network call; an expiry equal to now counts as
     * expired.
     */
    private void checkSession(Session session) throws Error {
        if (session == null || !session.expiry.isAfter(clock.instant())) {
            throw new Error("Sesja KSeF wygasła. Rozłącz i zaloguj się ponownie.");
        }
    }

    /**
     * Shared helper for small JSON exchanges, capped at 512,000 bytes.
     */
    private JSONObject json(String method, String path, String bearer, JSONObject body) throws Exception {
        return new JSONObject(transport.call(method, path, bearer, body, "application/json", 512_000));
    }

    /**
     * The token's characters and its length, 1 to 16384, are checked before it is ever put into an
     * Authorization header.
     */
    private static String bearer(JSONObject token) throws Exception {
        String value = token.getString("token");
        if (!value.matches("[A-Za-z0-9._~+/=-]{1,16384}")) throw new Error("KSeF zwrócił niepoprawny token sesji.");
        return value;
    }

    /**
     * Among certificates whose usage includes KsefTokenEncryption, picks the one valid now
     * (validFrom ≤ now < validTo) with the latest validFrom and an RSA key of at least 2048 bits.
     * Malformed entries are skipped by the empty catch, and when two have the same start the first
     * one is kept.
     */
    private Key currentKey(JSONArray certificates) throws Exception {
        Instant now = clock.instant();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Key active = null;
        for (int i = 0; i < certificates.length(); i++) {
            JSONObject item = certificates.optJSONObject(i);
            if (item == null) continue;
            JSONArray usage = item.optJSONArray("usage");
            if (usage == null) continue;
            boolean forToken = false;
            for (int j = 0; j < usage.length(); j++) {
                forToken |= "KsefTokenEncryption".equals(usage.optString(j));
            }
            if (!forToken) continue;
            try {
                Instant from = OffsetDateTime.parse(item.getString("validFrom")).toInstant();
                if (from.isAfter(now) || !now.isBefore(OffsetDateTime.parse(item.getString("validTo")).toInstant())) continue;
                // The start is compared before the certificate is decoded, so older candidates are
                // never parsed.
                if (active != null && !from.isAfter(active.start)) continue;
                byte[] der = Base64.getDecoder().decode(item.getString("certificate"));
                PublicKey publicKey = factory.generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
                if (!(publicKey instanceof RSAPublicKey rsa)
                        || rsa.getModulus().bitLength() < 2_048) continue;
                active = new Key(rsa, item.optString("publicKeyId"), from);
            } catch (Exception ignored) {
            }
        }
        // The clock hint is there because every validity window is judged by the local clock.
        if (active == null) throw new Error("Brak aktualnego klucza KSeF do szyfrowania tokena. Sprawdź zegar telefonu.");
        return active;
    }

    /**
     * The plaintext is the token's bytes followed by "|" and the decimal timestamp. For example,
     * the token "abc" with time 42 gives the 6 bytes "abc|42".
     */
    static String encrypt(RSAPublicKey key, char[] token, long challengeTimeMs) throws Exception {
        byte[] block = ("|" + challengeTimeMs).getBytes(StandardCharsets.US_ASCII);
        byte[] value = new byte[token.length + block.length];
        System.arraycopy(block, 0, value, token.length, block.length);
        for (int i = 0; i < token.length; i++) value[i] = (byte) token[i];
        try {
            // OAEP with SHA-256 reserves 66 bytes of the modulus.
            int maximum = ((key.getModulus().bitLength() + 7) / 8) - 66;
            // A 2048-bit key allows 256 − 66 = 190 bytes, so a 180-character token plus "|" and a
            // 13-digit timestamp, 194 bytes in all, is refused.
            if (value.length > maximum) {
                throw new Error("Token jest za długi. Wpisz token KSeF 2.0, a nie token sesji API.");
            }
            // The explicit parameter spec sets SHA-256 for both the digest and MGF1 instead of
            // relying on the provider's defaults for this transformation.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(
                    Cipher.ENCRYPT_MODE,
                    key,
                    new OAEPParameterSpec(
                            "SHA-256",
                            "MGF1",
                            MGF1ParameterSpec.SHA256,
                            PSource.PSpecified.DEFAULT
                    )
            );
            return Base64.getEncoder().encodeToString(cipher.doFinal(value));
        } finally {
            // The plaintext bytes are zeroed whether or not encryption succeeded.
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * Turns the request path, and for metadata queries the body's subjectType, into a phrase for
     * the message. The specific /auth/ paths are tested before the generic "/auth/" prefix, which
     * then catches the status polls on "/auth/" plus a reference. The Error is not retryable and
     * carries the parsed API code.
     */
    static Error badRequest(String path, JSONObject body, String response) {
        String operation;
        if (path.startsWith("/invoices/query/metadata?")) {
            boolean purchases = body != null && Side.PURCHASES.subject.equals(body.optString("subjectType"));
            operation = purchases ? "odczytu zakupów" : "odczytu sprzedaży";
        } else if (path.startsWith("/invoices/ksef/")) {
            operation = "pobierania dokumentu XML";
        } else if (path.equals("/auth/challenge")) {
            operation = "rozpoczynania logowania";
        } else if (path.equals("/auth/ksef-token")) {
            operation = "weryfikacji tokena";
        } else if (path.equals("/auth/xades-signature")) {
            operation = "weryfikacji podpisu certyfikatem";
        } else if (path.equals("/auth/token/redeem")) {
            operation = "odbioru sesji";
        } else if (path.startsWith("/auth/")) {
            operation = "sprawdzania statusu logowania";
        } else {
            operation = "połączenia z API";
        }
        // A code of 0 means none was found, and the message then just ends with a period.
        int code = readErrorCode(response);
        return new Error(
                "KSeF zwrócił HTTP 400 podczas " + operation
                        + (code == 0 ? "." : " (kod KSeF " + code + ")."),
                false,
                code
        );
    }

    /**
     * Reads one of two body shapes: a top-level "errors" array with "code", or
     * "exception.exceptionDetailList" with "exceptionCode". It returns the first Integer from 1000
     * to 99999, so numeric strings and out-of-range numbers are skipped. A null, oversized or
     * unparsable body gives 0.
     */
    private static int readErrorCode(String response) {
        if (response == null || response.length() > ERROR_BODY_LIMIT) return 0;
        try {
            JSONObject json = new JSONObject(response);
            JSONArray errors = json.optJSONArray("errors");
            String key = "code";
            if (errors == null) {
                JSONObject exception = json.optJSONObject("exception");
                if (exception == null) return 0;
                errors = exception.optJSONArray("exceptionDetailList");
                key = "exceptionCode";
            }
            if (errors == null) return 0;
            for (int i = 0; i < errors.length(); i++) {
                JSONObject item = errors.optJSONObject(i);
                Object code = item == null ? null : item.opt(key);
                if (code instanceof Integer value && value >= 1_000 && value <= 99_999) {
                    return value;
                }
            }
        } catch (JSONException ignored) {
        }
        return 0;
    }

    /**
     * The subject value is sent as subjectType in metadata queries and also lets badRequest tell
     * purchases from sales.
     */
    enum Side {
        PURCHASES("Subject2"),
        SALES("Subject1");

        final String subject;

        Side(String subject) {
            this.subject = subject;
        }
    }

    /**
     * The label is what toString shows; the host is where HttpsTransport sends every request.
     */
    enum Environment {
        TEST("Testowe", "api-test.ksef.mf.gov.pl"),
        DEMO("Demo MF", "api-demo.ksef.mf.gov.pl"),
        PRODUCTION("Produkcyjne", "api.ksef.mf.gov.pl");

        final String label;
        final String host;

        Environment(String label, String host) {
            this.label = label;
            this.host = host;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds the redeemed access token and its validUntil instant; checkSession compares the expiry
     * with the clock.
     */
    static final class Session {
        final String bearer;
        final Instant expiry;

        Session(String bearer, Instant expiry) {
            this.bearer = bearer;
            this.expiry = expiry;
        }
    }

    /**
     * limited means the list may be incomplete. watermark is set only by queries that wait for
     * permanent storage, and it can stay null.
     */
    static final class Page {
        final List<JSONObject> invoices;
        final boolean limited;
        final Instant watermark;

        Page(List<JSONObject> invoices, boolean limited, Instant watermark) {
            this.invoices = invoices;
            this.limited = limited;
            this.watermark = watermark;
        }
    }

    /**
     * count is how many numbers were new; waitingForData means the window could not be checked
     * yet.
     */
    static final class Changes {
        final int count;
        final boolean waitingForData;

        Changes(int count, boolean waitingForData) {
            this.count = count;
            this.waitingForData = waitingForData;
        }
    }

    /**
     * retry marks failures that may pass when tried again, such as 5xx responses or a missing
     * watermark; apiCode is taken from 400 bodies and is 0 otherwise.
     */
    static final class Error extends IOException {
        final boolean retry;
        final int apiCode;

        Error(String message) {
            this(message, false);
        }

        Error(String message, boolean retry) {
            this(message, retry, 0);
        }

        Error(String message, boolean retry, int apiCode) {
            super(message);
            this.retry = retry;
            this.apiCode = apiCode;
        }
    }

    /**
     * Returns the response body as a String; an implementation should refuse bodies larger than
     * maximumBytes, as the HTTPS one does.
     */
    interface Transport {
        String call(
                String method,
                String path,
                String bearer,
                JSONObject body,
                String accept,
                int maximumBytes
        ) throws Exception;

        default String postXml(String path, byte[] xml) throws Exception {
            throw new UnsupportedOperationException("XML requests not supported by this transport");
        }
    }

    /**
     * Used only between login status polls, where it receives 500 or 1500.
     */
    interface Pause {
        void waitFor(long milliseconds) throws InterruptedException;
    }

    /**
     * start is the certificate's validFrom, which currentKey uses to prefer the newest key.
     */
    private static final class Key {
        final RSAPublicKey publicKey;
        final String id;
        final Instant start;

        Key(RSAPublicKey publicKey, String id, Instant start) {
            this.publicKey = publicKey;
            this.id = id;
            this.start = start;
        }
    }

    private static final class HttpsTransport implements Transport {
        private final Environment environment;
        private final KsefRateLimit rateLimit;

        HttpsTransport(Environment environment, KsefRateLimit rateLimit) {
            this.environment = environment;
            this.rateLimit = rateLimit;
        }

        @Override
        public String call(
                String method,
                String path,
                String bearer,
                JSONObject body,
                String accept,
                int maximumBytes
        ) throws Exception {
            // The JSON body is also passed through so that badRequest can label a 400 by its
            // subjectType.
            byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            return request(
                    method, path, bearer, payload,
                    "application/json; charset=utf-8", body, accept, maximumBytes
            );
        }

        @Override
        public String postXml(String path, byte[] xml) throws Exception {
            // The signed XML is posted without a bearer, and the JSON reply is capped at 512,000
            // bytes.
            return request(
                    "POST", path, null, xml,
                    "application/xml; charset=utf-8", null,
                    "application/json", 512_000
            );
        }

        private String request(
                String method,
                String path,
                String bearer,
                byte[] payload,
                String contentType,
                JSONObject body,
                String accept,
                int maximumBytes
        ) throws Exception {
            // The limiter is consulted before a connection is opened, so a blocked call costs no
            // request.
            rateLimit.check();
            HttpsURLConnection connection = (HttpsURLConnection)
                    new URL("https", environment.host, "/v2" + path).openConnection();
            try {
                // Redirects are not followed, so a 3xx response ends up in the non-2xx error
                // below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method);
                connection.setUseCaches(false);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", accept + ", application/problem+json");
                connection.setRequestProperty("X-Error-Format", "problem-details");
                if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
                if (payload != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends the exact byte count instead of buffering the
                    // body.
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                }

                int status = connection.getResponseCode();
                if (status == 400) throw KsefApi.badRequest(path, body, readErrorBody(connection));
                if (status == 401) {
                    throw new Error("KSeF nie przyjął sesji. Połącz się ponownie w ustawieniach aplikacji.");
                }
                if (status == 403) {
                    throw new Error("Brak dostępu. Sprawdź NIP i uprawnienie do przeglądania faktur w KSeF.");
                }
                if (status == 429) {
                    // The limiter stores the Retry-After value, which may be null, and its
                    // returned exception is thrown here.
                    throw rateLimit.record(connection.getHeaderField("Retry-After"));
                }
                if (status < 200 || status >= 300) {
                    // Only 5xx statuses are marked retryable.
                    throw new Error("KSeF zwrócił błąd HTTP " + status + ".", status >= 500);
                }
                // The declared length is checked early. An unknown length, -1, passes this check,
                // and the byte count in the loop below still applies the cap.
                if (connection.getContentLengthLong() > maximumBytes) {
                    throw new Error("Odpowiedź KSeF przekracza limit rozmiaru w tej wersji.");
                }

                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8_192];
                    int size;
                    while ((size = input.read(chunk)) != -1) {
                        // The interrupt flag is checked on every chunk, so a cancelled thread
                        // stops a long download.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        if (output.size() + size > maximumBytes) {
                            throw new Error("Odpowiedź KSeF przekracza limit rozmiaru w tej wersji.");
                        }
                        output.write(chunk, 0, size);
                    }
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                // The connection is released on every path, including the thrown errors above.
                connection.disconnect();
            }
        }

        /**
         * Returns null instead of throwing when there is no error stream, when the declared or
         * actual size exceeds 16 KiB, or when reading fails; readErrorCode then yields 0.
         * Interruption still propagates because it is not an IOException.
         */
        private static String readErrorBody(HttpsURLConnection connection) throws InterruptedException {
            try (InputStream input = connection.getErrorStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null || connection.getContentLengthLong() > ERROR_BODY_LIMIT) return null;
                byte[] chunk = new byte[2_048];
                int size;
                while ((size = input.read(chunk)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    if (output.size() + size > ERROR_BODY_LIMIT) return null;
                    output.write(chunk, 0, size);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
                return null;
            }
        }
    }
}
