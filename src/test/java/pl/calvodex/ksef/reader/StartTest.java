/*
 * Starts InvoiceActivity under Robolectric and checks that its collected screen texts hold the
 * welcome title, the welcome body and the "Połącz z KSeF" label.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startShowsTheWelcome() {
        InvoiceActivity activity = Robolectric.setupActivity(InvoiceActivity.class);
        String texts = Screen.texts(activity);
        // Passing the texts as the message makes a failure print what was actually on screen.
        assertTrue(texts, texts.contains(activity.getString(R.string.welcome_title)));
        assertTrue(texts, texts.contains(activity.getString(R.string.welcome_body)));
        assertTrue(texts, texts.contains("Połącz z KSeF"));
    }
}
