/*
 * Test helper that finds visible views by text, hint or content description and drives them by
 * clicking or typing, as a person would. Every search walks the window's view tree depth-first,
 * skipping each view that is not VISIBLE together with all its children. waitFor and tap idle the
 * main looper so posted UI work has run before the next step reads the screen.
 */
package pl.calvodex.ksef.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and uses what a screen shows, as a person would. */
final class Screen {
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (View shown : views(view)) {
            // Every TextView, which includes buttons and fields, adds its text and a newline, so
            // callers can match values spanning several lines.
            if (shown instanceof TextView text) out.append(text.getText()).append('\n');
        }
        return out.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Runs the main thread until the screen shows the text (the app's work runs in the background). */
    static String waitFor(Activity activity, String text) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 seconds, before failing with the whole screen's
        // text.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String shown = texts(activity);
            if (shown.contains(text)) return shown;
            Thread.sleep(50);
        }
        fail("Not shown: " + text + "\n" + texts(activity));
        return null;
    }

    static void tap(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // TextViews match on their text, other views on their content description, and only on
            // an exact match.
            CharSequence shown = view instanceof TextView label ? label.getText() : view.getContentDescription();
            if (shown == null || !shown.toString().equals(text)) continue;
            // Climbs from the match to its nearest clickable ancestor, so a label inside a
            // clickable row taps the row; a match with no clickable ancestor falls through to the
            // next matching view.
            for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) {
                if (at.isClickable()) {
                    at.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("Nothing to tap: " + text + "\n" + texts(activity));
    }

    static void type(Activity activity, String hint, String value) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // The first EditText whose hint equals the text is filled; the looper is not idled, so
            // listeners' posted work waits for the next tap or wait.
            if (view instanceof EditText field && hint.equals(String.valueOf(field.getHint()))) {
                field.setText(value);
                return;
            }
        }
        fail("No field: " + hint);
    }

    static void pin(Activity activity, String digits) {
        // Each digit is tapped as the key labelled by that single character.
        for (char digit : digits.toCharArray()) tap(activity, String.valueOf(digit));
    }

    private static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree, so GONE or INVISIBLE parts of the
        // screen never match.
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
