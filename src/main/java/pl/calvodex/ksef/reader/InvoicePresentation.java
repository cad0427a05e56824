/*
 * Turns invoice JSON from an API page, plus a ledger object keyed by KSeF number, into Item view
 * models, then orders, merges, groups by day and totals them for display with Polish labels. Each
 * Item prefers the "document" summary in its ledger entry for counterparty name, description,
 * balance and due date, and falls back to the raw invoice fields. Status and local dates are fixed
 * when an Item is built, from the today and zone passed in, so every list built from those Items
 * shares them. The address and plural helpers format text on their own and do not touch the lists.
 */
package pl.calvodex.ksef.reader;

import java.math.BigDecimal;
import java.text.Collator;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Presentation rules for invoice lists, ordering and calendar dots.
 */
final class InvoicePresentation {

    /**
     * Snapshot of one invoice; summary is null until its document has been read, which leaves
     * balance and due null too.
     */
    static final class Item {

        final JSONObject invoice;

        final boolean purchase;

        final String number;

        final JSONObject entry;

        final JSONObject summary;

        final String name;

        final String description;

        final String currency;

        final BigDecimal amount;

        final BigDecimal balance;

        final LocalDate due;

        final LocalDate issued;

        final Instant arrival;

        final LocalDate received;

        final InvoiceDocument.Status state;

        Item(
                JSONObject invoice,
                boolean purchase,
                JSONObject ledger,
                LocalDate today,
                ZoneId zone
        ) {
            this.invoice = invoice;

            this.purchase = purchase;

            number = invoice.optString("ksefNumber");

            // A missing ledger entry yields null, and so does a missing "document" inside it.
            entry = ledger.optJSONObject(number);

            summary = entry == null ? null : entry.optJSONObject("document");

            JSONObject party = invoice.optJSONObject(purchase ? "seller" : "buyer");

            String fallback = party == null ? "" : party.optString("name", "").trim();

            String loaded = summary == null ? "" : summary.optString(purchase ? "seller" : "buyer", "").trim();

            // Prefers the summary's name, then the invoice party's name, then a generic role
            // label.
            name = !loaded.isEmpty() ? loaded
                    : (!fallback.isEmpty() ? fallback : (purchase ? "Sprzedawca" : "Nabywca"));

            description = summary == null ? "Oczekuje na odczyt pozycji"
                    : summary.optString("description", "Brak opisu");

            currency = invoice.optString("currency");

            amount = InvoiceDocument.decimal(invoice.optString("grossAmount"));

            balance = summary == null ? null : InvoiceDocument.decimal(summary.optString("balance"));

            due = summary == null ? null : InvoiceDocument.date(summary.optString("due"));

            issued = InvoiceDocument.date(invoice.optString("issueDate"));

            Instant acquisition = parseMoment(invoice.optString("acquisitionDate"));

            // An acquisitionDate that is missing or cannot be parsed falls back to
            // permanentStorageDate; if both fail, arrival and received stay null.
            arrival = acquisition != null ? acquisition
                    : parseMoment(invoice.optString("permanentStorageDate"));

            // Converts the arrival instant to a calendar day in the caller's zone, so one arrival
            // can fall on different days in different zones.
            received = arrival == null ? null : arrival.atZone(zone).toLocalDate();

            state = InvoiceDocument.status(
                    summary, entry != null && entry.optBoolean("manual"), purchase, today);
        }

        /** Date used to place this invoice in a calendar mode. */
        LocalDate eventDay(CalendarMode mode) {

            // Returns null when the item has no place in the mode. ALL uses due, then received for
            // purchases, then issued.
            return switch (mode) {

                case ALL -> due != null ? due
                        : (purchase && received != null ? received : issued);

                case RECEIVED -> purchase ? received : null;

                case ISSUED -> purchase ? null : issued;
            };
        }

