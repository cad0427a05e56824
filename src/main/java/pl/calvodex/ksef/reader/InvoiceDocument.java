/*
 * Turns the XML of a structured invoice into an InvoiceDocument and derives a payment summary and
 * status from it. The private Reader is a SAX handler that keeps a stack of element names and
 * fills the fields of one shared result object as each element closes. summary() packs the parsed
 * fields into a JSONObject. The static status() and isBankTransfer() methods work only from that
 * JSON, so they can classify invoices whose XML is no longer at hand. Every string field stays
 * empty until its element is seen, and the payment logic reads an empty string as "not stated".
 */
package pl.calvodex.ksef.reader;

import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class InvoiceDocument {
    /**
     * Each label is the text shown for the status; payable() groups the statuses still awaiting
     * payment and paid() groups those treated as settled.
     */
    enum Status {
        OPEN("Do zapłaty"), OVERDUE("Po terminie"), MANUAL("Opłacona"),
        PAID("Opłacona wg faktury"), REVIEW("Do weryfikacji"), LOADING("Odczyt danych"), SALE("Wystawiona");
        final String label;

        Status(String label) {
            this.label = label;
        }

        boolean payable() {
            return this == OPEN || this == OVERDUE;
        }

        boolean paid() {
            return this == PAID || this == MANUAL;
        }
    }

    static final class Line {
        /**
         * Raw, untrimmed-by-type text of one invoice row; every field stays empty when its element
         * is absent, and nothing is parsed as a number here.
         */
        String name = "", quantity = "", unit = "", net = "", gross = "";
        String unitNet = "", unitGross = "", rate = "";

        /**
         * Gross takes precedence over net; for example name "Usługa", quantity "2", unit "szt",
         * gross "100.00" and currency "PLN" give "Usługa · 2 szt · 100.00 PLN brutto".
         */
        String description(String currency) {
            String result = name.isEmpty() ? "Pozycja bez opisu" : name;
            if (!quantity.isEmpty()) result += " · " + quantity + (unit.isEmpty() ? "" : " " + unit);
            if (!gross.isEmpty()) result += " · " + gross + " " + currency + " brutto";
            else if (!net.isEmpty()) result += " · " + net + " " + currency + " netto";
            return result;
        }
    }

    final List<Line> lines = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    final Set<String> accounts = new LinkedHashSet<>();
    final Set<String> factorAccounts = new LinkedHashSet<>();
    final Set<LocalDate> dates = new LinkedHashSet<>();
    String currency = "", gross = "", type = "", method = "", paid = "", partial = "", link = "";
    String invoiceNumber = "", seller = "", sellerNip = "", buyer = "", buyerNip = "";
    String sellerAddress = "", buyerAddress = "", sellerAddressLine2 = "";
    String dueBalance = "", creditBalance = "";
    private String factorName = "";
    LocalDate issueDate;
    /**
     * Both counters grow when the element opens, so an element with no content still counts.
     */
    int deadlines, payments;
    private int factors;
    boolean discount, factor, settlement, splitPayment, anotherMethod;
    /**
     * One non-positive or unparsable partial amount clears this flag for good, while alreadyPaid
     * keeps summing only the valid amounts.
     */
    boolean partialAmountsValid = true;
    BigDecimal alreadyPaid = BigDecimal.ZERO;

    static InvoiceDocument parse(String xml) throws Exception {
        // A plain text check rejects any DOCTYPE before the parser runs, and Reader.resolveEntity
        // also refuses external entities.
        if (xml.contains("<!DOCTYPE")) throw new SAXException("Document type not allowed");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        Reader reader = new Reader();
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), reader);
        // The invoice flag is true only when the root element's local name is "Faktura".
        if (!reader.invoice) throw new SAXException("Unexpected invoice document");
        return reader.result;
    }

    String purpose() {
        List<String> descriptions = new ArrayList<>();
        for (Line line : lines) {
            // Keeps at most three distinct, non-empty row names in document order; for example
            // rows "A", "A", "B" give "A · B".
            if (line.name.isEmpty() || descriptions.contains(line.name)) continue;
            descriptions.add(line.name);
            if (descriptions.size() == 3) break;
        }
        if (descriptions.isEmpty() && !notes.isEmpty()) descriptions.add(notes.get(0));
        return descriptions.isEmpty() ? "Brak opisu pozycji w fakturze" : String.join(" · ", descriptions);
    }

    /**
     * The keys written here are read back by status(), isBankTransfer() and
     * InvoiceDownloads.hasCurrentSummary. In the last put, && binds tighter than ||, so a positive
     * balance or a declared due payment sets the flag.
     */
    JSONObject summary() throws Exception {
        LocalDate due = dueDate();
        BigDecimal balance = balance();
        return new JSONObject()
                .put("description", limit(purpose(), 360)).put("paid", issuerPaid())
                .put("due", due == null ? "" : due.toString()).put("currency", currency)
                .put("seller", limit(seller, 200)).put("buyer", limit(buyer, 200))
                .put("balance", balance == null ? "" : balance.toPlainString())
                .put("paymentMethod", method).put("gross", gross)
                .put("bankTransfer", "6".equals(method) && !anotherMethod)
                .put("declaresPaymentDue", balance != null && balance.signum() > 0 || declaresPaymentDue());
    }

    boolean issuerPaid() { return "1".equals(paid) || "2".equals(partial); }

    /**
     * Returns a name only when exactly one third party has role "1".
     */
    String factorRecipient() { return factors == 1 ? factorName : ""; }

    /**
     * Needs exactly one deadline element and exactly one distinct parsed date; otherwise it
     * returns null.
     */
    LocalDate dueDate() { return deadlines == 1 && dates.size() == 1 ? dates.iterator().next() : null; }

    /**
     * Null means the amount owed can't be worked out and zero means the issuer marked it paid.
     * Only types "VAT" and "UPR" with a positive gross and a three-letter upper-case currency code
     * get this far.
     */
    BigDecimal balance() {
        if (!"VAT".equals(type) && !"UPR".equals(type)) return null;
        BigDecimal grossAmount = decimal(gross);
        if (grossAmount == null || grossAmount.signum() <= 0 || !currency.matches("[A-Z]{3}")) return null;
        if (issuerPaid()) return BigDecimal.ZERO;
        // Any other payment method, discount, several deadlines, a factor, split payment or a
        // settlement amount makes the balance unknown.
        if (!"6".equals(method) || anotherMethod || discount || deadlines > 1 || factor || splitPayment
                || !dueBalance.isEmpty() || !creditBalance.isEmpty()) return null;
        // With no partial marker and no partial payments the full gross is owed. Otherwise, for
        // example, gross 1000 with partial "1" and payments of 300 and 200 leaves 500.
        return partial.isEmpty() && payments == 0 ? grossAmount : remainingAfterPartialPayment(grossAmount);
    }

    BigDecimal remainingAfterPartialPayment(BigDecimal grossAmount) {
        if (grossAmount == null || !"1".equals(partial) || payments == 0 || !partialAmountsValid) return null;
        BigDecimal balance = grossAmount.subtract(alreadyPaid);
        // A zero or negative remainder gives null, not zero, so overpayment is never reported as
        // settled.
        return balance.signum() > 0 ? balance : null;
    }

    /**
     * Tells whether the document states that money is owed, even when balance() can't give an
     * amount; any partial-payment or credit data rules this out.
     */
    private boolean declaresPaymentDue() {
        if (issuerPaid() || (!"VAT".equals(type) && !"UPR".equals(type)) || !currency.matches("[A-Z]{3}")
                || !creditBalance.isEmpty() || !partial.isEmpty() || payments != 0) return false;
        // A stated amount due decides alone: it must parse and be positive.
        if (!dueBalance.isEmpty()) {
            BigDecimal balance = decimal(dueBalance);
            return balance != null && balance.signum() > 0;
        }
        BigDecimal grossAmount = decimal(gross);
        if (grossAmount == null || grossAmount.signum() <= 0) return false;
        // Otherwise a positive gross plus either a parsed due date or method "6" without another
        // method counts as owed.
        return !dates.isEmpty() || "6".equals(method) && !anotherMethod;
    }

    /**
     * The order matters: a manual mark overrides everything, a missing summary means still
     * loading, and paid comes next. A sale whose gross fails to parse is not made SALE by the
     * gross test. A due date equal to today still gives OPEN.
     */
    static Status status(JSONObject summary, boolean manual, boolean purchase, LocalDate today) {
        if (manual) return Status.MANUAL;
        if (summary == null) return Status.LOADING;
        if (summary.optBoolean("paid")) return Status.PAID;
        if (!purchase) {
            BigDecimal receivable = decimal(summary.optString("gross"));
            if (!isBankTransfer(summary) || receivable != null && receivable.signum() <= 0) return Status.SALE;
        }
        if (purchase && !summary.optBoolean("declaresPaymentDue")) {
            BigDecimal balance = decimal(summary.optString("balance"));
            if (balance == null || balance.signum() <= 0) return Status.REVIEW;
        }
        LocalDate due = date(summary.optString("due"));
        return due != null && due.isBefore(today) ? Status.OVERDUE : Status.OPEN;
    }

    static boolean isBankTransfer(JSONObject summary) {
        if (summary == null) return false;
        // When the summary has no "bankTransfer" key, a positive balance is taken as the sign of a
        // transfer.
        if (summary.has("bankTransfer")) return summary.optBoolean("bankTransfer");
        BigDecimal balance = decimal(summary.optString("balance"));
        return balance != null && balance.signum() > 0;
    }

    URI paymentLink() {
        try {
            URI uri = new URI(link);
            // Accepts only https links with a host, no user info and the default port or 443;
            // anything else, including a syntax error, gives null.
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443) ? uri : null;
        } catch (Exception ignored) { return null; }
    }

    static LocalDate date(String text) {
        // Expects ISO yyyy-MM-dd and returns null instead of throwing on malformed text.
        try { return LocalDate.parse(text); } catch (RuntimeException ignored) { return null; }
    }

    static BigDecimal decimal(String text) {
        // Allows an optional minus, 1 to 24 integer digits and up to 8 fraction digits; "1234.50"
        // parses, while "1,5", "+1" and "1e3" give null. The text must not be null.
        if (!text.matches("-?[0-9]{1,24}(\\.[0-9]{1,8})?")) return null;
        return new BigDecimal(text);
    }

    // Cuts to the given length without splitting a surrogate pair and marks the cut with an ellipsis.
    private static String limit(String text, int max) {
        if (text.length() <= max) return text;
        // With max 5 and a high surrogate at index 4, the cut falls at 4, so the pair is dropped
        // whole.
        int end = Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max;
        return text.substring(0, end) + "…";
    }

    private static final class Reader extends DefaultHandler {
        final InvoiceDocument result = new InvoiceDocument();
        /**
         * Stack of the open elements' local names, root included; path() leaves the root out.
         */
        final List<String> elements = new ArrayList<>();
        final StringBuilder value = new StringBuilder();
        Line line;
        String namespace;
        String thirdPartyRole = "";
        String thirdPartyName = "";
        boolean invoice;
        int elementsSeen;

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
            throw new SAXException("External entities not allowed");
        }

        @Override
        public void startElement(String uri, String local, String qualified, Attributes attributes) throws SAXException {
            // The first element fixes both the invoice flag and the namespace every later element
            // is compared with.
            if (elements.isEmpty()) {
                invoice = "Faktura".equals(local);
                namespace = uri;
            }
            // Throwing here aborts the whole parse, which caps the element count at 450,000 and
            // the depth at about 60.
            if (++elementsSeen > 450_000 || elements.size() > 60)
                throw new SAXException("Invoice structure too large");
            // Elements from a foreign namespace are pushed as "!", so no path through them matches
            // any case, yet they are still popped on close.
            elements.add(uri.equals(namespace) ? local : "!");
            value.setLength(0);
            String path = path();
            // Clearing at each Podmiot3 start stops one third party's role or name from carrying
            // into the next.
            if (path.equals("Podmiot3")) {
                thirdPartyRole = "";
                thirdPartyName = "";
            }
            if (path.equals("Fa/FaWiersz")) line = new Line();
            if (path.equals("Fa/Platnosc/TerminPlatnosci")) result.deadlines++;
            if (path.equals("Fa/Platnosc/ZaplataCzesciowa")) result.payments++;
            if (path.equals("Fa/Platnosc/Skonto")) result.discount = true;
            if (path.equals("Fa/Platnosc/RachunekBankowyFaktora")) result.factor = true;
            if (path.equals("Fa/Rozliczenie")) result.settlement = true;
        }

        @Override
        public void characters(char[] text, int start, int length) {
            // The parser may deliver one element's text in several calls; at most 4,096 characters
            // are kept and the rest are dropped.
            if (value.length() < 4096) value.append(text, start, Math.min(length, 4096 - value.length()));
        }

        @Override
        public void endElement(String uri, String local, String qualified) {
            String text = value.toString().trim();
            String path = path();
            switch (path) {
                case "Fa/RodzajFaktury" -> result.type = text;
                case "Fa/P_1" -> result.issueDate = date(text);
                case "Fa/P_2" -> result.invoiceNumber = text;
                case "Fa/KodWaluty" -> result.currency = text;
                case "Fa/P_15" -> result.gross = text;
                case "Fa/Adnotacje/P_18A" -> result.splitPayment = "1".equals(text);
                case "Fa/Rozliczenie/DoZaplaty" -> result.dueBalance = text;
                case "Fa/Rozliczenie/DoRozliczenia" -> result.creditBalance = text;
                case "Fa/Platnosc/FormaPlatnosci" -> result.method = text;
                // Only the element's presence matters, not its content.
                case "Fa/Platnosc/PlatnoscInna" -> result.anotherMethod = true;
                case "Fa/Platnosc/Zaplacono" -> result.paid = text;
                case "Fa/Platnosc/ZnacznikZaplatyCzesciowej" -> result.partial = text;
                case "Fa/Platnosc/ZaplataCzesciowa/KwotaZaplatyCzesciowej" -> {
                    BigDecimal amount = decimal(text);
                    if (amount == null || amount.signum() <= 0) result.partialAmountsValid = false;
                    else result.alreadyPaid = result.alreadyPaid.add(amount);
                }
                case "Fa/Platnosc/LinkDoPlatnosci" -> result.link = text;
                case "Fa/Platnosc/TerminPlatnosci/Termin" -> {
                    LocalDate parsed = date(text);
                    // Unparsable dates are skipped and duplicates merge in the set, while
                    // deadlines still counts every element.
                    if (parsed != null) result.dates.add(parsed);
                }
                case "Fa/Platnosc/RachunekBankowy/NrRB" -> {
                    if (!text.isEmpty()) result.accounts.add(text);
                }
                case "Fa/Platnosc/RachunekBankowyFaktora/NrRB" -> {
                    if (!text.isEmpty()) result.factorAccounts.add(text);
                }
                case "Fa/DodatkowyOpis/Wartosc" -> {
                    if (!text.isEmpty()) result.notes.add(text);
                }
                case "Podmiot1/DaneIdentyfikacyjne/Nazwa" -> result.seller = text;
                case "Podmiot1/DaneIdentyfikacyjne/NIP" -> result.sellerNip = text;
                case "Podmiot1/Adres/AdresL1" -> result.sellerAddress = text;
                case "Podmiot1/Adres/AdresL2" -> result.sellerAddressLine2 = text;
                case "Podmiot2/DaneIdentyfikacyjne/Nazwa" -> result.buyer = text;
                case "Podmiot2/DaneIdentyfikacyjne/NIP" -> result.buyerNip = text;
                // Both address lines land in one string, joined by a space in document order.
                case "Podmiot2/Adres/AdresL1", "Podmiot2/Adres/AdresL2" ->
                        result.buyerAddress = (result.buyerAddress + " " + text).trim();
                default -> {}
            }
            switch (path) {
                case "Podmiot3/Rola" -> thirdPartyRole = text;
                case "Podmiot3/DaneIdentyfikacyjne/Nazwa" -> thirdPartyName = text;
            }
            // The role is known only when Podmiot3 closes; with several role "1" parties the
            // counter rises and the last name wins.
            if (path.equals("Podmiot3") && "1".equals(thirdPartyRole)) {
                result.factor = true;
                result.factors++;
                result.factorName = thirdPartyName;
            }
            // line is set here because these paths only occur inside a FaWiersz, whose start
            // created it.
            if (path.equals("Fa/FaWiersz/P_7")) line.name = text;
            if (path.equals("Fa/FaWiersz/P_8B")) line.quantity = text;
            if (path.equals("Fa/FaWiersz/P_8A")) line.unit = text;
            if (path.equals("Fa/FaWiersz/P_9A")) line.unitNet = text;
            if (path.equals("Fa/FaWiersz/P_9B")) line.unitGross = text;
            if (path.equals("Fa/FaWiersz/P_11")) line.net = text;
            if (path.equals("Fa/FaWiersz/P_11A")) line.gross = text;
            if (path.equals("Fa/FaWiersz/P_12")) line.rate = text;
            if (path.equals("Fa/FaWiersz")) {
                result.lines.add(line);
                line = null;
            }
            // The pop comes last so that path() above still includes the element being closed.
            elements.remove(elements.size() - 1);
            value.setLength(0);
        }

        private String path() {
            // For root/Fa/P_2 this gives "Fa/P_2", and the root itself gives an empty path.
            return String.join("/", elements.subList(1, elements.size()));
        }
    }
}
