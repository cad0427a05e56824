/*
 * Robolectric tests cover connecting by token and by certificate, setting and entering the app
 * PIN, fingerprint unlock, disconnecting, and the static checks on token shape, certificate expiry
 * and PIN retry pauses. The connected helper is shared with the other test classes: it builds
 * InvoiceActivity, connects in the chosen environment, enters PIN 1234 twice and waits for home. A
 * second activity built afterwards opens at the PIN prompt, showing the connection outlives the
 * first activity through TokenVault. Certificate files are handed back as results of the
 * ACTION_OPEN_DOCUMENT picker the activity starts.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import stubs.AndroidKeyStoreStub;

/** Connecting, the app PIN and disconnecting, through InvoiceActivity. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Before public void setUp() {
        AndroidKeyStoreStub.install();
    }

    /** Connects with a token of the stand-in in the given environment and sets PIN 1234; returns at home. */
    static ActivityController<InvoiceActivity> connected(String environment, String tokenFile) throws Exception {
        ActivityController<InvoiceActivity> controller = Robolectric.buildActivity(InvoiceActivity.class).setup();
        InvoiceActivity activity = controller.get();
        Screen.tap(activity, "Połącz z KSeF");
        Screen.tap(activity, environment);
        // The token is wrapped in a leading space and a trailing newline, so the app's trimming of
        // pasted text is exercised on every connection.
        Screen.type(activity, "Token KSeF", " " + StandIn.read(tokenFile) + "\n");
        Screen.tap(activity, "Połącz");
        // PIN setup asks twice; the repeat prompt appears only after four digits have been tapped
        // on the first.
        Screen.waitFor(activity, "Ustaw 4-cyfrowy PIN aplikacji");
        Screen.pin(activity, "1234");
        Screen.waitFor(activity, "Powtórz PIN");
        Screen.pin(activity, "1234");
        // The stem matches any inflection of the unpaid summary, so home is recognised whatever
        // the invoice count.
        Screen.waitFor(activity, "nieopłacon");
        return controller;
    }

    @Test public void tokenConnectionThenPinAtNextStartThenDisconnect() throws Exception {
        InvoiceActivity activity = connected("Testowe", "token.txt").get();
        Screen.waitFor(activity, "Hurtownia Papieru Ryza");
        // The vault's stored record must hold the company NIP taken from the token.
        assertEquals(StandIn.NIP, new TokenVault(activity).read().getString("nip"));
        Screen.tap(activity, "Ustawienia");
        Screen.waitFor(activity, "Środowisko: Testowe");
        Screen.waitFor(activity, "calvodex.pl · NIP 0000000000");

        // A fresh activity over the same app data must ask for the PIN instead of offering the
        // welcome screen.
        InvoiceActivity next = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        Screen.waitFor(next, "Wpisz PIN aplikacji");
        Screen.pin(next, "1234");
        Screen.waitFor(next, "Ostatnie faktury");
        Screen.tap(next, "Ustawienia");
        Screen.tap(next, "Rozłącz z KSeF");
        Screen.waitFor(next, next.getString(R.string.welcome_title));
        // Disconnecting must delete the vault, not only return to the welcome screen.
        assertFalse(new TokenVault(next).exists());
    }

    @Test public void fingerprintUnlocksAtStart() throws Exception {
        InvoiceActivity first = connected("Testowe", "token2.txt").get();
        ((ShadowBiometricManager) Shadow.extract(first.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        InvoiceActivity next = Robolectric.buildActivity(InvoiceActivity.class).setup().get();
        Screen.tap(next, "Odcisk palca");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Screen.waitFor(next, "nieopłacon");
        // On a phone the key is only usable after an authentication of a type its rules allow.
        int allowed = AndroidKeyStoreStub.spec("ksef.reader.biometric.v1").getUserAuthenticationType();
        assertTrue("a fingerprint may unlock the key", (allowed & KeyProperties.AUTH_BIOMETRIC_STRONG) != 0);
    }

    @Test public void refusedTokenShowsKsefMessage() throws Exception {
        InvoiceActivity activity = Robolectric.setupActivity(InvoiceActivity.class);
        Screen.tap(activity, "Połącz z KSeF");
        String token = StandIn.read("token.txt");
        // Replacing the last four characters keeps the token's shape but changes its value, so
        // KSeF itself refuses it with code 450.
        Screen.type(activity, "Token KSeF", token.substring(0, token.length() - 4) + "beef");
        Screen.tap(activity, "Połącz");
        Screen.waitFor(activity, "KSeF odrzucił logowanie (kod 450). Sprawdź, czy wklejono pełny token");
        // A value without a NIP segment fails with the shape message instead; after either refusal
        // nothing may be saved.
        Screen.type(activity, "Token KSeF", "token-bez-nip");
        Screen.tap(activity, "Połącz");
        Screen.waitFor(activity, "Sprawdź NIP i token KSeF 2.0.");
        assertFalse(new TokenVault(activity).exists());
    }

    @Test public void certificateConnectionWithEncryptedKey() throws Exception {
        InvoiceActivity activity = Robolectric.setupActivity(InvoiceActivity.class);
        Screen.tap(activity, "Połącz z KSeF");
        Screen.tap(activity, "Certyfikat");
        // The wrong password comes first; the second call picks both files again and must then
        // reach PIN setup.
        certificateTry(activity, "zle-haslo");
        Screen.waitFor(activity, "Nie można odczytać certyfikatu lub klucza. Sprawdź pliki .crt i .key oraz hasło do klucza.");
        certificateTry(activity, StandIn.read("company-key-password.txt"));
        Screen.waitFor(activity, "Ustaw 4-cyfrowy PIN aplikacji");
        // A certificate connection stores a non-empty certificate alias in the vault.
        assertFalse(new TokenVault(activity).read().getString("certificateAlias").isEmpty());
    }

    /** Picks both files (their buttons must offer a choice), types the password and the NIP, and connects. */
    private static void certificateTry(Activity activity, String password) throws Exception {
        pick(activity, "Wybierz plik .crt", "company.crt");
        Screen.waitFor(activity, "Plik .crt wybrany");
        pick(activity, "Wybierz plik .key", "company.key");
        Screen.waitFor(activity, "Plik .key wybrany");
        Screen.type(activity, "Hasło do klucza", password);
        Screen.type(activity, "NIP firmy", StandIn.NIP);
        Screen.tap(activity, "Połącz");
    }

    private static void pick(Activity activity, String button, String file) {
        Screen.tap(activity, button);
        // The tap must start a picker for a result; it is answered with a file URI under
        // StandIn.DATA, as a document provider would answer.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Intent result = new Intent().setData(Uri.fromFile(new File(StandIn.DATA.toFile(), file).getAbsoluteFile()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Test public void fivePinMissesPauseTheNextTry() throws Exception {
        DevicePin pin = new DevicePin(RuntimeEnvironment.getApplication());
        pin.set("1234".toCharArray());
        // The first four misses impose no wait; the fifth sets a 30-second pause.
        for (int miss = 1; miss <= 4; miss++) assertEquals(0, pin.verify("0000".toCharArray()).waitMs);
        assertEquals(30_000, pin.verify("0000".toCharArray()).waitMs);
        // While that pause runs even the right PIN is refused, and the wait left stays near 30 s.
        DevicePin.Result blocked = pin.verify("1234".toCharArray());
        assertFalse(blocked.accepted);
        assertTrue(blocked.waitMs > 29_000);
        // retryPause grows with the miss count but is capped: 6 misses give 60 s, 20 give 15
        // minutes.
        assertEquals(60_000, DevicePin.retryPause(6));
        assertEquals(15 * 60_000, DevicePin.retryPause(20));
    }

    @Test public void tokenShapeAndCertificateFilesAreChecked() throws Exception {
        // A 10-digit NIP after the label is extracted once copyPastedToken has removed the
        // trailing zero-width space; a 9-digit NIP or a space in the first segment yields null.
        assertEquals("1234567890", KsefApi.companyNip(KsefApi.copyPastedToken("ab-1|NIP-1234567890|x\u200b")));
        assertNull(KsefApi.companyNip("ab-1|nip-123456789|x".toCharArray()));
        assertNull(KsefApi.companyNip("ab 1|nip-1234567890|x".toCharArray()));
        try {
            // The check time is three years ahead, so load must refuse the certificate as expired,
            // here with an empty key password.
            KsefCertificate.load(StandIn.bytes("company.crt"), StandIn.bytes("company.key"), new char[0],
                    Instant.now().plusSeconds(3L * 365 * 86_400));
            fail();
        } catch (KsefApi.Error e) {
            assertEquals("Certyfikat wygasł. Wybierz aktualny certyfikat KSeF.", e.getMessage());
        }
    }
}
