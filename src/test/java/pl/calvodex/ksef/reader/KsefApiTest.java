/*
 * Tests call KsefApi directly in the TEST environment, with no UI. They cover token and
 * certificate login, listing purchases and sales, and fetching and parsing one invoice's XML. They
 * also check the messages and codes for a refused token, an unknown invoice, a bad session and a
 * rate limit. Each test gets a fresh api over the Robolectric application after the key store stub
 * is installed, and the Session from authenticate is passed to every later call.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

/** KsefApi through its own HTTPS transport against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class KsefApiTest {
    private Context context;
    private KsefApi api;

    @Before public void setUp() {
        AndroidKeyStoreStub.install();
        context = RuntimeEnvironment.getApplication();
        api = new KsefApi(context, KsefApi.Environment.TEST);
    }

    @Test public void tokenLoginListsInvoicesAndReadsOne() throws Exception {
        // The pasted token keeps a leading space and a trailing newline, which copyPastedToken
        // must strip before the NIP is read.
        char[] token = KsefApi.copyPastedToken(" " + StandIn.read("token.txt") + "\n");
        assertEquals(StandIn.NIP, KsefApi.companyNip(token));
        KsefApi.Session session = api.authenticate(StandIn.NIP, token);
        KsefApi.Page purchases = api.invoices(session, KsefApi.Side.PURCHASES);
        KsefApi.Page sales = api.invoices(session, KsefApi.Side.SALES);
        assertTrue(purchases.invoices.toString(), purchases.invoices.toString().contains("Hurtownia Papieru Ryza"));
        assertEquals(1, sales.invoices.size());
        String xml = api.invoiceXml(session, sales.invoices.get(0).getString("ksefNumber"));
        InvoiceDocument document = InvoiceDocument.parse(xml);
        assertEquals("Klient Nowak", document.buyer);
        assertEquals(StandIn.NIP, document.sellerNip);
    }

    @Test public void certificateLoginWithEncryptedKey() throws Exception {
        // The check time is now, so the certificate must be valid today and its key must open with
        // the stored password.
        KsefCertificate certificate = KsefCertificate.load(StandIn.bytes("company.crt"), StandIn.bytes("company.key"),
                StandIn.read("company-key-password.txt").toCharArray(), Instant.now());
        KsefApi.Session session = api.authenticate(StandIn.NIP, certificate);
        assertTrue(session.expiry.isAfter(Instant.now()));
    }

    @Test public void refusedTokenShowsKsefCode() throws Exception {
        String token = StandIn.read("token.txt");
        try {
            api.authenticate(StandIn.NIP, (token.substring(0, token.length() - 4) + "beef").toCharArray());
            fail();
        } catch (KsefApi.Error e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("KSeF odrzucił logowanie (kod 450)."));
        }
    }

    @Test public void badSessionUnknownInvoiceAndRateLimit() throws Exception {
        KsefApi.Session session = api.authenticate(StandIn.NIP, StandIn.read("token.txt").toCharArray());
        try {
            // A well-formed but unknown KSeF number gets HTTP 400 with KSeF code 21164, carried
            // both in apiCode and in the message.
            api.invoiceXml(session, StandIn.NIP + "-20260101-ABCDEF-012345-AB");
            fail();
        } catch (KsefApi.Error e) {
            assertEquals(21164, e.apiCode);
            assertEquals("KSeF zwrócił HTTP 400 podczas pobierania dokumentu XML (kod KSeF 21164).", e.getMessage());
        }
        try {
            // The made-up session keeps the real expiry, so only KSeF's refusal can fail this
            // call.
            api.invoices(new KsefApi.Session("not-a-session", session.expiry), KsefApi.Side.SALES);
            fail();
        } catch (KsefApi.Error e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("KSeF nie przyjął sesji."));
        }
        // The stand-in counts 60 a minute and starts again each minute: 121 pass it even across a minute's start.
        KsefApi.Error limited = null;
        for (int i = 0; i < 2 * 60 + 1 && limited == null; i++) {
            try {
                api.invoices(session, KsefApi.Side.SALES);
            } catch (KsefApi.Error e) {
                limited = e;
            }
        }
        // The loop stops at the first error, which must be the 429 limit.
        assertEquals(429, limited.apiCode);
        try {
            // A brand-new KsefApi is refused as well, so the limit is not held only in the first
            // api object.
            new KsefApi(context, KsefApi.Environment.TEST).authenticate(StandIn.NIP, StandIn.read("token.txt").toCharArray());
            fail();
        } catch (KsefApi.Error e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("KSeF ograniczył liczbę zapytań."));
        }
    }
}
