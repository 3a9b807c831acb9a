/*
 * Checks push handling across the page bridge and the messaging service. The service's token
 * reaches the page, and enabling for a user and scope creates the notification channel. Of several
 * messages, only one is posted. After disabling, a matching message posts nothing. Opening the
 * notification, or delivering a new intent with an event id, hands that id to the page in a
 * script.
 */
package vn.prirorex.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A 64-character lowercase hex event id; the test derives other ids by replacing digits or
     * upper-casing.
     */
    private static final String EVENT = "0123456789abcdef".repeat(4);

    private static RemoteMessage message(String eventId, String scope) {
        Bundle data = new Bundle();
        data.putString("eventId", eventId);
        data.putString("uid", "student-1");
        data.putString("scope", scope);
        return new RemoteMessage(data);
    }

    @Test public void anEnabledMatchingEventIsPostedOnce() {
        Portal portal = Portal.start();
        PrirorexMessagingService service = Robolectric.setupService(PrirorexMessagingService.class);
        // No token is reported before the service receives one.
        assertNull(portal.callBridge("PrirorexPush", "token"));
        service.onNewToken("device-token");
        assertEquals("device-token", portal.callBridge("PrirorexPush", "token"));
        assertEquals(true, portal.callBridge("PrirorexPush", "enable", "student-1", "lop-10a"));
        NotificationManager manager = portal.activity.getSystemService(NotificationManager.class);
        assertEquals("Cập nhật học tập", manager.getNotificationChannel("prirorex-learning").getName().toString());
        // The manifest must declare exactly one service in this package for the messaging event
        // action.
        assertEquals(1, portal.activity.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(portal.activity.getPackageName()), 0).size());
        // Four messages arrive: the matching event, the same event again, another id for another
        // scope, and the upper-cased id. The count of one below shows only the first was posted.
        service.onMessageReceived(message(EVENT, "lop-10a"));
        service.onMessageReceived(message(EVENT, "lop-10a"));
        service.onMessageReceived(message(EVENT.replace('0', '1'), "lop-10b"));
        service.onMessageReceived(message(EVENT.toUpperCase(), "lop-10a"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("prirorex-learning", posted.getChannelId());
        // After disable, a message for the enabled scope with a new id still posts nothing.
        portal.callBridge("PrirorexPush", "disable");
        service.onMessageReceived(message(EVENT.replace('0', '2'), "lop-10a"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // The notification's intent opens a fresh MainActivity, whose page-load script must
        // dispatch the push event with that id.
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        Portal home = new Portal(Robolectric.buildActivity(MainActivity.class, opened).setup());
        home.load();
        assertTrue(home.page.getLastEvaluatedJavascript().contains("'prirorex-push',{detail:{eventId:\"" + EVENT + "\""));
        // A new intent with an event extra reaches the already open page without another load.
        home.controller.newIntent(opened.putExtra("prirorex-event", EVENT.replace('0', '3')));
        assertTrue(home.page.getLastEvaluatedJavascript().contains(EVENT.replace('0', '3')));
    }
}
