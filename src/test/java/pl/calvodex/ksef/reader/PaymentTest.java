/*
 * Robolectric tests open invoice details from the connected app's list and check payment and
 * sharing. They cover the transfer QR code decoded from the shown bitmap with ZXing, manual
 * transfers, a foreign-currency invoice's data code and payment link, the PDF preview, sharing by
 * chooser and e-mail, and XML export. setUp connects and opens the invoice list before every test.
 * shared waits until the activity starts a chooser, keeps the wrapped intent in sent for later
 * checks and reads the shared file back through the content resolver. The last test calls
 * TransferCode directly to check the inputs it refuses.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStub;
import stubs.Phone;

/** Paying by transfer code, the PDF preview and sharing. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private InvoiceActivity activity;
    /** The intent behind the last chooser that shared() read. */
    private Intent sent;

    @Before public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        activity = ConnectTest.connected("Testowe", "token.txt").get();
        Screen.waitFor(activity, "3 nieopłacone faktury");
        Screen.tap(activity, "Faktury");
    }

    private void open(String seller) throws Exception {
        Screen.tap(activity, seller);
        // The preview button marks that the detail screen has loaded.
        Screen.waitFor(activity, "Podgląd PDF");
    }

    private static ImageView image(View view, String description) {
        // Depth-first search for the first ImageView whose content description equals the text;
        // String.valueOf turns a null description into text instead of throwing.
        if (view instanceof ImageView image && description.equals(String.valueOf(image.getContentDescription()))) return image;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = image(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String qr(String description) throws Exception {
        // The image must hold a BitmapDrawable; its ARGB pixels are read row by row, with a stride
        // equal to the width, then binarised and decoded as a QR code.
        Bitmap bitmap = ((BitmapDrawable) image(activity.getWindow().getDecorView(), description).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** The shared intent behind the chooser, and its file read back through the provider. */
    private byte[] shared(String type, String subject) throws Exception {
        // The chooser may start only after background work, so the loop idles and waits up to 400
        // × 50 ms, about 20 seconds, before reading it.
        for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(type, sent.getType());
        assertEquals(subject, sent.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The provider must report the same MIME type as the shared intent.
        assertEquals(type, activity.getContentResolver().getType(uri));
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test public void transferCodeForTheInvoiceAccountAndAmountIsShared() throws Exception {
        open("Biuro Rachunkowe Abakus");
        Screen.tap(activity, "Zapłać przelewem");
        Screen.waitFor(activity, "Kwota: 1230,00 PLN");
        // Fields are pipe-separated: seller NIP, country, account, amount in hundredths as 123000
        // for 1230,00, the recipient name cut to 20 characters, the title, then three empty
        // fields.
        assertEquals("5252222222|PL|31102010550000000012345678|123000|Biuro Rachunkowe Aba|FV/12/2026|||",
                qr("Kod QR przelewu"));
        Screen.tap(activity, "Udostępnij kod QR");
        byte[] png = shared("image/png", "Przelew za fakturę FV/12/2026");
        assertEquals(1008, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        Screen.tap(activity, "Udostępnij dane przelewu");
        String text = new String(shared("text/plain", "Dane do przelewu · FV/12/2026"), StandardCharsets.UTF_8);
        // The shared text carries the account with its PL prefix, the invoice number as title and
        // the formatted amount.
        assertTrue(text, text.contains("Numer konta: PL31102010550000000012345678\nTytuł: FV/12/2026\nKwota: 1230,00 PLN"));
    }

    @Test public void manualTransferForSeveralAccountsRefusesABadAmount() throws Exception {
        open("Hurtownia Papieru Ryza");
        Screen.tap(activity, "Zapłać przelewem");
        Screen.waitFor(activity, "Przelew do uzupełnienia");
        // With several accounts the user picks one by its grouped number; a three-decimal amount
        // is refused before a valid one is accepted.
        Screen.tap(activity, "63 1240 1037 0000 0000 1234 5678");
        Screen.type(activity, "Kwota", "4,925");
        Screen.tap(activity, "Utwórz kod przelewu");
        Screen.waitFor(activity, "Sprawdź numer konta, odbiorcę, tytuł i kwotę.");
        Screen.type(activity, "Kwota", "492,00");
        Screen.tap(activity, "Utwórz kod przelewu");
        Screen.waitFor(activity, "Kwota: 492,00 PLN");
        // The manual code leaves the NIP field empty and zero-pads the amount to six digits, so
        // 492,00 becomes 049200.
        assertEquals("|PL|63124010370000000012345678|049200|Hurtownia Papieru Ry|FV 2026/881|||", qr("Kod QR przelewu"));
    }

    @Test public void foreignCurrencyGetsTheInvoiceDataCodeAndItsPaymentLink() throws Exception {
        open("Serwis IT Bajt");
        Screen.tap(activity, "Otwórz link do płatności");
        // The payment link opens as the data of a started activity.
        assertEquals("https://bajt.example.pl/platnosc/INV-2026-044", shadowOf(activity).getNextStartedActivity().getDataString());
        Screen.tap(activity, "Zapłać przelewem");
        Screen.waitFor(activity, "Dane faktury");
        String data = qr("Kod QR z danymi faktury");
        // For EUR no transfer code is built; the QR instead holds the invoice data as text lines.
        assertTrue(data, data.startsWith("Dane faktury\nNumer KSeF: 1134444444-") && data.endsWith(
                "\nFaktura: INV-2026-044\nKwota brutto: 123,00 EUR\nSprzedawca: Serwis IT Bajt"));
    }

    @Test public void pdfPreviewSharesMailsAndExportsXml() throws Exception {
        open("Biuro Rachunkowe Abakus");
        Screen.tap(activity, "Podgląd PDF");
        Screen.waitFor(activity, "Strona 1 z 1");
        Bitmap page = ((BitmapDrawable) image(activity.getWindow().getDecorView(), "Powiększ").getDrawable()).getBitmap();
        // The page preview bitmap is rendered 1200 pixels wide.
        assertEquals(1200, page.getWidth());
        Screen.tap(activity, "Udostępnij PDF");
        // ISO_8859_1 maps each byte to one character, so binary PDF bytes decode without loss and
        // the header can be compared.
        assertTrue(new String(shared("application/pdf", "Faktura FV/12/2026"), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        Screen.tap(activity, "Wyślij e-mailem");
        // Without a mail app the e-mail button shows a message; after Phone.installMailApp the
        // same tap must reach a chooser aimed at that package.
        Screen.waitFor(activity, "Brak aplikacji pocztowej na telefonie.");
        Phone.installMailApp(activity);
        Screen.tap(activity, "Wyślij e-mailem");
        assertTrue(new String(shared("application/pdf", "Faktura FV/12/2026"), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        assertEquals(Phone.MAIL_APP, sent.getPackage());
        // The mail body must start with the verification link line.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Weryfikacja w KSeF: https://"));
        Screen.tap(activity, "Eksportuj oryginał XML");
        String xml = new String(shared("application/xml", "Faktura FV/12/2026 (XML)"), StandardCharsets.UTF_8);
        assertEquals("FV/12/2026", InvoiceDocument.parse(xml).invoiceNumber);
    }

    @Test public void transferIsRefusedForForeignCurrencyOrSplitPayment() throws Exception {
        InvoiceDocument euro = InvoiceDocument.parse(StandIn.read("invoices/bajt.xml"));
        assertNull(TransferCode.create(euro, euro.seller, euro.invoiceNumber));
        InvoiceDocument split = InvoiceDocument.parse(StandIn.read("invoices/abakus.xml").replace("<P_18A>2<", "<P_18A>1<"));
        assertNull(TransferCode.create(split, split.seller, split.invoiceNumber));
        assertTrue(!TransferCode.allowsManual(split, split.currency));
        // Manual codes are refused for a zero amount and for an account whose last digit is
        // changed, which breaks the IBAN check digits.
        assertNull(TransferCode.manual("PL31102010550000000012345678", "Abakus", "FV 1", "0"));
        assertNull(TransferCode.manual("PL31102010550000000012345679", "Abakus", "FV 1", "10"));
    }
}
