/*
 * Posts opt-in notifications for new invoices and upcoming payment dates. Each Type supplies a
 * preference key that is also the channel id, a channel name and a notification id. set records
 * consent and cancels that type's notification when it is turned off, while notify posts only if
 * consent, the app-wide switch and the channel's importance all allow it, and reports whether it
 * did.
 */
package pl.calvodex.ksef.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class InvoiceAlerts {
    enum Type {
        NEW("new_invoices", "Nowe faktury KSeF", 25),
        DUE("due_invoices", "Terminy płatności", 26);

        final String key;
        final String label;
        /**
         * Serves both as the notification id and as the PendingIntent request code, so the two
         * types never replace each other's notification or intent.
         */
        final int notificationId;

        Type(String key, String label, int notificationId) {
            this.key = key;
            this.label = label;
            this.notificationId = notificationId;
        }
    }

    static boolean optedIn(Context context, Type type) {
        // Consent that was never stored reads as false, so nothing is posted until the user opts
        // in.
        return preferences(context).getBoolean(type.key, false);
    }

    static void set(Context context, Type type, boolean enabled) {
        preferences(context).edit().putBoolean(type.key, enabled).apply();
        if (!enabled) {
            context.getSystemService(NotificationManager.class)
                    .cancel(type.notificationId);
        }
    }

    static boolean systemEnabled(Context context) {
        return context.getSystemService(NotificationManager.class)
                .areNotificationsEnabled();
    }

    static boolean notify(Context context, Type type) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!optedIn(context, type) || !manager.areNotificationsEnabled()) {
            return false;
        }
        // The channel is created on every call; for a channel that already exists Android keeps
        // the importance the user chose, which the check below then reads.
        NotificationChannel channel = new NotificationChannel(type.key, type.label,
                NotificationManager.IMPORTANCE_DEFAULT);
        // Secret visibility on both the channel and the notification keeps it off the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        manager.createNotificationChannel(channel);
        if (manager.getNotificationChannel(type.key).getImportance()
                == NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        Intent open = new Intent(context, InvoiceActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("showAlerts", true);
        // FLAG_IMMUTABLE stops the intent from being altered by whoever fires it; CLEAR_TOP reuses
        // an open InvoiceActivity and passes it the showAlerts extra.
        PendingIntent pending = PendingIntent.getActivity(context, type.notificationId,
                open, PendingIntent.FLAG_IMMUTABLE);
        String title = type == Type.NEW
                ? "Otrzymałeś nowe faktury w KSeF"
                : "Zbliża się termin płatności";
        String text = type == Type.NEW
                ? "Otwórz KSeF Płatności, aby zobaczyć faktury."
                : "Sprawdź terminy w KSeF Płatności.";
        Notification notification = new Notification.Builder(context, type.key)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build();
        try {
            manager.notify(type.notificationId, notification);
        } catch (SecurityException revokedBetweenCheckAndNotify) {
            return false;
        }
        return true;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("invoice_alert_consent", Context.MODE_PRIVATE);
    }
}