        /**
         * A MANUAL state always qualifies. Otherwise anything not PAID qualifies for purchases,
         * while sales qualify only when the state is payable.
         */
        boolean canMarkPaid() {

            return state == InvoiceDocument.Status.MANUAL
                    || (state != InvoiceDocument.Status.PAID && (purchase || state.payable()));
        }

        private static Instant parseMoment(String value) {

            // optString returns "" for a missing field, and that parse failure, like any other,
            // yields null.
            try { return OffsetDateTime.parse(value).toInstant(); } catch (RuntimeException corrupt) { return null; }
        }
    }


    enum CalendarMode {

        ALL("Wszystkie"),

        RECEIVED("Otrzymane"),

        ISSUED("Wystawione");

        final String label;

        CalendarMode(String label) {

            this.label = label;
        }
    }

    enum Order {

        DUE("Termin opłaty ↑"),

        ISSUE("Najnowsze"),

        DUE_LATEST("Termin opłaty ↓"),

        AMOUNT("Kwota ↓"),

        AMOUNT_ASC("Kwota ↑"),

        NAME("Kontrahent od A do Z");

        final String label;

        Order(String label) {

            this.label = label;
        }
    }


    /**
     * Counts only purchases. Pending and review are counted before the payable filter, and unpaid,
     * overdue and balances after it.
     */
    static final class Totals {

        final Map<String, BigDecimal> amounts = new TreeMap<>();

        int pending;

        int review;

        int unpaid;

        int overdue;

        int unknownBalance;

        Totals(Collection<Item> items) {

            for (Item item : items) {

                if (!item.purchase) continue;

                if (item.state == InvoiceDocument.Status.LOADING) pending++;

                if (item.state == InvoiceDocument.Status.REVIEW) review++;

                if (!item.state.payable()) continue;

                unpaid++;

                if (item.state == InvoiceDocument.Status.OVERDUE) overdue++;

                // A non-null balance implies a summary, since balance is set only from one. Sums
                // are keyed by the summary's currency, or by the invoice currency when the summary
                // has none, and the TreeMap orders them by currency code.
                if (item.balance == null) unknownBalance++;

                else amounts.merge(item.summary.optString("currency", item.currency), item.balance, BigDecimal::add);
            }
        }
    }


    /**
     * A null page gives an empty list.
     */
    static List<Item> of(
            KsefApi.Page page,
            boolean purchase,
            JSONObject ledger,
            LocalDate today,
            ZoneId zone
    ) {

        List<Item> items = new ArrayList<>();

        if (page != null) for (JSONObject invoice : page.invoices) {

            items.add(new Item(invoice, purchase, ledger, today, zone));
        }

        return items;
    }

