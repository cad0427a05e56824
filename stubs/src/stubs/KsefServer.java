/*
 * Stand-in for the KSeF API (/v2, hosts api-test, api-demo and api.ksef.mf.gov.pl) and for the
 * publisher's release feed, which can't be reached here. One HTTPS server on this machine, doing
 * the work the app's KsefApi and ReleaseFeed ask of the real ones: token login (RSA-OAEP-SHA256,
 * "token|timestampMs" checked against the challenge and the known tokens), certificate login
 * (XAdES signature checked with the certificate it carries), status polls, redeem, bearer checks,
 * error bodies with codes, a counted request rate, the invoice metadata query built from a folder
 * of FA(3) invoice files, the invoice XML and the feed JSON.
 *
 * Run by stubs/server.sh: KsefServer DATA_DIR [port] [requests per minute per session]
 * [invoice folder] [token list]. DATA_DIR holds server.p12 (TLS and token-encryption keys,
 * password changeit), feed.json and, unless others are given, tokens.txt ("NIP token" per line)
 * and invoices/ (*.xml); stubs/make-data.sh writes them.
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KsefServer {
    static final long SESSION_MS = 60 * 60_000L, CHALLENGE_MS = 10 * 60_000L;
    static final SecureRandom RANDOM = new SecureRandom();

    final Path data, folder, tokenList;
    final int ratePerMinute;
    /** server.p12: the TLS key under "tls", the token-encryption key under "token". */
    final KeyStore keys;
    final X509Certificate tokenCertificate;
    final PrivateKey tokenKey;
    final Map<String, Long> challenges = new ConcurrentHashMap<>();
    final Map<String, Login> logins = new ConcurrentHashMap<>();
    final Map<String, Access> sessions = new ConcurrentHashMap<>();
    final Map<String, int[]> counts = new ConcurrentHashMap<>();
    final Map<String, Invoice> invoices = new HashMap<>();
    long window;

    /** A login under way: its temporary token, the outcome and how often its status was read. */
    static final class Login {
        final String nip, initToken;
        final int outcome;
        int polls;
        boolean redeemed;

        Login(String nip, String initToken, int outcome) {
            this.nip = nip;
            this.initToken = initToken;
            this.outcome = outcome;
        }
    }

    record Access(String nip, long until) { }

    record Invoice(String ksefNumber, String file, String xml, String sellerNip, String sellerName,
                   String buyerNip, String buyerName, String number, String issueDate, String net,
                   String vat, String gross, String currency, String type, Instant stored, String hash) { }

    KsefServer(Path data, int ratePerMinute, Path folder, Path tokenList) throws Exception {
        this.data = data;
        this.folder = folder;
        this.tokenList = tokenList;
        this.ratePerMinute = ratePerMinute;
        keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(data.resolve("server.p12").toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        tokenCertificate = (X509Certificate) keys.getCertificate("token");
        tokenKey = (PrivateKey) keys.getKey("token", "changeit".toCharArray());
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        KsefServer server = new KsefServer(data, args.length > 2 ? Integer.parseInt(args[2]) : 60,
                args.length > 3 ? Path.of(args[3]) : data.resolve("invoices"),
                args.length > 4 ? Path.of(args[4]) : data.resolve("tokens.txt"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        KeyStore keys = server.keys;
        KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("tls", keys.getKey("tls", "changeit".toCharArray()), "changeit".toCharArray(),
                keys.getCertificateChain("tls"));
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(tls, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", server::handle);
        https.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        synchronized (server) {
            server.scan(true);
        }
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            synchronized (server) {
                server.scan(false);
            }
        }, 1, 1, java.util.concurrent.TimeUnit.SECONDS);
        https.start();
        System.out.println("KSeF stand-in listening on 127.0.0.1:" + port + ", " + server.invoices.size() + " invoices");
    }

    void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
            if (!host.endsWith("ksef.mf.gov.pl")) {
                Path feed = data.resolve("feed.json");
                if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/feed.json") && Files.isRegularFile(feed)) {
                    send(exchange, 200, "application/json", Files.readAllBytes(feed));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            if (!path.startsWith("/v2/")) {
                error(exchange, 404, 0, "Nieznany adres.");
                return;
            }
            synchronized (this) {
                route(exchange, exchange.getRequestMethod() + " " + path.substring(3), body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                error(exchange, 500, 0, "Błąd serwera.");
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    void route(HttpExchange exchange, String call, byte[] body) throws Exception {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        bearer = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null;
        if (bearer != null && overRate(exchange, bearer)) return;
        Matcher status = Pattern.compile("GET /auth/([A-Za-z0-9-]+)").matcher(call);
        Matcher document = Pattern.compile("GET /invoices/ksef/([0-9A-Fa-f-]+)").matcher(call);
        if (call.equals("GET /security/public-key-certificates")) {
            send(exchange, 200, "application/json", json("[{\"certificate\":\"" + b64(tokenCertificate.getEncoded())
                    + "\",\"publicKeyId\":\"" + b64(sha256(tokenCertificate.getEncoded()))
                    + "\",\"validFrom\":\"" + tokenCertificate.getNotBefore().toInstant()
                    + "\",\"validTo\":\"" + tokenCertificate.getNotAfter().toInstant()
                    + "\",\"usage\":[\"KsefTokenEncryption\"]}]"));
        } else if (call.equals("POST /auth/challenge")) {
            String challenge = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            challenges.put(challenge, now);
            send(exchange, 200, "application/json", json("{\"challenge\":\"" + challenge + "\",\"timestamp\":\""
                    + Instant.ofEpochMilli(now) + "\",\"timestampMs\":" + now + "}"));
        } else if (call.equals("POST /auth/ksef-token")) {
            tokenLogin(exchange, new String(body, StandardCharsets.UTF_8));
        } else if (call.equals("POST /auth/xades-signature")) {
            certificateLogin(exchange, body);
        } else if (call.equals("POST /auth/token/redeem")) {
            Login login = loginFor(bearer);
            // Redeem is refused until the status has been read at least twice with outcome 200,
            // and a login can be redeemed only once. KSeF gates redeem on finished authentication,
            // not on how often its status was polled.
            if (login == null || login.redeemed || login.polls < 2 || login.outcome != 200) {
                if (login == null) error(exchange, 401, 0, "Brak sesji.");
                else error(exchange, 400, 21301, "Logowanie nie zostało zakończone.");
                return;
            }
            login.redeemed = true;
            String token = token();
            long until = System.currentTimeMillis() + SESSION_MS;
            sessions.put(token, new Access(login.nip, until));
            // Only the access token is kept in sessions. The refresh token is generated but never
            // stored, and no refresh call is routed, so a refresh request gets 404. KSeF, by
            // contrast, exchanges a refresh token for a new access token.
            send(exchange, 200, "application/json", json("{\"accessToken\":{\"token\":\"" + token
                    + "\",\"validUntil\":\"" + Instant.ofEpochMilli(until) + "\"},\"refreshToken\":{\"token\":\""
                    + token() + "\",\"validUntil\":\"" + Instant.ofEpochMilli(until + SESSION_MS) + "\"}}"));
        } else if (status.matches()) {
            Login login = loginFor(bearer);
            if (login == null || !logins.containsKey(status.group(1)) || logins.get(status.group(1)) != login) {
                error(exchange, 401, 0, "Brak sesji.");
                return;
            }
            // The first poll of each login always answers 100, and every later one gives the
            // outcome fixed at login (200 or 450). The in-progress phase therefore lasts exactly
            // one poll here, not as long as KSeF takes to verify.
            int code = ++login.polls < 2 ? 100 : login.outcome;
            send(exchange, 200, "application/json", json("{\"status\":{\"code\":" + code + ",\"description\":\""
                    + (code == 100 ? "Uwierzytelnianie w toku" : code == 200 ? "Uwierzytelnianie zakończone sukcesem"
                    : "Uwierzytelnianie zakończone niepowodzeniem") + "\"}}"));
        } else if (call.equals("POST /invoices/query/metadata")) {
            Access access = access(exchange, bearer);
            if (access != null) query(exchange, access, new org.json.JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if (document.matches()) {
            Access access = access(exchange, bearer);
            if (access == null) return;
            Invoice invoice = invoices.get(document.group(1));
            if (invoice == null || !access.nip.equals(invoice.sellerNip) && !access.nip.equals(invoice.buyerNip)) {
                error(exchange, 400, 21164, "Faktura o podanym identyfikatorze nie istnieje.");
                return;
            }
            send(exchange, 200, "application/xml", invoice.xml.getBytes(StandardCharsets.UTF_8));
        } else {
            error(exchange, 404, 0, "Nieznana operacja.");
        }
    }

    /** Counts each session's requests per minute; past the rate it answers 429 with Retry-After. */
    boolean overRate(HttpExchange exchange, String bearer) throws Exception {
        long minute = System.currentTimeMillis() / 60_000;
        if (minute != window) {
            counts.clear();
            window = minute;
        }
        int[] count = counts.computeIfAbsent(bearer, key -> new int[1]);
        if (++count[0] <= ratePerMinute) return false;
        long retry = (minute + 1) * 60 - System.currentTimeMillis() / 1000;
        exchange.getResponseHeaders().add("Retry-After", Long.toString(Math.max(1, retry)));
        error(exchange, 429, 0, "Przekroczono limit zapytań.");
        return true;
    }

    Login loginFor(String bearer) {
        for (Login login : logins.values()) if (login.initToken.equals(bearer)) return login;
        return null;
    }

    Access access(HttpExchange exchange, String bearer) throws Exception {
        Access access = bearer == null ? null : sessions.get(bearer);
        if (access == null || access.until <= System.currentTimeMillis()) {
            error(exchange, 401, 0, "Sesja nieważna lub wygasła.");
            return null;
        }
        return access;
    }

    /** Takes a challenge once, while it is fresh; null when it is unknown, used or old. */
    Long takeChallenge(String challenge) {
        Long issued = challenges.remove(challenge);
        return issued == null || issued + CHALLENGE_MS < System.currentTimeMillis() ? null : issued;
    }

    void tokenLogin(HttpExchange exchange, String body) throws Exception {
        org.json.JSONObject request = new org.json.JSONObject(body);
        String nip = request.getJSONObject("contextIdentifier").getString("value");
        Long issued = takeChallenge(request.getString("challenge"));
        if (issued == null) {
            error(exchange, 400, 21115, "Nieprawidłowe lub wygasłe wyzwanie.");
            return;
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, tokenKey, new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(request.getString("encryptedToken"))),
                    StandardCharsets.US_ASCII);
        } catch (Exception e) {
            error(exchange, 400, 21111, "Nie można odszyfrować tokena.");
            return;
        }
        int bar = plain.lastIndexOf('|');
        if (bar < 0 || !plain.substring(bar + 1).equals(Long.toString(issued))) {
            error(exchange, 400, 21112, "Znacznik czasu tokena nie odpowiada wyzwaniu.");
            return;
        }
        String token = plain.substring(0, bar);
        boolean known = tokens().stream().anyMatch(line -> line.equals(nip + " " + token));
        startLogin(exchange, nip, known ? 200 : 450);
    }

    void certificateLogin(HttpExchange exchange, byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document xml;
        X509Certificate certificate;
        boolean valid;
        try {
            xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element properties = (Element) xml.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#",
                    "SignedProperties").item(0);
            if (properties != null) properties.setIdAttributeNS(null, "Id", true);
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(
                            xml.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent())));
            DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(),
                    xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
            valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
        } catch (Exception e) {
            error(exchange, 400, 21117, "Nieprawidłowy podpis XAdES: " + e.getMessage());
            return;
        }
        if (!valid) {
            error(exchange, 400, 21117, "Podpis XAdES nie jest poprawny.");
            return;
        }
        String nip = text(xml, "Nip");
        if (takeChallenge(text(xml, "Challenge")) == null) {
            error(exchange, 400, 21115, "Nieprawidłowe lub wygasłe wyzwanie.");
            return;
        }
        boolean company = tokens().stream().anyMatch(line -> line.startsWith(nip + " "));
        boolean current = !certificate.getNotAfter().before(new java.util.Date())
                && !certificate.getNotBefore().after(new java.util.Date());
        // The certificate is checked only for its dates, its signature over the document and a
        // NIP- match in the subject. No issuer chain is checked, unlike KSeF, which accepts only
        // certificates from issuers it trusts.
        startLogin(exchange, nip, company && current
                && certificate.getSubjectX500Principal().toString().contains("NIP-" + nip) ? 200 : 450);
    }

    void startLogin(HttpExchange exchange, String nip, int outcome) throws Exception {
        String reference = DateTimeFormatter.BASIC_ISO_DATE.format(Instant.now().atOffset(ZoneOffset.UTC).toLocalDate())
                + "-AU-" + HexFormat.of().withUpperCase().formatHex(bytes(8));
        Login login = new Login(nip, token(), outcome);
        logins.put(reference, login);
        // The temporary token's validUntil, 900 seconds ahead, is only reported: loginFor never
        // checks it, so polls and redeem still work after that time. In KSeF the authentication
        // token expires.
        send(exchange, 202, "application/json", json("{\"referenceNumber\":\"" + reference
                + "\",\"authenticationToken\":{\"token\":\"" + login.initToken + "\",\"validUntil\":\""
                + Instant.now().plusSeconds(900) + "\"}}"));
    }

    void query(HttpExchange exchange, Access access, org.json.JSONObject body) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) parameters.put(parts[0], parts[1]);
        }
        org.json.JSONObject range = body.optJSONObject("dateRange");
        String subject = body.optString("subjectType");
        Instant from, to;
        int offset, size;
        try {
            from = Instant.parse(range.getString("from"));
            to = range.has("to") ? Instant.parse(range.getString("to")) : Instant.now();
            offset = Integer.parseInt(parameters.getOrDefault("pageOffset", "0"));
            size = Integer.parseInt(parameters.getOrDefault("pageSize", "10"));
        } catch (Exception e) {
            error(exchange, 400, 21405, "Błąd walidacji danych wejściowych.");
            return;
        }
        if (!subject.equals("Subject1") && !subject.equals("Subject2") || from.isAfter(to)
                || to.isAfter(from.plusSeconds(92L * 86_400)) || offset < 0 || size < 10 || size > 250) {
            error(exchange, 400, 21405, "Błąd walidacji danych wejściowych.");
            return;
        }
        Instant hwm = Instant.now();
        // The high-water mark is simply the current time, so each stored invoice counts as
        // permanently stored at once. In KSeF that mark is set by the service as storage
        // completes.
        if (range.optBoolean("restrictToPermanentStorageHwmDate") && to.isAfter(hwm)) to = hwm;
        List<Invoice> found = new ArrayList<>();
        for (Invoice invoice : invoices.values()) {
            String nip = subject.equals("Subject1") ? invoice.sellerNip : invoice.buyerNip;
            if (nip.equals(access.nip) && !invoice.stored.isBefore(from) && !invoice.stored.isAfter(to)) found.add(invoice);
        }
        Comparator<Invoice> order = Comparator.comparing(Invoice::stored).thenComparing(Invoice::ksefNumber);
        found.sort("Desc".equals(parameters.get("sortOrder")) ? order.reversed() : order);
        StringBuilder out = new StringBuilder();
        int first = Math.min(found.size(), offset * size), last = Math.min(found.size(), first + size);
        for (Invoice invoice : found.subList(first, last)) {
            if (out.length() > 0) out.append(',');
            out.append(metadata(invoice));
        }
        send(exchange, 200, "application/json", json("{\"hasMore\":" + (last < found.size())
                + ",\"isTruncated\":false,\"permanentStorageHwmDate\":\"" + hwm + "\",\"invoices\":[" + out + "]}"));
    }

    String metadata(Invoice invoice) throws Exception {
        return new org.json.JSONObject(Map.of(
                "ksefNumber", invoice.ksefNumber, "invoiceNumber", invoice.number, "issueDate", invoice.issueDate,
                "invoicingDate", invoice.stored.toString(), "acquisitionDate", invoice.stored.toString(),
                "permanentStorageDate", invoice.stored.toString(), "invoiceHash", invoice.hash))
                .put("seller", new org.json.JSONObject().put("nip", invoice.sellerNip).put("name", invoice.sellerName))
                .put("buyer", new org.json.JSONObject().put("identifier", new org.json.JSONObject()
                        .put("type", "Nip").put("value", invoice.buyerNip)).put("name", invoice.buyerName))
                .put("netAmount", new BigDecimal(invoice.net)).put("vatAmount", new BigDecimal(invoice.vat))
                .put("grossAmount", new BigDecimal(invoice.gross)).put("currency", invoice.currency)
                .put("invoiceType", invoice.type).toString();
    }

    /** Stores every invoice file not seen before: those there at the start at their file time, later ones now. */
    void scan(boolean atStart) {
        File[] files = folder.toFile().listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null) return;
        for (File file : files) {
            if (invoices.values().stream().anyMatch(invoice -> invoice.file.equals(file.getName()))) continue;
            Instant now = Instant.now();
            Instant modified = Instant.ofEpochMilli(file.lastModified());
            Invoice invoice = read(file, atStart && modified.isBefore(now) ? modified : now);
            if (invoice != null) invoices.put(invoice.ksefNumber, invoice);
        }
    }

    Invoice read(File file, Instant stored) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            Element seller = (Element) xml.getElementsByTagNameNS("*", "Podmiot1").item(0);
            Element buyer = (Element) xml.getElementsByTagNameNS("*", "Podmiot2").item(0);
            BigDecimal net = BigDecimal.ZERO, vat = BigDecimal.ZERO;
            NodeList all = xml.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < all.getLength(); i++) {
                Node node = all.item(i);
                if (!"Fa".equals(node.getParentNode().getLocalName())) continue;
                if (node.getLocalName().matches("P_13_[0-9]+")) net = net.add(new BigDecimal(node.getTextContent().trim()));
                if (node.getLocalName().matches("P_14_[0-9]+")) vat = vat.add(new BigDecimal(node.getTextContent().trim()));
            }
            byte[] hash = sha256(bytes);
            String hex = HexFormat.of().withUpperCase().formatHex(hash);
            String sellerNip = text(seller, "NIP");
            String number = sellerNip + "-" + DateTimeFormatter.BASIC_ISO_DATE.format(stored.atOffset(ZoneOffset.UTC).toLocalDate())
                    + "-" + hex.substring(0, 6) + "-" + hex.substring(6, 12) + "-" + hex.substring(12, 14);
            return new Invoice(number, file.getName(), new String(bytes, StandardCharsets.UTF_8), sellerNip,
                    text(seller, "Nazwa"), text(buyer, "NIP"), text(buyer, "Nazwa"), text(xml, "P_2"), text(xml, "P_1"),
                    net.toPlainString(), vat.toPlainString(), text(xml, "P_15"), text(xml, "KodWaluty"),
                    text(xml, "RodzajFaktury"), stored, b64(hash));
        } catch (Exception e) {
            System.out.println("Skipped " + file + ": " + e);
            return null;
        }
    }

    List<String> tokens() throws Exception {
        return Files.readAllLines(tokenList).stream().map(String::trim).toList();
    }

    static String text(Node root, String name) {
        NodeList nodes = root instanceof Document document ? document.getElementsByTagNameNS("*", name)
                : ((Element) root).getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static void error(HttpExchange exchange, int status, int code, String description) throws Exception {
        send(exchange, status, "application/json", json("{\"exception\":{\"exceptionDetailList\":[{\"exceptionCode\":"
                + code + ",\"exceptionDescription\":" + org.json.JSONObject.quote(description) + "}]}}"));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    static byte[] json(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] bytes(int count) {
        byte[] value = new byte[count];
        RANDOM.nextBytes(value);
        return value;
    }

    static String token() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
    }
}
