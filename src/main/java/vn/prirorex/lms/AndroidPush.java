package vn.prirorex.lms;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

/**
 * The page's switch for push notifications, installed as PrirorexPush; PrirorexMessagingService
 * posts only what these preferences allow.
 */
public final class AndroidPush {
    static final String CHANNEL = "prirorex-learning";
    private static final int PERMISSION = 7305;
    private final Activity activity;

    AndroidPush(Activity activity) { this.activity = activity; }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prirorex-push", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String token() { return prefs(activity).getString("token", null); }

    @JavascriptInterface
    public boolean enable(String uid, String scope) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                LocaleStrings.text(activity, "Cập nhật học tập"), NotificationManager.IMPORTANCE_DEFAULT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            activity.runOnUiThread(() -> activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION));
        prefs(activity).edit().putBoolean("enabled", true).putString("uid", uid).putString("scope", scope).commit();
        return manager.areNotificationsEnabled();
    }

    @JavascriptInterface
    public void disable() { prefs(activity).edit().putBoolean("enabled", false).commit(); }
}