    /** Merges purchases and sales by number, newest arrival (then issue date) first. */
    static List<Item> recent(List<Item> purchases, List<Item> sales, int limit) {

        // Purchases go in first, so a number that is both a purchase and a sale keeps the purchase
        // Item.
        Map<String, Item> byNumber = new LinkedHashMap<>();

        for (Item item : purchases) byNumber.put(item.number, item);

        for (Item item : sales) byNumber.putIfAbsent(item.number, item);

        List<Item> visible = new ArrayList<>(byNumber.values());

        // Items with no arrival sort after all dated ones, and issue date breaks ties, newest
        // first.
        visible.sort(
                Comparator.<Item, Instant>comparing(item -> item.arrival, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(item -> item.issued, Comparator.nullsLast(Comparator.reverseOrder())));

        return visible.subList(0, Math.min(visible.size(), limit));
    }

    /** Newest first by issue date, limited to the given count. */
    static List<Item> newest(List<Item> items, int limit) {

        List<Item> visible = new ArrayList<>(items);

        visible.sort(sorting(Order.ISSUE));

        return visible.subList(0, Math.min(visible.size(), limit));
    }

    static Map<LocalDate, List<Item>> calendarEvents(
            List<Item> purchases,
            List<Item> sales,
            CalendarMode mode
    ) {

        Map<LocalDate, List<Item>> events = new TreeMap<>();

        // RECEIVED shows only purchases and ISSUED only sales. ALL uses the merged list, so an
        // invoice that is both appears once.
        List<Item> source = mode == CalendarMode.RECEIVED ? purchases
                : (mode == CalendarMode.ISSUED ? sales : recent(purchases, sales, Integer.MAX_VALUE));

        for (Item item : source) {

            LocalDate event = item.eventDay(mode);

            if (event != null) events.computeIfAbsent(event, day -> new ArrayList<>()).add(item);
        }

        return events;
    }

    /** Bounded day indicator (not money aggregation): gray to-do/open, green paid. */
    static List<Boolean> paymentDots(List<Item> items, boolean issuedByLocalUser) {

        // Returns at most three dots, false for gray and true for green. With 4 open and 1 paid,
        // gray = min(4, 2) = 2 and green = min(1, 1) = 1, giving false, false, true. With 5 open
        // and no paid, it gives three false.
        List<Boolean> dots = new ArrayList<>();

        if (items == null) return dots;

        int open = 0;

        int paidMarkers = 0;

        for (Item item : items) {

            // Items that are neither payable nor paid add no dot, apart from the own-sale case
            // below.
            if (item.state.payable()) { open++; continue; }

            if (item.state.paid()) { paidMarkers++; continue; }

            // Own sale invoices count as paid markers when requested.
            if (issuedByLocalUser && !item.purchase && item.state == InvoiceDocument.Status.SALE) {

                paidMarkers++;
            }
        }

        // Gray takes at most two slots when a green dot exists, so at least one paid marker always
        // shows.
        int gray = Math.min(open, paidMarkers > 0 ? 2 : 3);

        for (int index = 0; index < gray; index++) dots.add(false);

        for (int index = 0; index < Math.min(paidMarkers, 3 - gray); index++) dots.add(true);

        return dots;
    }

    /**
     * Two digits, a hyphen and three digits, standing as a whole word.
     */
    private static final Pattern POSTCODE = Pattern.compile("\\b\\d{2}-\\d{3}\\b");

    /**
     * Matches from a separator run through a region word (woj., powiat, gmina and their short
     * forms), or through a country name followed by a separator or the end of the line, to the end
     * of the line. Case is ignored, Unicode-aware.
     */
    private static final Pattern ADDRESS_REGION = Pattern.compile(
            "(?iu)(?:[,;\\s]+)(?:(?:woj(?:ewództwo)?\\.?|powiat|pow\\.|gmina|gm\\.)\\s+.*"
                    + "|(?:Polska|Poland|PL)(?:[,;]|$).*)");

    /** Joins two address lines, breaking before the postcode when the first line contains one. */
    static String compactAddress(String line1, String line2) {

        String first = cleanAddressLine(line1);

        String second = cleanAddressLine(line2);

        Matcher postcode = POSTCODE.matcher(first);

        // A postcode inside the first line splits it: "Długa 5, 00-001 Warszawa" becomes "Długa 5"
        // and "00-001 Warszawa" on two lines, and the second line is dropped.
        if (postcode.find() && postcode.start() > 0) {

            return first.substring(0, postcode.start()).replaceFirst("[,;\\s]+$", "")
                    + "\n" + first.substring(postcode.start());
        }

        // If either cleaned line is empty, the other is returned alone.
        if (first.isEmpty() || second.isEmpty()) return first + second;

        // A first line that already holds a postcode makes the second line redundant.
        return postcode.reset().find() ? first : first + "\n" + second;
    }

    private static String cleanAddressLine(String line) {

        String value = line.replaceAll("\\s+", " ").trim();

        // The leading space lets the separator in the pattern match at the very start, so a line
        // that is only "Polska" cleans down to "".
        value = ADDRESS_REGION.matcher(" " + value).replaceFirst("");

        return value.replaceFirst("[,;\\s]+$", "").trim();
    }

    /** Prefixes "ul. " when the first line has neither a postcode nor a street-type prefix. */
    static String streetAddress(String address) {

        // Only the first line is tested; the prefix is then put in front of the whole text.
        String street = address.split("\n", 2)[0];

        boolean bareStreet = !POSTCODE.matcher(street).find()
                && !street.matches("(?iu)^(?:ul(?:ica)?\\.?|al(?:eja)?\\.?|pl(?:ac)?\\.?)\\s+.*");

        // "Długa 5\n00-001 Warszawa" becomes "ul. Długa 5\n00-001 Warszawa", while "al. Róż 2" or
        // "00-001 Warszawa" is left as it is.
        return bareStreet ? "ul. " + address : address;
    }

    /** Comparator for the given list order. */
    static Comparator<Item> sorting(Order order) {

        return switch (order) {

            // Newest issue date first, then newest arrival, with the number as a final tie-break;
            // nulls go last at each step.
            case ISSUE -> Comparator.<Item, LocalDate>comparing(
                            item -> item.issued, Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparing(item -> item.arrival, Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparing(item -> item.number);

            case DUE_LATEST -> Comparator.<Item, LocalDate>comparing(
                            item -> item.due, Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparing(item -> item.number);

            case AMOUNT, AMOUNT_ASC -> {

                Comparator<BigDecimal> direction = order == Order.AMOUNT
                        ? Comparator.reverseOrder() : Comparator.naturalOrder();

                // Groups by currency code first, because amounts in different currencies are not
                // compared. Null amounts stay last in both directions.
                yield Comparator.<Item, String>comparing(item -> item.currency)
                        .thenComparing(item -> item.amount, Comparator.nullsLast(direction))
                        .thenComparing(item -> item.number);
            }

            case NAME -> {

                // Polish collation places letters such as "Ł" next to "L" rather than after "Z".
                // This order has no tie-break, so equal names keep their earlier order under a
                // stable sort.
                Collator polish = Collator.getInstance(new Locale("pl", "PL"));

                yield (left, right) -> polish.compare(left.name, right.name);
            }

            // Earliest due date first; invoices with no due date go last.
            case DUE -> Comparator.<Item, LocalDate>comparing(
                            item -> item.due, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(item -> item.number);
        };
    }


    static String unpaidLabel(int count) {

        if (count == 1) return "1 nieopłacona faktura";

        int ones = count % 10;

        int tens = count % 100;

        // Polish plural: endings 2–4 take "faktury" except in the teens. 22 gives "22 nieopłacone
        // faktury", while 12, 21 and 0 take "nieopłaconych faktur".
        String noun = ones >= 2 && ones <= 4 && (tens < 12 || tens > 14)
                ? "nieopłacone faktury" : "nieopłaconych faktur";

        return count + " " + noun;
    }

    static String newInvoiceLabel(int count) {

        if (count == 1) return "1 nową fakturę";

        int ones = count % 10;

        int tens = count % 100;

        // Same plural rule as unpaidLabel, in the accusative: 3 gives "3 nowe faktury" and 5 gives
        // "5 nowych faktur".
        String noun = ones >= 2 && ones <= 4 && (tens < 12 || tens > 14)
                ? "nowe faktury" : "nowych faktur";

        return count + " " + noun;
    }

    /** Polish label for the days left until, or past, the due date. */
    static String deadline(LocalDate due, LocalDate today) {

        // Positive means days remaining and negative means days past due. A due date three days
        // ago gives -3, so "Po terminie: 3 dni".
        long days = ChronoUnit.DAYS.between(today, due);

        if (days == 0) return "Termin dzisiaj";

        if (days == 1) return "Został 1 dzień";

        if (days == -1) return "Po terminie: 1 dzień";

        return days < 0 ? "Po terminie: " + (-days) + " dni" : "Zostało " + days + " dni";
    }

    private InvoicePresentation() {}
}
