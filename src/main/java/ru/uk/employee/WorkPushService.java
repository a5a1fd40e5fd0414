/*
 * Turns push messages for this device's signed-in employee into tappable notifications that open
 * MainActivity with the request or outage id. A message is dropped when notifications are off, no
 * employee is stored, the employee id differs, a differing installation id is given, or the
 * session cannot be read. New push tokens are kept as pending_fcm_token before MainActivity
 * registers them in the background.
 */
package ru.uk.employee;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class WorkPushService extends FirebaseMessagingService {
    static final String CHANNEL = "work_requests";

    static void channel(Context context) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Рабочие заявки и отключения", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Новые заявки, напоминания и изменения отключений");
        ch.enableVibration(true); ch.setShowBadge(true);
        context.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    static boolean enabled(Context context) { return NotificationManagerCompat.from(context).areNotificationsEnabled(); }
    /**
     * A channel that does not exist yet reads as IMPORTANCE_NONE.
     */
    static int importance(Context context) { NotificationChannel ch = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL); return ch == null ? NotificationManager.IMPORTANCE_NONE : ch.getImportance(); }
    static boolean sound(Context context) { NotificationChannel ch = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL); return ch != null && ch.getSound() != null; }

    @Override public void onNewToken(String token) { getSharedPreferences("device", MODE_PRIVATE).edit().putString("pending_fcm_token", token).apply(); MainActivity.registerPushInBackground(getApplicationContext(), token); }

    @Override public void onMessageReceived(RemoteMessage message) {
        channel(this); if (!enabled(this)) return;
        try {
            Session s = Session.read(this); String employee = message.getData().get("employee_id");
            // employeeId 0 means nobody is signed in; a missing employee_id never equals the
            // decimal string.
            if (s.employeeId == 0 || !String.valueOf(s.employeeId).equals(employee)) return;
            // An absent installation_id is accepted; only messages naming another installation are
            // filtered.
            String installation = message.getData().get("installation_id"); if (installation != null && !installation.equals(s.installation)) return;
        } catch (Exception ignored) { return; }
        Map<String, String> d = message.getData(); String requestId = d.get("request_id"); String outageId = d.get("outage_id");
        Intent tap = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Ids that do not parse as long are left off the intent, and the notification still opens
        // the app.
        if (requestId != null) try { tap.putExtra("request_id", Long.parseLong(requestId)); } catch (NumberFormatException ignored) { }
        if (outageId != null) try { tap.putExtra("outage_id", Long.parseLong(outageId)); } catch (NumberFormatException ignored) { }
        // One id per request or outage, so a later message for the same request replaces its
        // notification and FLAG_UPDATE_CURRENT refreshes the extras. With both ids absent the key
        // is work:null, shared by all such messages.
        int id = ("work:" + (requestId == null ? outageId : requestId)).hashCode();
        PendingIntent pi = PendingIntent.getActivity(this, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(d.getOrDefault("title", "Работа УК"))
                .setContentText(d.getOrDefault("body", "Откройте приложение для просмотра")).setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setAutoCancel(true);
        // A SecurityException here is swallowed and the message is lost without retry.
        try { NotificationManagerCompat.from(this).notify(id, b.build()); } catch (SecurityException ignored) { }
    }
}
