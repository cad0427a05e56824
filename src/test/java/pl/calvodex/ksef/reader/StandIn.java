/*
 * Gives tests the company NIP and the files the data script wrote under target/stub-data, read as
 * text or raw bytes. It can also add a purchase invoice to the invoices folder for the server to
 * pick up.
 */
package pl.calvodex.ksef.reader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;

/** What stubs/make-data.sh wrote for the stand-in server, read as a user would copy it. */
final class StandIn {
    static final String NIP = "7811111111";
    /**
     * A relative path, so it is resolved against the directory the tests run in.
     */
    static final Path DATA = Path.of("target/stub-data");

    static String read(String name) throws Exception {
        // Trimmed so a trailing newline in the file does not become part of a token or key a test
        // copies.
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8).trim();
    }

    /**
     * Untrimmed, for files whose bytes matter.
     */
    static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(DATA.resolve(name));
    }

    /** Drops a purchase invoice of the second company (token2.txt) into the server's folder; it is stored within a second. */
    static void dropPurchase(String number, int dueInDays) throws Exception {
        LocalDate today = LocalDate.now();
        // Dated today and due dueInDays later; net 100.00 plus VAT 23.00 gives the gross 123.00.
        String xml = "<Faktura xmlns=\"http://crd.gov.pl/wzor/2025/06/25/13775/\"><Podmiot1><DaneIdentyfikacyjne>"
                + "<NIP>5252222222</NIP><Nazwa>Biuro Rachunkowe Abakus</Nazwa></DaneIdentyfikacyjne></Podmiot1>"
                + "<Podmiot2><DaneIdentyfikacyjne><NIP>7822222222</NIP><Nazwa>Firma Druga</Nazwa></DaneIdentyfikacyjne></Podmiot2>"
                + "<Fa><KodWaluty>PLN</KodWaluty><P_1>" + today + "</P_1><P_2>" + number + "</P_2><P_13_1>100.00</P_13_1>"
                + "<P_14_1>23.00</P_14_1><P_15>123.00</P_15><RodzajFaktury>VAT</RodzajFaktury><FaWiersz><P_7>Usługa</P_7>"
                + "<P_11>100.00</P_11></FaWiersz><Platnosc><TerminPlatnosci><Termin>" + today.plusDays(dueInDays)
                + "</Termin></TerminPlatnosci><FormaPlatnosci>6</FormaPlatnosci><RachunekBankowy><NrRB>"
                + "31102010550000000012345678</NrRB></RachunekBankowy></Platnosc></Fa></Faktura>";
        // A random UUID name means repeated drops never overwrite each other.
        Files.writeString(DATA.resolve("invoices/test-" + UUID.randomUUID() + ".xml"), xml);
        // Waiting 2.5 s leaves a margin over that second, so the next step already sees the
        // invoice.
        Thread.sleep(2_500);
    }
}
