/*
 * Receives push messages and shows a generic notification only when the message's uid and scope
 * match the stored preferences, notifications are enabled and the eventId is 64 lowercase hex
 * characters. Each event is recorded under a "seen:" key so it is shown once, and records older
 * than 48 hours are pruned.
 */
package vn.prirorex.lms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PrirorexMessagingService extends FirebaseMessagingService {
    /**
     * Stores each new token in the shared push preferences.
     */
    @Override public void onNewToken(String token) { AndroidPush.prefs(this).edit().putString("token", token).apply(); }

    @Override public void onMessageReceived(RemoteMessage remote) {
        Map<String, String> data = remote.getData(); String eventId = data.get("eventId"), uid = data.get("uid"), scope = data.get("scope");
        SharedPreferences preferences = AndroidPush.prefs(this); NotificationManager manager = getSystemService(NotificationManager.class);
        if(eventId == null || !eventId.matches("[a-f0-9]{64}") || !preferences.getBoolean("enabled", false) || !manager.areNotificationsEnabled() ||
            !preferences.getString("uid", "").equals(uid) || !preferences.getString("scope", "").equals(scope)) return;

        // Locking on AndroidPush.class serialises the duplicate check and the marking step, so two
        // deliveries of one event in this process cannot both post.
        synchronized(AndroidPush.class) { String duplicate = "seen:" + uid + ":" + scope + ":" + eventId; if(preferences.getLong(duplicate, 0) > 0) return;
            Intent homeIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("prirorex-event", eventId).putExtra("prirorex-uid", uid).putExtra("prirorex-scope", scope);
            // Using eventId's hash as the request code gives each event its own pending intent
            // with its own extras.
            PendingIntent action = PendingIntent.getActivity(this, eventId.hashCode(), homeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The notification tag is eventId, so posting the same event again replaces the
            // notification instead of adding one.
            manager.notify(eventId, 0, new Notification.Builder(this, "prirorex-learning").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Prirorex · Có cập nhật học tập").setContentText("Mở ứng dụng để xem thông báo của bạn.").setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(action).setAutoCancel(true).build());
            // 172800000 ms is 48 hours; older "seen:" entries are removed in the same edit that
            // records this event.
            SharedPreferences.Editor editor = preferences.edit().putLong(duplicate, System.currentTimeMillis()); for(Map.Entry<String, ?> item : preferences.getAll().entrySet()) if(item.getKey().startsWith("seen:") && item.getValue() instanceof Long && System.currentTimeMillis() - (Long) item.getValue() > 172800000L) editor.remove(item.getKey()); editor.apply(); }
    }
}
