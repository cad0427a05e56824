/*
 * Robolectric tests check what the connected app shows for invoices: the home summary, list
 * sorting, the purchase detail with marking it paid, a manual check, and the due-date calendar,
 * plus the freshness rule of a saved invoice page. Screen reads the visible text, and inOrder
 * checks that expected names occur in a given order within it. Each UI test starts from
 * ConnectTest.connected with one of StandIn's tokens.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStub;

/** Lists, home, check now, detail with mark paid, calendar. */
@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {
    @Before public void setUp() {
        AndroidKeyStoreStub.install();
    }

    /**
     * Each name is searched only after the previous match, so a missing name or one shown earlier
     * fails: with the first at 10 and the next only at 4, indexOf from 11 gives -1, which is not
     * after 10.
     */
    private static void inOrder(String texts, String... names) {
        int at = -1;
        for (String name : names) {
            int next = texts.indexOf(name, at + 1);
            assertTrue(name + " after position " + at + " in\n" + texts, next > at);
            at = next;
        }
    }

    @Test public void homeListsOrdersDetailAndMarkPaid() throws Exception {
        InvoiceActivity activity = ConnectTest.connected("Testowe", "token.txt").get();
        String home = Screen.waitFor(activity, "3 nieopłacone faktury");
        // Unpaid totals are kept per currency, so PLN and EUR sums appear separately alongside the
        // overdue count.
        assertTrue(home, home.contains("1722,00 PLN") && home.contains("123,00 EUR") && home.contains("Po terminie: 1"));
        Screen.tap(activity, "Faktury");
        // The default order puts the overdue invoice first and the paid ones after those still
        // due.
        inOrder(Screen.texts(activity), "Hurtownia Papieru Ryza", "Po terminie: 5 dni", "Biuro Rachunkowe Abakus",
                "Do zapłaty · Zostało 2 dni", "Energia Miejska S.A.", "Opłacona wg faktury", "Serwis IT Bajt");
        // The amount and name sorts each reorder the same purchases, checked by their seller
        // order.
        Screen.tap(activity, "Kwota ↓");
        inOrder(Screen.texts(activity), "Serwis IT Bajt", "Biuro Rachunkowe Abakus", "Hurtownia Papieru Ryza", "Energia Miejska S.A.");
        Screen.tap(activity, "Kontrahent od A do Z");
        inOrder(Screen.texts(activity), "Biuro Rachunkowe Abakus", "Energia Miejska S.A.", "Hurtownia Papieru Ryza", "Serwis IT Bajt");
        Screen.tap(activity, "Sprzedaż");
        Screen.waitFor(activity, "Klient Nowak");

        Screen.tap(activity, "Zakupy");
        Screen.tap(activity, "Biuro Rachunkowe Abakus");
        String detail = Screen.waitFor(activity, "Oznacz jako opłaconą");
        inOrder(detail, "FV/12/2026", "1230,00 PLN", "Do zapłaty", "Sprzedawca", "Biuro Rachunkowe Abakus", "NIP 5252222222",
                "ul. Polna 3\n30-001 Kraków", "Nabywca", "Pracownia Testowa sp. z o.o.", "ul. Długa 5\n00-001 Warszawa",
                "Prowadzenie księgowości · 1 usł. · 1000.00 PLN netto");
        // Marking paid flips the button; back on home the count drops from 3 to 2 and the PLN
        // total falls to 492,00.
        Screen.tap(activity, "Oznacz jako opłaconą");
        Screen.waitFor(activity, "Oznacz jako nieopłaconą");
        activity.onBackPressed();
        Screen.tap(activity, "Start");
        String after = Screen.waitFor(activity, "2 nieopłacone faktury");
        assertTrue(after, after.contains("492,00 PLN"));
    }

    @Test public void checkNowCountsADroppedInvoice() throws Exception {
        InvoiceActivity activity = ConnectTest.connected("Testowe", "token2.txt").get();
        StandIn.dropPurchase("FV/CHECK/" + System.nanoTime(), 10);
        Screen.tap(activity, "Sprawdź teraz");
        // A manual check must report one new purchase and a found message; leaving home and
        // returning must clear that message.
        Screen.waitFor(activity, "Ręcznie · Nowe zakupy: 1 · Nowa sprzedaż: 0");
        Screen.waitFor(activity, "Znaleziono 1 nową fakturę");
        Screen.tap(activity, "Faktury");
        Screen.tap(activity, "Start");
        assertFalse(Screen.waitFor(activity, "Ostatnie faktury").contains("Znaleziono"));
    }

    @Test public void calendarShowsTheDueDayAndItsInvoices() throws Exception {
        InvoiceActivity activity = ConnectTest.connected("Testowe", "token.txt").get();
        Screen.waitFor(activity, "3 nieopłacone faktury");
        Screen.tap(activity, "Kalendarz");
        // The due date is two days ahead; when that falls in the next month the calendar must be
        // moved forward before tapping the day.
        LocalDate due = LocalDate.now().plusDays(2);
        if (!YearMonth.from(due).equals(YearMonth.now())) Screen.tap(activity, "Następny miesiąc");
        Screen.tap(activity, Integer.toString(due.getDayOfMonth()));
        String day = Screen.waitFor(activity, "Biuro Rachunkowe Abakus");
        assertFalse(day, day.contains("Hurtownia Papieru Ryza"));
        // Switching to issued invoices for the same day must show the empty-day text.
        Screen.tap(activity, "Wystawione");
        assertTrue(Screen.texts(activity).contains("Brak faktur tego dnia."));
    }

    @Test public void savedListIsReusedOnlyWhileFresh() {
        KsefApi.Page page = new KsefApi.Page(List.of(), false, null);
        Instant now = Instant.now();
        // A one-hour-old page is kept under a six-hour limit, a three-hour-old one reloads under a
        // two-hour limit, and a zero limit reloads even a page saved this instant.
        assertFalse(new InvoiceCache.SavedPage(page, now.minusSeconds(3_600)).shouldReload(6, now));
        assertTrue(new InvoiceCache.SavedPage(page, now.minusSeconds(3 * 3_600)).shouldReload(2, now));
        assertTrue(new InvoiceCache.SavedPage(page, now).shouldReload(0, now));
    }
}
