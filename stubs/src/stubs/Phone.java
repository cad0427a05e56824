/*
 * The phone stand-in: starts the real app in Robolectric (the launcher activity from the manifest,
 * the real services, receiver and provider) and takes typed commands, one a line, so a person can
 * use it from a terminal. Run by stubs/phone.sh; "help" lists the commands.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Runs as one JUnit test so Robolectric sets up the app, then serves stdin commands until quit or
 * end of input; a command that throws an Exception prints it and the loop goes on. Alarms, jobs,
 * pickers and notifications act only when a command drives them, not on their own as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /** The phone's mail app: a package with one activity, known to the package manager as taking mail. */
    public static final String MAIL_APP = "stubs.mail";

    private ActivityController<? extends Activity> controller;

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        installMailApp(context);
        start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Phone ready. Type help for the commands.");
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "help" -> System.out.println("""
                            screen | tap TEXT | type HINT = TEXT | back | restart | files PATH [PATH...]
                            finger | png FILE | alarm | notifications | notification N | intent | wait [SECONDS] | quit""");
                    case "screen" -> screen(root(), "");
                    case "tap" -> tap(rest);
                    case "type" -> type(rest);
                    case "back" -> { activity().onBackPressed(); idle(); }
                    case "restart" -> { controller.pause().stop().destroy(); start(); }
                    case "files" -> files(rest.split("\\s+"));
                    case "finger" -> { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle(); }
                    case "png" -> png(new File(rest));
                    case "alarm" -> alarm(context);
                    case "notifications" -> notifications(context, -1);
                    case "notification" -> notifications(context, Integer.parseInt(rest));
                    case "intent" -> intent(context);
                    case "wait" -> waitForWork(rest.isEmpty() ? 20 : Integer.parseInt(rest));
                    case "quit" -> { return; }
                    default -> System.out.println("? " + line);
                }
            } catch (Exception e) {
                System.out.println("! " + e);
                for (StackTraceElement frame : e.getStackTrace()) {
                    if (!frame.getClassName().startsWith("java.")) System.out.println("!   at " + frame);
                }
            }
            System.out.println("--");
            System.out.flush();
        }
    }

    /** Registers MAIL_APP as a phone's package manager knows a mail app: mailto: links and a PDF to send. */
    public static void installMailApp(Context context) throws Exception {
        ComponentName compose = new ComponentName(MAIL_APP, MAIL_APP + ".Compose");
        // Only a package manager entry is made; Robolectric records intents started for it instead
        // of running a mail screen.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(compose);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        IntentFilter attachment = new IntentFilter(Intent.ACTION_SEND, "application/pdf");
        for (IntentFilter filter : new IntentFilter[] {mailto, attachment}) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(compose, filter);
        }
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            controller = Robolectric.buildActivity(type, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    private Activity activity() {
        return controller.get();
    }

    private View root() {
        return activity().getWindow().getDecorView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screen(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText field) {
            System.out.println("[" + field.getHint() + " = " + field.getText() + "]");
        } else if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println((clickable(view) ? "<" + text.getText() + ">" : text.getText().toString()));
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println("<" + view.getContentDescription() + ">");
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) screen(group.getChildAt(i), indent);
        }
    }

    private static boolean clickable(View view) {
        for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) {
            if (at.isClickable()) return true;
        }
        return false;
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence shown = view instanceof TextView label ? label.getText() : view.getContentDescription();
        if (shown != null && shown.toString().trim().equals(text.trim())) found.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, found);
        }
    }

    private void tap(String text) {
        List<View> found = new ArrayList<>();
        find(root(), text, found);
        for (View view : found) {
            for (View at = view; at != null; at = at.getParent() instanceof View parent ? parent : null) {
                if (at.isClickable()) {
                    at.performClick();
                    idle();
                    return;
                }
            }
        }
        System.out.println("! nothing to tap: " + text);
    }

    private void type(String command) {
        String[] parts = command.split("\\s*=\\s*", 2);
        List<View> fields = new ArrayList<>();
        collectFields(root(), fields);
        for (View view : fields) {
            EditText field = (EditText) view;
            if (field.getHint() != null && field.getHint().toString().equals(parts[0])) {
                field.setText(parts.length > 1 ? parts[1] : "");
                idle();
                return;
            }
        }
        System.out.println("! no field: " + parts[0]);
    }

    private static void collectFields(View view, List<View> fields) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) fields.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collectFields(group.getChildAt(i), fields);
        }
    }

    private void files(String[] paths) {
        // Answers the next activity started for a result, picker or not, with file: URIs to host
        // paths, where a phone's document picker gives content: URIs.
        Intent picker = shadowOf(activity()).peekNextStartedActivityForResult() == null ? null
                : shadowOf(activity()).getNextStartedActivityForResult().intent;
        if (picker == null) {
            System.out.println("! no file picker is open");
            return;
        }
        Intent result = new Intent();
        result.setData(Uri.fromFile(new File(paths[0]).getAbsoluteFile()));
        if (paths.length > 1) {
            android.content.ClipData clip = android.content.ClipData.newRawUri("", result.getData());
            for (int i = 1; i < paths.length; i++) {
                clip.addItem(new android.content.ClipData.Item(Uri.fromFile(new File(paths[i]).getAbsoluteFile())));
            }
            result.setClipData(clip);
        }
        shadowOf(activity()).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
    }

    private void png(File file) throws Exception {
        View view = root();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Fires the next alarm, then runs each job it scheduled to its end. */
    private void alarm(Context context) throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        var next = shadowOf(alarms).getNextScheduledAlarm();
        if (next == null) {
            System.out.println("no alarm is set");
            return;
        }
        System.out.println("alarm at " + java.time.Instant.ofEpochMilli(next.getTriggerAtMs()));
        // Sends the alarm's PendingIntent at once, whatever its trigger time, without moving the
        // clock.
        next.operation.send();
        idle();
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        // Each pending job runs now, whatever its constraints; cancelling it first lets a job that
        // reschedules itself stay pending for a later alarm, as the loop walks a copy.
        for (JobInfo job : new ArrayList<>(jobs.getAllPendingJobs())) {
            System.out.println("job " + job.getId() + " " + job.getService().getShortClassName());
            @SuppressWarnings("unchecked")
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            JobService service = Robolectric.buildService(type).create().get();
            jobs.cancel(job.getId());
            // JobScheduler would pass JobParameters here, never null.
            service.onStartJob(null);
            long end = System.currentTimeMillis() + 60_000;
            // Waits up to a minute of real time for jobFinished, idling the main looper every 50
            // ms; a job still running is left running.
            while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                idle();
            }
            System.out.println(shadowOf(service).getIsJobFinished()
                    ? "job finished" + (shadowOf(service).getIsRescheduleNeeded() ? ", to be retried" : "") : "job still running");
        }
    }

    private void notifications(Context context, int open) throws Exception {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        for (int i = 0; i < all.size(); i++) {
            Notification notification = all.get(i);
            if (open < 0) {
                System.out.println(i + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            } else if (i == open) {
                PendingIntent pending = notification.contentIntent;
                Intent intent = shadowOf(pending).getSavedIntent();
                // Hands the saved intent to the current activity's onNewIntent whatever the
                // PendingIntent targets; a phone would send the PendingIntent itself. An index
                // with no notification does nothing.
                controller.newIntent(intent);
                idle();
                return;
            }
        }
        if (all.isEmpty()) System.out.println("no notifications");
    }

    private void intent(Context context) throws Exception {
        // Only reads the recorded start; no chooser or other app opens and the activity stays in
        // front.
        Intent started = shadowOf(activity()).getNextStartedActivity();
        if (started == null) {
            System.out.println("no intent was started");
            return;
        }
        if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
            System.out.println("chooser: " + started.getStringExtra(Intent.EXTRA_TITLE));
            started = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        System.out.println("action " + started.getAction() + (started.getData() == null ? "" : " " + started.getData())
                + (started.getPackage() == null ? "" : " package " + started.getPackage()));
        if (started.getType() != null) System.out.println("type " + started.getType());
        if (started.getStringExtra(Intent.EXTRA_SUBJECT) != null) System.out.println("subject " + started.getStringExtra(Intent.EXTRA_SUBJECT));
        if (started.getStringExtra(Intent.EXTRA_TEXT) != null) System.out.println("text " + started.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = started.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        if (stream == null) return;
        try (Cursor cursor = context.getContentResolver().query(stream, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) System.out.println("file " + cursor.getString(0) + ", " + cursor.getLong(1) + " bytes");
        }
        System.out.println("provider type " + context.getContentResolver().getType(stream));
        File copy = new File("target/shared-" + stream.getLastPathSegment());
        byte[] read;
        try (InputStream in = context.getContentResolver().openInputStream(stream)) {
            read = in.readAllBytes();
        }
        java.nio.file.Files.write(copy.toPath(), read);
        System.out.println("read back through the provider into " + copy.getPath());
        if (copy.getName().endsWith(".txt")) System.out.println(new String(read, StandardCharsets.UTF_8));
        else System.out.println("starts with " + new String(read, 0, Math.min(8, read.length), StandardCharsets.ISO_8859_1).replaceAll("\\P{Print}", "."));
    }

    /** Lets the app's background work finish: runs the main thread until the screen stays the same. */
    private void waitForWork(int seconds) throws Exception {
        // Returns once the printed screen stays the same for 2.5 s, or at the limit, 20 s by
        // default for wait.
        long end = System.currentTimeMillis() + seconds * 1000L;
        String last = "";
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            idle();
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.PrintStream out = System.out;
            System.setOut(new java.io.PrintStream(bytes));
            try {
                screen(root(), "");
            } finally {
                System.setOut(out);
            }
            String now = bytes.toString();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2500) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
